// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

/**
 * Positions, normals and one set of texture coordinates, each value scaled and then biased.
 */
public class VertexBuffer
{
    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private VertexArray normals;
    private VertexArray[] texCoords = new VertexArray[1];
    private float[] texCoordScales = new float[1];
    private float[][] texCoordBiases = new float[1][];


    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias;
    }


    public void setNormals(VertexArray normals)
    {
        this.normals = normals;
    }


    public VertexArray getNormals()
    {
        return this.normals;
    }


    /**
     * The stand-in has one texture unit, index 0.
     */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
        this.texCoordScales[index] = scale;
        this.texCoordBiases[index] = bias;
    }
}
