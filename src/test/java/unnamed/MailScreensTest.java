/*
 * Exercises the mail list, message view and composer screens against one account whose
 * registration persists across tests. setUp registers the account once, then before every test
 * empties the inbox, outbox and drafts, files one received message, drops pending mail-channel
 * requests and shows the inbox, so each test starts with one message and an empty queue. Tests
 * fire a screen's private Command fields straight into its commandAction, answer confirmation
 * dialogs with onOk and onCancel, then read the folders and the request queue. Helpers read
 * private fields by reflection and format the queue so a whole run of requests compares as one
 * string.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import com.zenratix.client.Visto;

/**
 * The mail jobs on the phone: reading, replying and forwarding, composing with a quick message,
 * drafts, and deleting. A mailbox with one received message is set up the way the sync handler
 * files one; the screens are then driven through their own commands, and what they hand to the
 * sync engine is read from its queue (count 0 send, 1 update, 2 delete, 3 orphan, 4 body request).
 */
public class MailScreensTest
{
    /**
     * Looked up once and kept for later tests, since the registry keeps the mailbox between setUp
     * calls.
     */
    private static Mailbox account;
    private static MailFolder inbox;
    private static MailFolder outbox;
    private static MailFolder drafts;
    /**
     * Server id of the message each test starts with.
     */
    private static final int ID = 4711;

    @Before
    public void setUp() throws Exception
    {
        AppHost.start();
        MailboxRegistry registry = MailboxRegistry.getInstance();
        if (account == null)
        {
            // Both registrations must return 200; the outbox and drafts are then found under the
            // keys o and d without being added here.
            assertEquals(200, registry.addMailbox(501, 6, "Work", "ann@example.com", "", "", 2, 0, "", ""));
            account = registry.findMailbox(501);
            assertEquals(200, registry.addFolder(9001, (byte) 2, 501, "i", "Inbox", "inbox", "ann@example.com"));
            inbox = registry.findFolder(account, "i");
            outbox = registry.findFolder(account, "o");
            drafts = registry.findFolder(account, "d");
        }
        MailFolder[] folders = { inbox, outbox, drafts };
        // Deletes every stored message of the three folders, looking each up by its header's id,
        // before the new message is filed, so ID is never present twice.
        for (int f = 0; f < folders.length; f++)
        {
            Vector v = folders[f].loadMessages();
            for (int i = 0; i < v.size(); i++)
                MessageStore.getInstance().deleteItem(folders[f], folders[f].findMessageById(((MessageHeader) v.elementAt(i)).messageId), false, false);
        }
        // Two To recipients plus one Cc, so reply-all has more than the sender to address.
        MailMessage m = new MailMessage();
        m.id = ID;
        m.fromNames = "Bob Stone";
        m.fromAddresses = "bob@example.com";
        m.toNames = "Ann Lee, Carl";
        m.toAddresses = "ann@example.com, carl@example.com";
        m.ccNames = "Dee";
        m.ccAddresses = "dee@example.com";
        m.subject = "Lunch";
        m.body = "Shall we meet at noon?";
        m.bodyLength = m.body.length();
        // A body size larger than the stored body length, which leaves more body for Get More to
        // request.
        m.bodySize = 4000;
        m.date = System.currentTimeMillis();
        MessageStore.getInstance().insertItem(inbox, m, false);
        // Removes every pending request of channel 2, the mail channel, including any the insert
        // above queued, so queued shows only what a test adds.
        Vector pending = RequestQueue.getInstance().getPending((byte) 2);
        for (int i = 0; i < pending.size(); i++)
            RequestQueue.getInstance().remove((SyncRequest) pending.elementAt(i));
        Visto.getInstance().showMailFolder(account, "i");
    }

    @Test
    public void readGetMoreReplyReplyAllAndForward() throws Exception
    {
        MailboxScreen list = MailboxScreen.getInstance();
        assertSame(list, shown(MailboxScreen.class));
        run(list, "openInboxMessageCommand", list);
        MessageViewScreen view = MessageViewScreen.getInstance();
        assertSame(view, shown(MessageViewScreen.class));
        // Opening the message sets its flag 1; Get More confirmed with onOk then marks the body as
        // pending.
        assertTrue(inbox.findMessageById(ID).hasFlag((byte) 1));
        run(view, "downloadCommand", view);
        view.onOk();
        assertTrue(inbox.findMessageById(ID).bodyPending);

        // Sending from the composer singleton leaves the view, so the message is shown again
        // before each next command.
        run(view, "replyCommand", view);
        run(MailEntryScreen.getInstance(), "cmdSend", MailEntryScreen.getInstance());
        Visto.getInstance().showMailMessage(account, inbox, inbox.findMessageById(ID), 0);
        run(view, "replyAllCommand", view);
        run(MailEntryScreen.getInstance(), "cmdSend", MailEntryScreen.getInstance());
        Visto.getInstance().showMailMessage(account, inbox, inbox.findMessageById(ID), 0);
        run(view, "forwardCommand", view);
        MailMessage forward = composed();
        // The forward has no recipient, so one is set on the composer's message object before
        // Send.
        forward.toAddresses = "eve@example.com";
        run(MailEntryScreen.getInstance(), "cmdSend", MailEntryScreen.getInstance());

        // Expected queue: an update and a body request for the message, then three sends, which
        // carry no id.
        assertEquals("1:" + ID + " 4:" + ID + " 0 0 0", queued());
        Vector sent = outbox.loadMessages();
        assertEquals(3, sent.size());
        // Found by exact To string: the reply goes to the sender alone, reply-all to the sender
        // and the other To recipient without the account's own address, keeping the Cc.
        MailMessage reply = message(outbox, sent, "bob@example.com");
        assertEquals("RE: Lunch", reply.subject);
        assertEquals('r', reply.responseType);
        assertEquals(ID, reply.sourceId);
        MailMessage all = message(outbox, sent, "bob@example.com, carl@example.com");
        assertEquals("dee@example.com", all.ccAddresses);
        MailMessage fw = message(outbox, sent, "eve@example.com");
        assertEquals("FW: Lunch", fw.subject);
        assertEquals('f', fw.responseType);
    }

    @Test
    public void theInboxMenuHoldsStatusOnceAndItShowsStatus() throws Exception
    {
        // The menu is filled in after the screen shows, so this waits until it holds more than
        // three commands, counting Status labels on each poll; exactly one must be there.
        final MailboxScreen list = (MailboxScreen) shown(MailboxScreen.class);
        final java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        final int[] status = new int[1];
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                Vector v = (Vector) commands.invoke(list);
                status[0] = 0;
                for (int i = 0; i < v.size(); i++)
                    if (AppStrings.statusLabel.equals(((Command) v.elementAt(i)).getLabel()))
                        status[0]++;
                return v.size() > 3;
            }
        }, 5000));
        assertEquals(1, status[0]);
        ActivationTest.press(list, AppStrings.statusLabel);
        shown(StatusScreen.class);
    }

    @Test
    public void composeWithQuickMessageSaveDraftReopenAndSend() throws Exception
    {
        MailEntryScreen composer = MailEntryScreen.getInstance();
        // A fresh compose with no message to answer.
        Visto.getInstance().showMailCompose(account, (MailMessage) null);
        MailMessage m = composed();
        m.toAddresses = "x@example.com,y@example.com";
        m.ccAddresses = "z@example.com";
        m.subject = "Hello";
        // Selects the body line, whose index comes from the composer's private bodyLine field, and
        // edits it in the composer's edit form.
        composer.selectLine(((Integer) get(composer, "bodyLine")).intValue());
        composer.commandAction(BaseScreen.cmdEdit, composer);
        Form editor = (Form) get(composer, "editForm");
        assertSame(editor, shown(Form.class));
        // Quick Message opens a phrase list whose first entry is the yes phrase; choosing index 2
        // fills the edit field with the can't-talk phrase.
        run(composer, "cmdQuickMessage", editor);
        List phrases = (List) shown(List.class);
        assertEquals(AppStrings.yesReplyPhrase, phrases.getString(0));
        phrases.setSelectedIndex(2, true);
        composer.commandAction(List.SELECT_COMMAND, phrases);
        assertSame(editor, shown(Form.class));
        assertEquals(AppStrings.cantTalkReplyPhrase, ((TextField) editor.get(0)).getString());
        // OK takes the text into the body; saving then files one draft and nothing in the outbox.
        run(composer, "cmdOk", editor);
        run(composer, "cmdSaveDraft", composer);
        assertEquals(1, drafts.loadMessages().size());
        assertEquals(0, outbox.loadMessages().size());

        // Opening the draft from the drafts folder returns to the same composer; sending moves it
        // out of drafts, and the queue holds a single send.
        Visto.getInstance().showMailFolder(account, drafts, -1, -1);
        MailboxScreen list = MailboxScreen.getInstance();
        run(list, "openMessageCommand", list);
        assertSame(composer, shown(MailEntryScreen.class));
        run(composer, "cmdSend", composer);
        assertEquals(0, drafts.loadMessages().size());
        MailMessage sent = message(outbox, outbox.loadMessages(), "x@example.com,y@example.com");
        assertEquals("z@example.com", sent.ccAddresses);
        assertEquals(AppStrings.cantTalkReplyPhrase, sent.body);
        assertEquals("0", queued());
    }

    @Test
    public void fireOnAnyRowOfTheWrappedBodyEditsTheBody() throws Exception
    {
        MailEntryScreen composer = MailEntryScreen.getInstance();
        Visto.getInstance().showMailCompose(account, (MailMessage) null);
        // A body long enough to wrap over more than one row; reloadView rebuilds the rows from it.
        composed().body = "Shall we meet at noon tomorrow, or would the evening suit you better?";
        composer.reloadView();
        // The row after bodyLine is the body's second wrapped row; FIRE there must still open the
        // editor with the whole body.
        composer.selectLine(((Integer) get(composer, "bodyLine")).intValue() + 1);
        composer.keyPressed(composer.getKeyCode(Canvas.FIRE));
        Form editor = (Form) get(composer, "editForm");
        assertSame(editor, shown(Form.class));
        assertEquals(composed().body, ((TextField) editor.get(0)).getString());
    }

    @Test
    public void cancelledDialogsLeaveNothingPendingAndDeleteReachesTheServer() throws Exception
    {
        // Turns on the confirmation dialogs that the steps below answer with onOk and onCancel; it
        // is not reset here.
        Visto.config.warningsEnabled = true;
        MailboxScreen list = MailboxScreen.getInstance();
        // a draft whose delete is cancelled is kept when the editor is left with Save
        Visto.getInstance().showMailCompose(account, (MailMessage) null);
        MailEntryScreen composer = MailEntryScreen.getInstance();
        composed().toAddresses = "q@example.com";
        run(composer, "cmdSaveDraft", composer);
        Visto.getInstance().showMailFolder(account, drafts, -1, -1);
        run(list, "openMessageCommand", list);
        // Delete on the reopened draft, cancelled, stays in the composer; Back confirmed with onOk
        // keeps the draft saved.
        run(composer, "cmdDelete", composer);
        composer.onCancel();
        assertSame(composer, shown(MailEntryScreen.class));
        run(composer, "cmdBack", composer);
        composer.onOk();
        assertEquals(1, drafts.loadMessages().size());
        // a cancelled delete in the folder list does not turn the keypad lock into a delete
        run(list, "deleteMessageCommand", list);
        list.onCancel();
        list.keyPressed(42);
        list.onOk();
        assertTrue(BaseListForm.inputLocked);
        list.keyPressed(42);
        list.onOk();
        assertEquals(1, drafts.loadMessages().size());
        // a cancelled Get More does not turn a later delete confirmation into a download
        MessageViewScreen view = MessageViewScreen.getInstance();
        Visto.getInstance().showMailMessage(account, inbox, inbox.findMessageById(ID), 0);
        // Get More on the inbox message is cancelled; the next confirmed dialog deletes the draft
        // from the view, and the inbox message's body stays not pending.
        run(view, "downloadCommand", view);
        view.onCancel();
        int draft = ((MessageHeader) drafts.loadMessages().elementAt(0)).messageId;
        Visto.getInstance().showMailMessage(account, drafts, drafts.findMessageById(draft), 0);
        run(view, "deleteCommand", view);
        view.onOk();
        assertEquals(0, drafts.loadMessages().size());
        assertFalse(inbox.findMessageById(ID).bodyPending);
        // the inbox message is deleted from phone and server
        Visto.getInstance().showMailFolder(account, "i");
        // Row 1 of the offered choice list is taken with the list's select command; the queue then
        // holds an update and then a delete for the message.
        run(list, "deleteInboxMessageCommand", list);
        List choice = (List) shown(List.class);
        choice.setSelectedIndex(1, true);
        list.commandAction(List.SELECT_COMMAND, choice);
        assertEquals(0, inbox.loadMessages().size());
        assertEquals("1:" + ID + " 2:" + ID, queued());
    }

    @Test
    public void eventRowsAboveTheMessagesKeepTheSelectionOnItsMessage() throws Exception
    {
        MailboxScreen list = (MailboxScreen) shown(MailboxScreen.class);
        // An event of subtype 103 for this account adds rows above the messages; it is cleared in
        // finally so later tests see only messages.
        EventLog.addTaggedEvent(103, account.id, account.name, AppStrings.statusMailboxError, "x", 1);
        try
        {
            int events = ((Object[]) get(list, "events")).length;
            assertTrue(events > 0);
            // the last row is selected; a newer mail arrives above it
            list.selectIndex(events);
            // With that many event rows above, row index events is the single message; a newer
            // mail sorts above it, so the selection moves down to stay on it.
            MessageStore.getInstance().insertItem(inbox, mail(ID + 1), false);
            assertEquals(events + 1, list.currentIndex);
            // the sync handler keeps the selection before it files the next mail
            list.onMessageSelected(inbox);
            // After onMessageSelected, the second insert pushes the selection one further, to
            // events + 2, still on the original message.
            MessageStore.getInstance().insertItem(inbox, mail(ID + 2), false);
            assertEquals(events + 2, list.currentIndex);
            assertEquals(3, inbox.loadMessages().size());
        }
        finally
        {
            EventLog.clearSubtype(103, account.id);
        }
    }

    @Test
    public void aChangeReloadingAListLongerThanItsRowsRebuildsTheRows() throws Exception
    {
        MailboxScreen list = (MailboxScreen) shown(MailboxScreen.class);
        int rows = list.size();
        // a mail is filed, and a change to the shown one is told before the new mail's own notice
        inbox.putMessage(mail(ID + 1));
        list.onFolderItemAdded(inbox, ID);
        assertEquals(rows + 1, list.size());
    }

    @Test
    public void folderCallbacksAndShowNotifyTakeTheRegistryLockBeforeTheScreenLock() throws Exception
    {
        final MailboxScreen list = (MailboxScreen) shown(MailboxScreen.class);
        // Each callback runs against a thread that holds the registry lock and then wants the
        // screen lock; neither may deadlock.
        assertFalse(deadlocks(list, new Runnable()
        {
            public void run() { list.onAccountChanged(account); }
        }));
        // Sets the private repaintNeeded flag before showNotify runs.
        final Field dirty = MailboxScreen.class.getDeclaredField("repaintNeeded");
        dirty.setAccessible(true);
        assertFalse(deadlocks(list, new Runnable()
        {
            public void run()
            {
                try { dirty.setBoolean(list, true); } catch (IllegalAccessException e) { }
                list.showNotify();
            }
        }));
    }

    /**
     * Runs the callback on its own thread while a second one, like a folder update from the sync
     * thread, holds ScreenRegistry.lock and then takes the screen's lock; true if they deadlock.
     */
    private static boolean deadlocks(MailboxScreen list, Runnable callback) throws Exception
    {
        // The screen's private lock object.
        final Object lock = get(list, "lock");
        final Thread t = new Thread(callback);
        Thread sync = new Thread()
        {
            public void run()
            {
                // Holding the registry lock, starts the callback and yields until it blocks or
                // ends, then asks for the screen lock. A callback that took the screen lock and
                // now waits for the registry lock leaves both threads stuck; one that waits for
                // the registry lock first holds nothing, so this thread gets through.
                synchronized (ScreenRegistry.lock)
                {
                    t.start();
                    while (t.isAlive() && t.getState() != Thread.State.BLOCKED)
                        Thread.yield();
                    synchronized (lock)
                    {
                    }
                }
            }
        };
        // Daemon threads so a deadlocked pair does not keep the JVM from exiting; each join waits
        // at most 5 seconds, and a thread still alive afterwards counts as a deadlock.
        t.setDaemon(true);
        sync.setDaemon(true);
        sync.start();
        sync.join(5000);
        t.join(5000);
        return sync.isAlive() || t.isAlive();
    }

    private static MailMessage mail(int id)
    {
        MailMessage m = new MailMessage();
        m.id = id;
        m.fromAddresses = id + "@example.com";
        m.subject = "Mail " + id;
        // Adding the id to the current time makes a higher id the newer mail.
        m.date = System.currentTimeMillis() + id;
        return m;
    }

    /** Waits until a screen of the class is on display (lists and forms are shown asynchronously). */
    private static Displayable shown(final Class c) throws Exception
    {
        // 5 second limit, with the class name as the failure message.
        assertTrue(c.getName(), AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return c.isInstance(AppHost.current());
            }
        }, 5000));
        return AppHost.current();
    }

    private static Object get(Object screen, String name) throws Exception
    {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Fires one of the screen's own commands at it, as the platform does. */
    private static void run(Object screen, String command, Displayable on) throws Exception
    {
        ((CommandListener) screen).commandAction((Command) get(screen, command), on);
    }

    private static MailMessage composed() throws Exception
    {
        // The composer's private item, the message object being edited; fields set on it are what
        // Save or Send stores.
        return (MailMessage) get(MailEntryScreen.getInstance(), "item");
    }

    private static MailMessage message(MailFolder folder, Vector headers, String to) throws Exception
    {
        // Loads each header's full message and returns the first whose To field matches exactly;
        // fail ends the test otherwise, so the null return is never reached.
        for (int i = 0; i < headers.size(); i++)
        {
            MailMessage m = folder.findMessageById(((MessageHeader) headers.elementAt(i)).messageId);
            if (to.equals(m.toAddresses))
                return m;
        }
        fail("no message to " + to);
        return null;
    }

    /** The queued commands of the mail channel: count, and the item id for all but sends. */
    private static String queued()
    {
        // For example, an update and a delete for message 4711 read 1:4711 2:4711, and a send
        // reads 0.
        Vector v = RequestQueue.getInstance().getPending((byte) 2);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++)
        {
            SyncRequest s = (SyncRequest) v.elementAt(i);
            b.append(i > 0 ? " " : "").append(s.command);
            if (s.command != 0)
                b.append(':').append(s.itemId);
        }
        return b.toString();
    }
}
