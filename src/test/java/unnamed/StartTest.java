/*
 * Starts the MIDlet in the emulator, once per method, in name order. The first method checks the
 * licence screen's title and text, attachment support and the PIM version property. The second
 * declines the licence and waits up to 10 seconds until the current MIDlet is no longer this app.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zenratix.client.Visto;

/** The start job: the MIDlet comes up in the emulator with the JAD and shows its licence, which a decline leaves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @Test
    public void a_firstStartShowsTheLicenceAgreement() throws Exception
    {
        AppHost.start();
        Form first = (Form) AppHost.current();
        assertEquals(AppStrings.pleaseReadLabel, first.getTitle());
        assertTrue(((StringItem) first.get(0)).getText().indexOf("licence agreement") > 0);
        assertTrue(FileUtil.attachmentsEnabled);
        assertEquals("1.0", System.getProperty("microedition.pim.version"));
    }

    @Test
    public void b_decliningTheLicenceLeavesTheApplication() throws Exception
    {
        AppHost.start();
        final Visto visto = Visto.getInstance();
        // declineCmd is sent to the MIDlet as if it were pressed on the licence form.
        visto.commandAction(Visto.declineCmd, AppHost.current());
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != visto;
            }
        }, 10000));
    }
}
