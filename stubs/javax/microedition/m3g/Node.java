// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

/**
 * The base of the stand-in's scene graph, holding what M3G keeps in Object3D and Transformable.
 * Setters replace their arrays, so a duplicate may share them with the original.
 */
public class Node implements Cloneable
{
    private int userID;
    private Object userObject;
    Node parent;
    private float[] translation = {
        0.0F, 0.0F, 0.0F
    };
    private float[] orientation = {
        0.0F, 0.0F, 0.0F, 1.0F
    };
    private Transform transform = new Transform();


    public int getUserID()
    {
        return this.userID;
    }


    public void setUserID(int userID)
    {
        this.userID = userID;
    }


    public Object getUserObject()
    {
        return this.userObject;
    }


    public void setUserObject(Object userObject)
    {
        this.userObject = userObject;
    }


    public Node getParent()
    {
        return this.parent;
    }


    /**
     * Returns this node if it has the ID, else null; Group searches its descendants too.
     */
    public Node find(int userID)
    {
        return this.userID == userID
                ? this
                : null;
    }


    /**
     * A copy with no parent and no user object, keeping the user ID, translation, orientation
     * and transform.
     */
    public Node duplicate()
    {
        try
        {
            Node copy = (Node) this.clone();
            copy.parent = null;
            copy.userObject = null;
            return copy;
        }
        catch(CloneNotSupportedException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }


    public void setTranslation(float tx, float ty, float tz)
    {
        this.translation = new float[] {
            tx, ty, tz
        };
    }


    public void getTranslation(float[] xyz)
    {
        System.arraycopy(this.translation, 0, xyz, 0, 3);
    }


    /**
     * Angle in degrees about the axis (ax, ay, az), kept as given.
     */
    public void setOrientation(float angle, float ax, float ay, float az)
    {
        this.orientation = new float[] {
            angle, ax, ay, az
        };
    }


    public void getOrientation(float[] angleAxis)
    {
        System.arraycopy(this.orientation, 0, angleAxis, 0, 4);
    }


    public void setTransform(Transform transform)
    {
        this.transform = new Transform(transform);
    }
}
