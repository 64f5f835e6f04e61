package unnamed;

import java.util.TimerTask;

/**
 * Fires when a mailbox management request got no reply in time and lets the manager offer to
 * keep waiting or give up.
 */
public final class RequestTimeoutTask extends TimerTask
{
    private SyncManager manager = null;

    public RequestTimeoutTask(SyncManager manager)
    {
        this.manager = manager;
    }

    public final void run()
    {
        if (manager != null)
            manager.onRequestTimeout();
    }
}
