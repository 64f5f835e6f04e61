package unnamed;

import java.util.TimerTask;

/**
 * A timed task that tells the sync manager to start a sync when it runs.
 */

public final class StartSyncTask extends TimerTask
{
    private SyncManager manager = null;

    public StartSyncTask(SyncManager manager)
    {
        this.manager = manager;
    }

    public final void run()
    {
        // A null manager skips the sync; otherwise the static startSyncNow runs.
        if (manager != null)
            SyncManager.startSyncNow();
    }
}
