// Stand-in for JSR 184 (M3G), which no registry serves: a texture the stand-in never draws, so it
// holds no image.
package javax.microedition.m3g;

public class Texture2D
{
}
