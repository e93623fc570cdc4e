/*
 * Exercises SoundPlayer on copies of /tune.mid: argument checks in load, the count that getCount
 * reports once, how priorities and limits decide what plays, restarting a looping tune on
 * END_OF_MEDIA, and how suspend, visibility changes, stop, resume and stopAll interact. Several
 * tests read the player field, the Player in use, to tell a restart from a sound that kept going.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

/**
 * Plays the shipped tune, about a second of MIDI, through MicroEmulator.
 */
public class SoundPlayerTest
{
    private SoundPlayer sound = new SoundPlayer();


    /**
     * Stops any looping tune so it does not keep playing into the next test.
     */
    @After
    public void stopSounds()
    {
        this.sound.stopAll();
    }


    /**
     * Loads n copies of the tune; loop count 0 loops forever.
     */
    private void load(int n, int[] limits, int[] priorities, int[] loopCounts)
    {
        String[] names = new String[n];

        for(int i = 0; i < n; ++i)
        {
            names[i] = "/tune.mid";
        }

        this.sound.load(names, limits, priorities, loopCounts, null);
    }


    @Test
    public void loadChecksLengthsAndCountsOnce()
    {
        // Read in threes: each triple passes one array of length 1 as limits, priorities or loop
        // counts while two names are loaded.
        int[][] wrong = {
            new int[1], null, null, null, new int[1], null, null, null, new int[1]
        };

        for(int i = 0; i < wrong.length; i += 3)
        {
            try
            {
                this.load(2, wrong[i], wrong[i + 1], wrong[i + 2]);
                fail("lengths do not match");
            }
            catch(IllegalArgumentException e)
            {
            }
        }

        // The rejected loads added nothing: getCount returns 2 after this load, then 0 until the
        // next load.
        this.load(2, null, null, null);
        assertEquals(2, this.sound.getCount());
        assertEquals(0, this.sound.getCount());
        this.load(3, null, null, null);
        assertEquals(3, this.sound.getCount());
    }


    @Test
    public void prioritiesAndLimitsDecideWhatPlays()
    {
        // Sounds 0 and 2 have priority 1, sound 1 has 0, and sounds 3 and 4 have priority 2 but
        // limits 1 and -2.
        this.load(5, new int[] {
            0, 0, 0, 1, -2
        }, new int[] {
            1, 0, 1, 2, 2
        }, null);

        this.sound.play(0, false);
        assertTrue(this.sound.isPlaying(0));

        // lower priority: no preemption
        this.sound.play(1, false);
        assertTrue(this.sound.isPlaying(0));

        // limits 1 and -2 keep a sound from playing
        this.sound.play(3, false);
        this.sound.play(4, false);
        assertTrue(this.sound.isPlaying(0));

        // equal priority preempts
        this.sound.play(2, false);
        // Sound 2 matches sound 0's priority of 1, so it takes over and sound 0 stops.
        assertTrue(this.sound.isPlaying(2));
        assertFalse(this.sound.isPlaying(0));
    }


    @Test
    public void loopingSoundRestartsAtEndOfMedia() throws Exception
    {
        this.load(1, null, null, new int[] {
            0
        });
        this.sound.play(0, false);
        // Kept to tell the restarted player apart from the first.
        Player first = this.sound.player;

        // playerUpdate clears the player before it starts the next one.
        for(int i = 0; i < 300 && (this.sound.player == first || !this.sound.isPlaying(0)); ++i)
        {
            // Waits up to 300 times 10 ms, 3 s, for a playing replacement of the roughly
            // one-second tune.
            Thread.sleep(10);
        }

        Player second = this.sound.player;
        assertNotSame(first, second);
        assertTrue(this.sound.isPlaying(0));

        // An event from an earlier player is ignored.
        this.sound.playerUpdate(first, PlayerListener.END_OF_MEDIA, null);
        assertSame(second, this.sound.player);

        // While the game thread holds the player, as in play, the end waits its turn.
        Thread events = new Thread()
        {
            public void run()
            {
                SoundPlayerTest.this.sound.playerUpdate(second, PlayerListener.END_OF_MEDIA, null);
            }
        };

        // Holding the SoundPlayer's lock blocks the event thread, so after a 200 ms join the
        // player is still the second.
        synchronized(this.sound)
        {
            events.start();
            events.join(200);
            assertSame(second, this.sound.player);
        }

        // Once the lock is released the END_OF_MEDIA is handled and a third player starts.
        events.join();
        assertNotSame(second, this.sound.player);
        assertTrue(this.sound.isPlaying(0));
    }


    @Test
    public void suspendBlocksPlayAndUnsuspendRestarts()
    {
        // Sound 0 loops forever and sound 1 has loop count 1.
        this.load(2, null, null, new int[] {
            0, 1
        });
        this.sound.play(0, false);
        Player first = this.sound.player;

        this.sound.suspend();
        assertFalse(this.sound.isPlaying(0));
        // Playing while suspended starts nothing and keeps the suspended player.
        this.sound.play(1, true);
        assertSame(first, this.sound.player);
        assertFalse(this.sound.isPlaying(1));

        this.sound.unsuspend();
        // Unsuspending starts sound 0 on a new Player instead of the suspended one.
        assertNotSame(first, this.sound.player);
        assertTrue(this.sound.isPlaying(0));
    }


    @Test
    public void visibilityPausesAndResumes()
    {
        this.load(1, null, null, new int[] {
            0
        });
        this.sound.play(0, false);

        this.sound.onVisibilityChanged(false, null);
        assertFalse(this.sound.isPlaying(0));
        // While hidden, play prepares but does not start.
        this.sound.play(0, true);
        assertFalse(this.sound.isPlaying(0));

        this.sound.onVisibilityChanged(true, null);
        // Becoming visible starts the tune again.
        assertTrue(this.sound.isPlaying(0));
    }


    @Test
    public void stoppedSoundsStayStopped()
    {
        this.load(2, null, null, new int[] {
            0, 0
        });
        this.sound.play(0, false);

        // Stopping sound 1, which is not playing, leaves sound 0 alone.
        this.sound.stop(1);
        assertTrue(this.sound.isPlaying(0));
        this.sound.stop(0);
        assertFalse(this.sound.isPlaying(0));
        // resume does not bring back a sound that was stopped on purpose.
        this.sound.resume();
        assertFalse(this.sound.isPlaying(0));

        this.sound.play(1, false);
        this.sound.stopAll();
        assertFalse(this.sound.isPlaying(1));
        // Nor does unsuspend after stopAll.
        this.sound.unsuspend();
        assertFalse(this.sound.isPlaying(1));
    }


    @Test
    public void unsupportedTypesStartNoPlayer()
    {
        // .ogg has no type; MicroEmulator has no player for audio/wav.
        this.sound.load(new String[] {
            "/tune.ogg", "/tune.wav"
        }, null, null, null, null);

        this.sound.play(0, false);
        // Neither file gets a Player, so the field stays null.
        assertNull(this.sound.player);
        this.sound.play(1, false);
        assertNull(this.sound.player);
        assertFalse(this.sound.isPlaying(1));
    }
}
