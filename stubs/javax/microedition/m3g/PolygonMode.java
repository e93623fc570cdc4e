// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

public class PolygonMode
{
    public static final int SHADE_FLAT = 164;
    private int shading;


    public void setShading(int mode)
    {
        this.shading = mode;
    }
}
