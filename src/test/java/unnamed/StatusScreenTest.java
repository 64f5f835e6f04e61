/*
 * Walks the Status screen along a new user's path. The methods run in name order and each relies
 * on the state the last one left; c_ runs before cb_, which runs before d_. Status builds its rows
 * and commands when it paints, so the tests paint to an off-screen image before reading either.
 * The static helpers wait up to 20 seconds for a given display, for another form or for an alert
 * with a given code. They also find commands by label through Displayable's non-public command
 * list.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/**
 * The Status screen (issue 4) as a new user meets it: the rows of an unactivated device and the
 * activation prompt, the keypad lock, Connect activating the device and listing its mailbox,
 * Disconnect, the Status and mailbox tabs, and an error screen with its commands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusScreenTest
{
    /**
     * The single Status screen shared by all tests, set once after the licence is accepted.
     */
    private static StatusScreen status;

    @BeforeClass
    public static void start() throws Exception
    {
        AppHost.start();
        Visto.getInstance().commandAction(Visto.acceptCmd, AppHost.current());
        Visto.getInstance().showStatus();
        status = StatusScreen.getInstance();
    }

    @Test
    public void a_anUnactivatedDeviceIsAskedToConnect() throws Exception
    {
        paint(status);
        // Before activation, row 0 reads waiting for data and then connect to activate, row 1
        // offers adding a mailbox, and only Connect is offered; alert 154 prompts to connect, and
        // Cancel returns to Status.
        assertEquals(AppStrings.statusWaitingForData, status.getItem(0).getValue(0));
        assertEquals(AppStrings.statusConnectToActivate, status.getItem(0).getValue(1));
        assertEquals(AppStrings.addMailboxLabel, status.getItem(1).getValue(0));
        assertTrue(has(status, AppStrings.connectLabel));
        assertFalse(has(status, AppStrings.disconnectLabel));
        assertFalse(has(status, AppStrings.settingsLabel));
        DetailForm prompt = alert(154);
        assertTrue(has(prompt, AppStrings.connectLabel));
        ActivationTest.press(prompt, AppStrings.cancelLabel);
        shown(status);
    }

    @Test
    public void b_starLocksAndUnlocksTheKeypad() throws Exception
    {
        // Star brings a dialog with an empty title; Lock swaps Exit for Locked and makes Down
        // leave the row unchanged; a second Star with Unlock undoes both, after which Down moves
        // one row.
        status.keyPressed(Canvas.KEY_STAR);
        ActivationTest.press(ActivationTest.await(""), AppStrings.lockLabel);
        shown(status);
        paint(status);
        assertTrue(has(status, AppStrings.lockedLabel));
        assertFalse(has(status, AppStrings.exitLabel));
        int row = status.currentIndex;
        status.keyPressed(status.getKeyCode(Canvas.DOWN));
        assertEquals(row, status.currentIndex);

        status.keyPressed(Canvas.KEY_STAR);
        ActivationTest.press(ActivationTest.await(""), AppStrings.unlockLabel);
        shown(status);
        paint(status);
        assertFalse(has(status, AppStrings.lockedLabel));
        assertTrue(has(status, AppStrings.exitLabel));
        status.keyPressed(status.getKeyCode(Canvas.DOWN));
        assertEquals(row + 1, status.currentIndex);
    }

    @Test
    public void c_connectActivatesTheDeviceAndListsItsMailbox() throws Exception
    {
        // Connect starts activation and fields 113 and 114 get the account and code; the screen is
        // then repainted on each poll until row 0 reads connected and row 1 is the Work mailbox.
        ActivationTest.press(status, AppStrings.connectLabel);
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "1234");
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                paint(status);
                return AppStrings.statusConnected.equals(status.getItem(0).getValue(0))
                    && status.size() > 1 && "Work".equals(status.getItem(1).getValue(0));
            }
        }, 30000));
        assertTrue(Visto.config.isActivated());
        // Row 1's second value is an unread count ending in the plural or singular label, or else
        // the no-unread text.
        String unread = status.getItem(1).getValue(1);
        assertTrue(unread, unread.endsWith(AppStrings.unreadMessagesPlural)
            || unread.endsWith(AppStrings.unreadMessageSingular) || unread.equals(AppStrings.noUnreadMessages));
        assertTrue(has(status, AppStrings.disconnectLabel));
        assertFalse(has(status, AppStrings.connectLabel));
        assertTrue(has(status, AppStrings.settingsLabel));
    }

    @Test
    public void e_leftAndRightMoveBetweenStatusAndTheMailboxTab() throws Exception
    {
        // There are two tabs; Right goes from Status to the mailbox tab with id 1, Right again
        // comes back to Status, and Left from Status also reaches the mailbox.
        assertEquals(2, TabBar.getInstance().count());
        shown(status);
        status.keyPressed(status.getKeyCode(Canvas.RIGHT));
        MailboxScreen mailbox = (MailboxScreen) shown(MailboxScreen.getInstance());
        assertEquals(1, mailbox.tabId);
        mailbox.keyPressed(mailbox.getKeyCode(Canvas.RIGHT));
        shown(status);
        status.keyPressed(status.getKeyCode(Canvas.LEFT));
        shown(mailbox);
        Visto.getInstance().showStatus();
        shown(status);
    }

    @Test
    public void cb_contactsAndCalendarRowsFollowTheMailboxWithTheirCounts() throws Exception
    {
        // Runs after c_, once contacts and calendar rows follow the mailbox row to make four rows;
        // the contact count is the digit joined directly to the singular label.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                paint(status);
                // the stand-in's account holds one contact
                return status.size() == 4 && AppStrings.contactsLabel.equals(status.getItem(2).getValue(0))
                    && ("1" + AppStrings.contactSingular).equals(status.getItem(2).getValue(1))
                    && AppStrings.calendarLabel.equals(status.getItem(3).getValue(0));
            }
        }, 20000));
        // the events counted are those of the coming week
        String events = status.getItem(3).getValue(1);
        assertTrue(events, events.endsWith(AppStrings.upcomingEventsPlural)
            || events.endsWith(AppStrings.upcomingEventSingular) || events.equals(AppStrings.noUpcomingEvents));
    }

    @Test
    public void d_disconnectEndsTheSession() throws Exception
    {
        // the display paints the screen, holding its lock, while the session ends
        Thread painter = new Thread()
        {
            public void run()
            {
                // Holds the screen's monitor as painting does, presses Disconnect on another
                // thread, waits at most half a second, then paints while still holding the lock;
                // if Disconnect waits for this lock while holding something paint needs, the
                // painter is still alive after 10 seconds.
                synchronized (status)
                {
                    Thread disconnect = new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                ActivationTest.press(status, AppStrings.disconnectLabel);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    };
                    disconnect.start();
                    try
                    {
                        disconnect.join(500);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    paint(status);
                }
            }
        };
        painter.start();
        painter.join(10000);
        assertFalse("Disconnect and paint wait for each other", painter.isAlive());
        // Afterwards, row 0 must read disconnected and Connect must be offered again.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                paint(status);
                return AppStrings.statusDisconnected.equals(status.getItem(0).getValue(0));
            }
        }, 20000));
        assertTrue(has(status, AppStrings.connectLabel));
    }

    @Test
    public void f_anErrorScreenLeadsToItsDetailsSupportAndLinks() throws Exception
    {
        // Error 102 is shown as an alert over Status; Resolve opens a details form, Support from
        // there offers Call, and Back returns to the details.
        Visto.myDisplay.setCurrent(new AlertException(102).toAlert(status));
        DetailForm error = alert(102);
        ActivationTest.press(error, AppStrings.resolveLabel);
        Form details = awaitOther(error);
        ActivationTest.press(details, AppStrings.supportLabel);
        Form support = awaitOther(details);
        assertTrue(has(support, AppStrings.callLabel));
        ActivationTest.press(support, AppStrings.backLabel);
        shown(details);
        // Links opens a List whose first entry is a tel: link; Cancel goes back to the details,
        // Back to the error, and Continue leads to field 102.
        ActivationTest.press(details, AppStrings.linksLabel);
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return AppHost.current() instanceof javax.microedition.lcdui.List;
            }
        }, 20000));
        javax.microedition.lcdui.List links = (javax.microedition.lcdui.List) AppHost.current();
        assertTrue(links.getString(0).startsWith("tel:"));
        ActivationTest.press(links, AppStrings.cancelLabel);
        shown(details);
        ActivationTest.press(details, AppStrings.backLabel);
        shown(error);
        ActivationTest.press(error, AppStrings.continueLabel);
        AppHost.fill(102, "1234");
    }

    @Test
    public void g_aSecondMainMailboxKeepsOneRowForIt() throws Exception
    {
        // only one primary or premium mailbox gets a row; the premium one arrives as AddMailbox files it
        assertEquals(200, MailboxRegistry.getInstance().addMailbox(700, 10, "Premium", "ann@premium.example", "", "", 2, 1, "t700", ""));
        // addMailbox returns 200 for mailbox 700; after painting there are still four rows, with
        // Premium in row 1 and Contacts still in row 2.
        paint(status);
        assertEquals(4, status.size());
        assertEquals("Premium", status.getItem(1).getValue(0));
        assertEquals(AppStrings.contactsLabel, status.getItem(2).getValue(0));
    }

    @Test
    public void h_aTimeJustAfterMidnightReadsAsHourZero() throws Exception
    {
        // the Since line of the Connected row, on the 24-hour clock of its afternoon hours
        java.util.Calendar c = java.util.Calendar.getInstance();
        // formatDate yields 24-hour time and day.month.two-digit year for this pattern, so five
        // past midnight reads 0:05 and five past noon reads 12:05.
        c.set(2026, java.util.Calendar.DECEMBER, 15, 0, 5);
        assertEquals("0:05, 15.12.26", UiUtil.formatDate(c.getTime().getTime(), "h:mma, MM/dd/yy"));
        c.set(java.util.Calendar.HOUR_OF_DAY, 12);
        assertEquals("12:05, 15.12.26", UiUtil.formatDate(c.getTime().getTime(), "h:mma, MM/dd/yy"));
    }

    /** Draws the screen once, as the display does; the Status screen builds its rows and menu there. */
    static void paint(TitledCanvas c)
    {
        // An image the size of the screen gives paint a Graphics to draw on without a real
        // display.
        c.paint(Image.createImage(TitledCanvas.screenWidth, TitledCanvas.screenHeight).getGraphics());
    }

    static Displayable shown(final Displayable d) throws Exception
    {
        // Returns d itself once it is current, so callers can cast it.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return AppHost.current() == d;
            }
        }, 20000));
        return d;
    }

    static Form awaitOther(final Displayable before) throws Exception
    {
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                // Matches any Form other than before, so it returns whatever form replaces it.
                return AppHost.current() instanceof Form && AppHost.current() != before;
            }
        }, 20000));
        return (Form) AppHost.current();
    }

    static DetailForm alert(final int code) throws Exception
    {
        // DetailForm keeps its code in a private field, so the code is read by reflection on each
        // poll.
        final Field f = DetailForm.class.getDeclaredField("code");
        f.setAccessible(true);
        assertTrue("alert " + code, AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                Object shown = AppHost.current();
                return shown instanceof DetailForm && f.getInt(shown) == code;
            }
        }, 20000));
        return (DetailForm) AppHost.current();
    }

    static Command find(Displayable d, String label) throws Exception
    {
        // getCommands is not public, so it is called by reflection; the first command whose label
        // matches exactly is returned, or null if none does.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++)
            if (((Command) v.elementAt(i)).getLabel().equals(label))
                return (Command) v.elementAt(i);
        return null;
    }

    static boolean has(Displayable d, String label) throws Exception
    {
        return find(d, label) != null;
    }

}
