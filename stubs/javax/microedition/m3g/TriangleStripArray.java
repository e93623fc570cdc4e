// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

/**
 * Strips of vertex indices: stripLengths[i] indices each, taken in order from indices.
 */
public class TriangleStripArray
{
    private int[] indices;
    private int[] stripLengths;


    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
