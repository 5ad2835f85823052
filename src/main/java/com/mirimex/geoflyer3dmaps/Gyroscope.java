/*
 * Provides a static 3x3 matrix product for compass rotation matrices kept in row-major float
 * arrays of nine.
 */
package com.mirimex.geoflyer3dmaps;

/********************************************************
 * The Gyroscope class:
 *          - holds the matrix helpers used by the compass
 ********************************************************/
public class Gyroscope
{
    /**
     * Product a x b of two 3x3 matrices stored row by row in arrays of 9. A new array is returned,
     * so either argument may also receive the result.
     */
    public static float[] matrixMultiplication( float[] a, float[] b )
    {
        float[] result = new float[9];

        for( int row = 0; row < 3; row++ ) {
            for( int col = 0; col < 3; col++ ) {
                // Entry (row, col) is that row of a times that column of b; for row 1, col 2 it is
                // a[3]*b[2] + a[4]*b[5] + a[5]*b[8].
                result[row*3 + col] = a[row*3]     * b[col]
                                    + a[row*3 + 1] * b[3 + col]
                                    + a[row*3 + 2] * b[6 + col];
            }
        }

        return result;
    }
}
