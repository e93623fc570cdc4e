// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

public class CompositingMode
{
    public static final int REPLACE = 68;
    private int blending = REPLACE;


    public void setBlending(int mode)
    {
        this.blending = mode;
    }
}
