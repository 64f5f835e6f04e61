/*
 * Tests settings loading and saving against a small emulator host built for each test, which
 * serves JAD properties parsed from the project's JAD file and an in-memory record store manager.
 * Before each test, the static fields in STATICS and the bridge's host and thread context are
 * saved and replaced; after it, they are written back so the app that the other test classes drive
 * keeps working. restart clears the in-memory settings, folder and store state, so the next
 * getInstance reads the record again, as a new start of the MIDlet would.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import com.zenratix.client.Visto;

/** The settings job: JAD values on first start, a change saved, and read back after a restart. */
public class SettingsPersistenceTest
{
    /** Static state this test replaces, and puts back afterwards for the app other tests run. */
    private static final Object[][] STATICS = {
        { ConfigManager.class, "initialized" }, { ConfigManager.class, "settings" },
        { ConfigManager.class, "configId" }, { ConfigManager.class, "store" },
        { ConfigManager.class, "instance" }, { SyncSettings.class, "instance" },
        { Folder.class, "rootFolder" }, { Folder.class, "folders" }, { Folder.class, "loaded" },
        { DataStore.class, "instance" }, { DataStore.class, "openStores" },
        { Visto.class, "instance" } };

    /**
     * The properties that getAppProperty answers from; a test may change them before calling
     * restart.
     */
    private final Hashtable jad = new Hashtable();
    /**
     * Record stores kept only in memory, so each test starts with none, while records still
     * survive restart within that test.
     */
    private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    /**
     * The STATICS values in the same order, taken before the test and written back after it.
     */
    private final Object[] saved = new Object[STATICS.length];
    private MicroEmulator savedHost;
    private Object savedContext;

    /** The part of the host the settings use: the JAD properties and the record stores. */
    private class Host implements MicroEmulator
    {
        public RecordStoreManager getRecordStoreManager() { return rms; }
        public Launcher getLauncher() { return null; }
        public String getAppProperty(String key) { return (String) jad.get(key); }
        public InputStream getResourceAsStream(String name) { return Visto.class.getResourceAsStream(name); }
        public void notifyDestroyed(MIDletContext c) { }
        public void destroyMIDletContext(MIDletContext c) { }
        /**
         * Every permission is granted, and platform requests are refused.
         */
        public int checkPermission(String p) { return 1; }
        public boolean platformRequest(String url) { return false; }
    }

    @Before
    public void startHost() throws Exception
    {
        // Each JAD line is split at its first colon into a trimmed key and value, so a URL value
        // keeps its own colons; lines with no colon, or with one in first place, are skipped.
        BufferedReader in = new BufferedReader(new FileReader("src/main/jad/Visto.jad"));
        for (String line; (line = in.readLine()) != null; )
        {
            int colon = line.indexOf(':');
            if (colon > 0)
                jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        in.close();
        // Taken before anything is replaced; Visto.instance is then cleared so that getInstance
        // builds a new MIDlet on this host.
        for (int i = 0; i < STATICS.length; i++)
            saved[i] = field((Class) STATICS[i][0], (String) STATICS[i][1]).get(null);
        savedHost = MIDletBridge.getMicroEmulator();
        savedContext = threadContexts().get();
        set(Visto.class, "instance", null);
        Host host = new Host();
        // The record store manager is bound to the host before the host goes onto the bridge, and
        // a fresh MIDlet context is set for this thread.
        rms.init(host);
        MIDletBridge.setMicroEmulator(host);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        // Clears the settings state, so the first getInstance starts from the empty in-memory
        // stores.
        restart();
        Visto.getInstance();
    }

    @After
    public void stopHost() throws Exception
    {
        // The thread's context is restored straight through the bridge's ThreadLocal rather than
        // through the bridge's setter.
        for (int i = 0; i < STATICS.length; i++)
            set((Class) STATICS[i][0], (String) STATICS[i][1], saved[i]);
        MIDletBridge.setMicroEmulator(savedHost);
        threadContexts().set(savedContext);
    }

    private static ThreadLocal threadContexts() throws Exception
    {
        // The bridge keeps each thread's MIDlet context in this private ThreadLocal; reading it
        // directly lets startHost save it and stopHost put it back.
        return (ThreadLocal) field(MIDletBridge.class, "threadMIDletContexts").get(null);
    }

    /** Drops what the running app holds in memory, as a new start of the MIDlet would. */
    private static void restart() throws Exception
    {
        set(ConfigManager.class, "initialized", Boolean.FALSE);
        set(ConfigManager.class, "settings", null);
        set(ConfigManager.class, "configId", new Integer(-1));
        set(SyncSettings.class, "instance", null);
        set(Folder.class, "rootFolder", null);
        set(Folder.class, "folders", null);
        set(Folder.class, "loaded", Boolean.FALSE);
        set(DataStore.class, "instance", null);
        set(DataStore.class, "openStores", new Hashtable());
    }

    private static Field field(Class c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class c, String name, Object value) throws Exception
    {
        field(c, name).set(null, value);
    }

    @Test
    public void settingsSurviveARestart() throws Exception
    {
        // With no record stored yet, the first load takes its values from the JAD.
        ConfigManager.getInstance();
        SyncSettings first = ConfigManager.getSettings();
        // First start: the JAD values are in force under the names their readers use.
        assertEquals(5, first.maxMailboxes);
        assertEquals(20, first.savedDraftsLimit);
        assertEquals(500, first.maxEmailCount);
        assertEquals(9216, first.emailLimit);
        assertEquals("127.0.0.1", first.server);
        assertEquals("No", first.sslEnabled);
        assertEquals("100", first.clientVersion);
        assertEquals("http://127.0.0.1:18080/activate", first.userAgent);
        assertFalse(first.isActivated());

        // These changes are written to the record by saveSettings, and each one must come back
        // after restart.
        first.terminalId = "T1000";
        first.port = 17000;
        first.warningsEnabled = false;
        first.inboxLimit = 42;
        ConfigManager.saveSettings();

        // A changed JAD value must not replace the stored one on a plain restart.
        jad.put("MaxInetMailboxCount", "9");
        // restart and getInstance must give a new object read from the record, so maxMailboxes
        // stays 5 even though the JAD now says 9.
        restart();
        ConfigManager.getInstance();
        SyncSettings second = ConfigManager.getSettings();
        assertNotSame(first, second);
        assertEquals("T1000", second.terminalId);
        assertTrue(second.isReady());
        assertFalse(second.warningsEnabled);
        assertEquals(42, second.inboxLimit);
        assertEquals(5, second.maxMailboxes);
    }

    @Test
    public void aShorterRecordKeepsTheDefaultsOfWhatItLacks() throws Exception
    {
        // Serializes a record and keeps all but its last 40 bytes; the full record must be longer
        // than 40 bytes or the array size goes negative.
        SyncSettings s = SyncSettings.getInstance();
        s.userName = "ann";
        s.lastMailboxId = 7;
        byte[] full = s.serialize();
        byte[] cut = new byte[full.length - 40];
        System.arraycopy(full, 0, cut, 0, cut.length);

        // After restart, getInstance returns a fresh object holding defaults, which deserialize
        // then overwrites only as far as the cut record reaches.
        restart();
        SyncSettings fresh = SyncSettings.getInstance();
        fresh.deserialize(cut);
        assertEquals("ann", fresh.userName);
        // fields past the cut keep their defaults
        assertTrue(fresh.warningsEnabled);
        assertEquals("", fresh.quickMessages);
    }

    @Test
    public void theDeviceLocalePicksTheStringTableAndIspList()
    {
        // The tables the selector can choose from, all in lower case.
        String[] tables = { "en-us", "fr-fr", "fi-fi" };
        String device = System.getProperty("microedition.locale");
        try
        {
            // FR-FR matches fr-fr whatever the case.
            System.setProperty("microedition.locale", "FR-FR");
            assertEquals("fr-fr", ConfigManager.selectLocale(tables));
            // a region without its own table takes the first listed variant of its language
            System.setProperty("microedition.locale", "en-GB");
            assertEquals("en-US", ConfigManager.selectLocale(tables));
            // a language the variant table does not know matches on the language alone
            System.setProperty("microedition.locale", "fi-SE");
            assertEquals("fi-fi", ConfigManager.selectLocale(tables));
            // ja-JP matches no table and falls back to en-us; the ISP file name is then built from
            // that choice with the hyphen turned into an underscore.
            System.setProperty("microedition.locale", "ja-JP");
            assertEquals("en-us", ConfigManager.selectLocale(tables));
            assertEquals("/isp_en_us.xml", ResourceNames.ispFileName(ConfigManager.selectLocale(tables).replace('-', '_')));
        }
        finally
        {
            // Puts the device locale back, or clears it if it was unset, so later tests see the
            // starting value.
            if (device == null)
                System.clearProperty("microedition.locale");
            else
                System.setProperty("microedition.locale", device);
        }
    }
}
