package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The start job: the MIDlet comes up in the emulator with the JAD and shows its first screen. */
public class StartTest
{
    @Test
    public void firstStartShowsTheLicenceAgreement() throws Exception
    {
        AppHost.start();
        Form first = (Form) AppHost.current();
        assertEquals(AppStrings.pleaseReadLabel, first.getTitle());
        assertTrue(((StringItem) first.get(0)).getText().indexOf("licence agreement") > 0);
        assertTrue(FileUtil.attachmentsEnabled);
        assertEquals("1.0", System.getProperty("microedition.pim.version"));
    }
}
