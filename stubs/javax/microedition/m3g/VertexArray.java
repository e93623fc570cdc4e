// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

/**
 * numVertices vertices of numComponents values each, in bytes for component size 1 and shorts for
 * size 2. As in M3G, set throws IllegalStateException when its array type is not that size.
 */
public class VertexArray
{
    private short[] values;
    private byte[] bytes;
    private int numComponents;


    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        if(componentSize == 1)
        {
            this.bytes = new byte[numVertices * numComponents];
        }
        else
        {
            this.values = new short[numVertices * numComponents];
        }

        this.numComponents = numComponents;
    }


    public void set(int firstVertex, int numVertices, short[] values)
    {
        if(this.values == null)
        {
            throw new IllegalStateException("not a 16-bit VertexArray");
        }

        System.arraycopy(values, 0, this.values, firstVertex * this.numComponents,
                numVertices * this.numComponents);
    }


    public void set(int firstVertex, int numVertices, byte[] values)
    {
        if(this.bytes == null)
        {
            throw new IllegalStateException("not an 8-bit VertexArray");
        }

        System.arraycopy(values, 0, this.bytes, firstVertex * this.numComponents,
                numVertices * this.numComponents);
    }


    public void get(int firstVertex, int numVertices, byte[] values)
    {
        System.arraycopy(this.bytes, firstVertex * this.numComponents, values, 0,
                numVertices * this.numComponents);
    }
}
