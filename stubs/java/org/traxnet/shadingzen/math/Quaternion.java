// Stand-in for the quaternion of the ShadingZen math library, which no package registry serves:
// real quaternion code for the members the app's Compass uses.
package org.traxnet.shadingzen.math;

/**
 * Rotation quaternion w + xi + yj + zk. A new quaternion is the identity (0, 0, 0, 1).
 *
 * Rotation matrices are 3x3 and stored row by row (element (row, col) at row*3 + col), as
 * SensorManager.getRotationMatrix gives them; they rotate column vectors (v' = M v). With that,
 * the matrix of a product q1 * q2 is the matrix product M(q1) x M(q2).
 */
public class Quaternion
{
	public float x;
	public float y;
	public float z;
	public float w;

	public Quaternion()
	{
		set(0.0f, 0.0f, 0.0f, 1.0f);
	}

	public void set(float inX, float inY, float inZ, float inW)
	{
		x = inX;
		y = inY;
		z = inZ;
		w = inW;
	}

	/**
	 * Sets this to the unit quaternion of a rotation matrix (3x3, row by row, at least 9 values).
	 * The matrix is assumed orthonormal; the branch on the largest diagonal term keeps the result
	 * accurate for any angle.
	 */
	public void fromMatrix(float[] m)
	{
		float m00 = m[0], m01 = m[1], m02 = m[2];
		float m10 = m[3], m11 = m[4], m12 = m[5];
		float m20 = m[6], m21 = m[7], m22 = m[8];

		float trace = m00 + m11 + m22;
		if (trace > 0.0f)
		{
			float s = (float) Math.sqrt(trace + 1.0f) * 2.0f;	// s = 4w
			w = 0.25f * s;
			x = (m21 - m12) / s;
			y = (m02 - m20) / s;
			z = (m10 - m01) / s;
		}
		else if (m00 > m11 && m00 > m22)
		{
			float s = (float) Math.sqrt(1.0f + m00 - m11 - m22) * 2.0f;	// s = 4x
			w = (m21 - m12) / s;
			x = 0.25f * s;
			y = (m01 + m10) / s;
			z = (m02 + m20) / s;
		}
		else if (m11 > m22)
		{
			float s = (float) Math.sqrt(1.0f + m11 - m00 - m22) * 2.0f;	// s = 4y
			w = (m02 - m20) / s;
			x = (m01 + m10) / s;
			y = 0.25f * s;
			z = (m12 + m21) / s;
		}
		else
		{
			float s = (float) Math.sqrt(1.0f + m22 - m00 - m11) * 2.0f;	// s = 4z
			w = (m10 - m01) / s;
			x = (m02 + m20) / s;
			y = (m12 + m21) / s;
			z = 0.25f * s;
		}

		normalize();
	}

	/**
	 * Scales to length 1; a zero quaternion becomes the identity.
	 */
	private void normalize()
	{
		float len = (float) Math.sqrt(x*x + y*y + z*z + w*w);
		if (len == 0.0f)
		{
			set(0.0f, 0.0f, 0.0f, 1.0f);
			return;
		}

		x /= len;
		y /= len;
		z /= len;
		w /= len;
	}

	/**
	 * this = this * q (Hamilton product): the rotation q is applied first, then the old this.
	 * q itself is not changed.
	 */
	public void mulInplace(Quaternion q)
	{
		float nw = w*q.w - x*q.x - y*q.y - z*q.z;
		float nx = w*q.x + x*q.w + y*q.z - z*q.y;
		float ny = w*q.y - x*q.z + y*q.w + z*q.x;
		float nz = w*q.z + x*q.y - y*q.x + z*q.w;

		set(nx, ny, nz, nw);
	}

	/**
	 * The rotation as a 4x4 matrix (no translation). A quaternion that is not of unit length is
	 * treated as its normalized form.
	 */
	public Matrix4 toMatrix()
	{
		Matrix4 result = new Matrix4();

		float norm = x*x + y*y + z*z + w*w;
		float s = (norm > 0.0f ? 2.0f / norm : 0.0f);

		float xx = x*x*s, yy = y*y*s, zz = z*z*s;
		float xy = x*y*s, xz = x*z*s, yz = y*z*s;
		float wx = w*x*s, wy = w*y*s, wz = w*z*s;

		result.set(0, 0, 1.0f - (yy + zz));
		result.set(0, 1, xy - wz);
		result.set(0, 2, xz + wy);

		result.set(1, 0, xy + wz);
		result.set(1, 1, 1.0f - (xx + zz));
		result.set(1, 2, yz - wx);

		result.set(2, 0, xz - wy);
		result.set(2, 1, yz + wx);
		result.set(2, 2, 1.0f - (xx + yy));

		return result;
	}
}
