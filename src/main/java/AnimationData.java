/*
 * Decodes packed keyframe data for a set of animations into float arrays and reports each
 * animation's length in 16.16 fixed-point frames. The constructor reads everything at once through
 * load. CharacterModel then reads the arrays and hangs them on bone groups whose user IDs match.
 * keyframes is indexed [animation][bone][track]: track 0 holds translations and track 1 rotations,
 * and either may be null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

class AnimationData
{
    float[][][][] keyframes;
    /**
     * Per animation and bone, (byte + 1) << 2, the same base ID that CharacterModel.readSkeleton
     * gives a bone's orientation group.
     */
    short[][] boneIds;


    public AnimationData(byte[] data)
    {
        this.load(new ByteArrayInputStream(data));
    }


    // Duration of an animation in 16.16 fixed-point frames
    public int getDuration(int animationNo)
    {
        for(int bone = this.keyframes[animationNo].length - 1; bone >= 0; --bone)
        {
            for(int track = 1; track >= 0; --track)
            {
                if(this.keyframes[animationNo][bone][track] != null)
                {
                    return (this.keyframes[animationNo][bone][track].length / (track == 0
                            ? 3
                            : 4) - 1) * 65536;
                }
            }
        }

        return 0;
    }


    /**
     * Stream layout: an animation count, then per animation a bone count and one frame count
     * shared by all its bones, then per bone an ID byte and two flagged tracks. A read error is
     * swallowed and leaves later entries null. Only a stream this method wrapped itself is closed.
     */
    private void load(InputStream is)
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

            this.boneIds = new short[dis.readUnsignedByte()][];
            this.keyframes = new float[this.boneIds.length][][][];

            for(int i = 0; i < this.keyframes.length; ++i)
            {
                this.boneIds[i] = new short[dis.readUnsignedByte()];
                this.keyframes[i] = new float[this.boneIds[i].length][][];
                int nFrames = dis.readUnsignedByte();

                for(int j = 0; j < this.boneIds[i].length; ++j)
                {
                    this.keyframes[i][j] = new float[2][];
                    this.boneIds[i][j] = (short) (dis.readUnsignedByte() + 1 << 2);

                    if(dis.readBoolean())
                    {
                        float[] translationFrames;
                        int nValues = nFrames * 3;
                        this.keyframes[i][j][0] = translationFrames = new float[nValues];
                        float scale = dis.readFloat();
                        float translation = dis.readFloat();

                        // Each unsigned short maps linearly onto the range translation to
                        // translation + scale.
                        for(int k = 0; k < nValues; ++k)
                        {
                            translationFrames[k] =
                                    (dis.readUnsignedShort() / 65535.0F * scale) + translation;
                        }
                    }

                    if(dis.readBoolean())
                    {
                        float[] rotationFrames;
                        final float bias = -0.9973492F;
                        final float scale = 1.9973493F;
                        int nValues = nFrames << 2;
                        this.keyframes[i][j][1] = rotationFrames = new float[nValues];

                        // Each byte maps onto the range bias to bias + scale: 0 gives -0.9973492
                        // and 255 gives about 1.0.
                        for(int k = 0; k < nValues; ++k)
                        {
                            rotationFrames[k] =
                                    (dis.readUnsignedByte() / 255.0F * scale) + bias;
                        }
                    }
                }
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
}
