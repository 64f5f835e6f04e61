/*
 * Starts the MIDlet once per JVM: it gives the test home and data folders a fresh start, takes two
 * free ports, writes a JAD and the provisioning reply with those ports, starts the HTTP and sync
 * servers, then runs MicroEmulator headless on a daemon thread and waits up to 30 seconds for a
 * first screen. Tests then drive and observe the MIDlet through current, waitFor, waitState and
 * fill, which all poll every 100 ms.
 */
package unnamed;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import com.zenratix.client.Visto;

/**
 * Runs the MIDlet once per test JVM the way start.sh does: the server stand-in on loopback, then
 * MicroEmulator headless with the JAD, the device file and the file system under target/.
 */
public final class AppHost
{
    /**
     * The base folder comes from the visto.test.dir property, or "target" by default.
     */
    static final File DIR = new File(System.getProperty("visto.test.dir", "target")).getAbsoluteFile();
    public static final File HOME = new File(DIR, "test-home");
    public static final File DATA = new File(DIR, "test-data");
    /** JAD values a test class puts in place of the JAD's own before start() */
    public static final java.util.Properties JAD = new java.util.Properties();
    public static int httpPort;
    public static int syncPort;
    private static boolean started;

    public static synchronized void start() throws Exception
    {
        // After the first call every later call returns at once.
        if (started)
            return;
        started = true;
        // Deleting first matters because copyTree uses Files.copy without replacement, which fails
        // on a file that already exists.
        deleteTree(HOME);
        deleteTree(DATA);
        copyTree(new File("stubs/data"), DATA);
        new File(HOME, ".microemulator/filesystem/root1").mkdirs();
        // The emulator's file system root lies under user.home, so pointing it at HOME keeps the
        // MIDlet's files inside the test folder.
        System.setProperty("user.home", HOME.getPath());
        httpPort = freePort();
        syncPort = freePort();
        // the JAD with the stand-in's ports of this run
        String jad = new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/Visto.jad").toPath()), "UTF-8");
        for (java.util.Enumeration e = JAD.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            // Multiline mode replaces each whole "key: ..." line; the key is used as a regular
            // expression, so its special characters act as pattern syntax.
            jad = jad.replaceAll("(?m)^" + key + ":.*$", key + ": " + JAD.getProperty(key));
        }
        File jadFile = new File(DIR, "test.jad");
        // With httpPort 41234, a URL containing ":18080/" becomes ":41234/", and the "Port: 17000"
        // line takes the sync port.
        java.nio.file.Files.write(jadFile.toPath(), jad.replaceAll(":18080/", ":" + httpPort + "/")
            .replaceAll("Port: 17000", "Port: " + syncPort).getBytes("UTF-8"));
        File provision = new File(DATA, "http/provision.txt");
        String reply = new String(java.nio.file.Files.readAllBytes(provision.toPath()), "UTF-8");
        // Only the copy under DATA is rewritten, so the files under stubs keep port 17000.
        java.nio.file.Files.write(provision.toPath(), reply.replaceAll("Port:17000", "Port:" + syncPort).getBytes("UTF-8"));
        new standin.HttpSide(DATA, httpPort).start();
        new standin.SyncSide(DATA, syncPort).start();
        final String[] args = { "--device", "org/microemu/device/default/visto.xml",
            "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", jadFile.getPath(), "com.zenratix.client.Visto" };
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    org.microemu.app.Headless.main(args);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        };
        // A daemon thread lets the JVM end when the tests finish, even though the emulator keeps
        // running.
        t.setDaemon(true);
        t.start();
        waitFor(new Condition() { public boolean holds() { return current() != null; } }, 30000);
    }

    /** Waits until the sync engine is in the state. */
    public static boolean waitState(final int state, long millis) throws Exception
    {
        return waitFor(new Condition() { public boolean holds() { return SyncEngine.getSyncState() == state; } }, millis);
    }

    /** Waits for the settings form of the mode, types the value into its field and saves. */
    public static void fill(final int mode, String value) throws Exception
    {
        // The form's mode is private, so it is read by reflection; the value goes into every
        // TextField, and the static saveCommand is run as if pressed.
        final java.lang.reflect.Field m = SettingsForm.class.getDeclaredField("mode");
        m.setAccessible(true);
        org.junit.Assert.assertTrue("settings " + mode, waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                Object shown = current();
                return shown instanceof SettingsForm && m.getInt(shown) == mode;
            }
        }, 20000));
        SettingsForm form = (SettingsForm) current();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof javax.microedition.lcdui.TextField)
                ((javax.microedition.lcdui.TextField) form.get(i)).setString(value);
        java.lang.reflect.Field save = SettingsForm.class.getDeclaredField("saveCommand");
        save.setAccessible(true);
        form.commandAction((javax.microedition.lcdui.Command) save.get(null), form);
    }

    public static void write(File f, String text) throws Exception
    {
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the operating system choose a free port, which is read back before the
        // socket is closed.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    public static Displayable current()
    {
        // Null until the MIDlet has set its display.
        return Visto.myDisplay == null ? null : Visto.myDisplay.getCurrent();
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; false when the time runs out. */
    public static boolean waitFor(Condition c, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            if (c.holds())
                return true;
            Thread.sleep(100);
        }
        // One last check after the deadline, so a condition that becomes true right at the end
        // still counts; an exception from holds ends the wait and propagates.
        return c.holds();
    }

    static void deleteTree(File f)
    {
        // listFiles gives null for a plain file or a missing path, so only the delete runs then.
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++)
            deleteTree(kids[i]);
        f.delete();
    }

    static void copyTree(File from, File to) throws Exception
    {
        if (from.isDirectory())
        {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++)
                copyTree(new File(from, names[i]), new File(to, names[i]));
        }
        else
            java.nio.file.Files.copy(from.toPath(), to.toPath());
    }
}
