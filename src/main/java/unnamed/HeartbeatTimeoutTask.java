/*
 * When the timer fires, SyncEngine's retry count is cleared before finishSync(true) runs.
 */
package unnamed;

import java.util.TimerTask;

public final class HeartbeatTimeoutTask extends TimerTask
{
	public final void run()
	{
		SyncEngine.retryCount = 0;
		SyncEngine.finishSync(true);
	}
}
