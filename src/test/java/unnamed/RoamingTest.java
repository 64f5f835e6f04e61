package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.zenratix.client.Visto;

/**
 * Roaming (issue 20) with the JAD's RoamingOperation ENABLED: the stand-in answers a login with
 * wrong_service when its data folder orders it, and the roaming prompt offers the alternate server
 * that provisioning named; Accept connects there, Reject stays on the home server.
 */
public class RoamingTest
{
    static final File ORDER = new File(AppHost.DATA, "sync/5550100/wrong_service.txt");

    @Test
    public void aWrongServiceAnswerBringsTheRoamingPromptWhoseChoicePicksTheServer() throws Exception
    {
        AppHost.JAD.setProperty("RoamingOperation", "ENABLED");
        AppHost.start();
        AppHost.write(ORDER, "");
        Visto visto = Visto.getInstance();
        visto.commandAction(visto.getAcceptCmd(), AppHost.current());
        visto.activateDevice();
        AppHost.fill(113, "5550100");
        AppHost.fill(114, "1234");

        // the tariffs link, which this platform does not open, leaves the app on the prompt
        prompt();
        RoamingPromptScreen.getInstance().commandAction(RoamingPromptScreen.detailsCommand, RoamingPromptScreen.screen.get(1));
        Thread.sleep(2000);
        assertSame(RoamingPromptScreen.screen, AppHost.current());
        assertSame(Visto.getInstance(), org.microemu.MIDletBridge.getCurrentMIDlet());

        // Reject stays on the home server, unconnected while roaming; the prompt is offered again
        PimSyncTest.run(RoamingPromptScreen.getInstance(), "rejectCommand", RoamingPromptScreen.screen);
        assertEquals("127.0.0.1", SyncSettings.getInstance().server);
        Thread.sleep(3000);
        assertTrue(SyncEngine.getSyncState() != 3);
        prompt();
        PimSyncTest.run(RoamingPromptScreen.getInstance(), "acceptCommand", RoamingPromptScreen.screen);
        assertTrue(AppHost.waitState(3, 30000));
        assertEquals("localhost", SyncSettings.getInstance().server);
    }

    /** Waits for the stand-in's answer on Status, then selects the connection row. */
    static void prompt() throws Exception
    {
        assertTrue(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() { return !ORDER.exists() && RoamingPromptScreen.isRoaming() && SyncEngine.getSyncState() != 3; }
        }, 30000));
        StatusScreen status = StatusScreen.getInstance();
        Visto.getInstance().showStatus();
        PimSyncTest.shown(status);
        status.currentIndex = 0;
        PimSyncTest.run(status, "selectRowCommand", status);
        PimSyncTest.shown(RoamingPromptScreen.screen);
    }
}
