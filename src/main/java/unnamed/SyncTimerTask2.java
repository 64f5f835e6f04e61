package unnamed;

import java.util.TimerTask;

/**
 * A timed task that tells the sync manager to start a sync when it runs.
 */

public final class SyncTimerTask2 extends TimerTask
{
    private SyncManager engine = null;

    public SyncTimerTask2(SyncManager engine)
    {
        this.engine = engine;
    }

    public final void run()
    {
        // A null manager skips the sync; otherwise the static startSyncNow runs.
        if (engine != null)
            SyncManager.startSyncNow();
    }
}
