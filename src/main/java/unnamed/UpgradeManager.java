/*
 * Runs a periodic check for a newer client version and prompts the user to install it. It is a
 * singleton and registers for sync state changes and event type 101 only when UpgradeLauncher
 * reports upgrades enabled. A sync event with state 3 starts a Timer running UpgradeCheckTask.
 * checkUpgrade asks the server over HTTP when the roaming rules allow, saves the returned URL,
 * posts notifications and stops the timer. Event 101 shows an AlertForm: Install Now opens the URL
 * through platformRequest, and Later schedules UpgradeRetryTask reminders up to
 * upgradeReminderMaxRetry before going back to periodic checks. The state, counters, flags and URL
 * are static and shared by all of these paths.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class UpgradeManager
    implements AlertListener, SyncListener, EventListener
{

    /**
     * State values as set below: 0 before any schedule, 3 periodic checks scheduled, 4 reminder
     * retries scheduled, 5 a check was skipped because sync was not ready, 6 timer cancelled.
     */
    static private final int STATE_INITIAL = 0;
    static private final int STATE_INTERVAL = 3;
    static private final int STATE_NETWORK_ERROR = 4;
    static private final int STATE_NOT_ACTIVE = 5;
    static private final int STATE_UNAVAILABLE = 6;

    /**
     * Counts retry ticks after the user chose later. The limit is SyncSettings.upgradeReminderMaxRetry.
     */
    static private int failCount = 0;
    static private int state = STATE_INITIAL;

    /**
     * The URL from the last successful check. onOk falls back to the saved setting when this is
     * empty.
     */
    static private String upgradeUrl = null;
    static private UpgradeManager instance = null;
    /**
     * Only set to true, on the first state-3 sync event while upgrades are enabled.
     */
    static private boolean active = false;
    /**
     * True while the most recent sync event had state 3; checks are skipped while it is false.
     */
    static private boolean syncReady = false;

    private Visto client;
    private AlertForm dialog = null;
    private Displayable previousScreen = null;
    private Timer timer = null;

    /**
     * Without upgrade support no listeners are registered, so this instance never gets sync or
     * type-101 callbacks.
     */
    private UpgradeManager() {
        client = Visto.getInstance();
        if (canUpgrade()) {
            SyncEngine.getInstance().addListener(SyncEngine.eventStateChanged, this);
            EventLog.getInstance().setListener(101, this);
        }
    }
    
    public static synchronized UpgradeManager getInstance() {
        if (instance == null) instance = new UpgradeManager();
        return instance;
    }

    /**
     * These delays are used as Timer milliseconds. A period left at 0 (ACURetrievalInterval or
     * ACUReminderInterval unset) falls back to the shortest retrieval interval, 24 hours, since
     * Timer.schedule rejects a period of 0.
     */
    private static long firstDelay() {
        // Used only as the first delay when reschedule(false) restarts checks; it has no fallback
        // for 0.
        return SyncSettings.getInstance().upgradeRetrievalDelay;
    }

    private static long periodDelay() {
        long period = SyncSettings.getInstance().upgradeRetrievalInterval;
        // For example, an interval of 0 gives 24 * 3600000 = 86,400,000 ms.
        return period > 0 ? period : 24 * 3600000L;
    }
    
    private static long retryDelay() {
        long period = SyncSettings.getInstance().upgradeReminderInterval;
        // A reminder interval of 0 falls back to the periodic interval.
        return period > 0 ? period : periodDelay();
    }

    /** is check active ?  */
    private static synchronized boolean isActive() {
        return active;
    }

    private static boolean canUpgrade() {
        return UpgradeLauncher.isUpgradeEnabled();
    }

    /** onOk
     *  opens the upgrade url
    */
    public final void onOk() {
        // Installing clears every upgrade notification and resets the reminder count before the
        // URL is opened.
        UpgradeManager.cancelNotifications();
        failCount = 0;
        boolean handled;
        try {
            if (upgradeUrl == null || upgradeUrl.length() <= 0) {
                upgradeUrl = SyncSettings.getInstance().upgradeUrl;
            }
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // can be handled, which is why true leads to destroyApp.
            handled = client.platformRequest(upgradeUrl);
        } catch (Exception ex) {
            AlertException ae = new AlertException(362);
            Visto.myDisplay.setCurrent(ae.toAlert());
            dialog = null;
            return;
        }
        // A false result means the device handles the request while the app keeps running, so
        // periodic checks restart and the previous screen comes back.
        if (!handled) {
            dialog = null;
            reschedule(true);
            Visto.myDisplay.setCurrent(previousScreen);
        } else client.destroyApp(true);
    }

    /** onCancel
     *  retries later
    */
    public final void onCancel() {
        // Later drops the subtype 210 notification and keeps 211, which retry ticks re-post.
        UpgradeManager.cancelPending(210);
        // For example, with upgradeReminderMaxRetry 3 and failCount 0, reminders are scheduled;
        // once failCount reaches 3, periodic checks resume.
        if (failCount < SyncSettings.getInstance().upgradeReminderMaxRetry) scheduleRetry();
        else reschedule(true);
        dialog = null;
        Visto.myDisplay.setCurrent(previousScreen);
    }

    /** cancel the timer */
    public final synchronized void cancelTimer() {
        // Setting STATE_UNAVAILABLE lets resumeIfPending restart the schedule later.
        try {
            if (timer != null) timer.cancel();
            timer = null;
            state = STATE_UNAVAILABLE;
        } catch (Exception ex) {}
    }

    private static String buildUpgradeQuery() {
        return UpgradeLauncher.getInstance().buildUpgradeUrl() + "&AutoUpgrade=true";
    }
    
    /** asks the server whether an upgrade is available */
    private synchronized boolean checkUpgrade() {

        try {
            // With upgrades disabled the saved URL is cleared and the server is not queried.
            if (!canUpgrade()) {
                SyncSettings.getInstance().upgradeUrl = "";
                try {
                    ConfigManager.saveSettings();
                } catch (Exception ex) {}
                return true;
            }
            // A check reached through the periodic schedule resets the reminder count.
            if (state == STATE_INTERVAL) failCount = 0;
            // Before sync is ready the check is only marked as skipped; the next state-3 sync
            // event resumes it through resumeIfPending.
            if (!syncReady || !isActive()) {
                state = STATE_NOT_ACTIVE;
                return true;
            }
            if (shouldUpgrade()) {

                // A non-empty result always holds version then URL, so element 1 is the URL.
                Vector results = fetchUpgradeInfo();
                if (results != null && results.size() > 0) {
                    upgradeUrl = (String)results.elementAt(1);
                    SyncSettings.getInstance().upgradeUrl = upgradeUrl;
                    try {
                        ConfigManager.saveSettings();
                    } catch (Exception ex) {}
                    // upgradable
                    cancelNotifications();
                    postNotifications();
                    // Periodic checks stop once an upgrade is found; the user's answer to the
                    // prompt schedules them again.
                    cancelTimer();
                } else {
                    SyncSettings.getInstance().upgradeUrl = "";
                    try {
                        ConfigManager.saveSettings();
                    } catch (Exception ex) {}
                }
            }
        } catch (Exception ex) {}
        return true;
    }

    
    /** present upgrade choice */
    private synchronized void showUpgradePrompt() {
        // One dialog is reused while it is open. The first call stops the timer and records the
        // screen to return to.
        if (dialog == null) {
            cancelTimer();
            previousScreen = Visto.myDisplay.getCurrent();
            dialog = new AlertForm(AppStrings.downloadUpdatesLabel, AppStrings.newVersionInstallPrompt, AppStrings.installNowLabel, AppStrings.installLaterLabel, this);
        }
        dialog.show();
    }

    /** do we notify the user of an upgrade ? */
    private static boolean shouldUpgrade() {
        RoamingPromptScreen screen = RoamingPromptScreen.getInstance();
        boolean roaming = screen.isRoaming();
        // Operation 2 always notifies. Operation 1 notifies only while not roaming. Other
        // values never notify.
        if (SyncSettings.getInstance().upgradeRetrievalOperation == 2) return true;
        else if (!roaming && SyncSettings.getInstance().upgradeRetrievalOperation == 1) return true;
        return false;
    }

    /** onTimerTick */
    public final void onTimerTick() {
        checkUpgrade();
    }

    /** onRetryTick */
    public final void onRetryTick() {
        // Each reminder tick counts toward upgradeReminderMaxRetry.
        failCount++;
        // For example, with upgradeReminderMaxRetry 3 ticks 1 to 3 re-post the notification and tick 4 returns to
        // periodic checks.
        if (failCount > SyncSettings.getInstance().upgradeReminderMaxRetry) reschedule(true);
        else postNotification(211);
    }

    private static Vector parseUpgradeHeaders(Hashtable headers) {
        Vector results = new Vector();
        String url = (String)headers.get("x-client-upgrade");
        String version = (String)headers.get("x-client-version");
        // The result is empty unless x-client-upgrade is non-empty. It is then version followed by
        // url; version may be null.
        if (null != url && url.length() > 0) {
            results.addElement(version);
            results.addElement(url);
        }
        return results;
    }

    // fetch upgrade information 

    private Vector fetchUpgradeInfo() {

        // The request body is empty and the response body is read but not used; only the headers
        // decide the result.
        String query = buildUpgradeQuery();
        String content = "";
        Vector vector = new Vector();
        HttpTransport http = null;

        try {

            http = new HttpTransport(Visto.config);
            http.setUpgradeRequest();
            http.setUrl(query);

            byte[] bytes = content.getBytes("UTF-8");
            http.send(bytes, bytes.length);
            bytes = http.receive();
            content = new String(bytes,"UTF-8");
            http.closeQuietly();

            // Only a 200 response with headers gives results. Any exception returns the empty
            // vector, which checkUpgrade treats as no upgrade and clears the saved URL.
            if (http.responseCode == 200 && null != http.headers) {
                vector = parseUpgradeHeaders(http.headers);
            }

        } catch (UnsupportedEncodingException enx) {

        } catch (AlertException ax) {

            ax.toString();

        } catch (Exception ex) {

            ex.toString();
        }
        return vector;
    }

    /** schedules retries after a failed check */
    private synchronized void scheduleRetry() {
        // The first reminder and the period between reminders both use retryDelay.
        cancelTimer();
        timer = new Timer();
        state = STATE_NETWORK_ERROR;
        timer.schedule(new UpgradeRetryTask(this), retryDelay(), retryDelay());
    }

    /** reschedule our periodic check */
    private synchronized void reschedule(boolean notify) {

        cancelTimer();

        // An open prompt is dropped, and the previous screen is restored unless the app is in the
        // background.
        if (null != dialog && null != previousScreen) {
            dialog = null;
            if (!client.midletInBackground) Visto.myDisplay.setCurrent(previousScreen);
        }
        cancelNotifications();
        timer = new Timer();
        state = STATE_INTERVAL;

        // After a user answer (notify true) the first check waits a full period; when resuming a
        // skipped check it waits firstDelay.
        if (notify) {
            timer.schedule(new UpgradeCheckTask(this), periodDelay(), periodDelay());
        } else {
            timer.schedule(new UpgradeCheckTask(this), firstDelay(), periodDelay());
        }
    }

    /** Clears Upgrade Notifications */
    public static synchronized void cancelNotifications() {
        EventLog.getInstance().clearType(101);
    }

    private static synchronized void cancelPending(int reason) {
        // Only the two upgrade subtypes, 210 and 211, are cleared; any other reason is ignored.
        if (reason == 210 || reason == 211) {
            EventLog.getInstance().clearSubtype(101, reason);
        }
    }

    /** posts the upgrade notifications */
    private void postNotifications() {
        UpgradeManager.cancelNotifications();
        // Both subtypes are posted; onCancel drops 210 and retry ticks re-post 211.
        EventLog.getInstance().addEvent(101, 210, AppStrings.newVersionAvailableMessage, AppStrings.clickToUpgradeLabel, -1);
        EventLog.getInstance().addEvent(101, 211, AppStrings.newVersionAvailableMessage, AppStrings.clickToUpgradeLabel, -1);
    }

    /** update the notification */
    private static void postNotification(int reason) {
        // Replaces only the notification of the given subtype, leaving the other in place.
        if (reason == 210) {
            EventLog.getInstance().replaceEvent(101, 210, AppStrings.newVersionAvailableMessage, AppStrings.clickToUpgradeLabel, -1);
        }
        if (reason == 211) {
            EventLog.getInstance().replaceEvent(101, 211, AppStrings.newVersionAvailableMessage, AppStrings.clickToUpgradeLabel, -1);
        }
    }
    
    /** handle synchronize Events
     *  starts the upgrade check
    */
    public final void handleSyncEvent(Object o, Object evt) {
        // The payload is cast to SyncEvent, so this listener expects SyncEngine's state-change
        // events.
        int type = ((SyncEvent) evt).state;
        // On the first state-3 event the periodic timer starts. Later state-3 events resume a
        // skipped check. Any other state marks sync as not ready.
        if (type == 3) {
            if (canUpgrade()) {
                if (!isActive()) {
                    if (timer == null) timer = new Timer();
                    active = true;
                    syncReady = true;
                    timer.schedule(new UpgradeCheckTask(this), periodDelay(), periodDelay());
                    state = STATE_INTERVAL;
                } else if (state == STATE_NOT_ACTIVE) resumeIfPending();
                syncReady = true;
            }
        } else {
            syncReady = false;
        }
    }

    /** restart the check when it is not scheduled */
    private synchronized void resumeIfPending() {
        // Restarts only from the skipped or cancelled states, so a schedule that is still running
        // is not doubled.
        if (state == STATE_NOT_ACTIVE || state == STATE_UNAVAILABLE) {
            reschedule(false);
        }
    }

    /** event hub (e.g. User Responds on Upgrade Event)
    */
    public final void onEvent(ActionEvent evt) {
        int type = evt.type;
        // Type 101 is the event type used for upgrade notifications; receiving it opens the
        // install prompt.
        if (type == 101) showUpgradePrompt();
    }
    
}
