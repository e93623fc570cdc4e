import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds files in the layouts that CharacterModel.loadMeshes and AnimationData.load read.
 */
class TestFiles
{
    static final byte[] NORMALS = {
        0, 0, 127, 0, 0, 127, 0, 0, -127, 0, 0, -127
    };


    /**
     * Four vertices in two strips. Skinned, bone 0 (base ID 4) is the root and moves vertices 0
     * and 1; bone 1 (base ID 8) hangs under it, jointed at (0, 0.5, 0), and moves 2 and 3. With
     * normals, the first two vertices face +z and the others -z.
     */
    static byte[] model(boolean skinned, boolean normals) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.writeFloat(0.01F);
        int[] positions = {
            -50, 0, 0, 50, 0, 0, -50, 100, 0, 50, 100, 0
        };

        for(int i = 0; i < positions.length; ++i)
        {
            out.writeShort(positions[i]);
        }

        out.writeBoolean(normals);

        if(normals)
        {
            out.write(NORMALS);
        }

        out.writeFloat(1 / 255.0F);
        out.write(new byte[] {
            0, 0, -1, 0, 0, -1, -1, -1
        });
        out.writeInt(2);
        out.writeInt(0);
        int[][] strips = {
            {
                0, 1, 2
            }, {
                2, 1, 3
            }
        };

        for(int i = 0; i < strips.length; ++i)
        {
            out.writeByte(strips[i].length);

            for(int j = 0; j < strips[i].length; ++j)
            {
                out.writeShort(strips[i][j]);
            }
        }

        out.writeByte(skinned
                ? 2
                : 0);

        if(skinned)
        {
            // id, child flag, branch flag, joint x, y, z, vertex count and vertices
            out.write(new byte[] {
                0, 1, 0
            });
            out.writeFloat(0.0F);
            out.writeFloat(0.0F);
            out.writeFloat(0.0F);
            out.writeShort(2);
            out.writeShort(0);
            out.writeShort(1);
            out.write(new byte[] {
                1, 0, 0
            });
            out.writeFloat(0.0F);
            out.writeFloat(0.5F);
            out.writeFloat(0.0F);
            out.writeShort(2);
            out.writeShort(2);
            out.writeShort(3);
        }

        return bytes.toByteArray();
    }


    /**
     * Two animations of 2 frames. Animation 0 moves bone 1: translation from (-1, 0, 1) to (1,
     * -1, 0) and rotation about x from w = 1 to w near 0. Animation 1 moves bone 0 from (1, 1, 1)
     * to (0, 0, 0) and has no rotation.
     */
    static byte[] animations() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // animation count; bone count, frame count, bone id, translation flag
        out.write(new byte[] {
            2, 1, 2, 1, 1
        });
        out.writeFloat(2.0F);
        out.writeFloat(-1.0F);
        int[] translations = {
            0, 32768, 65535, 65535, 0, 32768
        };

        for(int i = 0; i < translations.length; ++i)
        {
            out.writeShort(translations[i]);
        }

        // rotation flag, then x, y, z, w for each frame
        out.write(new byte[] {
            1, -1, 127, 127, -1, -1, 127, 127, 127
        });
        out.write(new byte[] {
            1, 2, 0, 1
        });
        out.writeFloat(1.0F);
        out.writeFloat(0.0F);

        for(int i = 0; i < 6; ++i)
        {
            out.writeShort(i < 3
                    ? 65535
                    : 0);
        }

        out.writeBoolean(false);
        return bytes.toByteArray();
    }
}
