// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

/**
 * One submesh: a vertex buffer, its triangle strips and their Appearance.
 */
public class Mesh extends Node
{
    private VertexBuffer vertices;
    private TriangleStripArray triangles;
    private Appearance appearance;


    public Mesh(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance)
    {
        this.vertices = vertices;
        this.triangles = triangles;
        this.appearance = appearance;
    }


    public VertexBuffer getVertexBuffer()
    {
        return this.vertices;
    }


    public TriangleStripArray getIndexBuffer(int index)
    {
        return index == 0
                ? this.triangles
                : null;
    }


    public Appearance getAppearance(int index)
    {
        return index == 0
                ? this.appearance
                : null;
    }
}
