/*
 * Walks a new user through the first start against the local HTTP and sync servers, one step per
 * test, with the tests run in name order (a to d) on the single MIDlet that AppHost starts, so
 * each test begins on the screen and configuration the previous one left. The helpers await, alert
 * and tariffList poll AppHost.current() for up to 20 seconds until the expected screen shows, and
 * press runs a command by its label through Displayable's private command list and listener.
 * Results are checked in the MIDlet's config and in the devices file that the HTTP side writes
 * under AppHost.DATA.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/**
 * The first start (issue 5) as a new user goes through it against the stand-in: the licence, the
 * welcome steps, the tariffs and terms fetched over HTTP, a paid tariff refused, the user-name and
 * PIN prompts, a wrong PIN, then the free tariff activating the device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // The guard in AppHost.start makes this a no-op after the first test class, so every test
        // class in the JVM shares one running MIDlet.
        AppHost.start();
    }

    @Test
    public void a_acceptingTheLicenceLeadsToTheWelcomeAndItsSteps() throws Exception
    {
        // The licence is the first screen shown, so the accept command goes straight to the
        // listener with the current displayable as its source.
        Visto.getInstance().commandAction(Visto.acceptCmd, AppHost.current());
        press(await(AppStrings.welcomeTitle), AppStrings.learnMoreLabel);
        Form step = await(AppStrings.aboutTitle);
        // The first item of the about form reads the step label, then " 1 ", so this checks that
        // the steps open at step one.
        assertTrue(((StringItem) step.get(0)).getText().startsWith(AppStrings.stepLabel + " 1 "));
        assertEquals(AppStrings.aboutSetupText, ((StringItem) step.get(2)).getText());
    }

    @Test
    public void b_aPaidTariffIsRefusedAfterTheUserNameAndPinPrompts() throws Exception
    {
        // Relies on test a having left the about step on screen; run alone, this test finds no
        // Setup command there.
        press(AppHost.current(), AppStrings.setupLabel);
        ListForm tariffs = tariffList();
        assertEquals("Basic", tariffs.getItem(0).getValue(0));
        assertEquals("Plus", tariffs.getItem(2).getValue(0));
        // Row 2 is "Plus", a paid tariff, checked just above.
        choose(tariffs, 2);
        press(await("Terms and Conditions"), AppStrings.acceptLabel);

        // The phone number typed into settings form 113 is kept in the configuration and shows up
        // again in the devices file in test c.
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "0000");
        // The PIN "0000" leads to alert 102; Continue on it opens settings form 102 for another
        // PIN, and the paid tariff then ends in alert 103 with the device still unactivated.
        DetailForm wrongPin = alert(102);
        press(wrongPin, AppStrings.continueLabel);
        AppHost.fill(102, "1234");
        alert(103);
        assertFalse(Visto.config.isActivated());
    }

    @Test
    public void c_theFreeTariffAndTheTermsActivateTheDevice() throws Exception
    {
        // what the next start shows an unactivated user
        Visto.getInstance().shownMainScreen(false);
        press(await(AppStrings.welcomeTitle), AppStrings.setupLabel);
        // Row 0 is "Basic"; no user name or PIN is asked again here, because the values entered in
        // test b are still held.
        choose(tariffList(), 0);
        press(await("Terms and Conditions"), AppStrings.acceptLabel);
        press(await(AppStrings.paymentPlanSetTitle), AppStrings.continueLabel);

        // The HTTP side records each activation as a line that starts with the terminal id and
        // phone number and ends with the tariff, for example "<terminalId> 5550100 ... FREE".
        String devices = new String(java.nio.file.Files.readAllBytes(
            new File(AppHost.DATA, "http/devices.txt").toPath()), "UTF-8");
        assertTrue(Visto.config.isActivated());
        assertTrue(devices.startsWith(Visto.config.terminalId + " 5550100 "));
        assertTrue(devices.trim().endsWith(" FREE"));
        assertEquals("Ann", Visto.config.userFirstName);
        assertEquals("VMPE", Visto.config.accountType);
        // the accepted pages are kept for the Agreements command of Status
        assertTrue(Visto.config.agreementsStored);
        assertTrue(AgreementController.getInstance().restoreAgreements());
        // Activation ends on the status screen; the wait covers the screen changes that follow
        // Continue.
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return AppHost.current() == StatusScreen.getInstance();
            }
        }, 20000));
    }

    @Test
    public void d_anUnknownErrorShowsTheServersText() throws Exception
    {
        // Code 100 with the server's own text; the loop joins the text of every StringItem on the
        // alert, so the assertion holds wherever the form places that text.
        DetailForm form = new AlertException(100, "quota_exceeded").toAlert();
        String text = "";
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem)
                text += ((StringItem) form.get(i)).getText();
        assertTrue(text, text.indexOf("quota_exceeded") >= 0);
        // the alert of an activation that failed in an unexpected way carries no text
        assertEquals(DetailForm.lookupText(100), new AlertException(100).toAlert().getTitle());
    }

    /**
     * Waits up to 20 seconds for any ListForm, then fails unless its title is the tariff prompt.
     */
    private static ListForm tariffList() throws Exception
    {
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return AppHost.current() instanceof ListForm;
            }
        }, 20000));
        ListForm list = (ListForm) AppHost.current();
        assertEquals(AppStrings.selectTariffMessage, list.title);
        return list;
    }

    private static void choose(ListForm list, int row) throws Exception
    {
        // Selects the row first, because the Select command acts on the selected index.
        list.selectIndex(row);
        press(list, AppStrings.selectLabel);
    }

    /** Waits for the form with the title and returns it. */
    static Form await(final String title) throws Exception
    {
        assertTrue(title, AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return AppHost.current() instanceof Form && title.equals(AppHost.current().getTitle());
            }
        }, 20000));
        return (Form) AppHost.current();
    }

    /** Waits for the alert of the code and returns it. */
    static DetailForm alert(final int code) throws Exception
    {
        // The alert's code is a private field of DetailForm, read by reflection to tell one alert
        // from another.
        final Field f = DetailForm.class.getDeclaredField("code");
        f.setAccessible(true);
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception
            {
                Object shown = AppHost.current();
                return shown instanceof DetailForm && f.getInt(shown) == code;
            }
        }, 20000));
        DetailForm alert = (DetailForm) AppHost.current();
        // The title must be the text that DetailForm looks up for the same code.
        assertEquals(DetailForm.lookupText(code), alert.getTitle());
        return alert;
    }

    /** Runs the command with the label, as its soft key does. */
    static void press(Displayable d, String label) throws Exception
    {
        // The first command whose label matches wins; when none matches, the assertion names the
        // label and the title of the screen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        Command c = null;
        for (int i = 0; i < v.size() && c == null; i++)
            if (((Command) v.elementAt(i)).getLabel().equals(label))
                c = (Command) v.elementAt(i);
        assertNotNull(label + " on " + d.getTitle(), c);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }
}
