// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private Vector children = new Vector();


    public void addChild(Node child)
    {
        // Unlike M3G, which throws IllegalArgumentException when the child already has another
        // parent, this stub reparents without checking.
        child.parent = this;
        this.children.addElement(child);
    }


    public Node getChild(int index)
    {
        return (Node) this.children.elementAt(index);
    }


    public int getChildCount()
    {
        return this.children.size();
    }


    public Node find(int userID)
    {
        Node found = super.find(userID);

        for(int i = 0; found == null && i < this.children.size(); ++i)
        {
            found = this.getChild(i).find(userID);
        }

        return found;
    }


    /**
     * Copies the whole subtree.
     */
    public Node duplicate()
    {
        Group copy = (Group) super.duplicate();
        copy.children = new Vector();

        for(int i = 0; i < this.children.size(); ++i)
        {
            copy.addChild(this.getChild(i).duplicate());
        }

        return copy;
    }
}
