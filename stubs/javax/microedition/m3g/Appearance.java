// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

public class Appearance
{
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[1];


    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }


    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }


    /**
     * The stand-in has one texture unit, index 0.
     */
    public void setTexture(int index, Texture2D texture)
    {
        this.textures[index] = texture;
    }


    public Texture2D getTexture(int index)
    {
        return this.textures[index];
    }
}
