package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/**
 * Contacts and calendar (issues 11 and 12) as one story against the stand-in: its contact and its
 * weekly event with an exception land in the phone's PIM and are counted for the Status screen,
 * the sender's number is found, and what the user adds, changes or creates on the phone reaches
 * the stand-in, while an event deleted at the stand-in goes from the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PimSyncTest
{
    static final File ACCOUNT = new File(AppHost.DATA, "sync/5550100");
    static final long DAY = 86400000L;
    static final int[] DAY_MASKS = { 1, 2, 4, 8, 16, 32, 64 };

    @BeforeClass
    public static void activate() throws Exception
    {
        AppHost.start();
        // one event of this test: weekly on the weekday of now + 1 hour and two days later, from
        // two weeks ago, with the occurrence in the coming hour excepted
        File[] events = new File(ACCOUNT, "events").listFiles();
        for (int i = 0; events != null && i < events.length; i++)
            events[i].delete();
        long start = System.currentTimeMillis() + 3600000L - 14 * DAY;
        // weekdays in the phone's time zone, as its calendar counts them
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(start));
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        int mask = DAY_MASKS[day] | DAY_MASKS[(day + 2) % 7];
        SyncSessionTest.write(new File(ACCOUNT, "events/7100.xml"), "<StartDate>" + db.toIsoString(new Date(start))
            + "</StartDate><EndDate>" + db.toIsoString(new Date(start + 1800000L)) + "</EndDate><Subject>Stand-up &amp; plan</Subject>"
            + "<Location>Room 2</Location><Description>Weekly</Description><Alarm>600</Alarm><Sensitivity>0</Sensitivity>"
            + "<Repeat Type=\"Weekly\"><Interval>1</Interval><On><Day>" + mask + "</Day></On></Repeat>"
            + "<Exception>" + db.toIsoString(new Date(start + 14 * DAY)) + "</Exception>");

        Visto visto = Visto.getInstance();
        visto.commandAction(visto.getAcceptCmd(), AppHost.current());
        visto.activateDevice();
        SyncSessionTest.fill(113, "5550100");
        SyncSessionTest.fill(114, "1234");
        assertTrue(SyncSessionTest.waitState(3, 30000));
    }

    static ContactRegistry contacts() throws Exception
    {
        return (ContactRegistry) Folder.getRoot().findChildByKind(8);
    }

    static EventStore events() throws Exception
    {
        return (EventStore) Folder.getRoot().findChildByKind(9);
    }

    @Test
    public void a_serverContactAndRepeatingEventLandOnThePhoneAndOnStatus() throws Exception
    {
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception { return contacts().createRoot() == 1 && events().findById2(7100) != null; }
        }, 30000));
        EventData data = (EventData) phoneEvents().elementAt(0);
        assertEquals("Stand-up & plan", data.summary);
        assertEquals("Weekly", data.repeat.type);
        assertEquals(1, data.repeat.getExceptionDates().length);
        // the counts of the Status rows: the occurrence of the coming hour is excepted, the one
        // two days later counts
        assertEquals(1, contacts().createRoot());
        assertEquals(1, events().size);
    }

    @Test
    public void b_callSenderFindsTheContactsNumbers() throws Exception
    {
        String number = (String) onPhone(contacts(), new Step()
        {
            public Object run() throws Exception
            {
                Contact contact = ContactManager.getInstance().findContact("Carol.White@example.com", false);
                ContactManager.getInstance().closeContactList();
                return contact.getString(Contact.TEL, 0);
            }
        });
        assertEquals("+15550123456", number);
    }

    @Test
    public void c_senderAddedFromAMailReachesTheStandIn() throws Exception
    {
        ContactRecord profile = new ContactRecord();
        profile.givenName = "Dan";
        profile.lastName = "Brown";
        profile.email1 = "dan.brown@example.com";
        assertFalse(ContactManager.getInstance().hasName(profile.email1));
        contacts().addContact(profile, true);
        assertTrue(ContactManager.getInstance().hasName("Dan.Brown@example.com"));
        assertNotNull(waitForFile("contacts", "<Email1>dan.brown@example.com</Email1>"));
    }

    @Test
    public void d_contactChangedOnThePhoneIsSentAtTheNextScan() throws Exception
    {
        onPhone(contacts(), new Step()
        {
            public Object run() throws Exception
            {
                ContactManager manager = ContactManager.getInstance();
                manager.openContactList();
                Contact carol = manager.findByUid(contacts().findById2(8001).label);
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
        events().createRoot();
        assertNotNull(waitForFile("events", "<Subject>Dentist &amp; check-up</Subject>"));

        assertTrue(new File(ACCOUNT, "events/7100.xml").delete());
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception { return events().findById2(7100) == null; }
        }, 30000));
        Vector left = phoneEvents();
        assertEquals(1, left.size());
        assertEquals("Dentist & check-up", ((EventData) left.elementAt(0)).summary);
    }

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
        AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                File[] files = new File(ACCOUNT, kind).listFiles();
                for (int i = 0; files != null && i < files.length; i++)
                    if (SyncSessionTest.read(files[i]).indexOf(text) != -1)
                        found[0] = files[i];
                return found[0] != null;
            }
        }, 20000);
        return found[0];
    }
}
