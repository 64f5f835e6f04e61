package unnamed;

import java.util.TimerTask;

/**
 * Starts the next session when the reconnect delay is over.
 */
public final class ReconnectTask extends TimerTask
{
    public final void run()
    {
        SyncEngine.startSession(false);
    }
}
