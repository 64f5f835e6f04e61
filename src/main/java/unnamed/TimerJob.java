package unnamed;

import java.util.TimerTask;

public final class TimerJob
    extends TimerTask {
  private UpgradeManager owner = null;

  public TimerJob(UpgradeManager owner) {
    this.owner = owner;
  }

  /**
   * Does nothing when no owner was supplied.
   */
  public final void run() {
    if (this.owner != null)
      this.owner.onRetryTick();
  }
}
