/*
 * Drives the add, edit and remove mailbox flows through the app's screens and checks the
 * mailbox.txt files of the server's data folder under ACCOUNT. One activation in @BeforeClass
 * serves every test, and the tests build on one another in name order. c adds the partner mailbox
 * used in ca and ha; e adds a custom mailbox that f renames and g removes; h deletes Work and adds
 * the pending corporate mailbox that ha resends and deletes. The helpers open a flow through
 * handleAction(5), wait for forms by screenId, fill text fields by position and fire private
 * Commands read by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/**
 * Mailbox management (issue 9) as one story against the stand-in: the Choose Account Type list,
 * partner, terms-of-use, custom and corporate adds, edit, remove, the premium mailbox password,
 * the mailbox limit and the pending and failed rows of the Mailboxes list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailboxManagementTest
{
    /**
     * The account folder: each mailbox is a numbered subfolder holding a mailbox.txt of Key:value
     * lines and a mail folder.
     */
    static final File ACCOUNT = new File(AppHost.DATA, "sync/5550100");

    @BeforeClass
    public static void activate() throws Exception
    {
        AppHost.start();
        Visto visto = Visto.getInstance();
        visto.commandAction(visto.getAcceptCmd(), AppHost.current());
        visto.activateDevice();
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "1234");
        // Activation is done once a tab named Work appears among the app's tab mailboxes.
        assertTrue(waitFor(new AppHost.Condition() { public boolean holds() { return tab("Work") != null; } }));
    }

    @Test
    public void a_chooseAccountTypeListsTheIspFileWithoutASecondCorporateMailbox() throws Exception
    {
        List list = startAdd();
        assertEquals(AppStrings.chooseAccountTypeTitle, list.getTitle());
        // While Work exists the list has no corporate row. Test h shows the corporate label as row
        // 0 once Work is gone.
        String[] rows = { AppStrings.internetEmailLabel, "Example Mail", "Sample Net", "Example Org Mail" };
        assertEquals(rows.length, list.size());
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], list.getString(i));
        // Passing null to get reads backCommand as a static field of AccountTypeChooser.
        AccountTypeChooser.getInstance().commandAction((Command) get(AccountTypeChooser.class, "backCommand", null), list);
    }

    @Test
    public void b_aWrongPartnerPasswordBringsTheLoginFailedDialog() throws Exception
    {
        choose(startAdd(), "Example Mail");
        submit(form(1), new String[] { "ann.mail", "wrong&<pw>" });
        ok(alert(AppStrings.loginFailedTitle));
        // After the failure alert is dismissed, the same login form, screenId 1, is shown again.
        assertEquals(1, form(1).screenId);
        // Ends the failed add session so the next test starts from a fresh flow.
        SyncManager.getInstance().endSession();
    }

    @Test
    public void c_aPartnerMailboxGetsATabAndItsMail() throws Exception
    {
        choose(startAdd(), "Example Mail");
        submit(form(1), new String[] { "ann.mail", "ex-pass1" });
        ok(alert(AppStrings.setupSuccessTitle));
        shown(MailboxScreen.class, null);
        settle(inbox("Example Mail"));
        // The partner mailbox is found on the server by its "Partner:exmail" line, not by an id.
        File box = serverMailbox("Partner:exmail");
        assertTrue(read(new File(box, "mailbox.txt")).indexOf("Email:ann.mail@example.com") >= 0);
        final File mail = new File(box, "mail/900.txt");
        mail.getParentFile().mkdirs();
        // Mail 900 written into the new mailbox's mail folder must arrive as the only message in
        // its inbox.
        AppHost.write(mail, "From: Eve <eve@example.com>\nSubject: Hello partner\nRead: false\n\nHi\n");
        settle(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                MailFolder inbox = MailboxRegistry.getInstance().findFolder(tab("Example Mail"), "i");
                return inbox != null && inbox.loadMessages().size() == 1;
            }
        });
    }

    @Test
    public void ca_aPartnerMailboxIsEditedWithItsPasswordUnderTheAddressTheFormOffers() throws Exception
    {
        MailboxListForm list = startEdit();
        pick(list, tab("Example Mail").mailboxId, "editMailboxCommand");
        FieldForm edit = (FieldForm) shown(FieldForm.class, null);
        int field = 0;
        // Skips the leading non-text items to reach the first TextField, which must already hold
        // the full address.
        while (!(edit.get(field) instanceof TextField))
            field++;
        assertEquals("ann.mail@example.com", ((TextField) edit.get(field)).getString());
        // null keeps the offered address, and only the password is typed again.
        submit(edit, new String[] { null, "ex-pass1" });
        assertSame(list, shown(MailboxListForm.class, null));
        // Leaves the manage flow so the next test can open its own flow.
        SyncManager.getInstance().returnToStatus();
    }

    @Test
    public void d_aPartnerWithTermsShowsThemFirstAndDeclineAsksBeforeCancelling() throws Exception
    {
        choose(startAdd(), "Sample Net");
        submit(form(1), new String[] { "ann.sample", "sn-pass2" });
        Form terms = (Form) shown(Form.class, AppStrings.termsOfUseTitle);
        Command decline = (Command) get(ConfigEditor.class, "declineCommand", null);
        // Declining raises a cancel-setup question; answering No with cancel shows the terms
        // again, and no server mailbox exists yet.
        ConfigEditor.getInstance().commandAction(decline, terms);
        // "No" to cancelling the setup shows the terms again
        cancel(alert(AppStrings.cancelMailboxSetupTitle));
        terms = (Form) shown(Form.class, AppStrings.termsOfUseTitle);
        assertNull(serverMailbox("Partner:samplenet"));
        ConfigEditor.getInstance().commandAction((Command) get(ConfigEditor.class, "acceptCommand", null), terms);
        ok(alert(AppStrings.setupSuccessTitle));
        shown(MailboxScreen.class, null);
        settle(inbox("Sample Net"));
        // Accepting the terms is recorded on the server as a "Terms:accepted" line.
        assertTrue(read(new File(serverMailbox("Partner:samplenet"), "mailbox.txt")).indexOf("Terms:accepted") >= 0);
    }

    @Test
    public void e_aCustomMailboxIsCheckedWithItsMailServer() throws Exception
    {
        choose(startAdd(), AppStrings.internetEmailLabel);
        submit(form(3), new String[] { "ann@example.org", "org-pass3" });
        ok(alert(AppStrings.setupSuccessTitle));
        shown(MailboxScreen.class, null);
        settle(inbox("ann@example.org"));
    }

    @Test
    public void f_editRenamesTheMailbox() throws Exception
    {
        MailboxListForm list = startEdit();
        pick(list, tab("ann@example.org").mailboxId, "editMailboxCommand");
        // Form 4 has six text fields; null entries keep the name's neighbours and the fifth field
        // unchanged.
        submit(form(4), new String[] { "Org mail", null, null, "org-pass3", null, "Ann Lee" });
        assertTrue(waitFor(new AppHost.Condition() { public boolean holds() { return tab("Org mail") != null; } }));
        assertSame(list, shown(MailboxListForm.class, null));
        // The rename keeps the mail server line, and the server folder is now found by its new
        // Name line.
        assertTrue(read(new File(serverMailbox("Name:Org mail"), "mailbox.txt")).indexOf("Server:imap.example.org") >= 0);
        SyncManager.getInstance().returnToStatus();
    }

    @Test
    public void g_removeTakesTheTabAway() throws Exception
    {
        final Mailbox org = tab("Org mail");
        pick(startEdit(), org.mailboxId, "deleteMailboxCommand");
        // Removal shows two alerts: a confirmation, then a notice that the mailbox is deleted.
        ok(alert(AppStrings.deleteMailboxTitle));
        ok(alert(AppStrings.mailboxDeletedTitle));
        assertNull(tab("Org mail"));
        assertNull(serverMailbox("Name:Org mail"));
        assertNull(MailboxRegistry.getInstance().findMailbox(org.mailboxId));
    }

    @Test
    public void h_aCorporateMailboxIsPendingTillItsDesktopSetup() throws Exception
    {
        // the account's own mailbox goes first: only one corporate mailbox is allowed
        pick(startEdit(), tab("Work").mailboxId, "deleteMailboxCommand");
        ok(alert(AppStrings.deleteMailboxTitle));
        ok(alert(AppStrings.mailboxDeletedTitle));
        List list = startAdd();
        // With Work gone, the corporate type is offered again, as the first row.
        assertEquals(AppStrings.corporateEmailLabel, list.getString(0));
        choose(list, AppStrings.corporateEmailLabel);
        submit(form(2), new String[] { "ann.lee@example.com" });
        ok(alert(AppStrings.addressConfirmationTitle));
        ok(alert(AppStrings.corporateEmailLabel));
        // A corporate mailbox stays "Pending:yes" on the server until its desktop setup; its
        // folder name is its mailbox id.
        assertTrue(read(new File(serverMailbox("Email:ann.lee@example.com"), "mailbox.txt")).indexOf("Pending:yes") >= 0);
        final int id = Integer.parseInt(serverMailbox("Email:ann.lee@example.com").getName());
        assertTrue(waitFor(new AppHost.Condition() { public boolean holds() { return MailboxRegistry.getInstance().findMailbox(id) != null; } }));
        // The pending row's title field holds the pending status text.
        assertEquals(AppStrings.statusPending, field(row(startEdit(), id), "title"));
    }

    @Test
    public void ha_resendAndAfterANotAllowedReplyDeleteReachTheStandIn() throws Exception
    {
        File box = serverMailbox("Email:ann.lee@example.com");
        final int id = Integer.parseInt(box.getName());
        MailboxListForm list = startEdit();
        // an add from the list's Menu that fails ends the session and leaves the list open
        list.commandAction((Command) get(MailboxListForm.class, "addMailboxCommand", null), list);
        choose((List) shown(List.class, AppStrings.chooseAccountTypeTitle), "Example Mail");
        submit(form(1), new String[] { "ann.mail", "ex-pass1" });
        ok(alert(AppStrings.duplicateMailboxTitle));
        assertSame(list, shown(MailboxListForm.class, null));
        // Resend opens form 11, and the new address replaces the mailbox's Email line on the
        // server.
        pick(list, id, "resendCommand");
        submit(form(11), new String[] { "ann.desk@example.com" });
        assertTrue(waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return serverMailbox("Email:ann.desk@example.com") != null; } }));
        assertSame(list, shown(MailboxListForm.class, null));
        // set up from the desktop meanwhile: a second request is refused, and the list stays
        AppHost.write(new File(box, "mailbox.txt"), read(new File(box, "mailbox.txt")).replaceAll("Pending:yes\n", ""));
        list = startEdit();
        pick(list, id, "resendCommand");
        submit(form(11), new String[] { "ann.desk@example.com" });
        ok(alert(AppStrings.notAllowedTitle));
        assertSame(list, shown(MailboxListForm.class, null));
        // the cursor comes back to the pending row, which offers Resend
        list.selectIndex(list.size() - 1);
        list.selectIndex(((Vector) get(MailboxListForm.class, "items", list)).indexOf(row(list, id)));
        assertTrue(StatusScreenTest.has(list, AppStrings.resendLabel));
        pick(list, id, "deleteMailboxCommand");
        ok(alert(AppStrings.deleteMailboxTitle));
        ok(alert(AppStrings.mailboxDeletedTitle));
        assertNull(serverMailbox("Email:ann.desk@example.com"));
        // Waits until a freshly opened list no longer has a row for the id.
        assertTrue(waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return row(startEdit(), id) == null; } }));
        assertFalse(StatusScreenTest.has(list, AppStrings.resendLabel));
        SyncManager.getInstance().returnToStatus();
    }

    @Test
    public void i_atTheLimitAddingIsRefusedAndAServerMailboxBecomesAFailedRow() throws Exception
    {
        MailboxRegistry store = MailboxRegistry.getInstance();
        int before = store.getMailboxes().size();
        // Sets the limit to the current count of kind-5 mailboxes, so the add is refused at once;
        // the alert is only waited for, not dismissed.
        Visto.config.maxMailboxes = store.countMailboxesOfKind(5);
        Visto.getInstance().mailboxManageMode = "Add";
        SyncManager.getInstance().handleAction(5);
        alert(AppStrings.mailboxLimitReachedTitle);
        // a mailbox added on the server side cannot be taken: it is listed as failed
        File box = new File(ACCOUNT, "mailboxes/710");
        new File(box, "mail").mkdirs();
        AppHost.write(new File(box, "mailbox.txt"), "Name:Too many\nEmail:many@example.org\nChannel:5\n");
        assertTrue(waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return row(startEdit(), 710) != null; } }));
        assertEquals(before, store.getMailboxes().size());
        assertEquals(AppStrings.statusMailboxError, field(row(startEdit(), 710), "status"));
        SyncManager.getInstance().returnToStatus();
    }

    @Test
    public void j_thePremiumMailboxAsksForItsPasswordUntilItIsRight() throws Exception
    {
        // the account's own mailbox is either corporate or premium: the pending one went in ha_
        File box = new File(ACCOUNT, "mailboxes/700");
        box.mkdirs();
        AppHost.write(new File(box, "mailbox.txt"), "Name:Premium\nEmail:ann@premium.example\nChannel:1\nToken:t700\nPassword:gold-pw\n");
        submit(form(13), new String[] { "bad" });
        assertTrue(waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception { return form(13).header.startsWith(AppStrings.incorrectPasswordMessage); }
        }));
        submit(form(13), new String[] { "gold-pw" });
        ok(alert(AppStrings.passwordConfirmedTitle));
        assertEquals("gold-pw", MailboxRegistry.getInstance().findPremiumMailbox().getPassword());
    }

    @Test
    public void k_aServerUpdateDeactivatingAPendingCorporateMailboxRemovesIt() throws Exception
    {
        // pending corporate: type 6, kind 21 (AddMailbox Kind 0); the update's Kind 1 makes it 22
        MailboxRegistry store = MailboxRegistry.getInstance();
        // Adds the pending mailbox straight to the registry. The UpdateMailbox bytes then go
        // straight to handleResponse, and ACTIVE FALSE must remove it.
        store.addMailbox(730, 6, "Desk", "desk@example.com", "", "", 2, 21, null, "");
        SyncEngine.handleResponse((byte) 5, ("0000<UpdateMailbox CmdId=\"90\" Id=\"730\" Kind=\"1\"><NAME>Desk</NAME>"
            + "<ACTIVE>FALSE</ACTIVE></UpdateMailbox>").getBytes("UTF-8"));
        assertNull(store.findMailbox(730));
    }

    // ---- driving the screens ----

    static List startAdd() throws Exception
    {
        return (List) open("Add", List.class);
    }

    static MailboxListForm startEdit() throws Exception
    {
        return (MailboxListForm) open("Edit", MailboxListForm.class);
    }

    /**
     * Opens the add or manage flow. A mailbox view still refreshing from a setup just done may
     * come to the front once more, as it would for a user, who then opens the flow again.
     */
    static Displayable open(String mode, final Class screen) throws Exception
    {
        // Tries the flow up to three times, waiting 5 seconds each. The expected screen is the
        // chooser's private list for List.class, otherwise the MailboxListForm singleton, compared
        // by identity.
        for (int i = 0; i < 3; i++)
        {
            Visto.getInstance().mailboxManageMode = mode;
            SyncManager.getInstance().handleAction(5);
            final Object shown = screen == List.class ? get(AccountTypeChooser.class, "list", AccountTypeChooser.getInstance()) : MailboxListForm.getInstance();
            if (AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return AppHost.current() == shown; } }, 5000))
                return (Displayable) shown;
        }
        fail("shown: " + AppHost.current());
        return null;
    }

    static void choose(List list, String row) throws Exception
    {
        // Selects every row whose label matches, so the last match ends up selected. The assert
        // then checks that the wanted row is the selected one.
        for (int i = 0; i < list.size(); i++)
            if (row.equals(list.getString(i)))
                list.setSelectedIndex(i, true);
        assertEquals(row, list.getString(list.getSelectedIndex()));
        AccountTypeChooser.getInstance().commandAction((Command) get(AccountTypeChooser.class, "selectCommand", null), list);
    }

    /** The Mailboxes list row of a mailbox id, or null. */
    static Object row(MailboxListForm list, int id) throws Exception
    {
        // Reads the private items vector and compares each item's Integer id field.
        Vector items = (Vector) get(MailboxListForm.class, "items", list);
        for (int i = 0; i < items.size(); i++)
            if (((Integer) field(items.elementAt(i), "id")).intValue() == id)
                return items.elementAt(i);
        return null;
    }

    static void pick(MailboxListForm list, int id, String command) throws Exception
    {
        // Sets the cursor directly instead of moving it, then fires the named static command on
        // the list.
        list.currentIndex = ((Vector) get(MailboxListForm.class, "items", list)).indexOf(row(list, id));
        list.commandAction((Command) get(MailboxListForm.class, command, null), list);
    }

    static FieldForm form(final int screen) throws Exception
    {
        assertTrue("screen " + screen + ", shown: " + AppHost.current() + " " + (AppHost.current() == null ? "" : AppHost.current().getTitle()), waitFor(new AppHost.Condition()
        {
            // Holds only for a FieldForm whose screenId is the requested one, whatever its title.
            public boolean holds() { Object shown = AppHost.current(); return shown instanceof FieldForm && ((FieldForm) shown).screenId == screen; }
        }));
        return (FieldForm) AppHost.current();
    }

    /** Types the values (null keeps a field) and submits. */
    static void submit(FieldForm f, String[] values) throws Exception
    {
        // Values go to the text fields in order and skip other items. v advances for every text
        // field, even when its value is null and the field is kept, so the array needs an entry
        // for each text field. For example, {null, "ex-pass1"} keeps the first field and sets the
        // second.
        for (int i = 0, v = 0; i < f.size(); i++)
            if (f.get(i) instanceof TextField && values[v++] != null)
                ((TextField) f.get(i)).setString(values[v - 1]);
        f.commandAction((Command) get(FieldForm.class, "submitCommand", f), f);
    }

    static AlertForm alert(String title) throws Exception
    {
        return (AlertForm) shown(AlertForm.class, title);
    }

    static void ok(AlertForm a) throws Exception
    {
        a.commandAction((Command) get(AlertForm.class, "okCommand", a), a);
    }

    static void cancel(AlertForm a) throws Exception
    {
        a.commandAction((Command) get(AlertForm.class, "cancelCommand", a), a);
    }

    static Displayable shown(final Class c, final String title) throws Exception
    {
        boolean ok = waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                Displayable d = AppHost.current();
                // A null title accepts any title.
                return c.isInstance(d) && (title == null || title.equals(d.getTitle()));
            }
        });
        assertTrue("expected " + c.getName() + " " + title + ", shown: " + AppHost.current() + " "
                   + (AppHost.current() == null ? "" : AppHost.current().getTitle()), ok);
        return AppHost.current();
    }

    static Mailbox tab(String name)
    {
        // Returns the first Mailbox among the tab map's values whose name matches, or null.
        for (Enumeration e = Visto.TabMailboxMap.elements(); e.hasMoreElements();)
        {
            Object o = e.nextElement();
            if (o instanceof Mailbox && name.equals(((Mailbox) o).name))
                return (Mailbox) o;
        }
        return null;
    }

    /** Waits for what the sync thread delivers, and for the mailbox view it then refreshes. */
    static void settle(AppHost.Condition c) throws Exception
    {
        assertTrue(waitFor(c));
        // The pause gives the refreshed mailbox view time to come to the front before the next
        // step.
        Thread.sleep(1000);
    }

    /** Holds once the mailbox has its tab and the server's inbox folder. */
    static AppHost.Condition inbox(final String name)
    {
        return new AppHost.Condition()
        {
            public boolean holds() { return tab(name) != null && MailboxRegistry.getInstance().findFolder(tab(name), "i") != null; }
        };
    }

    /** The stand-in's folder of the mailbox whose mailbox.txt has the line, or null. */
    static File serverMailbox(String line) throws Exception
    {
        File[] boxes = new File(ACCOUNT, "mailboxes").listFiles();
        // The added leading newline lets the first line match, and the trailing one makes only
        // whole lines match. So "Name:Org" does not match "Name:Org mail", and a last line must
        // end with a newline to be found.
        for (int i = 0; boxes != null && i < boxes.length; i++)
            if (new File(boxes[i], "mailbox.txt").isFile() && ("\n" + read(new File(boxes[i], "mailbox.txt"))).indexOf("\n" + line + "\n") >= 0)
                return boxes[i];
        return null;
    }

    static boolean waitFor(AppHost.Condition c) throws Exception
    {
        return AppHost.waitFor(c, 20000);
    }

    static Object field(Object o, String name) throws Exception
    {
        // Uses the object's runtime class, so the field must be declared in that class itself.
        return get(o.getClass(), name, o);
    }

    static Object get(Class c, String name, Object o) throws Exception
    {
        // With o null, only a static field can be read.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String read(File f) throws Exception
    {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

}
