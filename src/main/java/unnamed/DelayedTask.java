package unnamed;

import java.util.TimerTask;

/**
 * Timer task that notifies its manager when it runs.
 */
public final class DelayedTask extends TimerTask {

    private UpgradeManager manager = null;
        
    /**
     * Construct a <code>DelayedTask</code>
     *
     * @param manager  the manager to notify when the task runs
     */
    public DelayedTask(UpgradeManager manager) {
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
