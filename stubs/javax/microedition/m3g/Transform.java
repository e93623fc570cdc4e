// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

/**
 * A 4x4 matrix, row-major.
 */
public class Transform
{
    private float[] matrix = new float[16];


    public Transform()
    {
        this.setIdentity();
    }


    public Transform(Transform transform)
    {
        System.arraycopy(transform.matrix, 0, this.matrix, 0, 16);
    }


    public void setIdentity()
    {
        for(int i = 0; i < 16; ++i)
        {
            this.matrix[i] = i % 5 == 0
                    ? 1.0F
                    : 0.0F;
        }
    }


    /**
     * Multiplies this matrix from the right by a translation: M = M T.
     */
    public void postTranslate(float tx, float ty, float tz)
    {
        for(int row = 0; row < 16; row += 4)
        {
            this.matrix[row + 3] += this.matrix[row] * tx + this.matrix[row + 1] * ty + this.matrix[row + 2] * tz;
        }
    }
}
