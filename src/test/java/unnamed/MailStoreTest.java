/*
 * Checks how mail placed in the server's data folder reaches the app's folder store, unread
 * counts, inbox title and alert sound. @BeforeClass activates the device once, swaps the alert
 * player for a proxy that counts start calls, and waits until the inbox holds mails 101 and 102.
 * Tests run in name order and share state: b adds mail 103, c marks it read and deletes it, and z
 * expects only 101 and 102 afterwards. z closes every DataStore and clears Folder's static fields,
 * so it has to run last.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/**
 * Receiving mail (issue 7) as one story against the stand-in: the folder tree the server's Inbox
 * brings, new mail put into the stand-in's data folder, a read flag changed and a mail deleted
 * there, and the store read back from the record stores as after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailStoreTest
{
    /**
     * Mail files of mailbox 501, one per id, named <id>.txt.
     */
    static final File MAIL = new File(AppHost.DATA, "sync/5550100/mailboxes/501/mail");
    /**
     * Mail template whose % is replaced with false or true for the Read header; Folder 9001 is the
     * inbox's storeIndex asserted in test a.
     */
    static final String NEW = "From: Eve Park <eve@example.com>\nTo: Ann Lee <ann.lee@example.com>\nSubject: Train times\n"
        + "Date: 2026-12-17T08:15:00Z\nFolder: 9001\nRead: %\n\nThe 9:10 is cancelled.\n";
    /**
     * Static so the proxy's anonymous handler can count into it; test b resets it before its
     * write.
     */
    static int beeps;
    static Mailbox work;
    static MailFolder inbox;

    @BeforeClass
    public static void connect() throws Exception
    {
        AppHost.start();
        Visto visto = Visto.getInstance();
        visto.commandAction(visto.getAcceptCmd(), AppHost.current());
        visto.activateDevice();
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "1234");
        // Waits up to 30 seconds for sync state 3, the same state number MailSendTest waits for.
        assertTrue(AppHost.waitState(3, 30000));
        // the new-mail alert is the alert sound; count its starts
        visto.alertPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
            new InvocationHandler()
            {
                public Object invoke(Object p, Method m, Object[] a)
                {
                    if (m.getName().equals("start"))
                        beeps++;
                    return m.getReturnType() == Integer.TYPE ? (Object) new Integer(0) : m.getReturnType() == Long.TYPE ? (Object) new Long(0) : null;
                }
            });
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                work = MailboxRegistry.getInstance().findMailbox(501);
                inbox = MailboxRegistry.getInstance().findFolder(work, "i");
                return inbox != null && inbox.contains(101) && inbox.contains(102);
            }
        }, 20000));
    }

    @Test
    public void a_theServersInboxComesWithLocalOutboxSentAndDrafts() throws Exception
    {
        MailboxRegistry registry = MailboxRegistry.getInstance();
        // The mailbox hangs directly under the root folder, and the server's inbox hangs under the
        // mailbox.
        assertSame(Folder.getRoot(), work.parent);
        assertEquals("Inbox", inbox.name);
        assertEquals(9001, inbox.storeIndex);
        // The three local folder types, in the same order as the expected names below.
        String[] types = { "o", "s", "d" };
        String[] names = { AppStrings.outboxFolderName, AppStrings.sentFolderName, AppStrings.draftsFolderName };
        for (int i = 0; i < 3; i++)
        {
            MailFolder f = registry.findFolder(work, types[i]);
            assertEquals(names[i], f.name);
            assertSame(work, f.parent);
            assertEquals(501, f.mailboxId);
            // local folders are found by their own key on the mailbox's channel
            assertSame(f, registry.findFolderByKey(2, f.storeIndex));
        }
        // Four children: the server's inbox plus the three local folders.
        assertEquals(4, work.childCount());
    }

    @Test
    public void b_newMailLandsInTheInboxCountedUnreadWithTheAlert() throws Exception
    {
        // statusRow gives the second line of the Work row: "2" plus the plural label, for the two
        // unread seeded mails.
        assertEquals("2" + AppStrings.unreadMessagesPlural, statusRow("Work"));
        // Reset just before the write, so only this arrival is counted.
        beeps = 0;
        AppHost.write(new File(MAIL, "103.txt"), NEW.replaceAll("%", "false"));
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return inbox.contains(103); } }, 20000));
        MailMessage m = inbox.findMessageById(103);
        assertEquals("Eve Park", m.fromNames);
        assertEquals("eve@example.com", m.fromAddresses);
        assertEquals("Train times", m.subject);
        // The expected time is parsed in UTC so it does not depend on the JVM's default time zone.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(iso.parse("2026-12-17T08:15:00Z").getTime(), m.date);
        // "Read: false" leaves flag 1 unset.
        assertFalse(m.hasFlag((byte) 1));
        assertEquals(1, beeps);
        // The new unread mail raises the Work count from 2 to 3.
        assertEquals("3" + AppStrings.unreadMessagesPlural, statusRow("Work"));
    }

    @Test
    public void c_aReadChangeAndADeleteAtTheServerReachTheOpenInbox() throws Exception
    {
        Visto.getInstance().showMailFolder(work, "i");
        final MailboxScreen list = MailboxScreen.getInstance();
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return AppHost.current() == list; } }, 5000));
        // The title shows unread and total counts: 3/3 here, 2/3 after the read flag, then 2/2
        // after the delete.
        assertEquals("Inbox (3/3) - Work", list.title);

        // Rewriting the same file with "Read: true" is taken as a flag change on mail 103, not as
        // a new mail.
        AppHost.write(new File(MAIL, "103.txt"), NEW.replaceAll("%", "true"));
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception { return inbox.findMessageById(103).hasFlag((byte) 1); }
        }, 20000));
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return "Inbox (2/3) - Work".equals(list.title); } }, 5000));

        // Deleting the file in the data folder takes the mail off the server side.
        assertTrue(new File(MAIL, "103.txt").delete());
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return !inbox.contains(103); } }, 20000));
        // the open list follows without a key press
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return "Inbox (2/2) - Work".equals(list.title); } }, 5000));
        // Switches to the Status screen and checks that the Work count has fallen back to 2.
        Visto.getInstance().showStatus();
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return AppHost.current() instanceof StatusScreen; } }, 5000));
        assertEquals("2" + AppStrings.unreadMessagesPlural, statusRow("Work"));
    }

    @Test
    public void r_theDataStoreGivesRecordIdsInAscendingOrder() throws Exception
    {
        DataStore store = DataStore.getInstance();
        // Adds four one-byte records under 99 and 1; ids start at 1, so removing id 2 leaves [1,
        // 3, 4].
        for (int i = 0; i < 4; i++)
            store.addRecord(99, 1, false, new byte[] { (byte) i });
        store.deleteRecord(99, 1, 2, false);
        int[] ids = store.getRecordIds(99, 1, false);
        assertEquals("[1, 3, 4]", java.util.Arrays.toString(ids));
    }

    @Test
    public void z_afterARestartTheMailIsReadBackFromTheRecordStores() throws Exception
    {
        // what a restart does: the folder tree is loaded again from the closed stores
        DataStore.closeAll();
        // After the stores are closed, the loaded flag is set to FALSE and the folder cache and
        // root are set to null, so getRoot has to rebuild the tree from the record stores.
        String[] statics = { "loaded", "folders", "rootFolder" };
        for (int i = 0; i < statics.length; i++)
        {
            Field f = Folder.class.getDeclaredField(statics[i]);
            f.setAccessible(true);
            f.set(null, i == 0 ? (Object) Boolean.FALSE : null);
        }
        Folder root = Folder.getRoot();
        Mailbox box = null;
        // childIds holds Integer ids in the order the children were reloaded; the loop keeps the
        // mailbox with id 501.
        for (int i = 0; i < root.childCount(); i++)
        {
            Folder f = root.getChildById(((Integer) root.childIds.elementAt(i)).intValue());
            if (f instanceof Mailbox && ((Mailbox) f).mailboxId == 501)
                box = (Mailbox) f;
        }
        assertEquals("Work", box.name);
        assertEquals("ann.lee@example.com", box.emailAddress);
        StringBuffer types = new StringBuffer();
        MailFolder in = null;
        for (int i = 0; i < box.childCount(); i++)
        {
            MailFolder f = (MailFolder) box.getChildById(((Integer) box.childIds.elementAt(i)).intValue());
            types.append(f.type);
            if (f.type.equals("i"))
                in = f;
        }
        // The children come back in the order inbox, outbox, sent, drafts.
        assertEquals("iosd", types.toString());
        assertEquals(9001, in.storeIndex);
        assertEquals(2, in.channel);
        // Mail 103 was deleted in test c, so the two seeded mails remain, both unread.
        assertEquals(2, in.loadMessages().size());
        assertEquals(2, in.unreadCount);
        assertEquals("Welcome to push mail", in.findMessageById(101).subject);
    }

    /** The second line of the Status row of the named mailbox, as painted now. */
    static String statusRow(String name)
    {
        // showNotify and paint run first so that the rows reflect the current counts. Row 0 is
        // skipped; a row's first value is the mailbox name, and null is returned when no row
        // matches.
        StatusScreen status = StatusScreen.getInstance();
        status.showNotify();
        status.paint(Image.createImage(status.getWidth(), status.getHeight()).getGraphics());
        for (int i = 1; i < status.size(); i++)
            if (name.equals(status.getItem(i).getValue(0)))
                return status.getItem(i).getValue(1);
        return null;
    }

}
