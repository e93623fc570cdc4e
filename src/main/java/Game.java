import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that the phone starts: poses the character from its animation on every tick of an
 * UpdateThread while a looping MIDI tune plays.
 */
public class Game extends MIDlet
{
    // A quarter of a frame in 16.16 fixed-point frames, so each frame lasts 4 ticks.
    private static final int KEYFRAME_STEP = 16384;

    CharacterModel model;
    AnimationData animation;
    SoundPlayer soundPlayer;
    private UpdateThread updateThread;
    private int keyframeNo;


    /**
     * Loads the files on the first call; a later call, after pauseApp, restarts the sound.
     */
    protected void startApp() throws MIDletStateChangeException
    {
        if(this.model == null)
        {
            try
            {
                this.model = new CharacterModel(this.readResource("/model.bin"), 1);
                this.animation = new AnimationData(this.readResource("/animation.bin"));
                // The skeleton root holds the vertex-bone table as its user object, but it is also
                // bone 0's outer group, which applyPose reads as a track. No copies are made, so
                // the table goes.
                this.model.clearBoneUserObjects();
            }
            catch(IOException e)
            {
                throw new MIDletStateChangeException(e.toString());
            }

            this.soundPlayer = new SoundPlayer();
            // Loop count 0 loops the tune forever.
            this.soundPlayer.load(new String[] {
                "/tune.mid"
            }, null, null, new int[] {
                0
            }, null);
            this.soundPlayer.play(0, false);
        }
        else
        {
            this.soundPlayer.unsuspend();
        }

        this.updateThread = new UpdateThread(this);
        new Thread(this.updateThread).start();
    }


    protected void pauseApp()
    {
        this.updateThread.stop();
        this.soundPlayer.suspend();
    }


    protected void destroyApp(boolean unconditional)
    {
        this.updateThread.stop();
        this.soundPlayer.stopAll();
    }


    /**
     * Advances animation 0 by KEYFRAME_STEP, wrapping at its duration, and poses the model.
     */
    public void tick()
    {
        this.keyframeNo = (this.keyframeNo + KEYFRAME_STEP) % this.animation.getDuration(0);
        this.model.applyPose(this.animation, 0, this.keyframeNo, 0);
    }


    private byte[] readResource(String name) throws IOException
    {
        InputStream is = this.getClass().getResourceAsStream(name);

        if(is == null)
        {
            throw new IOException("Missing resource: " + name);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        for(int b = is.read(); b != -1; b = is.read())
        {
            bytes.write(b);
        }

        is.close();
        return bytes.toByteArray();
    }
}
