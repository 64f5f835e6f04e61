package unnamed;

import java.util.TimerTask;

/**
 * Timer task that notifies its manager when it runs.
 */
public final class UpgradeCheckTask extends TimerTask {

    private UpgradeManager manager = null;
        
    /**
     * Construct a <code>UpgradeCheckTask</code>
     *
     * @param manager  the manager to notify when the task runs
     */
    public UpgradeCheckTask(UpgradeManager manager) {
        this.manager = manager;
    }

    /**
     * Interface implementation. Called when task execution is scheduled.
     */
    public void run() {
        // A null manager makes run() do nothing, so the task can be scheduled without one.
        if ( manager != null ) {
            manager.onTimerTick();
        }
    }

}
