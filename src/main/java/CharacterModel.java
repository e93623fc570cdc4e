/*
 * Builds an M3G mesh, optionally skinned with a bone hierarchy, from a packed byte stream, and
 * keeps several copies ("slots"). The slots share vertex data, indices and appearance, but each
 * skinned slot has its own skeleton so it can hold a different pose. Callers map a frame index
 * from 0 to 19 to a slot with acquireSlot and releaseSlot. applyPose then binds an AnimationData's
 * keyframe arrays to that slot's bones through bindTracks and interpolates a 16.16 time into
 * orientations and translations. Setup order: allocateSlots, then filling slot 0 by loading or
 * copying, then duplicateMeshes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

class CharacterModel
{
    /**
     * Per slot, the orientation group of each bone (user ID equal to the bone's base), in the
     * order the skeleton was read; bindTracks hangs a rotation array on it as its user object.
     */
    Group[][] orientationBones;
    /**
     * Per slot, the translation group of each bone (user ID base + 1), which carries a translation
     * array as its user object.
     */
    Group[][] translationBones;
    /**
     * Maps a frame index from 0 to 19 to the slot it uses, with -1 for none. It is only allocated
     * when there is more than one slot, and every reader checks meshes.length > 1 first.
     */
    int[] slotFrames;
    Mesh[] meshes;
    private AnimationData[] animations;
    /**
     * Per slot, the animation number bound to its bones and the last 16.16 keyframe applied; -1
     * means nothing bound or applied yet.
     */
    private int[] slotAnimations;
    private int[] slotKeyframes;

    /**
     * Shared by every Appearance that createAppearance makes: REPLACE blending and flat shading,
     * set in the static block.
     */
    private static CompositingMode compositingMode = new CompositingMode();
    private static PolygonMode polygonMode = new PolygonMode();

    static
    {
        compositingMode.setBlending(CompositingMode.REPLACE);
        polygonMode.setShading(PolygonMode.SHADE_FLAT);
    }

    /**
     * Bias passed to setTexCoords, adding zero to both coordinates.
     */
    private static final float[] defaultTexCoords = {
        0.0F, 0.0F
    };


    /**
     * Sizes the per-slot arrays for n copies and presets the index tables to -1, so applyPose
     * treats every slot as unbound. With n = 1, slotFrames stays null and is skipped. This must
     * run before slot 0 is filled.
     */
    private void allocateSlots(int n)
    {
        this.orientationBones = new Group[n][];
        this.translationBones = new Group[n][];
        this.meshes = new Mesh[n];
        this.animations = new AnimationData[n];
        this.slotAnimations = new int[n];
        this.slotKeyframes = new int[n];

        if(n > 1)
        {
            this.slotFrames = new int[20];
        }

        int[][] slotBuffers = {
            this.slotAnimations, this.slotKeyframes, this.slotFrames
        };

        for(int i = slotBuffers.length - 1; i >= 0; --i)
        {
            if(slotBuffers[i] != null)
            {
                for(int j = slotBuffers[i].length - 1; j >= 0; --j)
                {
                    slotBuffers[i][j] = -1;
                }
            }
        }
    }


    /**
     * Returns the highest slot number that no frame entry refers to. Each pass takes the next
     * lower slot and scans the table, and a scan that finds nothing leaves i at -1 and ends the
     * loop. Example: with 3 slots and slotFrames holding 2 and 0, slot 2 is found and slot 1 is
     * not, so 1 is returned. If every slot above 0 is taken, the loop stops at 0 and returns 0.
     */
    private int findFreeSlot()
    {
        if(this.meshes.length > 1)
        {
            int slotNo = this.meshes.length;
            int i = 0;

            while(slotNo > 0 && i >= 0)
            {
                --slotNo;

                for(i = this.slotFrames.length - 1; i >= 0; --i)
                {
                    if(this.slotFrames[i] == slotNo)
                    {
                        break;
                    }
                }
            }

            return slotNo;
        }
        else
        {
            return 0;
        }
    }


    /**
     * onFrame must be 0 to 19. Any slot the frame held before is overwritten, which frees it for
     * the next search. With one slot nothing is recorded and slot 0 is used.
     */
    public void acquireSlot(int onFrame)
    {
        if(this.meshes.length > 1)
        {
            int slotNo = this.findFreeSlot();

            if(slotNo == -1)
            {
                slotNo = 0;
            }

            this.slotFrames[onFrame] = slotNo;
        }
    }


    public void releaseSlot(int onFrame)
    {
        if(this.meshes.length > 1)
        {
            this.slotFrames[onFrame] = -1;
        }
    }


    public void releaseAllSlots()
    {
        if(this.meshes.length > 1)
        {
            // Covers all 20 entries allocated in allocateSlots.
            for(int i = 19; i >= 0; --i)
            {
                this.slotFrames[i] = -1;
            }
        }
    }


    /**
     * Fills slots 1 to n-1 from slot 0, so slot 0 and its bone arrays must be complete first.
     * Skinned copies reuse slot 0's vertex buffer, index buffer and Appearance but get a
     * duplicated skeleton so they can be posed separately. Their bone arrays are rebuilt by
     * looking up slot 0's user IDs in the copy, which works because bone IDs are unique and never
     * 0, the ID the plain helper groups keep.
     */
    private void duplicateMeshes()
    {
        for(int i = this.meshes.length - 1; i > 0; --i)
        {
            if(this.meshes[0] instanceof SkinnedMesh)
            {
                SkinnedMesh smesh = (SkinnedMesh) this.meshes[0];
                this.meshes[i] =
                        new SkinnedMesh(smesh.getVertexBuffer(), smesh.getIndexBuffer(0), smesh.getAppearance(0),
                        (Group) smesh.getSkeleton().duplicate());
                Group skeleton = ((SkinnedMesh) this.meshes[i]).getSkeleton();
                // The vertex-bone table is read from slot 0's skeleton user object, so
                // clearBoneUserObjects must not have run before this.
                this.attachBones((int[][]) smesh.getSkeleton().getUserObject(), i);
                this.orientationBones[i] = new Group[this.orientationBones[0].length];
                this.translationBones[i] = new Group[this.translationBones[0].length];

                for(int j = this.orientationBones[0].length - 1; j >= 0; --j)
                {
                    this.orientationBones[i][j] = (Group) skeleton.find(this.orientationBones[0][j].getUserID());
                }

                for(int j = this.translationBones[0].length - 1; j >= 0; --j)
                {
                    this.translationBones[i][j] = (Group) skeleton.find(this.translationBones[0][j].getUserID());
                }
            }
            else
            {
                this.meshes[i] =
                        new Mesh(this.meshes[0].getVertexBuffer(), this.meshes[0].getIndexBuffer(0), this.meshes[0]
                        .getAppearance(0));
            }
        }
    }


    /**
     * Builds slot 0 from another model's slot 0, sharing its vertex buffer, index buffer and
     * Appearance. A skinned source gets its skeleton duplicated. The source must still hold its
     * vertex-bone table, since this constructor and duplicateMeshes both cast it from a user
     * object.
     */
    public CharacterModel(CharacterModel characterModel, int nSlots)
    {
        this.allocateSlots(nSlots);

        if(characterModel.meshes[0] instanceof SkinnedMesh)
        {
            SkinnedMesh smesh = (SkinnedMesh) characterModel.meshes[0];
            this.meshes[0] =
                    new SkinnedMesh(smesh.getVertexBuffer(), smesh.getIndexBuffer(0), smesh.getAppearance(0),
                    (Group) smesh.getSkeleton().duplicate());
            Group skeleton = ((SkinnedMesh) this.meshes[0]).getSkeleton();
            // Places the source's table on the copy so that attachBones here and duplicateMeshes
            // later both find it.
            skeleton.setUserObject(smesh.getSkeleton().getUserObject());
            this.attachBones((int[][]) skeleton.getUserObject(), 0);
            this.orientationBones[0] = new Group[characterModel.orientationBones[0].length];
            this.translationBones[0] = new Group[characterModel.translationBones[0].length];

            for(int j = this.orientationBones[0].length - 1; j >= 0; --j)
            {
                this.orientationBones[0][j] =
                        (Group) skeleton.find(characterModel.orientationBones[0][j].getUserID());
            }

            for(int j = this.translationBones[0].length - 1; j >= 0; --j)
            {
                this.translationBones[0][j] =
                        (Group) skeleton.find(characterModel.translationBones[0][j].getUserID());
            }
        }
        else
        {
            this.meshes[0] =
                    new Mesh(characterModel.meshes[0].getVertexBuffer(), characterModel.meshes[0].getIndexBuffer(0),
                    characterModel.meshes[0].getAppearance(0));
        }

        this.duplicateMeshes();
    }


    /**
     * If reading fails, meshes[0] stays unset.
     */
    public CharacterModel(byte[] data, int nSlots)
    {
        this.allocateSlots(nSlots);
        this.loadMeshes(new ByteArrayInputStream(data));
        this.duplicateMeshes();
    }


    /**
     * Reads, in order: the vertex count, the position scale, three shorts per vertex, a normals
     * flag with three signed bytes per vertex, a texture scale, two unsigned bytes per vertex, the
     * strip and fan counts, each strip's length byte and its indices, and then the bone count and
     * skeleton. Errors are swallowed. Only a stream wrapped here is closed.
     */
    private void loadMeshes(InputStream is)
    {
        DataInputStream dis = null;

        try
        {
            if(is instanceof DataInputStream)
            {
                dis = (DataInputStream) is;
            }
            else
            {
                dis = new DataInputStream(is);
            }

            VertexBuffer vb = new VertexBuffer();
            int nVertices = dis.readUnsignedShort();
            // Three 2-byte components per vertex to match the short array; normals use 1-byte
            // components.
            VertexArray positionVertices = new VertexArray(nVertices, 3, 2);
            int nPositionValues = nVertices * 3;
            short[] values = new short[nPositionValues];
            float scale = dis.readFloat();

            for(int i = 0; i < nPositionValues; ++i)
            {
                values[i] = dis.readShort();
            }

            positionVertices.set(0, nVertices, values);
            vb.setPositions(positionVertices, scale, null);

            if(dis.readBoolean())
            {
                VertexArray normalVertices = new VertexArray(nVertices, 3, 1);
                byte[] normals = new byte[nPositionValues];

                for(int i = 0; i < nPositionValues; ++i)
                {
                    normals[i] = dis.readByte();
                }

                normalVertices.set(0, nVertices, normals);
                vb.setNormals(normalVertices);
            }

            VertexArray textureVertices = new VertexArray(nVertices, 2, 2);
            int nTexCoordValues = nVertices << 1;
            scale = dis.readFloat();

            for(int i = 0; i < nTexCoordValues; ++i)
            {
                // Texture coordinates reuse the position array, which has room since 2n is less
                // than 3n; only the first 2n entries are passed on.
                values[i] = (short) dis.readUnsignedByte();
            }

            textureVertices.set(0, nVertices, values);
            values = null;
            vb.setTexCoords(0, textureVertices, scale, defaultTexCoords);
            int nStrips = dis.readInt();
            int nFans = dis.readInt();
            int[] stripLengths = new int[nStrips + nFans];
            // There is room for three indices per strip and four per fan: 2 strips and 1 fan give
            // 3 lengths and 10 index slots. The length bytes read decide how many are actually
            // filled.
            int[] indices = new int[nStrips * 3 + (nFans << 2)];

            for(int i = 0, triangleIndexOffset = 0; i < stripLengths.length; ++i)
            {
                stripLengths[i] = dis.readUnsignedByte();

                for(int j = stripLengths[i]; j > 0; --j)
                {
                    indices[triangleIndexOffset++] = dis.readUnsignedShort();
                }
            }

            TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
            indices = null;
            stripLengths = null;
            System.gc();
            int nBones = dis.readUnsignedByte();

            // A nonzero bone count makes a SkinnedMesh. attachBones then ties vertices to bones
            // using the table that readSkeleton leaves in the skeleton's user object.
            if(nBones > 0)
            {
                Group skeleton = this.readSkeleton(dis, nBones);
                this.meshes[0] =
                        new SkinnedMesh(vb, strips, this.createAppearance(), skeleton);
                this.attachBones((int[][]) skeleton.getUserObject(), 0);
            }
            else
            {
                this.meshes[0] = new Mesh(vb, strips, this.createAppearance());
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            try
            {
                if(!(is instanceof DataInputStream))
                {
                    if(dis != null)
                    {
                        dis.close();
                    }

                    is.close();
                }
            }
            catch(Exception e)
            {
            }
        }
    }


    /**
     * Each entry is [baseID, v1, v2, ...]. Every listed vertex is bound with weight 1 to the node
     * whose user ID is baseID, the orientation group. Example: {8, 12, 13} adds two transforms,
     * for vertices 12 and 13, to group 8. An entry holding only the ID adds nothing.
     */
    private void attachBones(int[][] vertexBoneTable, int slotNo)
    {
        SkinnedMesh smesh = (SkinnedMesh) this.meshes[slotNo];
        Group skeleton = smesh.getSkeleton();

        for(int i = vertexBoneTable.length - 1; i >= 0; --i)
        {
            if(vertexBoneTable[i].length > 1)
            {
                Node parent = (Node) skeleton.find(vertexBoneTable[i][0]);

                for(int j = 1; j < vertexBoneTable[i].length; ++j)
                {
                    smesh.addTransform(parent, 1, vertexBoneTable[i][j], 1);
                }
            }
        }
    }


    /**
     * The copy constructor and duplicateMeshes pass this user object to attachBones, so call this
     * only once no more copies will be made from this model.
     */
    public void clearBoneUserObjects()
    {
        if(this.meshes[0] instanceof SkinnedMesh)
        {
            for(int i = this.meshes.length - 1; i >= 0; --i)
            {
                ((SkinnedMesh) this.meshes[i]).getSkeleton().setUserObject(null);
            }
        }
    }


    /**
     * Builds the hierarchy depth first. Each bone's translation group is the current parent, which
     * is the skeleton root for the first bone, and it gets a new orientation group as its child. A
     * set first flag adds an empty child that becomes the next bone's parent. A set second flag
     * adds an empty sibling beside the current translation group and stacks it for a later branch.
     */
    private Group readSkeleton(DataInputStream dis, int nBones) throws IOException
    {
        Vector orientationGroups = new Vector();
        Vector translationGroups = new Vector();
        int[][] vertexBoneTable = new int[nBones][];
        Stack parents = new Stack();
        Group parent;
        Group skeleton = parent = new Group();
        parent.setUserObject(vertexBoneTable);
        Transform t = new Transform();

        for(int i = 0; i < nBones; ++i)
        {
            // The + binds tighter than <<, so byte 0 gives 4 and byte 2 gives 12. Bases step by 4,
            // so base + 1 never clashes with another bone or with ID 0.
            int boneBaseID = dis.readUnsignedByte() + 1 << 2;
            Group translationGroup;
            Group orientationGroup;
            parent.setUserID(boneBaseID + 1);
            translationGroups.addElement(translationGroup = parent);
            (orientationGroup = new Group()).setUserID(boneBaseID + 0);
            orientationGroups.addElement(orientationGroup);
            translationGroup.addChild(orientationGroup);

            if(dis.readBoolean())
            {
                orientationGroup.addChild(new Group());
            }

            // The first bone's group is the skeleton root, whose parent is null, so this flag must
            // be clear for that bone.
            if(dis.readBoolean())
            {
                Group nextParent = new Group();
                ((Group) parent.getParent()).addChild(nextParent);
                parents.push(nextParent);
            }

            float x = dis.readFloat();
            float y = dis.readFloat();
            float z = dis.readFloat();
            // M3G applies translation, then orientation, then the general transform. Translating
            // by (x, y, z) and then by its negation makes later setOrientation calls rotate about
            // that point, while an unrotated bone stays put.
            orientationGroup.setTranslation(x, y, z);
            t.setIdentity();
            t.postTranslate(-x, -y, -z);
            orientationGroup.setTransform(t);
            // The entry holds the base ID followed by the unsigned-short vertex indices; a count
            // of 0 gives a one-element entry that attachBones skips.
            vertexBoneTable[i] = new int[dis.readUnsignedShort() + 1];
            vertexBoneTable[i][0] = boneBaseID;

            for(int j = 1; j < vertexBoneTable[i].length; ++j)
            {
                vertexBoneTable[i][j] = dis.readUnsignedShort();
            }

            // The next parent is the empty child if the first flag was set, otherwise the latest
            // stacked sibling. With neither, the same group is reused.
            if(orientationGroup.getChildCount() > 0)
            {
                parent = (Group) orientationGroup.getChild(0);
            }
            else if(!parents.empty())
            {
                parent = (Group) parents.pop();
            }
        }

        this.orientationBones[0] = new Group[orientationGroups.size()];
        this.translationBones[0] = new Group[translationGroups.size()];

        for(int i = this.orientationBones[0].length - 1; i >= 0; --i)
        {
            this.orientationBones[0][i] = (Group) orientationGroups.elementAt(i);
        }

        for(int i = this.translationBones[0].length - 1; i >= 0; --i)
        {
            this.translationBones[0][i] = (Group) translationGroups.elementAt(i);
        }

        return skeleton;
    }


    /**
     * Each call gives a new Appearance, but all of them share the static compositing and polygon
     * modes.
     */
    private Appearance createAppearance()
    {
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(CharacterModel.compositingMode);
        appearance.setPolygonMode(CharacterModel.polygonMode);
        return appearance;
    }


    public void setTexture(Texture2D texture)
    {
        // Copies made by duplicateMeshes and the copy constructor were given this same Appearance
        // object.
        this.meshes[0].getAppearance(0).setTexture(0, texture);
    }


    public void setSlotTexture(Texture2D texture, int onFrame)
    {
        // A frame without a slot (-1) is skipped, and the texture is only set when it differs from
        // the current one.
        int slotNo = this.meshes.length > 1
                ? this.slotFrames[onFrame]
                : 0;

        if(slotNo >= 0)
        {
            Appearance appearance = this.meshes[slotNo].getAppearance(0);

            if(appearance.getTexture(0) != texture)
            {
                appearance.setTexture(0, texture);
            }
        }
    }


    public void applyPose(AnimationData animationData, int animationNo, int keyframeNo, int onFrame)
    {
        // Poses the slot that frame onFrame uses; with a single slot, slot 0 is always used.
        int slotNo = this.meshes.length > 1
                ? this.slotFrames[onFrame]
                : 0;

        if(slotNo >= 0)
        {
            int frameNo;
            int frameNo2;
            float f;
            float a;

            // A change of animation data or number unbinds the old arrays, binds the new ones and
            // resets the cached keyframe to -1, which forces a recompute.
            if(this.animations[slotNo] != animationData
                    || this.slotAnimations[slotNo] != animationNo)
            {
                // Bones that the new animation has no track for are left with a null user object,
                // keep their last pose and are no longer updated.
                if(this.slotAnimations[slotNo] != -1)
                {
                    for(int i = this.orientationBones[slotNo].length - 1; i >= 0; --i)
                    {
                        this.orientationBones[slotNo][i].setUserObject(null);
                    }

                    for(int i = this.translationBones[slotNo].length - 1; i >= 0; --i)
                    {
                        this.translationBones[slotNo][i].setUserObject(null);
                    }
                }

                this.bindTracks(animationData, animationNo, slotNo);
                this.animations[slotNo] = animationData;
                this.slotAnimations[slotNo] = animationNo;
                this.slotKeyframes[slotNo] = -1;
            }

            if(this.slotKeyframes[slotNo] != keyframeNo)
            {
                // All tracks of an animation share one frame count, so the duration from one track
                // bounds every array indexed below.
                int duration = animationData.getDuration(animationNo);

                if(keyframeNo < 0)
                {
                    keyframeNo = 0;
                }
                else if(keyframeNo > duration)
                {
                    keyframeNo = duration;
                }

                // Example: keyframeNo 98304 (0x18000) gives frame 1, next frame 2 and f = 0.5. At
                // the clamped end the next frame stays equal to the current one, so nothing past
                // the last frame is read.
                frameNo = frameNo2 = keyframeNo >> 16;

                if(keyframeNo < duration)
                {
                    frameNo2 = frameNo + 1;
                }

                f = (keyframeNo & 65535) / 65536.0F;
                a = 1.0F - f;
                // Rotation arrays hold four values per frame, with w last.
                frameNo <<= 2;
                frameNo2 <<= 2;

                for(int i = this.orientationBones[slotNo].length - 1; i >= 0; --i)
                {
                    float[] frames;

                    // The x, y and z parts are blended linearly and passed as the axis as they
                    // are. The blended w is scaled to 4096ths and rounded by adding 0.5, and the
                    // result is divided back by 4096.
                    if((frames = (float[]) this.orientationBones[slotNo][i].getUserObject())
                            != null)
                    {
                        // Angle in degrees from the interpolated quaternion w component (2 * acos(w))
                        this.orientationBones[slotNo][i].setOrientation(FixedPoint.div(FixedPoint.acos((int) (0.5F
                                + ((frames[frameNo + 3] * a) + (frames[frameNo2 + 3] * f))
                                * 4096.0F)) * 720, 25736) / 4096.0F, (frames[frameNo + 0]
                                * a) + (frames[frameNo2 + 0] * f), (frames[frameNo + 1] * a)
                                + (frames[frameNo2 + 1] * f), (frames[frameNo + 2] * a)
                                + (frames[frameNo2 + 2] * f));
                    }
                }

                // Turns rotation offsets back into frame numbers, then into offsets for the
                // three-value translation frames.
                frameNo = frameNo >> 2;
                frameNo2 = frameNo2 >> 2;
                frameNo *= 3;
                frameNo2 *= 3;

                for(int i = this.translationBones[slotNo].length - 1; i >= 0; --i)
                {
                    float[] frames;

                    if((frames = (float[]) this.translationBones[slotNo][i].getUserObject())
                            != null)
                    {
                        this.translationBones[slotNo][i].setTranslation(
                                (frames[frameNo] * a) + (frames[frameNo2] * f),
                                (frames[frameNo + 1] * a) + (frames[frameNo2 + 1] * f),
                                (frames[frameNo + 2] * a) + (frames[frameNo2 + 2] * f));
                    }
                }

                // The clamped value is cached, so a repeated out-of-range time is recomputed each
                // call.
                this.slotKeyframes[slotNo] = keyframeNo;
            }
        }
    }


    /**
     * Hangs an animation's track arrays, by reference, on this slot's bones: translations go on
     * the group whose ID is the bone ID + 1, and rotations on the group whose ID equals it. Tracks
     * with no matching group are ignored, and each search stops at the first match.
     */
    void bindTracks(AnimationData animationData, int animationNo, int slotNo)
    {
        short[] boneIds = animationData.boneIds[animationNo];

        for(int i = boneIds.length - 1; i >= 0; --i)
        {
            int boneID = boneIds[i];
            boneID++;
            float[] values;

            if((values = animationData.keyframes[animationNo][i][0]) != null)
            {
                for(int j = this.translationBones[slotNo].length - 1; j >= 0; --j)
                {
                    if(this.translationBones[slotNo][j].getUserID() == boneID)
                    {
                        this.translationBones[slotNo][j].setUserObject(values);
                        break;
                    }
                }
            }

            boneID--;

            if((values = animationData.keyframes[animationNo][i][1]) != null)
            {
                for(int j = this.orientationBones[slotNo].length - 1; j >= 0; --j)
                {
                    if(this.orientationBones[slotNo][j].getUserID() == boneID)
                    {
                        this.orientationBones[slotNo][j].setUserObject(values);
                        break;
                    }
                }
            }
        }
    }
}
