// Stand-in for the 4x4 matrix of the ShadingZen math library, which no package registry serves:
// real matrix code for the members the app's Compass uses.
package org.traxnet.shadingzen.math;

/**
 * 4x4 float matrix, stored column by column as OpenGL does (element (row, col) at col*4 + row).
 * A new matrix is the identity.
 */
public class Matrix4
{
	private final float[] mValues = new float[16];

	public Matrix4()
	{
		setIdentity();
	}

	private void setIdentity()
	{
		for (int i = 0; i < 16; i++)
			mValues[i] = 0.0f;
		mValues[0] = mValues[5] = mValues[10] = mValues[15] = 1.0f;
	}

	private float get(int row, int col)
	{
		return mValues[col*4 + row];
	}

	void set(int row, int col, float value)
	{
		mValues[col*4 + row] = value;
	}

	/**
	 * The upper-left 3x3 part, row by row: element (row, col) at row*3 + col, the layout of
	 * SensorManager.getRotationMatrix and of Quaternion.fromMatrix.
	 */
	public float[] getAsArray3x3()
	{
		float[] result = new float[9];
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++)
				result[row*3 + col] = get(row, col);

		return result;
	}
}
