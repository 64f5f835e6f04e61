/*
 * Drives the Settings menu of a phone that is activated once for the whole class. The methods run
 * in name order, so each one relies on the state the earlier ones leave. The message limit, quick
 * messages, signature, alerts and warnings pages are saved through their forms. Each saved value
 * is checked in the live config and also in a copy rebuilt from the stored record. Later methods
 * cover the upgrade row and prompt, an upgrade request that follows a redirect, the roaming choice
 * of server, the message limit reaching the server, and Deactivate leaving no record stores. Every
 * page is reached through page, which goes from Status to Settings and selects a row.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenratix.client.Visto;

/**
 * The Settings menu of an activated phone (issue 13) against the stand-in: each settings page
 * saved and taking effect, the upgrade check's row and prompt, and Deactivate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsMenuTest
{
    /**
     * Where the first mail sent from mailbox 501 of account 5550100 is expected to appear under
     * the data folder; the signature test polls for it and reads the sent text from it.
     */
    static final File SENT = new File(AppHost.DATA, "sync/5550100/mailboxes/501/sent/1.txt");

    @BeforeClass
    public static void activate() throws Exception
    {
        // Activation runs once for every test: accept the licence, start activation, and fill
        // fields 113 and 114 with the account number and its code.
        AppHost.start();
        Visto visto = Visto.getInstance();
        visto.commandAction(Visto.acceptCmd, AppHost.current());
        visto.activateDevice();
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "1234");
        // Waits up to 30 seconds for sync state 3 and for mailbox 501 to be registered, since the
        // later tests need both.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return SyncEngine.getSyncState() == 3 && MailboxRegistry.getInstance().findMailbox(501) != null;
            }
        }, 30000));
    }

    @Test
    public void a_theMessageLimitIsCheckedAndSaved() throws Exception
    {
        // Row 0 of Settings is the message limit page; its item 1 holds the current limit, which
        // starts at 100.
        Form page = page(0, AppStrings.messageLimitTitle);
        TextField limit = (TextField) page.get(1);
        assertEquals("100", limit.getString());
        // 200 is out of range, so Save must raise alert 370; its StringItems are joined so the
        // range text, 10 to 100, can be searched.
        limit.setString("200");
        ActivationTest.press(page, AppStrings.saveLabel);
        DetailForm refused = ActivationTest.alert(370);
        String text = "";
        for (int i = 0; i < refused.size(); i++)
            if (refused.get(i) instanceof StringItem)
                text += ((StringItem) refused.get(i)).getText();
        assertTrue(text, text.indexOf("between 10 and 100.") >= 0);
        // 50 lies inside the range, so it is saved both to the live config and to the stored
        // record.
        limit.setString("50");
        ActivationTest.press(page, AppStrings.saveLabel);
        assertEquals(50, Visto.config.inboxLimit);
        assertEquals(50, stored().inboxLimit);
    }

    @Test
    public void b_quickMessagesReplaceThePhrasesOfTheEditor() throws Exception
    {
        // Row 3 is quick messages; field 0 starts as the trimmed yes-reply phrase, and only that
        // first phrase is replaced.
        Form page = page(3, AppStrings.quickMessagesLabel);
        assertEquals(AppStrings.yesReplyPhrase.trim(), ((TextField) page.get(0)).getString());
        ((TextField) page.get(0)).setString("On my way");
        ActivationTest.press(page, AppStrings.saveLabel);
        // The record keeps the phrases separated by newlines; load rebuilds them, the new phrase
        // comes back with one trailing space and the second keeps its default.
        assertTrue(stored().quickMessages.startsWith("On my way\n"));
        QuickMessages.load();
        assertEquals("On my way ", QuickMessages.getPhrases()[0]);
        assertEquals(AppStrings.noReplyPhrase, QuickMessages.getPhrases()[1]);
    }

    @Test
    public void c_theSignatureIsAppendedToASentMail() throws Exception
    {
        // Row 4 is the signature page: choice 0 is selected and field 2 takes the signature text.
        Form page = page(4, AppStrings.signatureLabel);
        ((ChoiceGroup) page.get(0)).setSelectedIndex(0, true);
        ((TextField) page.get(2)).setString("Sent from my phone");
        ActivationTest.press(page, AppStrings.saveLabel);

        // Opens a blank compose screen for mailbox 501, then fills its private message and fires
        // its private Send command by reflection instead of going through the form's fields.
        Visto.getInstance().showMailCompose(MailboxRegistry.getInstance().findMailbox(501), (MailMessage) null);
        MailEntryScreen composer = MailEntryScreen.getInstance();
        Field f = MailEntryScreen.class.getDeclaredField("item");
        f.setAccessible(true);
        MailMessage m = (MailMessage) f.get(composer);
        m.toAddresses = "bob@example.com";
        m.subject = "Hello";
        m.body = "See you at noon.";
        f = MailEntryScreen.class.getDeclaredField("cmdSend");
        f.setAccessible(true);
        composer.commandAction((javax.microedition.lcdui.Command) f.get(null), composer);
        // The sent file must show the body, a blank line, then the signature with CRLF line ends,
        // which proves the signature was appended on send.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return SENT.isFile();
            }
        }, 20000));
        String sent = new String(java.nio.file.Files.readAllBytes(SENT.toPath()), "UTF-8");
        assertTrue(sent, sent.indexOf("See you at noon.\r\n\r\nSent from my phone") >= 0);
    }

    @Test
    public void d_theAlertChoicePicksVibrate() throws Exception
    {
        // Row 5: the first choice group starts with item 0 selected; picking item 1 in the second
        // group must store newMailAlert true and alertTone false.
        Form page = page(5, AppStrings.alertsLabel);
        assertTrue(((ChoiceGroup) page.get(0)).isSelected(0));
        ((ChoiceGroup) page.get(1)).setSelectedIndex(1, true);
        ActivationTest.press(page, AppStrings.saveLabel);
        assertTrue(stored().newMailAlert);
        assertFalse(stored().alertTone);
    }

    @Test
    public void e_warningMessagesAreTurnedOff() throws Exception
    {
        // Warnings start enabled; on row 2 the Yes command turns them off, as the stored record
        // then shows.
        assertTrue(Visto.config.warningsEnabled);
        ActivationTest.press(page(2, AppStrings.warningMessagesLabel), AppStrings.yesLabel);
        assertFalse(stored().warningsEnabled);
    }

    @Test
    public void f_anUpgradeNamedByTheServerBringsItsRowAndPrompt() throws Exception
    {
        // One timer tick makes the upgrade manager check; it must leave exactly one event of type
        // 101 in Status list 11, and an upgrade URL ending in /upgrade/download.
        UpgradeManager.getInstance().onTimerTick();
        ActionEvent[] rows = EventLog.getEvents(11, "Status");
        assertEquals(1, rows.length);
        assertEquals(101, rows[0].type);
        assertTrue(Visto.config.upgradeUrl.endsWith("/upgrade/download"));
        // Dispatching that event opens the download prompt; Install later must leave list 10
        // empty.
        EventLog.dispatch(rows[0]);
        Form prompt = ActivationTest.await(AppStrings.downloadUpdatesLabel);
        // a dialog built while the prompt is up leaves the prompt its own buttons
        new AlertForm("", "", AppStrings.okLabel, AppStrings.cancelLabel, null);
        ActivationTest.press(prompt, AppStrings.installLaterLabel);
        assertEquals(0, EventLog.getEvents(10, "Status").length);
    }

    @Test
    public void fa_anUpgradeRequestFollowsARedirectToAPathOnTheSameServer() throws Exception
    {
        // A local HTTP server on a free port answers /old with a 302 to the relative path /new,
        // and any other path with the two bytes ok.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange x) throws IOException
            {
                boolean moved = "/old".equals(x.getRequestURI().getPath());
                if (moved)
                    x.getResponseHeaders().add("Location", "/new");
                // -1 tells HttpServer the redirect has no body; 2 is the length of ok.
                x.sendResponseHeaders(moved ? 302 : 200, moved ? -1 : 2);
                x.getResponseBody().write(moved ? new byte[0] : "ok".getBytes());
                x.close();
            }
        });
        server.start();
        try
        {
            // An upgrade-marked transport sends an empty body to /old; receive can only return ok
            // if the redirect was followed to /new on the same host and port.
            HttpTransport http = new HttpTransport(Visto.config);
            http.setUpgradeRequest();
            http.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/old");
            http.send(new byte[0], 0);
            assertEquals("ok", new String(http.receive(), "UTF-8"));
        }
        finally
        {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void g_theRoamingPromptSwitchesToTheAlternateServerOrStaysHome() throws Exception
    {
        SyncSettings c = Visto.config;
        c.roamingEnabled = true;
        c.altServer = "127.0.0.2";
        c.altPort = 17001;
        String home = c.server;
        int homePort = c.port;
        // what the sync engine does on the server's wrong_service result
        RoamingPromptScreen.toggleRoaming();
        // With roaming toggled on, a sync start shows the prompt titled roamingTitleAlt, and
        // Accept must switch to the alternate server and port and turn background sync on.
        Visto.startSync(true, null);
        ActivationTest.press(ActivationTest.await(AppStrings.roamingTitleAlt), AppStrings.acceptLabel);
        assertEquals("127.0.0.2", c.server);
        assertEquals(17001, c.port);
        assertTrue(c.backgroundSync);

        // roamingAccepted is cleared so the next sync start asks again; Reject must restore the
        // home server and port and turn background sync off.
        c.roamingAccepted = false;
        Visto.startSync(true, null);
        ActivationTest.press(ActivationTest.await(AppStrings.roamingTitleAlt), AppStrings.rejectLabel);
        assertEquals(home, c.server);
        assertEquals(homePort, c.port);
        assertFalse(c.backgroundSync);
    }

    @Test
    public void g2_theMessageLimitReachesTheServerWhichKeepsOnlyThatManyMails() throws Exception
    {
        // Ten extra mails, 201 to 210, are copied from mail 101 with only the Subject line
        // changed, so the server holds more mails than the limit of 10.
        File mail = new File(AppHost.DATA, "sync/5550100/mailboxes/501/mail");
        String text = new String(java.nio.file.Files.readAllBytes(new File(mail, "101.txt").toPath()), "UTF-8");
        for (int id = 201; id <= 210; id++)
            java.nio.file.Files.write(new File(mail, id + ".txt").toPath(), text.replaceAll("Subject: .*", "Subject: Mail " + id).getBytes("UTF-8"));
        Form page = page(0, AppStrings.messageLimitTitle);
        ((TextField) page.get(1)).setString("10");
        ActivationTest.press(page, AppStrings.saveLabel);
        // the limit goes to the server in the next channel handshake
        Visto.getInstance().disconnect(false, StatusScreen.getInstance());
        // After disconnecting, waits for state 0 and then two more seconds before reconnecting, so
        // that a fresh handshake carries the new limit.
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return SyncEngine.getSyncState() == 0; } }, 20000));
        Thread.sleep(2000);
        Visto.getInstance().connect(StatusScreen.getInstance());
        // Folder i of mailbox 501 must end with exactly 10 messages, with 210 present and 101
        // gone.
        final MailFolder inbox = MailboxRegistry.getInstance().findFolder(MailboxRegistry.getInstance().findMailbox(501), "i");
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                return inbox.findMessageById(210) != null && inbox.findMessageById(101) == null
                    && inbox.loadMessages().size() == 10;
            }
        }, 30000));
    }

    @Test
    public void h_deactivateWipesThePhone() throws Exception
    {
        // Row 7 is Deactivate; after OK, no record stores may remain, which listRecordStores
        // reports as null.
        ActivationTest.press(page(7, AppStrings.deactivatePrefix), AppStrings.okLabel);
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return RecordStore.listRecordStores() == null;
            }
        }, 20000));
    }

    /** Opens the Settings menu from Status and selects the row, which shows the form. */
    private static Form page(int row, String title) throws Exception
    {
        // Settings is a command on Status, and the menu is waited for up to 5 seconds; after the
        // row is selected, the form with the given title is awaited and returned.
        ActivationTest.press(StatusScreen.getInstance(), AppStrings.settingsLabel);
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return AppHost.current() instanceof SettingsMenu;
            }
        }, 5000));
        SettingsMenu menu = (SettingsMenu) AppHost.current();
        menu.selectIndex(row);
        ActivationTest.press(menu, AppStrings.selectLabel);
        return ActivationTest.await(title);
    }

    /** The settings as a restart reads them back from their record. */
    private static SyncSettings stored() throws Exception
    {
        // Reads ConfigManager's private store and record id, then deserializes that record into a
        // fresh SyncSettings made through its private constructor, so the result shows only what
        // was saved.
        Field store = ConfigManager.class.getDeclaredField("store");
        Field id = ConfigManager.class.getDeclaredField("configId");
        store.setAccessible(true);
        id.setAccessible(true);
        java.lang.reflect.Constructor c = SyncSettings.class.getDeclaredConstructor();
        c.setAccessible(true);
        SyncSettings copy = (SyncSettings) c.newInstance();
        copy.deserialize(((Folder) store.get(null)).getItemBytes(id.getInt(null)));
        return copy;
    }
}
