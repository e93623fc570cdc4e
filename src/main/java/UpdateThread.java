/**
 * Runnable that calls tick() on its Game, sleeping 25 ms and yielding between calls, until stop()
 * clears the volatile running flag; a tick already underway still finishes.
 */
public class UpdateThread implements Runnable
{
    private Game target;
    private volatile boolean running;


    public UpdateThread(Game target)
    {
        this.target = target;
        this.running = true;
    }


    public void stop()
    {
        this.running = false;
    }


    public void run()
    {
        while(this.running)
        {
            this.target.tick();

            try
            {
                Thread.sleep(25L);
                Thread.yield();
            }
            catch(Exception e)
            {
            }
        }
    }
}
