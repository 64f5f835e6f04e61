/*
 * Holds the client's settings as one shared object whose public fields other classes read and
 * write directly. isActivated and isReady derive the client's readiness from terminalId, server
 * and port. nextRevision hands out increasing numbers under the object's lock and then saves the
 * whole object through ConfigManager.saveSettings. serialize and deserialize must list the same
 * fields in the same order, so any new field belongs at the end of both.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The sync settings: one shared object (Visto.config, ConfigManager.settings), kept as the
 * first record of the system folder by ConfigManager.
 *
 * serialize writes a format number, then every stored value in a fixed order. deserialize reads
 * the same order and stops quietly at the end of a shorter record, so values added at the end
 * keep the defaults set here.
 */
public final class SyncSettings
{
    /**
     * Written as the first int of every record. deserialize reads it and throws it away, so
     * changing it has no effect on loading.
     */
    private static final int FORMAT = 1;

    /**
     * Created on the first getInstance call. Loading a record fills this same object in place
     * rather than making a new one.
     */
    private static SyncSettings instance = null;

    // Account and activation
    /** User name (JAD LoginName, activation Username) */
    public String   userName = "";
    /** PIN sent as the Auth secret (JAD Password, activation PIN) */
    public String   host = "";
    /** Terminal id from the activation reply; empty while not activated */
    public String   terminalId = "";
    /** Account type from the activation reply ("VMES" selects the enterprise texts) */
    public String   accountType = "";
    /**
     * Like the other strings, written with writeUTF. A null value is stored as "" and so comes
     * back as "", never null.
     */
    public String   userFirstName = "";
    public String   userLastName = "";
    /** Channels to wake, from the activation AdminChannels */
    public String   wakeChannels = "";

    // Sync server
    /** Server in use */
    public String   server = "";
    /** Home server */
    public String   homeServer = "";
    /** Alternate (roaming) server */
    public String   altServer = "";
    /**
     * Port in use. It stays 0 until it is set or loaded, and isReady needs it to be above 0.
     */
    public int      port;
    /** Home port */
    public int      homePort;
    /** Alternate (roaming) port */
    public int      altPort;
    /** "Yes" for an SSL socket (JAD SecureConnection) */
    public String   sslEnabled = "";
    /**
     * The default only survives on a new object, or when a record ends before this field. Any
     * longer record overwrites it.
     */
    public String   protocolVersion = "1.7";

    // JAD values
    /** Activation URL (JAD ProvisionServer) */
    public String   userAgent = "";
    /** JAD MIDlet-Version */
    public String   midletVersion = "";
    /** Build number (JAD VistoBuildNumber, replaced by an upgrade) */
    public String   clientVersion = "";
    /** JAD NetworkType */
    public String   networkType = "";
    /** JAD AllowedAccountTypes */
    public String   wildcard = "";
    /** Agreements URL (JAD ServiceWizardServer) */
    public String   agreementsUrl = "";
    /**
     * These limits start at 0 unless they are set or loaded from a record.
     */
    public int      maxEmailCount;
    public int      maxContactCount;
    public int      maxMailboxMessageCount;
    /** Saved drafts limit (JAD MaxDraftsOrSavedMailboxMsgCount) */
    public int      savedDraftsLimit;
    /** Internet mailbox limit (JAD MaxInetMailboxCount) */
    public int      maxMailboxes;
    /** E-mail size limit (JAD LimEmailSize) */
    public int      emailLimit;
    /**
     * The six recurrence limits each start at 1 and are stored as ints in this order.
     */
    public int      recurDailyLimit = 1;
    public int      recurWeeklyLimit = 1;
    public int      recurMonthDateLimit = 1;
    public int      recurMonthDayLimit = 1;
    public int      recurYearDateLimit = 1;
    public int      recurYearDayLimit = 1;
    /** Polling interval and first delay in minutes */
    public int      pollingInterval = 3;
    /**
     * First delay, paired with pollingInterval above. It defaults to 3, the same as the interval.
     */
    public int      pollingDelay = 3;
    /**
     * Booleans without an initializer start as false and are stored as one byte each.
     */
    public boolean  notificationIconEnabled;
    public boolean  backgroundModeEnabled;

    // Client upgrade (ACU)
    public boolean  upgradeDebug;
    /**
     * Stored as an 8-byte long. The next three fields alternate int and long, matching the order
     * in serialize.
     */
    public long     upgradeReminderInterval;
    public int      upgradeReminderMaxRetry;
    public long     upgradeRetrievalDelay;
    public long     upgradeRetrievalInterval;
    /** 0 never, 1 domestic, 2 always */
    public int      upgradeRetrievalOperation;
    /** Upgrade URL from the last check */
    public String   upgradeUrl = "";
    /**
     * UpgradeLauncher.applyUpgrade clears this flag only after it has detected a build change.
     */
    public boolean  upgradePending;

    // Roaming
    public boolean  roamingEnabled;
    /**
     * Roaming state, with roamingSince stored as a long after the three flags.
     */
    public boolean  roaming;
    public boolean  roamingAccepted;
    public long     roamingSince;

    // State
    public boolean  eulaAccepted;
    /**
     * State flags and times. They are only stored here; other classes decide what they mean.
     */
    public boolean  wiped;
    /** Background sync on */
    public boolean  backgroundSync;
    public long     lastDisconnectTime;
    /**
     * lastSyncTime and lastSuccessTime start at -1 rather than 0, and that value is kept until
     * they are set or loaded.
     */
    public long     lastSyncTime = -1;
    public long     lastSuccessTime = -1;
    public long     nextSyncTime;
    public long     firstRunTime;
    public long     installTime;
    public String   deviceId = "";
    public int      errorCode;
    /**
     * Starts at -1 and is stored as an int.
     */
    public int      quota = -1;
    public long     idleTimeout;
    public long     maxAge;
    public int      contactsImportState;
    public int      calendarImportState;
    /**
     * The three ids below start at -1 until a value is assigned or loaded.
     */
    public int      lastMailboxId = -1;
    public int      currentAccountId = -1;
    public int      primaryMailboxId = -1;
    /**
     * Counter used by nextRevision. ++ on Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public int      revision;
    public boolean  agreementsStored;
    public boolean  mailSyncEnabled;
    public boolean  contactsSyncEnabled;
    public boolean  calendarSyncEnabled;
    public boolean  contactsActivated;
    public boolean  calendarActivated;
    public boolean  setupComplete;
    public boolean  connectedOnce;
    public boolean  ptsEnabled;
    public boolean  clientPermitted;
    public boolean  ispEnabled;
    public boolean  type10Flag;
    public boolean  type10Pending;
    public boolean  corporateMode;
    public boolean  promptAddMailbox;
    public boolean  authPromptEnabled;

    // User preferences
    /** Warning messages on */
    public boolean  warningsEnabled = true;
    /** Alert on new mail */
    public boolean  newMailAlert = true;
    /** Alert with a tone rather than vibration */
    public boolean  alertTone = true;
    /** Signature on, on new messages only, and its text */
    public boolean  signatureEnabled;
    public boolean  signatureNewOnly;
    public String   signature = "";
    public String   quickMessages = "";
    /**
     * Starts at 0 and is stored as an int, between quickMessages and simpleView.
     */
    public int      inboxLimit;
    public boolean  simpleView;
    public boolean  fromPhoneOnly;

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private SyncSettings()
    {
    }

    /**
     * Synchronized on the class, so two threads making the first call still share one object.
     */
    public static synchronized SyncSettings getInstance()
    {
        if (instance == null)
            instance = new SyncSettings();
        return instance;
    }

    /** True once activation gave a terminal id. */
    public boolean isActivated()
    {
        // terminalId is public and callers may set it to null. Null and "" both count as not
        // activated.
        return terminalId != null && terminalId.length() > 0;
    }

    /** True when activated and a sync server is known. */
    public boolean isReady()
    {
        // Example: terminalId "T1", server "s" and port 0 gives false. Once port is 443 it gives
        // true.
        return isActivated() && server != null && server.length() > 0 && port > 0;
    }

    /**
     * Returns the next unique revision (also the store slot of a new mail folder) and saves it.
     */
    public static int nextRevision()
    {
        // The lock below is the settings object itself, not the class lock that getInstance takes.
        SyncSettings s = getInstance();
        int r;
        synchronized (s)
        {
            // The increment and the read happen under the lock, so two callers never get the same
            // number. Example: revision 41 makes this call return 42.
            r = ++s.revision;
        }
        // The save runs outside the lock and its failure is ignored. The number is returned even
        // if it was not written.
        try
        {
            ConfigManager.saveSettings();
        }
        catch (Exception e)
        {
        }
        return r;
    }

    /**
     * writeUTF throws UTFDataFormatException, an IOException, when the encoded string is longer
     * than 65535 bytes. serialize then returns null.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        out.writeUTF(s == null ? "" : s);
    }

    /**
     * Builds the record in memory. Writing to a ByteArrayOutputStream does not fail by itself, so
     * an IOException here comes from writeUTF's length limit.
     */
    public byte[] serialize()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Format number first. deserialize expects an int in this position before the first
            // string.
            out.writeInt(FORMAT);
            writeString(out, userName);
            writeString(out, host);
            writeString(out, terminalId);
            writeString(out, accountType);
            writeString(out, userFirstName);
            writeString(out, userLastName);
            writeString(out, wakeChannels);
            writeString(out, server);
            writeString(out, homeServer);
            writeString(out, altServer);
            out.writeInt(port);
            out.writeInt(homePort);
            out.writeInt(altPort);
            writeString(out, sslEnabled);
            writeString(out, protocolVersion);
            writeString(out, userAgent);
            writeString(out, midletVersion);
            writeString(out, clientVersion);
            writeString(out, networkType);
            writeString(out, wildcard);
            writeString(out, agreementsUrl);
            out.writeInt(maxEmailCount);
            out.writeInt(maxContactCount);
            out.writeInt(maxMailboxMessageCount);
            out.writeInt(savedDraftsLimit);
            out.writeInt(maxMailboxes);
            out.writeInt(emailLimit);
            out.writeInt(recurDailyLimit);
            out.writeInt(recurWeeklyLimit);
            out.writeInt(recurMonthDateLimit);
            out.writeInt(recurMonthDayLimit);
            out.writeInt(recurYearDateLimit);
            out.writeInt(recurYearDayLimit);
            out.writeInt(pollingInterval);
            out.writeInt(pollingDelay);
            out.writeBoolean(notificationIconEnabled);
            out.writeBoolean(backgroundModeEnabled);
            out.writeBoolean(upgradeDebug);
            out.writeLong(upgradeReminderInterval);
            out.writeInt(upgradeReminderMaxRetry);
            out.writeLong(upgradeRetrievalDelay);
            out.writeLong(upgradeRetrievalInterval);
            out.writeInt(upgradeRetrievalOperation);
            writeString(out, upgradeUrl);
            out.writeBoolean(upgradePending);
            out.writeBoolean(roamingEnabled);
            out.writeBoolean(roaming);
            out.writeBoolean(roamingAccepted);
            out.writeLong(roamingSince);
            out.writeBoolean(eulaAccepted);
            out.writeBoolean(wiped);
            out.writeBoolean(backgroundSync);
            out.writeLong(lastDisconnectTime);
            out.writeLong(lastSyncTime);
            out.writeLong(lastSuccessTime);
            out.writeLong(nextSyncTime);
            out.writeLong(firstRunTime);
            out.writeLong(installTime);
            writeString(out, deviceId);
            out.writeInt(errorCode);
            out.writeInt(quota);
            out.writeLong(idleTimeout);
            out.writeLong(maxAge);
            out.writeInt(contactsImportState);
            out.writeInt(calendarImportState);
            out.writeInt(lastMailboxId);
            out.writeInt(currentAccountId);
            out.writeInt(primaryMailboxId);
            out.writeInt(revision);
            out.writeBoolean(agreementsStored);
            out.writeBoolean(mailSyncEnabled);
            out.writeBoolean(contactsSyncEnabled);
            out.writeBoolean(calendarSyncEnabled);
            out.writeBoolean(contactsActivated);
            out.writeBoolean(calendarActivated);
            out.writeBoolean(setupComplete);
            out.writeBoolean(connectedOnce);
            out.writeBoolean(ptsEnabled);
            out.writeBoolean(clientPermitted);
            out.writeBoolean(ispEnabled);
            out.writeBoolean(type10Flag);
            out.writeBoolean(type10Pending);
            out.writeBoolean(corporateMode);
            out.writeBoolean(promptAddMailbox);
            out.writeBoolean(authPromptEnabled);
            out.writeBoolean(warningsEnabled);
            out.writeBoolean(newMailAlert);
            out.writeBoolean(alertTone);
            out.writeBoolean(signatureEnabled);
            out.writeBoolean(signatureNewOnly);
            writeString(out, signature);
            writeString(out, quickMessages);
            out.writeInt(inboxLimit);
            out.writeBoolean(simpleView);
            out.writeBoolean(fromPhoneOnly);
            // Closing flushes the DataOutputStream, so toByteArray below sees every byte.
            out.close();
        }
        catch (IOException e)
        {
            // Callers get null instead of a partial record and must check for it before storing.
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Overwrites this object's fields in place. A null array leaves every field as it was.
     */
    public void deserialize(byte[] data)
    {
        if (data == null)
            return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            // Not checked, so a record with any format number is read with this same layout.
            in.readInt(); // format
            // Each read must match the write at the same position in serialize. One field out of
            // order shifts every later value, for example an int read as part of a string.
            userName = in.readUTF();
            host = in.readUTF();
            terminalId = in.readUTF();
            accountType = in.readUTF();
            userFirstName = in.readUTF();
            userLastName = in.readUTF();
            wakeChannels = in.readUTF();
            server = in.readUTF();
            homeServer = in.readUTF();
            altServer = in.readUTF();
            port = in.readInt();
            homePort = in.readInt();
            altPort = in.readInt();
            sslEnabled = in.readUTF();
            protocolVersion = in.readUTF();
            userAgent = in.readUTF();
            midletVersion = in.readUTF();
            clientVersion = in.readUTF();
            networkType = in.readUTF();
            wildcard = in.readUTF();
            agreementsUrl = in.readUTF();
            maxEmailCount = in.readInt();
            maxContactCount = in.readInt();
            maxMailboxMessageCount = in.readInt();
            savedDraftsLimit = in.readInt();
            maxMailboxes = in.readInt();
            emailLimit = in.readInt();
            recurDailyLimit = in.readInt();
            recurWeeklyLimit = in.readInt();
            recurMonthDateLimit = in.readInt();
            recurMonthDayLimit = in.readInt();
            recurYearDateLimit = in.readInt();
            recurYearDayLimit = in.readInt();
            pollingInterval = in.readInt();
            pollingDelay = in.readInt();
            notificationIconEnabled = in.readBoolean();
            backgroundModeEnabled = in.readBoolean();
            upgradeDebug = in.readBoolean();
            upgradeReminderInterval = in.readLong();
            upgradeReminderMaxRetry = in.readInt();
            upgradeRetrievalDelay = in.readLong();
            upgradeRetrievalInterval = in.readLong();
            upgradeRetrievalOperation = in.readInt();
            upgradeUrl = in.readUTF();
            upgradePending = in.readBoolean();
            roamingEnabled = in.readBoolean();
            roaming = in.readBoolean();
            roamingAccepted = in.readBoolean();
            roamingSince = in.readLong();
            eulaAccepted = in.readBoolean();
            wiped = in.readBoolean();
            backgroundSync = in.readBoolean();
            lastDisconnectTime = in.readLong();
            lastSyncTime = in.readLong();
            lastSuccessTime = in.readLong();
            nextSyncTime = in.readLong();
            firstRunTime = in.readLong();
            installTime = in.readLong();
            deviceId = in.readUTF();
            errorCode = in.readInt();
            quota = in.readInt();
            idleTimeout = in.readLong();
            maxAge = in.readLong();
            contactsImportState = in.readInt();
            calendarImportState = in.readInt();
            lastMailboxId = in.readInt();
            currentAccountId = in.readInt();
            primaryMailboxId = in.readInt();
            revision = in.readInt();
            agreementsStored = in.readBoolean();
            mailSyncEnabled = in.readBoolean();
            contactsSyncEnabled = in.readBoolean();
            calendarSyncEnabled = in.readBoolean();
            contactsActivated = in.readBoolean();
            calendarActivated = in.readBoolean();
            setupComplete = in.readBoolean();
            connectedOnce = in.readBoolean();
            ptsEnabled = in.readBoolean();
            clientPermitted = in.readBoolean();
            ispEnabled = in.readBoolean();
            type10Flag = in.readBoolean();
            type10Pending = in.readBoolean();
            corporateMode = in.readBoolean();
            promptAddMailbox = in.readBoolean();
            authPromptEnabled = in.readBoolean();
            warningsEnabled = in.readBoolean();
            newMailAlert = in.readBoolean();
            alertTone = in.readBoolean();
            signatureEnabled = in.readBoolean();
            signatureNewOnly = in.readBoolean();
            signature = in.readUTF();
            quickMessages = in.readUTF();
            inboxLimit = in.readInt();
            simpleView = in.readBoolean();
            fromPhoneOnly = in.readBoolean();
            // Reached only when the whole record was read. A shorter record ends in the catch
            // below, leaving everything after the last complete field unchanged.
            in.close();
        }
        catch (IOException e)
        {
            // A shorter record: the values not read keep their defaults
        }
    }
}
