package unnamed;

import java.util.TimerTask;

/**
 * Fires when the reply awaited on a channel did not come in time: the session is dropped and a
 * reconnect is scheduled.
 */
public final class AckTask extends TimerTask
{
    private byte channel;

    public AckTask(byte channel)
    {
        this.channel = channel;
    }

    public final void run()
    {
        if (SyncEngine.running)
        {
            SyncEngine.finishSync(true);
        }
    }
}
