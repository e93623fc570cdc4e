/*
 * Loads TestFiles.model into CharacterModel and checks the bone hierarchy, vertex weights and
 * normals, that each slot and each copy gets its own skeleton over a shared vertex buffer and
 * appearance, how frame indices take and free slots, how setSlotTexture reaches the shared
 * appearance, and how applyPose turns AnimationData tracks into bone orientations and
 * translations. Results are read back through the Node and Group getters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;

import org.junit.Test;

public class CharacterModelTest
{
    private static int[] boneVertices(CharacterModel model, int slotNo, Node bone)
    {
        // Four entries are enough because the test model has only four vertices; only the first n
        // that getBoneVertices reports are kept.
        int[] indices = new int[4];
        float[] weights = new float[4];
        int n = ((SkinnedMesh) model.meshes[slotNo]).getBoneVertices(bone, indices, weights);
        int[] found = new int[n];
        System.arraycopy(indices, 0, found, 0, n);
        return found;
    }


    private static Group skeleton(CharacterModel model, int slotNo)
    {
        return ((SkinnedMesh) model.meshes[slotNo]).getSkeleton();
    }


    /**
     * Slot slotNo has its own skeleton with both bones found by ID, inner groups moving the
     * model's vertices.
     */
    private static void assertOwnBones(CharacterModel model, int slotNo)
    {
        Group skeleton = skeleton(model, slotNo);
        // Each bone is a pair of groups: bone 0 is outer 5 holding inner 4, bone 1 is outer 9
        // holding inner 8, and outer 5 is the skeleton root itself.
        assertSame(skeleton, skeleton.find(5));
        assertSame(skeleton, skeleton.find(4).getParent());
        assertSame(skeleton.find(4), skeleton.find(9).getParent());
        assertSame(skeleton.find(9), skeleton.find(8).getParent());
        // Inner groups take orientations and outer groups translations, one entry per bone, bone 0
        // first.
        assertArrayEquals(new Group[] {
            (Group) skeleton.find(4), (Group) skeleton.find(8)
        }, model.orientationBones[slotNo]);
        assertArrayEquals(new Group[] {
            (Group) skeleton.find(5), (Group) skeleton.find(9)
        }, model.translationBones[slotNo]);
        assertArrayEquals(new int[] {
            0, 1
        }, boneVertices(model, slotNo, skeleton.find(4)));
        assertArrayEquals(new int[] {
            2, 3
        }, boneVertices(model, slotNo, skeleton.find(8)));
        // Outer groups weight no vertices; vertices hang only on the inner groups.
        assertEquals(0, boneVertices(model, slotNo, skeleton.find(5)).length);
    }


    @Test
    public void loadsSkinnedAndUnskinnedModels() throws Exception
    {
        CharacterModel skinned = new CharacterModel(TestFiles.model(true, false), 1);
        assertOwnBones(skinned, 0);
        // With a single slot no slotFrames table is expected.
        assertNull(skinned.slotFrames);

        CharacterModel plain = new CharacterModel(TestFiles.model(false, true), 1);
        // A bone count of 0 in the file gives a plain Mesh rather than a SkinnedMesh.
        assertFalse(plain.meshes[0] instanceof SkinnedMesh);
        assertTrue(plain.meshes[0].getAppearance(0) != null);
        byte[] normals = new byte[12];
        // Four vertices of three components fill the 12 bytes, which must match what TestFiles
        // wrote.
        plain.meshes[0].getVertexBuffer().getNormals().get(0, 4, normals);
        assertArrayEquals(TestFiles.NORMALS, normals);
    }


    @Test
    public void slotsAndCopiesHaveOwnSkeletonsAndShareGeometry() throws Exception
    {
        // Three slots here and two in the copy, five skeletons in all.
        CharacterModel model = new CharacterModel(TestFiles.model(true, false), 3);
        CharacterModel copy = new CharacterModel(model, 2);
        CharacterModel[] models = {
            model, copy
        };

        for(int m = 0; m < models.length; ++m)
        {
            for(int i = models[m].meshes.length - 1; i >= 0; --i)
            {
                assertOwnBones(models[m], i);
                // Geometry is compared by identity with slot 0 of the original, so both models
                // must share one buffer and one appearance.
                assertSame(model.meshes[0].getVertexBuffer(), models[m].meshes[i].getVertexBuffer());
                assertSame(model.meshes[0].getAppearance(0), models[m].meshes[i].getAppearance(0));

                // Slot 0 of the original is the reference and is skipped; other pairs of skeletons
                // are not compared with each other.
                if(m > 0 || i > 0)
                {
                    assertNotSame(skeleton(model, 0), skeleton(models[m], i));
                }
            }
        }
    }


    @Test
    public void acquiresAndReleasesSlots() throws Exception
    {
        CharacterModel model = new CharacterModel(TestFiles.model(true, false), 3);

        // Frames 5, 7 and 9 take slots 2, 1 and 0, the highest free slot first.
        model.acquireSlot(5);
        model.acquireSlot(7);
        model.acquireSlot(9);
        // All three are held, so slot 0 is shared.
        model.acquireSlot(11);
        assertEquals(2, model.slotFrames[5]);
        assertEquals(1, model.slotFrames[7]);
        assertEquals(0, model.slotFrames[9]);
        assertEquals(0, model.slotFrames[11]);

        // Releasing frame 7 marks it -1 and frees slot 1, which frame 12 then takes.
        model.releaseSlot(7);
        model.acquireSlot(12);
        assertEquals(-1, model.slotFrames[7]);
        assertEquals(1, model.slotFrames[12]);

        model.releaseAllSlots();

        // After releaseAllSlots every frame index checked, 0 to 19, holds -1.
        for(int i = 0; i < 20; ++i)
        {
            assertEquals(-1, model.slotFrames[i]);
        }
    }


    @Test
    public void setSlotTextureSetsTheSharedAppearance() throws Exception
    {
        CharacterModel model = new CharacterModel(TestFiles.model(true, false), 2);
        Texture2D texture = new Texture2D();

        // No slot for frame index 3: nothing changes.
        model.setSlotTexture(texture, 3);
        assertNull(model.meshes[0].getAppearance(0).getTexture(0));

        // Frame 3 now has a slot, so the texture reaches its appearance.
        model.acquireSlot(3);
        model.setSlotTexture(texture, 3);
        assertSame(texture, model.meshes[1].getAppearance(0).getTexture(0));
        // Slot 0 sees the same texture because all slots share one Appearance.
        assertSame(texture, model.meshes[0].getAppearance(0).getTexture(0));
    }


    @Test
    public void clearBoneUserObjectsStopsCopies() throws Exception
    {
        CharacterModel model = new CharacterModel(TestFiles.model(true, false), 2);

        model.clearBoneUserObjects();

        // The vertex-bone table on each slot's skeleton root is dropped.
        assertNull(skeleton(model, 0).getUserObject());
        assertNull(skeleton(model, 1).getUserObject());

        try
        {
            // Copying reads that table, so a cleared model cannot be copied.
            new CharacterModel(model, 1);
            fail("copied a model without its vertex-bone table");
        }
        catch(NullPointerException e)
        {
        }
    }


    /**
     * Cleared of its vertex-bone table as Game does, since the skeleton root that holds the table
     * is also bone 0's outer group, which takes translation tracks.
     */
    private static CharacterModel posableModel(int nSlots) throws Exception
    {
        CharacterModel model = new CharacterModel(TestFiles.model(true, false), nSlots);
        model.clearBoneUserObjects();
        return model;
    }


    private static float[] orientation(Node bone)
    {
        // Element 0 is the angle in degrees, followed by the axis x, y and z.
        float[] angleAxis = new float[4];
        bone.getOrientation(angleAxis);
        return angleAxis;
    }


    private static float[] translation(Node bone)
    {
        float[] xyz = new float[3];
        bone.getTranslation(xyz);
        return xyz;
    }


    /**
     * The pose of bone 1 at f of the way from frame 0 to frame 1 of animation 0.
     */
    private static void assertBone1Pose(AnimationData data, Group skeleton, float f)
    {
        // Track 0 of animation 0 is bone 1 (ID 8); rotation keyframes hold x, y, z, w per frame
        // and translation keyframes x, y, z.
        float[] r = data.keyframes[0][0][1];
        float[] t = data.keyframes[0][0][0];
        float[] expected = new float[7];

        for(int i = 0; i < 4; ++i)
        {
            // Components are blended linearly and not renormalised; at f = 0.5 each is the mean of
            // the two frames.
            expected[i] = r[i] * (1 - f) + r[i + 4] * f;
        }

        for(int i = 0; i < 3; ++i)
        {
            expected[i + 4] = t[i] * (1 - f) + t[i + 3] * f;
        }

        float[] angleAxis = orientation(skeleton.find(8));
        // The angle is 2 acos(w) in degrees: w = 1 gives 0 and w near 0 gives about 180.
        assertEquals(2 * Math.toDegrees(Math.acos(expected[3])), angleAxis[0], 0.1);

        for(int i = 0; i < 3; ++i)
        {
            // The axis is expected to be the blended x, y, z exactly as they are, unnormalised.
            assertEquals(expected[i], angleAxis[i + 1], 1e-5F);
        }

        // Translation goes to outer group 9, not to inner group 8, which rotates.
        assertArrayEquals(new float[] {
            expected[4], expected[5], expected[6]
        }, translation(skeleton.find(9)), 1e-5F);
    }


    @Test
    public void appliesPoseAtStartHalfwayAndPastEnd() throws Exception
    {
        CharacterModel model = posableModel(1);
        AnimationData data = new AnimationData(TestFiles.animations());
        Group skeleton = skeleton(model, 0);

        // Position 0 is frame 0, whose w of 1 gives no rotation.
        model.applyPose(data, 0, 0, 0);
        assertEquals(0.0F, orientation(skeleton.find(8))[0], 0.1F);
        assertBone1Pose(data, skeleton, 0.0F);

        // 32768 is half of one 16.16 frame, so f is 0.5.
        model.applyPose(data, 0, 32768, 0);
        assertBone1Pose(data, skeleton, 0.5F);

        // 200000 is past the 65536 duration and frame 1 is expected, so the position is clamped;
        // wrapping would give 3392, about a twentieth of a frame.
        model.applyPose(data, 0, 200000, 0);
        assertEquals(180.0F, orientation(skeleton.find(8))[0], 0.5F);
        assertBone1Pose(data, skeleton, 1.0F);
    }


    @Test
    public void switchingAnimationUnbindsOldTracks() throws Exception
    {
        CharacterModel model = posableModel(1);
        AnimationData data = new AnimationData(TestFiles.animations());
        Group skeleton = skeleton(model, 0);
        model.applyPose(data, 0, 32768, 0);
        float[] bone1Translation = translation(skeleton.find(9));

        // Animation 1 moves only bone 0, so bone 1 loses its tracks.
        model.applyPose(data, 1, 0, 0);

        assertNull(skeleton.find(8).getUserObject());
        assertNull(skeleton.find(9).getUserObject());
        // Bone 1 keeps the last translation it was given rather than going back to rest.
        assertArrayEquals(bone1Translation, translation(skeleton.find(9)), 0.0F);
        // Group 5, the skeleton root, takes animation 1's first frame, (1, 1, 1).
        assertArrayEquals(new float[] {
            1.0F, 1.0F, 1.0F
        }, translation(skeleton.find(5)), 1e-6F);
    }


    @Test
    public void applyPoseWithoutSlotChangesNothing() throws Exception
    {
        CharacterModel model = posableModel(2);
        AnimationData data = new AnimationData(TestFiles.animations());
        float[] rest = orientation(skeleton(model, 0).find(8));

        // Frame index 4 never acquired a slot, so the pose is applied nowhere.
        model.applyPose(data, 0, 32768, 4);

        for(int i = 0; i < 2; ++i)
        {
            assertNull(skeleton(model, i).find(8).getUserObject());
            assertArrayEquals(rest, orientation(skeleton(model, i).find(8)), 0.0F);
        }
    }
}
