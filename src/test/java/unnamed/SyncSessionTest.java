package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/**
 * The push session (issue 6) as one story: activation against the stand-in, the login and the
 * channel handshake, the mailbox the server adds, the Status rows, Disconnect and Connect, a lost
 * line, heartbeat expiry and finally a remote wipe. The phone reaches the stand-in through a line
 * of this test that can be cut, frozen and re-joined, and that hands the server's bytes on in
 * small pieces, so every frame is read back together from several reads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncSessionTest
{
    static final File ACCOUNT = new File(AppHost.DATA, "sync/5550100");
    static Line line;

    @BeforeClass
    public static void activate() throws Exception
    {
        AppHost.start();
        line = new Line(AppHost.freePort());
        line.open();
        // the activation hands the phone our line's port as the sync port
        File provision = new File(AppHost.DATA, "http/provision.txt");
        AppHost.write(provision, read(provision).replaceAll("Port:\\d+", "Port:" + line.port));
        // a server-side name with an entity: the tab must show it whole
        File box = new File(ACCOUNT, "mailboxes/501/mailbox.txt");
        AppHost.write(box, read(box).replaceAll("Name:Work", "Name:Work & Home"));

        Visto visto = Visto.getInstance();
        visto.commandAction(visto.getAcceptCmd(), AppHost.current());
        visto.activateDevice();
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "1234");
        assertTrue(AppHost.waitState(3, 30000));
    }

    /** Each test starts from a connected phone on an open line. */
    @Before
    public void connected() throws Exception
    {
        line.frozen = false;
        if (line.server.isClosed())
            line.open();
        if (SyncEngine.getSyncState() != 3)
        {
            sessionEnded();
            command(BaseListForm.connectCommand);
        }
        assertTrue(AppHost.waitState(3, 30000));
    }

    @Test
    public void a_connectShowsConnectedAndTheServersMailboxAsATab() throws Exception
    {
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return tab("Work & Home") != null; } }, 20000));
        assertRow(AppStrings.statusConnected, 0);
        assertTrue(statusRow(1).startsWith(AppStrings.sincePrefix));
    }

    @Test
    public void b_handshakeOpensTheMailChannel() throws Exception
    {
        // the AddMailbox on channel 5 wakes channel 1, whose CX turns on mail and lets slot 2 send
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() { return Visto.config.mailSyncEnabled && SyncEngine.channels[2].locked; }
        }, 20000));
        assertEquals("5,1", Visto.config.wakeChannels);
    }

    @Test
    public void c_disconnectEndsTheSessionAndConnectStartsItAgain() throws Exception
    {
        command(BaseListForm.disconnectCommand);
        assertTrue(AppHost.waitState(0, 5000));
        assertFalse(SyncEngine.running);
        assertFalse(SocketClient.getInstance().connected);
        assertRow(AppStrings.statusDisconnected, 0);
        assertTrue(line.phoneGone(5000));

        sessionEnded();
        command(BaseListForm.connectCommand);
        assertTrue(AppHost.waitState(3, 20000));
        assertRow(AppStrings.statusConnected, 0);
    }

    @Test
    public void ca_aConnectWorkerReplacedByANewerConnectNeitherFlagsNorKeepsItsConnection() throws Exception
    {
        command(BaseListForm.disconnectCommand);
        assertTrue(AppHost.waitState(0, 5000));
        sessionEnded();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try
        {
            SocketClient client = SocketClient.getInstance();
            client.port = server.getLocalPort();
            SocketClient.setConnectThread(new Thread());
            // the old worker's open completes after the newer connect took its place
            client.openConnection(Thread.currentThread());
            assertFalse(client.connected);
            Socket phone = server.accept();
            phone.setSoTimeout(5000);
            assertEquals(-1, phone.getInputStream().read());
        }
        finally
        {
            server.close();
        }
    }

    @Test
    public void cb_twoStartsInARowRunOneSession() throws Exception
    {
        command(BaseListForm.disconnectCommand);
        assertTrue(AppHost.waitState(0, 5000));
        sessionEnded();
        SyncEngine.startSession(false);
        SyncEngine.startSession(false);
        assertFalse(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return sessions() > 1; } }, 2000));
        assertTrue(AppHost.waitState(3, 20000));
    }

    @Test
    public void d_aChangedPasswordShowsTheErrorRowAndTheNewOneLogsIn() throws Exception
    {
        File accounts = new File(AppHost.DATA, "http/accounts.txt");
        AppHost.write(accounts, read(accounts).replaceAll("5550100 1234", "5550100 9876"));
        reconnect();
        assertTrue(AppHost.waitState(4, 20000));
        assertRow(AppStrings.statusError, 0);
        assertRow(DetailForm.lookupText(151), 1);
        // the Status screen asks for the password
        AppHost.fill(151, "9876");
        assertTrue(AppHost.waitState(3, 20000));
    }

    @Test
    public void e_aMailboxErrorFromTheServerShowsOnItsRow() throws Exception
    {
        File errors = new File(ACCOUNT, "errorstate.txt");
        AppHost.write(errors, "2 501 1000 unreachable\n");
        try
        {
            reconnect();
            assertTrue(AppHost.waitState(3, 20000));
            assertTrue(AppHost.waitFor(new AppHost.Condition()
            {
                public boolean holds() { return AppStrings.notConnectedStatus.equals(row("Work & Home")); }
            }, 10000));
        }
        finally
        {
            errors.delete();
        }
    }

    @Test
    public void f_aLostLineShowsWaitingAndTheAppReconnectsWhenTheServerIsBack() throws Exception
    {
        line.cut();
        assertTrue(AppHost.waitState(6, 10000));
        long now = System.currentTimeMillis();
        assertTrue(SyncEngine.reconnectTime > now);
        assertRow(AppStrings.statusWaiting, 0);
        assertRow(AppStrings.untilPrefix + UiUtil.formatDate(SyncEngine.reconnectTime, "h:mma, MM/dd/yy"), 1);
        line.open();
        assertTrue(AppHost.waitState(3, SyncEngine.reconnectTime - now + 20000));
    }

    @Test
    public void g_aServerSilentPastItsHeartbeatIsDropped() throws Exception
    {
        line.frozen = true;
        byte[] hb = "<hb next=\"0\"/>".getBytes("UTF-8");
        byte[] frame = new byte[8 + hb.length];
        frame[0] = 4;
        frame[5] = (byte) frame.length;
        System.arraycopy(hb, 0, frame, 8, hb.length);
        synchronized (line.toPhone)
        {
            line.toPhone.write(frame);
            line.toPhone.flush();
        }
        // one minute of silence is allowed after hb next="0"
        assertFalse(AppHost.waitState(6, 50000));
        assertTrue(AppHost.waitState(6, 20000));
        assertFalse(SocketClient.getInstance().connected);
        line.frozen = false;
        sessionEnded();
        command(BaseListForm.connectCommand);
        assertTrue(AppHost.waitState(3, 20000));
    }

    @Test
    public void h_aRemoteWipeErasesThePhonesData() throws Exception
    {
        AppHost.write(new File(ACCOUNT, "wipe.txt"), Visto.config.terminalId);
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() { return new File(ACCOUNT, "wipe.done").isFile(); }
        }, 20000));
        assertTrue(read(new File(ACCOUNT, "wipe.done")).startsWith(Visto.config.terminalId + " "));
        AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() { return RecordStore.listRecordStores() == null; }
        }, 20000);
        String[] left = RecordStore.listRecordStores();
        assertNull(left == null ? "" : java.util.Arrays.asList(left).toString(), left);
    }

    private static void reconnect() throws Exception
    {
        command(BaseListForm.disconnectCommand);
        assertTrue(AppHost.waitState(0, 5000));
        sessionEnded();
        command(BaseListForm.connectCommand);
    }

    /**
     * Waits until the last session's thread has wound up: its wrap-up would close the socket of
     * a session started before it (reported), so Connect follows it, as it does for a user.
     */
    private static void sessionEnded() throws Exception
    {
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return sessions() == 0; } }, 10000));
    }

    /** The session threads alive. */
    private static int sessions()
    {
        int n = 0;
        for (java.util.Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();)
        {
            StackTraceElement[] stack = (StackTraceElement[]) i.next();
            for (int j = 0; j < stack.length; j++)
                if (stack[j].getClassName().equals("unnamed.SyncEngine") && stack[j].getMethodName().equals("run"))
                    n++;
        }
        return n;
    }

    private static void command(Command c)
    {
        StatusScreen status = StatusScreen.getInstance();
        status.commandAction(c, status);
    }

    /** The second line of the Status row of the named mailbox. */
    private static String row(String name)
    {
        StatusScreen status = StatusScreen.getInstance();
        for (int i = 1; i < status.size(); i++)
            if (name.equals(status.getItem(i).getValue(0)))
                return status.getItem(i).getValue(1);
        return null;
    }

    /** Waits until the Status screen's header row shows the text on the line. */
    private static void assertRow(final String text, final int i) throws Exception
    {
        AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return text.equals(statusRow(i)); } }, 5000);
        assertEquals(text, statusRow(i));
    }

    /**
     * A line of the Status screen's header row, as painted now. MicroEmulator 2.0.4 follows the
     * showNotify of a screen set current again with a queued hideNotify, which leaves the screen
     * marked hidden; the screen is told it is shown before it is painted.
     */
    private static String statusRow(int i)
    {
        StatusScreen status = StatusScreen.getInstance();
        status.showNotify();
        status.paint(Image.createImage(status.getWidth(), status.getHeight()).getGraphics());
        return status.getItem(0).getValue(i);
    }

    static Mailbox tab(String name)
    {
        for (Enumeration e = Visto.TabMailboxMap.elements(); e.hasMoreElements();)
        {
            Object o = e.nextElement();
            if (o instanceof Mailbox && name.equals(((Mailbox) o).name))
                return (Mailbox) o;
        }
        return null;
    }

    static String read(File f) throws Exception
    {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** The line between the phone and the stand-in. */
    static class Line extends Thread
    {
        final int port;
        ServerSocket server;
        final Vector sockets = new Vector();
        volatile boolean frozen;
        volatile OutputStream toPhone;
        volatile int openFromPhone;

        Line(int port)
        {
            this.port = port;
            setDaemon(true);
        }

        synchronized void open() throws Exception
        {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            if (!isAlive())
                start();
            notifyAll();
        }

        /** Waits until the phone has closed its end. */
        boolean phoneGone(long ms) throws Exception
        {
            return AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return openFromPhone == 0; } }, ms);
        }

        /** Cuts the line: the port refuses and the open connections close. */
        synchronized void cut() throws Exception
        {
            server.close();
            for (int i = 0; i < sockets.size(); i++)
                ((Socket) sockets.elementAt(i)).close();
            sockets.removeAllElements();
        }

        public void run()
        {
            while (true)
            {
                try
                {
                    ServerSocket s;
                    synchronized (this)
                    {
                        while (server.isClosed())
                            wait();
                        s = server;
                    }
                    Socket phone = s.accept();
                    phone.setTcpNoDelay(true);
                    Socket standIn = new Socket("127.0.0.1", AppHost.syncPort);
                    sockets.addElement(phone);
                    sockets.addElement(standIn);
                    OutputStream out = phone.getOutputStream();
                    toPhone = out;
                    openFromPhone++;
                    pump(phone.getInputStream(), standIn.getOutputStream(), 4096);
                    pump(standIn.getInputStream(), out, 7);
                }
                catch (Exception e)
                {
                }
            }
        }

        boolean frozen(int at)
        {
            return at == 0 && frozen;
        }

        /** Hands whole frames on, in pieces; a frozen line drops whole frames. */
        void pump(final InputStream in, final OutputStream out, final int piece)
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    DataInputStream frames = new DataInputStream(in);
                    try
                    {
                        while (true)
                        {
                            byte[] head = new byte[8];
                            frames.readFully(head);
                            byte[] frame = new byte[(head[2] & 0xff) << 24 | (head[3] & 0xff) << 16 | (head[4] & 0xff) << 8 | (head[5] & 0xff)];
                            System.arraycopy(head, 0, frame, 0, 8);
                            frames.readFully(frame, 8, frame.length - 8);
                            synchronized (out)
                            {
                                for (int at = 0; at < frame.length && !frozen(at); at += piece)
                                {
                                    out.write(frame, at, Math.min(piece, frame.length - at));
                                    out.flush();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    if (piece > 7)
                        openFromPhone--;
                    try
                    {
                        out.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }
}
