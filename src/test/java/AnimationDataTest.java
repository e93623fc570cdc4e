/*
 * Decodes the two animations of TestFiles.animations and checks bone IDs, keyframe tracks and
 * durations, then cuts the same file short to see what a partial read leaves in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AnimationDataTest
{
    @Test
    public void decodesTracksAndDuration() throws Exception
    {
        AnimationData data = new AnimationData(TestFiles.animations());

        assertEquals(2, data.boneIds.length);
        // The bone bytes 1 and 0 in the file come back as IDs 8 and 4, the base IDs of bones 1 and
        // 0 in TestFiles.model.
        assertEquals(8, data.boneIds[0][0]);
        assertEquals(4, data.boneIds[1][0]);
        // Three values per frame: the raw shorts 0, 65535 and 0 at indices 0, 2 and 4 come out as
        // -1.0, 1.0 and -1.0.
        float[] translations = data.keyframes[0][0][0];
        assertEquals(6, translations.length);
        assertEquals(-1.0F, translations[0], 1e-6F);
        assertEquals(1.0F, translations[2], 1e-6F);
        assertEquals(-1.0F, translations[4], 1e-6F);
        // Four values per frame, x, y, z, w, so index 3 is frame 0's w and index 7 is frame 1's w.
        float[] rotations = data.keyframes[0][0][1];
        assertEquals(8, rotations.length);
        assertEquals(1.0F, rotations[3], 1e-5F);
        assertEquals(0.0F, rotations[7], 0.003F);
        // Animation 1's rotation flag is false, so it has no rotation track.
        assertNull(data.keyframes[1][0][1]);
        // 2 frames give 1 frame of duration, from the rotation or the translation track
        assertEquals(65536, data.getDuration(0));
        assertEquals(65536, data.getDuration(1));
        // one animation with one bone of 3 frames and no tracks
        assertEquals(0, new AnimationData(new byte[] {
            1, 1, 3, 5, 0, 0
        }).getDuration(0));
    }


    @Test
    public void truncatedFileKeepsWhatWasRead() throws Exception
    {
        byte[] full = TestFiles.animations();
        // Cut after 2 of animation 1's 6 translation values.
        byte[] cut = new byte[full.length - 9];
        System.arraycopy(full, 0, cut, 0, cut.length);

        AnimationData data = new AnimationData(cut);

        assertEquals(6, data.keyframes[0][0][0].length);
        assertEquals(8, data.keyframes[0][0][1].length);
        assertEquals(4, data.boneIds[1][0]);
        // The two values read keep their decoded 1.0 and the four unread ones stay 0; the rotation
        // flag was also cut, so there is no rotation track.
        assertArrayEquals(new float[] {
            1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F
        }, data.keyframes[1][0][0], 0.0F);
        assertNull(data.keyframes[1][0][1]);
    }
}
