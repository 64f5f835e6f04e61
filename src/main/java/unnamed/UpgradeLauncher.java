package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Checks for and launches client upgrades.
 */
public final class UpgradeLauncher implements AlertListener {

    public static UpgradeLauncher instance;

    /** client MIDlet. */
    private Visto midlet;

    /** A screen to go back to when done. */
    private Displayable previousScreen = null;

    /** Dialog popped up. */
    private AlertForm dialog = null;

    /** Build number stored in RMS. */
    private String installedBuild = null;

    /** Build number of the running client. */
    private String runningBuild = null;

    /** Upgrade state: 1 upgraded, 2 client older than stored build, -1 none, 9 skipped. */
    private int upgradeState = -1;

    /**
     * Constructor is private to enforce Singleton.
     */
    private UpgradeLauncher() {
        this.midlet = Visto.getInstance();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized UpgradeLauncher getInstance() {
        if (instance == null) {
            instance = new UpgradeLauncher();
        }
        return instance;
    }

    /**
     * @return True if the EnableUpgrade app property is True.
     */
    public static boolean isUpgradeEnabled() {
        String upgradeEnabled;
        if ((upgradeEnabled =
                    Visto.getInstance().getAppProperty("EnableUpgrade")) != null
                && upgradeEnabled.equals("True")) {
            return true;
        }
        return false;
    }

    /**
     * The AlertForm calls back onOk on OK and onCancel on back.
     */
    public final void startUpgrade() {
        previousScreen = Visto.myDisplay.getCurrent();

        dialog = new AlertForm(AppStrings.checkForUpdatesLabel, AppStrings.checkForUpdatesPrompt, AppStrings.okLabel, AppStrings.backLabel, this);
        dialog.show();
    }

    /**
     * Build upgrade URL.
     * @return URL
     */
    public final String buildUpgradeUrl() {
        // Values are appended as they are, without URL encoding.
        StringBuffer buf = new StringBuffer(512);
        buf.append(midlet.getAppProperty("UpgradeServer"));
        buf.append("?Locale=").append(AppStrings.localeTag);
        buf.append("&TerminalId=").append(Visto.config.terminalId);
        buf.append("&AccountType=").append(Visto.config.accountType);
        buf.append("&ClientVersion=").append(Visto.config.clientVersion);

        return buf.toString();
    }

    /**
     * Open the upgrade page to replace the current client
     * with the latest version.
     */
    public final void onOk() {
        String url = buildUpgradeUrl();

        try {
            // The MIDlet exits only after the platform accepted the request. On failure, alert 362
            // is shown and the client keeps running.
            midlet.platformRequest(url);
        } catch (Exception e) {
            AlertException ex = new AlertException(362);
            Visto.myDisplay.setCurrent(ex.toAlert());
            return;
        }
        midlet.destroyApp(true);
    }

    /**
     * Show previous screen, get user back to where he came from.
     */
    public final void onCancel() {
        // Returns to the screen that was current when startUpgrade ran.
        dialog = null;
        Visto.myDisplay.setCurrent(previousScreen);
    }

    /**
     * Compares this build property with the build stored in the "IMS" record store. Only a newer
     * running build returns true and rewrites the stored record.
     */
    public final boolean checkForUpgrade() {
        runningBuild = midlet.getAppProperty("VistoBuildNumber");
        installedBuild = loadStoredBuild();

        // On first run the current build is stored and no upgrade is reported.
        if (installedBuild == null) { // no build stored yet
            upgradeState = -1;
            Util.deleteAllRecordStores();
            saveBuild(runningBuild);
            return false;
        }

        // compareTo orders strings character by character: "0910" is greater than "0909", but "10"
        // is less than "9".
        if (runningBuild.compareTo(installedBuild) > 0) {
            upgradeState = 1;
            updateBuild(runningBuild);
            return true;
        } else if (runningBuild.compareTo(installedBuild) < 0) {
            // An older running build is still reported by isUpgradeAvailable, but checkForUpgrade
            // returns false here. saveBuild adds a record instead of replacing the stored one.
            upgradeState = 2;
            Util.deleteAllRecordStores();
            saveBuild(runningBuild);
            return false;
        } else {
            upgradeState = -1;
            return false;
        }
    }

    /**
     * True for states 1 and 2; a skipped check (9) or none (-1) reports false.
     */
    public final boolean isUpgradeAvailable() {
        if (upgradeState == 1
                || upgradeState == 2) {
            return true;
        }
        return false;
    }

    public final void markSkipped() {
        upgradeState = 9;
        return;
    }

    public final void applyUpgrade() {
        // The pending flag is cleared only after a detected build change. The version check and
        // version update below run in every state.
        if (upgradeState == 1
                || upgradeState == 2) {
            Visto.config.upgradePending = false;
        }
        ConfigManager.getInstance();
        ConfigManager.checkVersion(installedBuild);
        Visto.config.clientVersion = runningBuild;
        return;
    }

    /**
     * Load the installed build version from the RMS.
     *
     * @return Build version stored in RMS or null
     */
    private static String loadStoredBuild() {
        RecordStore rs = null;
        try {
            // Opening with create=true makes the store on first use, so a missing store yields
            // null, not an exception.
            if ((rs = RecordStore.openRecordStore("IMS", true)) == null) { // record store failed to open
                return null;
            }

            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] rec = null;
            if (re.hasNextElement()) {
                // Only the first enumerated record is read, and its bytes are decoded with the
                // default encoding.
                rec = re.nextRecord();
                rs.closeRecordStore();
                return new String(rec);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException ex1) {
                ex1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Save installed build into RMS.
     *
     * @param rec Version serial number
     */
    private static void saveBuild(final String rec) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("IMS", true);
            rs.addRecord(rec.getBytes(), 0, rec.length());
            rs.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Update installed build in RMS.
     *
     * @param rec Version serial number
     */
    private static void updateBuild(final String rec) {
        RecordStore rs = null;
        int upgradeID = 0;
        try {
            rs = RecordStore.openRecordStore("IMS", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Overwrites whichever record the enumeration returns first; with an empty store this
            // throws, and the update is silently dropped.
            upgradeID = re.nextRecordId();
            rs.setRecord(upgradeID, rec.getBytes(), 0, rec.length());
            rs.closeRecordStore();
        } catch (Exception e) {
            return;
        }
        return;
    }
}
