/*
 * Timer task that calls the owner's onRetryTick on each run, and does nothing without an owner.
 */
package unnamed;

import java.util.TimerTask;

public final class UpgradeRetryTask
    extends TimerTask {
  private UpgradeManager owner = null;

  public UpgradeRetryTask(UpgradeManager owner) {
    this.owner = owner;
  }

  public final void run() {
    if (this.owner != null)
      this.owner.onRetryTick();
  }
}
