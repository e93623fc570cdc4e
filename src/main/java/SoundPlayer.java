/*
 * Plays one sound at a time from a table of resource names through a single MMAPI Player. load
 * sets per-sound limits, priorities and loop counts. play decides whether a request may interrupt
 * the current sound, then reuses or replaces the player. pause, suspend and visibility changes
 * stop playback but keep flags so that resume or unsuspend can restart it. Sounds with loop count
 * 0 loop because playerUpdate rebuilds and restarts the player at end of media.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener
{
    protected int[] priorities;
    protected int[] loopCounts;
    protected int[] limits;
    /**
     * True only for the sound last started with loop count 0; these are the sounds that resume and
     * unsuspend restart.
     */
    private boolean[] playing;
    private String[] soundNames;
    protected Player player;
    private boolean mediaEnded;
    /**
     * When false, play still builds a player but doesn't start it.
     */
    protected boolean enabled = true;
    /**
     * When true, play ignores every request.
     */
    protected boolean paused = false;
    protected int currentIndex;
    boolean loaded;


    /**
     * Missing priorities default to 0 and missing loop counts to 1, while limits may stay null.
     * Any array given must match soundNames in length, otherwise IllegalArgumentException is
     * thrown. loaded is reset so getCount reports the new table once.
     */
    public void load(String[] soundNames, int[] limits, int[] priorities, int[] loopCounts,
            int[] p_unused) throws IllegalArgumentException
    {
        this.loaded = false;

        this.soundNames = soundNames;
        this.limits = limits;

        if((this.priorities = priorities) == null)
        {
            this.priorities = new int[this.soundNames.length];
        }

        if((this.loopCounts = loopCounts) == null)
        {
            this.loopCounts = new int[this.soundNames.length];

            for(int i = this.loopCounts.length - 1; i >= 0; --i)
            {
                this.loopCounts[i] = 1;
            }
        }

        if((this.limits != null && this.soundNames.length != this.limits.length
                || priorities != null && this.soundNames.length != priorities.length)
                || loopCounts != null && this.soundNames.length != loopCounts.length)
        {
            throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");
        }

        this.playing = new boolean[this.soundNames.length];
    }


    public int getCount()
    {
        // Returns the count on the first call after load and 0 after that.
        if(!this.loaded)
        {
            this.loaded = true;
            return this.soundNames.length;
        }
        else
        {
            return 0;
        }
    }


    protected Player createPlayer(int i)
    {
        Player p = null;
        // The extension runs from the last '.', so a name without one makes substring(-1) throw.
        // If the resource can't be opened, null is returned.
        String type = this.soundNames[i].substring(this.soundNames[i].lastIndexOf('.')).toLowerCase();
        String mimeType = type.equals(".mmf")
                || type.equals(".spf")
                ? "application/x-smaf-phrase"
                : (type.equals(".mid")
                ? "audio/midi"
                : (type.equals(".mp3")
                ? "audio/mpeg"
                : (type.equals(".amr")
                ? "audio/amr"
                : (type.equals(".wav")
                ? "audio/wav"
                : null))));

        if(mimeType == null)
        {
            throw new IllegalArgumentException("Unsupported sound type: " + type);
        }
        else
        {
            try
            {
                p = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundNames[i]),
                        mimeType);
            }
            catch(Exception e)
            {
            }

            return p;
        }
    }


    public synchronized void play(int arrayNo, boolean forceRestart)
    {
        int playerState = this.player == null
                ? 0
                : this.player.getState();

        // A request goes ahead only when not paused, when the name is set, when the limit (if any)
        // is at most 0 and not -2, and when either the current sound isn't playing or this one's
        // priority is at least as high. Example: a priority 2 sound can't cut off a playing
        // priority 3 sound.
        if(!this.paused && this.soundNames[arrayNo] != null && (this.limits == null
                || (this.limits[arrayNo] != -2 && this.limits[arrayNo] < 1)) && (!this.isPlaying(this.currentIndex)
                || this.priorities[arrayNo] >= this.priorities[this.currentIndex]))
        {
            if(this.player != null && this.currentIndex == arrayNo)
            {
                // A sound that is still running restarts only when forced.
                if(forceRestart || playerState != Player.STARTED)
                {
                    try
                    {
                        this.player.deallocate();
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
            else
            {
                if(this.player != null)
                {
                    try
                    {
                        this.player.close();
                        this.player = null;
                        System.gc();
                    }
                    catch(Exception e)
                    {
                    }
                }

                try
                {
                    this.player = this.createPlayer(arrayNo);
                    this.currentIndex = arrayNo;

                    // Loop count 0 registers this listener so playerUpdate can restart the sound;
                    // removing it first keeps it from being registered twice.
                    if(this.loopCounts[arrayNo] == 0)
                    {
                        this.player.removePlayerListener(this);
                        this.player.addPlayerListener(this);
                    }
                    else
                    {
                        this.player.setLoopCount(this.loopCounts[arrayNo]);
                    }
                }
                catch(Exception e1)
                {
                }
            }

            try
            {
                if(this.enabled)
                {
                    this.player.start();
                }

                // Only the sound just started is flagged, and only when it loops through the
                // listener.
                for(int i = this.playing.length - 1; i >= 0; --i)
                {
                    this.playing[i] = i == arrayNo && this.loopCounts[arrayNo] == 0;
                }
            }
            catch(Exception e2)
            {
            }

            this.mediaEnded = false;
        }
    }


    /**
     * Stops the player only for the current sound, but always clears the flag so resume won't
     * restart it.
     */
    public synchronized void stop(int arrayNo)
    {
        if(arrayNo == this.currentIndex && this.player != null)
        {
            try
            {
                this.player.stop();
            }
            catch(Exception e)
            {
            }
        }

        if(this.playing != null)
        {
            this.playing[arrayNo] = false;
        }
    }


    public void onVisibilityChanged(boolean visible, Object p_unused)
    {
        if(visible)
        {
            this.resume();
        }
        else
        {
            this.pause();
        }
    }


    /**
     * Replays flagged sounds without forcing, so an existing stopped player is deallocated and
     * started again.
     */
    public void resume()
    {
        this.enabled = true;

        if(this.playing != null)
        {
            for(int i = this.playing.length - 1; i >= 0; --i)
            {
                if(this.playing[i])
                {
                    this.play(i, false);
                }
            }
        }
    }


    /**
     * Flags are kept so resume can restart a looping sound.
     */
    public synchronized void pause()
    {
        this.stopCurrent();
        this.enabled = false;
    }


    public synchronized void suspend()
    {
        this.stopCurrent();
        this.paused = true;
    }


    /**
     * A flagged looping sound gets a fresh player and a forced restart of the current sound.
     */
    public synchronized void unsuspend()
    {
        this.paused = false;

        if(this.playing != null)
        {
            for(int i = this.playing.length - 1; i >= 0; --i)
            {
                if(this.playing[i] && !this.mediaEnded)
                {
                    this.player.removePlayerListener(this);
                    this.player.close();
                    this.player = null;
                    this.play(this.currentIndex, true);
                }
            }
        }
    }


    private void stopCurrent()
    {
        if(this.player != null)
        {
            try
            {
                this.player.stop();
            }
            catch(Exception e)
            {
            }
        }
    }


    public synchronized void stopAll()
    {
        this.stopCurrent();

        if(this.playing != null)
        {
            for(int i = this.playing.length - 1; i >= 0; --i)
            {
                this.playing[i] = false;
            }
        }
    }


    public synchronized boolean isPlaying(int arrayNo)
    {
        // Only the current sound can report true, and only while its player is STARTED.
        return arrayNo == this.currentIndex && this.player != null
                && this.player.getState() == Player.STARTED;
    }


    /**
     * At end of media on the current player, closes it and force-plays the same sound on a fresh
     * player. Listeners are only added for loop count 0, so this is how those sounds loop.
     */
    public synchronized void playerUpdate(Player p, String eventType, Object eventData)
    {
        try
        {
            if(eventType == PlayerListener.END_OF_MEDIA && p == this.player)
            {
                this.player.removePlayerListener(this);
                this.player.close();
                this.player = null;
                this.play(this.currentIndex, true);
            }
        }
        catch(Exception e)
        {
        }
    }
}
