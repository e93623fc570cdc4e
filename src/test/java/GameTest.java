/*
 * Drives Game through startApp, pauseApp, a second startApp and destroyApp as a MIDlet host would,
 * using changes in bone 1's orientation angle to tell whether ticks still pose the model and
 * SoundPlayer.isPlaying to follow the tune; a second test runs UpdateThread against a Game whose
 * tick only counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.SkinnedMesh;

import org.junit.Test;

public class GameTest
{
    /**
     * Whether bone 1's orientation changes within ms milliseconds.
     */
    private static boolean posing(Group bone, long ms) throws InterruptedException
    {
        float[] first = new float[4];
        float[] now = new float[4];
        bone.getOrientation(first);

        // Polls every 5 ms until the deadline, comparing only the angle, element 0.
        for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5))
        {
            bone.getOrientation(now);

            if(now[0] != first[0])
            {
                return true;
            }
        }

        return false;
    }


    @Test
    public void startsPausesAndResumesAsTheHostDrivesIt() throws Exception
    {
        Game game = new Game();
        // The first call loads the model, animation and tune from the classpath.
        game.startApp();

        try
        {
            Group skeleton = ((SkinnedMesh) game.model.meshes[0]).getSkeleton();
            Group bone1 = (Group) skeleton.find(8);
            assertTrue(posing(bone1, 1000));
            // Bone 0's outer group takes translations and bone 1's inner group rotations.
            assertSame(game.animation.keyframes[0][0][0], skeleton.find(5).getUserObject());
            assertSame(game.animation.keyframes[0][1][1], bone1.getUserObject());
            assertTrue(game.soundPlayer.isPlaying(0));

            game.pauseApp();
            // Gives the update thread time to stop before the pose is watched for 300 ms.
            Thread.sleep(100);
            assertFalse(posing(bone1, 300));
            assertFalse(game.soundPlayer.isPlaying(0));

            // The second call finds the model loaded, so it only unsuspends the sound before
            // starting a new thread.
            game.startApp();
            assertTrue(posing(bone1, 1000));
            assertTrue(game.soundPlayer.isPlaying(0));
        }
        finally
        {
            // In finally, so the thread and sound stop even when an assertion fails.
            game.destroyApp(true);
        }

        assertFalse(game.soundPlayer.isPlaying(0));
    }


    @Test
    public void updateThreadTicksUntilStopped() throws Exception
    {
        final int[] ticks = new int[1];
        // Overriding tick keeps this test free of resources: no startApp, just a counter.
        UpdateThread updateThread = new UpdateThread(new Game()
        {
            public void tick()
            {
                ++ticks[0];
            }
        });
        Thread thread = new Thread(updateThread);
        thread.start();
        Thread.sleep(200);

        updateThread.stop();
        thread.join(1000);

        assertFalse(thread.isAlive());
        assertTrue(ticks[0] > 2);
        int stopped = ticks[0];
        // No tick may arrive once the thread has ended.
        Thread.sleep(100);
        assertEquals(stopped, ticks[0]);
    }
}
