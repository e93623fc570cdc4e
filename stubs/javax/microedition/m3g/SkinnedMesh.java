// Stand-in for JSR 184 (M3G), which no registry serves: scene graph state only, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A Mesh deformed by a skeleton. Each addTransform is recorded as bone, weight, first vertex and
 * vertex count.
 */
public class SkinnedMesh extends Mesh
{
    private Group skeleton;
    private Vector bones = new Vector();
    private Vector ranges = new Vector();


    public SkinnedMesh(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance,
            Group skeleton)
    {
        super(vertices, triangles, appearance);
        this.skeleton = skeleton;
    }


    public Group getSkeleton()
    {
        return this.skeleton;
    }


    public void addTransform(Node bone, int weight, int firstVertex, int numVertices)
    {
        this.bones.addElement(bone);
        this.ranges.addElement(new int[] {
            weight, firstVertex, numVertices
        });
    }


    /**
     * Returns how many vertices bone moves and, where the arrays are given, their indices and
     * weights.
     */
    public int getBoneVertices(Node bone, int[] indices, float[] weights)
    {
        int n = 0;

        for(int i = 0; i < this.bones.size(); ++i)
        {
            int[] range = (int[]) this.ranges.elementAt(i);

            for(int j = 0; this.bones.elementAt(i) == bone && j < range[2]; ++j)
            {
                if(indices != null)
                {
                    indices[n] = range[1] + j;
                    weights[n] = range[0];
                }

                ++n;
            }
        }

        return n;
    }
}
