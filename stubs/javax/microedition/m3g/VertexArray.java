// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

/**
 * numVertices vertices of numComponents values each. The stand-in keeps every component size in
 * shorts.
 */
public class VertexArray
{
    private short[] values;
    private int numComponents;


    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        this.values = new short[numVertices * numComponents];
        this.numComponents = numComponents;
    }


    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(values, 0, this.values, firstVertex * this.numComponents,
                numVertices * this.numComponents);
    }
}
