/*
 * Runs one ordered story of contact and calendar sync between the MIDlet's PIM and an account
 * folder of XML files under AppHost.DATA. It drives screens by firing their private Command fields
 * and checks what lands on each side. The @BeforeClass step clears that folder's events, writes
 * one weekly event, seeds the phone with a contact and an event of its own, records host messages
 * into requests, and activates the device. The tests run in name order and build on each other:
 * the contact added in c is deleted in h, and the removal of event 7100 in e is why i expects a
 * single phone event. Helpers poll through AppHost.waitFor, and onPhone holds the store's monitor
 * around each PIM step and retries on AlertException.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/**
 * Contacts and calendar (issues 11 and 12) as one story against the stand-in: a phone that holds
 * data of its own is asked "Replace data?" and gets the stand-in's instead, its contact and its
 * weekly event with an exception land in the phone's PIM and are counted for the Status screen,
 * Call sender dials the sender's number, and what the user adds from a mail, changes or creates
 * on the phone reaches the stand-in, while an event deleted at the stand-in goes from the phone;
 * a mail's tel: link and the call screen dial their numbers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PimSyncTest
{
    /**
     * The folder name matches the number entered at activation, so the files here are the
     * account's server-side records. Each test looks in its contacts and events subfolders.
     */
    static final File ACCOUNT = new File(AppHost.DATA, "sync/5550100");
    /**
     * One day in milliseconds, used to shift event dates by whole days.
     */
    static final long DAY = 86400000L;
    /**
     * Weekday bits indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is 1 and Saturday is 64.
     */
    static final int[] DAY_MASKS = { 1, 2, 4, 8, 16, 32, 64 };
    /** What the MIDlet asked the host to handle (platformRequest), as the host reports it. */
    static final Vector requests = new Vector();

    /**
     * Runs once before the ordered tests. Everything it seeds is shared by all of them, so no test
     * can run alone.
     */
    @BeforeClass
    public static void activate() throws Exception
    {
        // Deletes stale event files first, so the account holds only event 7100 when the phone
        // first syncs.
        AppHost.start();
        // one event of this test: weekly on the weekday of now + 1 hour and two days later, from
        // two weeks ago, with the occurrence in the coming hour excepted
        File[] events = new File(ACCOUNT, "events").listFiles();
        for (int i = 0; events != null && i < events.length; i++)
            events[i].delete();
        // The series starts one hour from now minus 14 days. Its occurrence two weeks on, one hour
        // from now, is the one the Exception element below removes.
        long start = System.currentTimeMillis() + 3600000L - 14 * DAY;
        // weekdays in the phone's time zone, as its calendar counts them
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(start));
        // DAY_OF_WEEK runs 1 to 7, so day runs 0 to 6. If start falls on a Tuesday, day is 2 and
        // the mask is 4 | 16 = 20, which is Tuesday and Thursday.
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        int mask = DAY_MASKS[day] | DAY_MASKS[(day + 2) % 7];
        // The event lasts 30 minutes (1800000 ms). The &amp; is XML escaping, and test a expects
        // it read back as a plain "&".
        AppHost.write(new File(ACCOUNT, "events/7100.xml"), "<StartDate>" + Util.toIsoString(new Date(start))
            + "</StartDate><EndDate>" + Util.toIsoString(new Date(start + 1800000L)) + "</EndDate><Subject>Stand-up &amp; plan</Subject>"
            + "<Location>Room 2</Location><Description>Weekly</Description><Alarm>600</Alarm><Sensitivity>0</Sensitivity>"
            + "<Repeat Type=\"Weekly\"><Interval>1</Interval><On><Day>" + mask + "</Day></On></Repeat>"
            + "<Exception>" + Util.toIsoString(new Date(start + 14 * DAY)) + "</Exception>");

        // Every message the host shows is kept, and requested() looks for the platformRequest text
        // among them.
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable t) { requests.addElement(text); }
        });
        // the phone holds a contact and an event of its own before it first connects
        ContactManager manager = ContactManager.getInstance();
        // The list is opened around the commit and closed again, the same pattern every PIM step
        // in this class follows.
        manager.openContactList();
        Contact own = PimStore.newContact();
        own.addString(Contact.EMAIL, 0, "own@example.com");
        own.commit();
        manager.closeContactList();
        PimEventHelper helper = PimEventHelper.getInstance();
        helper.openEventList();
        Event mine = PimStore.newEvent();
        mine.addDate(Event.START, 0, start);
        mine.addDate(Event.END, 0, start + 3600000L);
        mine.addString(Event.SUMMARY, 0, "Own");
        mine.commit();
        helper.closeEventList();

        // The accept command is fired at whatever screen is current, then activation starts. The
        // fills enter the account number that names ACCOUNT's folder, and a second value.
        Visto visto = Visto.getInstance();
        visto.commandAction(visto.getAcceptCmd(), AppHost.current());
        visto.activateDevice();
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "1234");
    }

    /**
     * The root child of kind 8 is cast to ContactRegistry. This is a fresh lookup on every call,
     * and the result is also used as the lock in onPhone.
     */
    static ContactRegistry contacts() throws Exception
    {
        return (ContactRegistry) Folder.getRoot().findChildByKind(8);
    }

    /**
     * The root child of kind 9 is cast to EventStore. Its monitor serialises PIM steps against
     * sync in onPhone and in test j.
     */
    static EventStore events() throws Exception
    {
        return (EventStore) Folder.getRoot().findChildByKind(9);
    }

    /**
     * Named a0 so it sorts before a. The Replace data prompt must be answered before any server
     * data reaches the phone.
     */
    @Test
    public void a0_whenBothSidesHoldDataReplaceDataPutsTheServersInPlaceOfThePhones() throws Exception
    {
        ReplaceDataForm prompt = ReplaceDataForm.getInstance();
        shown(prompt);
        assertEquals(AppStrings.replaceDataTitle, prompt.getTitle());
        // put off, the question comes back from the log's "waiting for data" row
        run(prompt, "cancelCommand", prompt);
        shown(StatusScreen.getInstance());
        // Dispatching the newest log entry (the first of the 10 fetched) must bring the prompt
        // back after Cancel.
        EventLog.dispatch(EventLog.getEvents(10, null)[0]);
        shown(prompt);
        run(prompt, "yesCommand", prompt);
        // Yes keeps the same form but changes its title, and Continue then starts the replacement.
        assertEquals(AppStrings.replaceLabel, prompt.getTitle());
        run(prompt, "continueCommand", prompt);
        // Waits up to 30 s for AppHost state 3 before checking that the phone's own contact and
        // own event were removed.
        assertTrue(AppHost.waitState(3, 30000));
        assertEquals(Boolean.FALSE, onPhone(contacts(), new Step()
        {
            public Object run() throws Exception { return new Boolean(ContactManager.getInstance().hasEmailAddress("own@example.com")); }
        }));
        Vector left = phoneEvents();
        for (int i = 0; i < left.size(); i++)
            assertFalse("Own".equals(((EventData) left.elementAt(i)).summary));
    }

    @Test
    public void a_serverContactAndRepeatingEventLandOnThePhoneAndOnStatus() throws Exception
    {
        // Polls until the registry counts exactly one contact and the store holds server id 7100.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception { return contacts().contactCount() == 1 && events().findById(7100) != null; }
        }, 30000));
        // After a0 the phone holds only the server's event, so element 0 is event 7100.
        EventData data = (EventData) phoneEvents().elementAt(0);
        assertEquals("Stand-up & plan", data.summary);
        assertEquals("Weekly", data.repeat.type);
        assertEquals(1, data.repeat.getExceptionDates().length);
        // the counts of the Status rows: the occurrence of the coming hour is excepted, the one
        // two days later counts
        assertEquals(1, contacts().contactCount());
        // Within the series, the occurrence one hour from now is excepted, so only the one two
        // days after it counts here.
        assertEquals(1, events().occurrenceCount);
    }

    @Test
    public void b_callSenderOffersTheSendersNumbersAndDialsTheChosenOne() throws Exception
    {
        // Opening the mail from carol shows the message screen, and Call sender offers that
        // sender's two numbers.
        MessageViewScreen view = open("carol.white@example.com");
        run(view, "callCommand", view);
        List numbers = (List) shown(List.class);
        assertEquals(2, numbers.size());
        // The list order is not fixed, so the index of +15550123456 is picked whichever row it is
        // in.
        numbers.setSelectedIndex(numbers.getString(0).equals("+15550123456") ? 0 : 1, true);
        run(view, "dialCommand", numbers);
        assertTrue(requested("tel:+15550123456"));
    }

    @Test
    public void c_aNamelessSenderAddedFromAMailIsNamedAndReachesTheStandIn() throws Exception
    {
        // The first call to open with zed inserts mail 4711, whose sender has no name.
        MessageViewScreen view = open("zed@example.com");
        run(view, "contactsCommand", view);
        List rows = (List) shown(List.class);
        // A sender with no name is listed as the address, a space-padded line break, and the
        // no-name text.
        assertEquals("zed@example.com \n " + AppStrings.noNameEnteredMessage, rows.getString(0));
        rows.setSelectedIndex(0, true);
        run(view, "addContactCommand", rows);
        ProfileForm form = (ProfileForm) shown(ProfileForm.class);
        ((TextField) form.get(0)).setString("Zed");
        ((TextField) form.get(1)).setString("Zack");
        run(view, "saveContactCommand", form);
        assertNotNull(waitForFile("contacts", "<GivenName>Zack</GivenName><LastName>Zed</LastName><Email1>zed@example.com</Email1>"));
        // known now, in any case, so a second Add to contacts skips it
        assertTrue(ContactManager.getInstance().hasEmailAddress("Zed@Example.com"));
    }

    @Test
    public void d_contactChangedOnThePhoneIsSentAtTheNextScan() throws Exception
    {
        // Adds a note to contact 8001 on the phone, then forces a scan instead of waiting for the
        // timer.
        onPhone(contacts(), new Step()
        {
            public Object run() throws Exception
            {
                ContactManager manager = ContactManager.getInstance();
                manager.openContactList();
                Contact carol = manager.findByUid(contacts().findById(8001).uid);
                carol.addString(Contact.NOTE, 0, "Met at the fair");
                carol.commit();
                manager.closeContactList();
                return null;
            }
        });
        contacts().runScheduledSync();
        assertNotNull(waitForFile("contacts", "<Note>Met at the fair</Note>"));
    }

    @Test
    public void e_eventCreatedOnThePhoneReachesTheStandInAndDeletedThereLeavesThePhone() throws Exception
    {
        // Creates an event one day ahead on the phone, with no server id yet.
        onPhone(events(), new Step()
        {
            public Object run() throws Exception
            {
                PimEventHelper helper = PimEventHelper.getInstance();
                helper.openEventList();
                Event event = PimStore.newEvent();
                event.addDate(Event.START, 0, System.currentTimeMillis() + DAY);
                event.addDate(Event.END, 0, System.currentTimeMillis() + DAY + 3600000L);
                event.addString(Event.SUMMARY, 0, "Dentist & check-up");
                event.commit();
                helper.closeEventList();
                return null;
            }
        });
        // a phone whose calendar keeps no alarms (PimStore's flag for ALARM) still sends the subject
        PimStore.eventAlarmSupported = false;
        try
        {
            events().runScheduledSync();
            // The "&" typed on the phone arrives XML-escaped in the account file.
            assertNotNull(waitForFile("events", "<Subject>Dentist &amp; check-up</Subject>"));
        }
        finally
        {
            PimStore.eventAlarmSupported = true;
        }

        // Deleting the file removes the event from the account side. The test then waits until the
        // next sync drops it from the store.
        assertTrue(new File(ACCOUNT, "events/7100.xml").delete());
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception { return events().findById(7100) == null; }
        }, 30000));
        Vector left = phoneEvents();
        // Only the dentist event remains: "Own" went in a0 and 7100 went just above.
        assertEquals(1, left.size());
        assertEquals("Dentist & check-up", ((EventData) left.elementAt(0)).summary);
    }

    @Test
    public void f_aTelLinkOfAMailIsDialledWithItsInternationalPrefix() throws Exception
    {
        // Reuses mail 4711, whose body holds a tel: link before an http link.
        MessageViewScreen view = open("zed@example.com");
        run(view, "linksCommand", view);
        List links = (List) shown(List.class);
        assertEquals("tel:+15550199", links.getString(1));
        links.setSelectedIndex(1, true);
        // The links list carries its own listener in Displayable's private listener field, and
        // that listener, not the view, handles Open.
        java.lang.reflect.Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        run(listener.get(links), "openCommand", links);
        // Dialling asks for confirmation first, and OK then issues the tel: request with the +
        // kept.
        AlertForm ask = (AlertForm) shown(AlertForm.class);
        run(ask, "okCommand", ask);
        assertTrue(requested("tel:+15550199"));
    }

    @Test
    public void g_theStatusContactsRowOpensTheCallScreenWhichChecksTheNumberAndCallsIt() throws Exception
    {
        // Looks for the row whose first value is the contacts label; if several match, the last
        // one wins.
        Visto.getInstance().showStatus();
        StatusScreen status = StatusScreen.getInstance();
        for (int i = 0; i < status.size(); i++)
            if (AppStrings.contactsLabel.equals(status.getItem(i).getValue(0)))
                status.currentIndex = i;
        run(status, "selectRowCommand", status);
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() { return AppHost.current() != null && AppStrings.callNumberLabel.equals(AppHost.current().getTitle()); }
        }, 5000));
        final Form call = (Form) AppHost.current();
        CallScreen screen = CallScreen.getInstance();
        ((TextField) call.get(0)).setString("5550100#");
        run(screen, "callCommand", call);
        // The "#" makes the number invalid, so the call form must give way to an error form within
        // 5 s.
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return AppHost.current() != call; } }, 5000));
        Form error = (Form) AppHost.current();
        assertEquals(AppStrings.invalidPhoneNumberMessage, ((StringItem) error.get(0)).getText());
        // Back from the error must return to the same call form, keeping its field for the second
        // try.
        run(screen, "errorBackCommand", error);
        shown(call);
        ((TextField) call.get(0)).setString("+15550100");
        run(screen, "callCommand", call);
        assertTrue(requested("tel:+15550100"));
    }

    @Test
    public void h_aScanOfSeveralChangesWithStatusShowingEndsAndReachesTheStandIn() throws Exception
    {
        Visto.getInstance().showStatus();
        shown(StatusScreen.getInstance());
        // An array lets the anonymous Step hand out the uid it finds.
        final String[] zed = new String[1];
        onPhone(contacts(), new Step()
        {
            public Object run() throws Exception
            {
                ContactManager manager = ContactManager.getInstance();
                manager.openContactList();
                // Adds two contacts with only an email, retitles carol, and deletes zed, all in
                // one locked step so a single scan sees every change.
                for (int i = 1; i <= 2; i++)
                {
                    Contact added = PimStore.newContact();
                    added.addString(Contact.EMAIL, 0, "new" + i + "@example.com");
                    added.commit();
                }
                Contact carol = manager.findByUid(contacts().findById(8001).uid);
                carol.setString(Contact.TITLE, 0, Contact.ATTR_NONE, "Director");
                carol.commit();
                for (Enumeration e = PimStore.contactItems(); e.hasMoreElements();)
                {
                    Contact c = (Contact) e.nextElement();
                    if ("zed@example.com".equals(c.getString(Contact.EMAIL, 0)))
                        zed[0] = ContactManager.getUid(c);
                }
                manager.deleteContact(zed[0]);
                manager.closeContactList();
                return null;
            }
        });
        // the scan runs on the timer's thread while Status repaints its rows
        Thread scan = new Thread()
        {
            public void run()
            {
                try
                {
                    contacts().runScheduledSync();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        scan.start();
        scan.join(30000);
        assertFalse("the scan is stuck", scan.isAlive());
        assertNotNull(waitForFile("contacts", "new1@example.com"));
        assertNotNull(waitForFile("contacts", "new2@example.com"));
        assertNotNull(waitForFile("contacts", "<Title>Director</Title>"));
        // Waits up to 20 s until no contact file holds zed's address, meaning the deletion reached
        // the account.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                File[] files = new File(ACCOUNT, "contacts").listFiles();
                for (int i = 0; i < files.length; i++)
                    if (SyncSessionTest.read(files[i]).indexOf("zed@example.com") != -1)
                        return false;
                return true;
            }
        }, 20000));
        // Three contacts: carol, new1 and new2. Zed, added in c, was deleted above.
        assertEquals(3, contacts().contactCount());
    }

    @Test
    public void i_aContactAndAnEventChangedAtTheStandInTakeTheirNewFieldsOnThePhone() throws Exception
    {
        File carol = new File(ACCOUNT, "contacts/8001.xml");
        // Only the Org text of carol's record is swapped, so the phone's copy must take the new
        // company on its next sync.
        AppHost.write(carol, SyncSessionTest.read(carol).replaceAll("<Org>[^<]*</Org>", "<Org>Other Corp</Org>"));
        File dentist = waitForFile("events", "Dentist");
        // Any existing Location is stripped, then Room 9 is appended at the end, so the event has
        // exactly one Location.
        AppHost.write(dentist, SyncSessionTest.read(dentist).replaceAll("<Location>[^<]*</Location>", "") + "<Location>Room 9</Location>");
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                // Exports 8001's phone record under the registry lock on each poll and compares
                // its org, while the phone must still hold one event, now in Room 9.
                ContactRecord record = (ContactRecord) onPhone(contacts(), new Step()
                {
                    public Object run() throws Exception { return contacts().exportRecord(contacts().findById(8001).payloadId); }
                });
                Vector left = phoneEvents();
                return "Other Corp".equals(record.org) && left.size() == 1 && "Room 9".equals(((EventData) left.elementAt(0)).location);
            }
        }, 30000));
    }

    @Test
    public void j_whenThePhoneCannotWriteItsCalendarAnAddOrADeleteIsNotTakenAsDone() throws Exception
    {
        EventData data = new EventData();
        data.id = 7300;
        data.startDate = System.currentTimeMillis() + 2 * DAY;
        data.endDate = data.startDate + 3600000L;
        data.summary = "Review";
        EventStore events = events();
        // the PIM stand-in cannot replace its file while a folder stands in the way
        File blocked = new File(AppHost.HOME, ".microemulator/pim/events.db.tmp");
        // Holding the store's monitor keeps sync from applying commands to the store until the
        // checks are done.
        synchronized (events)
        {
            assertTrue(blocked.mkdir());
            try
            {
                events.store(data);
                fail("an event the phone could not store was taken as created");
            }
            catch (AlertException e)
            {
            }
            // A failed write must leave no record of id 7300 in the store.
            assertNull(events.findById(7300));
            blocked.delete();
            // With the folder removed the store succeeds, so the following delete attempt has a
            // real event to remove.
            events.store(data);
            assertTrue(blocked.mkdir());
            try
            {
                events.delete(data);
                fail("an event the phone could not remove was taken as deleted");
            }
            catch (AlertException e)
            {
            }
            finally
            {
                // Always removed so the folder does not break later PIM writes. After this test,
                // event 7300 stays on the phone.
                blocked.delete();
            }
            assertNotNull(events.findById(7300));
        }
    }

    /** Shows the mail from the address; the stand-in's are pushed, and one from zed is put in. */
    static MessageViewScreen open(final String from) throws Exception
    {
        // Mailbox 501 and folder "i" are looked up by these values each call.
        Mailbox account = MailboxRegistry.getInstance().findMailbox(501);
        final MailFolder inbox = MailboxRegistry.getInstance().findFolder(account, "i");
        // Mail 4711 is inserted only once, so a second open with zed, as in f, finds the same
        // message.
        if (from.startsWith("zed") && inbox.findMessageById(4711) == null)
        {
            MailMessage m = new MailMessage();
            m.id = 4711;
            m.fromNames = m.fromAddresses = from;
            m.toNames = "Ann Lee";
            m.toAddresses = "ann.lee@example.com";
            m.subject = "Call me";
            m.body = "Ring tel:+15550199 or see http://example.com/x today";
            m.bodyLength = m.body.length();
            m.date = System.currentTimeMillis();
            MessageStore.getInstance().insertItem(inbox, m, false);
        }
        final MailMessage[] mail = new MailMessage[1];
        // Polls up to 20 s for a message from the address, loading the folder on each try. If
        // several match, the last one is used.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                Vector v = inbox.loadMessages();
                for (int i = 0; i < v.size(); i++)
                {
                    MailMessage m = inbox.findMessageById(((MessageHeader) v.elementAt(i)).messageId);
                    if (from.equals(m.fromAddresses))
                        mail[0] = m;
                }
                return mail[0] != null;
            }
        }, 20000));
        Visto.getInstance().showMailMessage(account, inbox, mail[0], 0);
        return (MessageViewScreen) shown(MessageViewScreen.getInstance());
    }

    /** Fires one of the screen's own commands at it, as the platform does. */
    static void run(Object screen, String command, Displayable on) throws Exception
    {
        // getDeclaredField searches only the screen's runtime class, so the command must be
        // declared there. Otherwise this throws NoSuchFieldException.
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(command);
        f.setAccessible(true);
        ((CommandListener) screen).commandAction((Command) f.get(screen), on);
    }

    /** Waits until the screen, or a screen of the class, is on display. */
    static Displayable shown(final Object screen) throws Exception
    {
        // A Class argument matches any instance of it, and any other argument must be the current
        // screen itself. After 10 s the assertion fails with the argument's text.
        assertTrue(String.valueOf(screen), AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                Displayable d = AppHost.current();
                return screen instanceof Class ? ((Class) screen).isInstance(d) : d == screen;
            }
        }, 10000));
        return AppHost.current();
    }

    /** Whether the MIDlet asked the host for the URL (a call for tel:). */
    static boolean requested(final String url) throws Exception
    {
        // The text must equal the host's message exactly, prefix included. Returns false after 5 s
        // instead of failing.
        return AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() { return requests.contains("MIDlet requests that the device handle the following URL: " + url); }
        }, 5000);
    }

    /**
     * A unit of PIM work run by onPhone under a store's lock. It returns any result, or null.
     */
    interface Step
    {
        Object run() throws Exception;
    }

    /**
     * Runs a step on the phone's PIM while no sync command is applied to the store; it is tried
     * again when a list was closed under it (the sync thread closes the lists after each Ack).
     */
    static Object onPhone(Object store, Step step) throws Exception
    {
        // Gives up to 21 tries 100 ms apart, about 2 s of waiting. The lock is released before
        // each sleep, and the 21st AlertException is rethrown. Other exceptions propagate at once.
        for (int i = 0; ; i++)
        {
            try
            {
                synchronized (store)
                {
                    return step.run();
                }
            }
            catch (AlertException e)
            {
                if (i == 20)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The phone's events as EventData. */
    static Vector phoneEvents() throws Exception
    {
        // Reads every phone event under the store's lock, then closes the list again.
        return (Vector) onPhone(events(), new Step()
        {
            public Object run() throws Exception
            {
                PimEventHelper helper = PimEventHelper.getInstance();
                helper.openEventList();
                Vector all = new Vector();
                for (Enumeration e = PimStore.eventItems(); e.hasMoreElements();)
                {
                    EventData data = new EventData();
                    helper.readFields(data, (Event) e.nextElement());
                    all.addElement(data);
                }
                helper.closeEventList();
                return all;
            }
        });
    }

    /** Waits for a file of the stand-in's account folder that contains the text. */
    static File waitForFile(final String kind, final String text) throws Exception
    {
        final File[] found = new File[1];
        // The result of waitFor is ignored, so the method returns null after 20 s with no match.
        // If several files match, the last one listed wins.
        AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                File[] files = new File(ACCOUNT, kind).listFiles();
                // Guards against a missing subfolder, for which listFiles gives null.
                for (int i = 0; files != null && i < files.length; i++)
                    if (SyncSessionTest.read(files[i]).indexOf(text) != -1)
                        found[0] = files[i];
                return found[0] != null;
            }
        }, 20000);
        return found[0];
    }
}
