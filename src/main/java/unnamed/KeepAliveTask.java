package unnamed;

import java.util.TimerTask;

/**
 * Fires when a wake channel got no answer to its WakeUp, CX or AX within SyncEngine.keepAliveDelay;
 * the channel is woken again while the session runs.
 */
public final class KeepAliveTask extends TimerTask
{
    private int channel;

    public KeepAliveTask(int channel)
    {
        this.channel = channel;
    }

    public final void run()
    {
        if (!SyncEngine.running)
        {
            return;
        }
        try
        {
            SyncEngine.sendWakeUp(channel);
        }
        catch (Exception e)
        {
        }
    }
}
