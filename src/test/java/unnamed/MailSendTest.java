/*
 * Drives the compose, send, delete and meeting-accept flows through the app's own screens, then
 * checks both the mail files under BOX and the app's folder store. The @Before step activates the
 * device only once and keeps the mailbox and inbox in static fields, so every test reuses one
 * running app. Tests run in name order: aNewMail, aReceivedMail, bNewMail, cAMeeting. The first
 * send is checked as sent/1.txt and as the only message in the sent folder. The helpers poll
 * AppHost.current() for the expected screen, read private Command fields by reflection and fire
 * them as if the user chose them, and pull header values out of the plain-text mail files.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/** Sending and deleting mail through the connected app against the stand-in, as a new user. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailSendTest
{
    /**
     * Mailbox 501 of account 5550100 under AppHost.DATA: sent mail shows up in its sent subfolder,
     * and received mail is kept as mail/<id>.txt, which the tests read, write and delete.
     */
    static final File BOX = new File(AppHost.DATA, "sync/5550100/mailboxes/501");
    static Mailbox work;
    /**
     * Assigned on every poll of the wait condition, so it holds the "i" folder from the last poll,
     * the one that passed.
     */
    static MailFolder inbox;

    @Before
    public void activated() throws Exception
    {
        // JUnit makes a new instance for each test but static fields persist, so activation runs
        // only before the first test.
        if (work != null)
            return;
        AppHost.start();
        Visto visto = Visto.getInstance();
        // Answers the screen shown at start with the app's accept command before activating.
        visto.commandAction(visto.getAcceptCmd(), AppHost.current());
        visto.activateDevice();
        // Fills the numbered entries 113 and 114 with the account number that also appears in
        // BOX's path and with its code.
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "1234");
        // Polls for up to 30 seconds until the sync state reads 3 and both seeded mails, 101 and
        // 102, are in the inbox.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                Mailbox box = MailboxRegistry.getInstance().findMailbox(501);
                inbox = box == null ? null : MailboxRegistry.getInstance().findFolder(box, "i");
                return SyncEngine.getSyncState() == 3 && inbox != null && inbox.contains(101) && inbox.contains(102);
            }
        }, 30000));
        work = MailboxRegistry.getInstance().findMailbox(501);
    }

    @Test
    public void aNewMailToTwoWithCcReachesTheServerAndTheSentFolder() throws Exception
    {
        // Each test opens the inbox view itself, so it does not depend on the screen the previous
        // test left showing.
        Visto.getInstance().showMailFolder(work, "i");
        shown(MailboxScreen.class);
        MailboxScreen list = MailboxScreen.getInstance();
        // run fires the list's private composeCommand as if it had been chosen from the list.
        run(list, "composeCommand", list);
        MailEntryScreen composer = (MailEntryScreen) shown(MailEntryScreen.class);
        // To: two entries through the address list, Cc: one
        composer.commandAction(BaseScreen.cmdEdit, composer);
        address(composer, "x@example.com");
        // cmdAdd on the address list keeps the list open for another To address; cmdSelect two
        // lines later closes it and returns to the composer.
        run(composer, "cmdAdd", shown(List.class));
        address(composer, "y@example.com");
        run(composer, "cmdSelect", shown(List.class));
        shown(MailEntryScreen.class);
        // A second edit from the composer opens a new address entry, which here goes into Cc, as
        // the header check below shows.
        composer.commandAction(BaseScreen.cmdEdit, composer);
        address(composer, "z@example.com");
        run(composer, "cmdSelect", shown(List.class));
        text(composer, 3, "Quarterly figures");
        // The body's line index is read from the composer's private bodyLine field rather than
        // written as a number.
        text(composer, ((Integer) get(composer, "bodyLine")).intValue(), "The figures are attached below.");
        run(composer, "cmdSend", composer);

        // This is the first send in the class, so the file written to the sent folder is expected
        // as 1.txt.
        final File sent = new File(BOX, "sent/1.txt");
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return sent.exists(); } }, 20000));
        String mail = new String(Files.readAllBytes(sent.toPath()), "UTF-8");
        String to = header(mail, "To");
        // Both To addresses share one header line; only their presence is checked, not their
        // order.
        assertTrue(mail, to.indexOf("x@example.com") >= 0 && to.indexOf("y@example.com") >= 0);
        assertEquals("z@example.com", header(mail, "Cc"));
        assertEquals("Quarterly figures", header(mail, "Subject"));
        // The body is everything after the first blank line, trimmed.
        assertEquals("The figures are attached below.", mail.substring(mail.indexOf("\n\n") + 2).trim());

        // "s" and "o" are the sent and outbox folder types; MailStoreTest maps o, s and d to the
        // outbox, sent and drafts names.
        final MailFolder sentFolder = MailboxRegistry.getInstance().findFolder(work, "s");
        final MailFolder outbox = MailboxRegistry.getInstance().findFolder(work, "o");
        // Waits until the message has left the outbox and is the single entry in the sent folder.
        // The count of one holds only because no earlier test in this class has sent mail yet.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception { return sentFolder.loadMessages().size() == 1 && outbox.loadMessages().size() == 0; }
        }, 20000));
        // loadMessages yields headers only, so the full message is looked up by the header's id.
        MailMessage m = sentFolder.findMessageById(((MessageHeader) sentFolder.loadMessages().elementAt(0)).messageId);
        assertEquals("Quarterly figures", m.subject);
        assertEquals("z@example.com", m.ccAddresses);
    }

    @Test
    public void bNewMailSentThroughTheEmulatorsMenuReturnsToTheMailbox() throws Exception
    {
        Visto.getInstance().showMailFolder(work, "i");
        MailboxScreen list = (MailboxScreen) shown(MailboxScreen.class);
        // The Command object itself is read from the list; menu() then finds its row by label.
        menu((Command) get(list, "composeCommand"));
        MailEntryScreen composer = (MailEntryScreen) shown(MailEntryScreen.class);
        composer.commandAction(BaseScreen.cmdEdit, composer);
        address(composer, "menu@example.com");
        run(composer, "cmdSelect", shown(List.class));
        text(composer, 3, "Sent from the menu");
        menu((Command) get(composer, "cmdSend"));
        final Display display = Display.getDisplay(Visto.getInstance());
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return display.getCurrent() == MailboxScreen.getInstance(); } }, 10000));
        // sent() scans every sent file, so this matches the mail by its subject, whatever its file
        // name.
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return sent("Subject: Sent from the menu") != null; } }, 20000));
        // The pause lets any late screen change happen, so the assertSame catches one that
        // replaces the list after the send.
        Thread.sleep(1000);
        assertSame(MailboxScreen.getInstance(), display.getCurrent());
    }

    @Test
    public void aReceivedMailDeletedFromPhoneAndServerIsGoneAtTheServer() throws Exception
    {
        Visto.getInstance().showMailFolder(work, "i");
        MailboxScreen list = (MailboxScreen) shown(MailboxScreen.class);
        // open Welcome (101), read it, and back to the list on it
        int row = row(list, 101);
        list.selectIndex(row);
        run(list, "openInboxMessageCommand", list);
        MessageViewScreen view = (MessageViewScreen) shown(MessageViewScreen.class);
        // Opening the message sets flag 1 in the store; in MailStoreTest a "Read: true" header
        // sets the same flag.
        assertTrue(inbox.findMessageById(101).hasFlag((byte) 1));
        run(view, "backCommand", view);
        assertSame(list, shown(MailboxScreen.class));
        // Back must restore the cursor to the same row, because the delete command below acts on
        // the current row.
        assertEquals(row, list.currentIndex);
        run(list, "deleteInboxMessageCommand", list);
        List choice = (List) shown(List.class);
        // Index 1 in the delete choice list is the option this test expects to delete the mail on
        // both the phone and the server.
        choice.setSelectedIndex(1, true);
        list.commandAction(List.SELECT_COMMAND, choice);
        // The local removal is checked at once, while the removal of the server file is polled
        // for.
        assertFalse(inbox.contains(101));
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return !new File(BOX, "mail/101.txt").exists(); } }, 20000));
        // Only mail 101 goes; 102 stays both in the data folder and in the inbox.
        assertTrue(new File(BOX, "mail/102.txt").exists());
        assertTrue(inbox.contains(102));
    }

    @Test
    public void cAMeetingRequestIsAcceptedToItsOrganizer() throws Exception
    {
        // Writes a meeting request as mail 150 straight into the server's mail folder and waits
        // for sync to bring it into the inbox.
        AppHost.write(new File(BOX, "mail/150.txt"), "From: Carol White <carol.white@example.com>\nSubject: Budget review\n"
                      + "MeetingRequest: yes\nStartDate: 2026-12-18T14:00:00Z\nEndDate: 2026-12-18T15:00:00Z\nLocation: Room 4\n\nAgenda\n");
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return inbox.contains(150); } }, 20000));
        Visto.getInstance().showMailFolder(work, "i");
        MailboxScreen list = (MailboxScreen) shown(MailboxScreen.class);
        list.selectIndex(row(list, 150));
        run(list, "openInboxMessageCommand", list);
        MessageViewScreen view = (MessageViewScreen) shown(MessageViewScreen.class);
        // The view's first display line is the meeting-request label, ahead of the usual message
        // lines.
        assertEquals(AppStrings.meetingRequestLabel, ((Vector) get(view, "displayLines")).elementAt(0));
        MailMessage request = inbox.findMessageById(150);
        assertEquals(Util.parseDateToMillis("2026-12-18T15:00:00Z"), request.endDate);
        assertEquals("Room 4", request.location);
        // acceptCommand opens a prefilled composer, which is sent unchanged.
        run(view, "acceptCommand", view);
        MailEntryScreen composer = (MailEntryScreen) shown(MailEntryScreen.class);
        run(composer, "cmdSend", composer);
        // The response is found by its MeetingResponse header, because earlier sends make its file
        // name unknown.
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return sent("MeetingResponse:") != null; } }, 20000));
        String mail = sent("MeetingResponse:");
        assertEquals("accept", header(mail, "MeetingResponse"));
        // The reply goes to the organizer's whole From value, display name included.
        assertEquals("Carol White <carol.white@example.com>", header(mail, "To"));
        assertEquals(AppStrings.acceptedPrefix + "Budget review", header(mail, "Subject"));
    }

    // ---- helpers ----

    /** The mail the stand-in filed as sent that holds the text, or null. */
    private static String sent(String text) throws Exception
    {
        // A missing folder makes listFiles return null, and the loop guard then ends the search
        // with null. Files are checked in listFiles order, and the first one that holds the text
        // is returned.
        File[] sent = new File(BOX, "sent").listFiles();
        for (int i = 0; sent != null && i < sent.length; i++)
        {
            String mail = sent[i].isFile() ? new String(Files.readAllBytes(sent[i].toPath()), "UTF-8") : "";
            if (mail.indexOf(text) >= 0)
                return mail;
        }
        return null;
    }

    /** The list row of mail id, past the event rows at its top. */
    private static int row(MailboxScreen list, int id) throws Exception
    {
        // Mail rows follow the event rows, so the offset is the event count, or 0 when events is
        // null. For example, with 2 event rows, the mail at messages index 0 is on list row 2.
        Object[] events = (Object[]) get(list, "events");
        Vector mails = (Vector) get(list, "messages");
        for (int i = 0; i < mails.size(); i++)
            if (((MessageHeader) mails.elementAt(i)).messageId == id)
                return i + (events == null ? 0 : events.length);
        // fail throws, so the -1 is never returned.
        fail("no row for mail " + id);
        return -1;
    }

    /** Types one address into the composer's entry box and confirms it. */
    private static void address(MailEntryScreen composer, String text) throws Exception
    {
        // Waits for the TextBox that the preceding edit command opened.
        TextBox box = (TextBox) shown(TextBox.class);
        box.setString(text);
        run(composer, "cmdOk", box);
    }

    /** Chooses the command in MicroEmulator's own Menu list, opened with its Menu soft key. */
    private static void menu(Command command) throws Exception
    {
        // Remembers the current screen, presses the emulator's own Menu key, and takes the first
        // different screen as the menu List. It selects the row whose label equals the command's
        // label; if several match, the last one wins. The choice is then delivered through
        // MicroEmulator's display access with SELECT_COMMAND, as a key press would deliver it.
        final Display display = Display.getDisplay(Visto.getInstance());
        final Displayable under = display.getCurrent();
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return display.getCurrent() != under; } }, 10000));
        List menu = (List) display.getCurrent();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).equals(command.getLabel()))
                menu.setSelectedIndex(i, true);
        assertEquals(command.getLabel(), menu.getString(menu.getSelectedIndex()));
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, menu);
    }

    /** Edits the subject or body line through the composer's edit form. */
    private static void text(MailEntryScreen composer, int line, String text) throws Exception
    {
        shown(MailEntryScreen.class);
        // Moves the composer cursor first, because cmdEdit edits the selected line.
        composer.selectLine(line);
        composer.commandAction(BaseScreen.cmdEdit, composer);
        // The edit form's first item is the text field that holds the line's value.
        Form editor = (Form) shown(Form.class);
        ((TextField) editor.get(0)).setString(text);
        run(composer, "cmdOk", editor);
    }

    private static String header(String mail, String name)
    {
        // The name must follow a newline, so a header on the file's very first line is not found.
        // The +3 skips the newline, the colon and the space; for "\nSubject: X\n" found at index
        // k, the value starts at k + 7 + 3. The value must end with a newline.
        int at = mail.indexOf("\n" + name + ": ");
        assertTrue(mail, at >= 0);
        at += name.length() + 3;
        return mail.substring(at, mail.indexOf('\n', at)).trim();
    }

    private static Displayable shown(final Class c) throws Exception
    {
        // Polls for 10 seconds; on failure the message names the screen actually shown.
        assertTrue(c.getName() + " not shown: " + AppHost.current(), AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() { return c.isInstance(AppHost.current()); }
        }, 10000));
        return AppHost.current();
    }

    private static Object get(Object o, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own runtime class, so fields declared in a
        // superclass are not found this way.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void run(Object screen, String command, Displayable on) throws Exception
    {
        ((CommandListener) screen).commandAction((Command) get(screen, command), on);
    }

}
