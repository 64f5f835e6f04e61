/*
 * Shows a roaming warning form and applies the user's choice to the shared SyncSettings, saving
 * each change through ConfigManager.saveSettings. An event of type 100 with subtype 202 calls
 * showScreen, which builds the form once, switching to the home server as it does so. Reject keeps
 * the home server. Accept moves to altServer and altPort, but only when Visto.config allows it.
 * Either choice clears the cached form and returns to the main screen. The static toggle and reset
 * helpers change the roaming flag outside the form, and a failed save there is only printed.
 */
package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class RoamingPromptScreen
implements EventListener, CommandListener, ItemCommandListener
{
    /**
     * Lazily created by getInstance. Every private helper fetches it, so all command callbacks
     * share one object.
     */
    private static RoamingPromptScreen instance = null;

    private Visto visto = Visto.getInstance();

    /** The warning screen, lazily created. */
    public static Form screen = null;

    /**
     * The two SCREEN commands sit on the form, with priority 1 for reject and 2 for accept.
     */
    public final static Command rejectCommand = new Command(
        AppStrings.rejectLabel,
        Command.SCREEN,
        1);
    public final static Command acceptCommand = new Command(
        AppStrings.acceptLabel,
        Command.SCREEN,
        2);
    /**
     * An ITEM command, attached only to the tariff hyperlink item, so it reaches the item-level
     * commandAction.
     */
    public final static Command detailsCommand = new Command(
        AppStrings.readMoreLabel,
        Command.ITEM,
        3);

    /**
     * Hide constructor
     */
    private RoamingPromptScreen()
    {
        // do nothing
    }

    /**
     * Gets the singleton instance of this class.
     * 
     * @return the instance.
     */
    public synchronized static RoamingPromptScreen getInstance()
    {
        // getInstance is synchronized, so concurrent first calls cannot create two instances.
        if (null == instance)
        {
            instance = new RoamingPromptScreen();
        }
        
        return instance;
    }

    /**
     * Flips roaming. Only when it becomes false are port and server restored from homePort
     * and homeServer. A failed save is only printed, so the in-memory change stays.
     */
    public static void toggleRoaming()
    {
        try
        {
            SyncSettings.getInstance().roaming =
                !SyncSettings.getInstance().roaming;
            
            // Cleared on every toggle, in either direction, so the next accept in useAltServer has
            // to happen again.
            SyncSettings.getInstance().roamingAccepted = false;
            
            if (!SyncSettings.getInstance().roaming)
            {
                SyncSettings.getInstance().port =
                    SyncSettings.getInstance().homePort;
                
                SyncSettings.getInstance().server =
                    SyncSettings.getInstance().homeServer;
            }
            
            // The getInstance result is discarded; saveSettings is static.
            ConfigManager.getInstance();
            ConfigManager.saveSettings();
        }
        catch (AlertException e)
        {
            e.printStackTrace();
        }
        return;
    }
    
    /**
     * Same end state as toggleRoaming turning the option off, but unconditional.
     */
    public static void resetRoaming()
    {
        try
        {
            SyncSettings.getInstance().roaming = false;
            SyncSettings.getInstance().roamingAccepted = false;
            SyncSettings.getInstance().port =
                SyncSettings.getInstance().homePort;
            SyncSettings.getInstance().server =
                SyncSettings.getInstance().homeServer;
            
            ConfigManager.getInstance();
            ConfigManager.saveSettings();
        }
        catch (AlertException e)
        {
            e.printStackTrace();
        }
        return;
    }
    
    /**
     * Reads SyncSettings, not Visto.config, which useAltServer checks instead.
     */
    public static boolean isRoaming()
    {
        return SyncSettings.getInstance().roaming;
    }
    
    public final void onEvent(ActionEvent event)
    {
        // Any other type or subtype is ignored.
        if (event.type == 100)
        {
            if (event.subtype == 202)
            {
                showScreen();
            }
        }
        return;
    }

    private static void useHomeServer()
    {
        SyncSettings.getInstance().roamingAccepted = false;
        SyncSettings.getInstance().port =
            SyncSettings.getInstance().homePort;
        SyncSettings.getInstance().server =
            SyncSettings.getInstance().homeServer;
        // Home clears backgroundSync; useAltServer sets it to true.
        SyncSettings.getInstance().backgroundSync = false;
        // Stores the current time from Util.gmtCalendar into lastDisconnectTime.
        SyncSettings.getInstance().lastDisconnectTime = Util.gmtCalendar().getTime().getTime();
        try
        {
            ConfigManager.getInstance();
            ConfigManager.saveSettings();
        }
        catch (AlertException ae)
        {
            ae.printStackTrace();
        }
    }

    private void useAltServer()
    {
        // All three conditions must hold. With roamingAccepted already true, a second accept
        // changes nothing and saves nothing.
        if (Visto.config.roamingEnabled &&
            Visto.config.roaming &&
            !Visto.config.roamingAccepted)
        {
            SyncSettings.getInstance().backgroundSync = true;
            SyncSettings.getInstance().roamingAccepted = true;
            // Uses altPort and altServer, where useHomeServer uses homePort and homeServer.
            SyncSettings.getInstance().port =
                SyncSettings.getInstance().altPort;
            SyncSettings.getInstance().server =
                SyncSettings.getInstance().altServer;
            try
            {
                ConfigManager.getInstance();
                ConfigManager.saveSettings();
            }
            catch (AlertException ae)
            {
                ae.printStackTrace();
            }
        }
    }

    private void openPlatformUrl()
    {
        // Captured before the request so the same screen can be restored if the platform declines
        // it.
        final Displayable currentScreen = Visto.myDisplay.getCurrent();
        AlertException alert;

        RoamingPromptScreen.getInstance();
        String url = getUrl();

        boolean accepted;
        try
        {
            // A true result ends the application through destroyApp. A thrown exception shows
            // AlertException 362 and returns without destroying.
            accepted = visto.platformRequest(url);
        }
        catch (Exception e)
        {
            alert = new AlertException(362);
            Visto.myDisplay.setCurrent(alert.toAlert());
            return;
        }
        
        if (!accepted)
        {
            // Request not accepted: return to the previous screen
            Visto.myDisplay.setCurrent(currentScreen);
        }
        else
        {
            // We're exiting!
            visto.destroyApp(true);
        }
    }

    private static String getUrl()
    {
        return AppStrings.companyHomepageUrl;
    }

    public final void showScreen()
    {
        // The form is built once and cached in the static screen. useHomeServer runs only on that
        // build, not on every showing.
        if (screen == null)
        {
            Displayable caller;

            // init state
            RoamingPromptScreen.getInstance();
            useHomeServer();
            caller = Visto.myDisplay.getCurrent();

            screen = new Form(AppStrings.roamingTitleAlt);

            // The second argument to Util.expandPlaceholders is null.
            StringItem warning = new StringItem(
                "",
                Util.expandPlaceholders(AppStrings.roamingWarningMessage, null));
            warning.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            warning.setFont(UiUtil.getFontMedium());
            screen.append(warning);

            // The hyperlink item is added only for a non-null, non-empty tariff message. Otherwise
            // the form holds just the warning.
            if (AppStrings.roamingTariffsMessage != null &&
                AppStrings.roamingTariffsMessage.length() != 0)
            {
                StringItem details = new StringItem(
                    "",
                    AppStrings.roamingTariffsMessage,
                    Item.HYPERLINK);
                // Setting it as the default command lets selecting the hyperlink fire
                // commandAction(Command, Item) directly.
                details.addCommand(detailsCommand);
                details.setDefaultCommand(detailsCommand);
                details.setItemCommandListener(this);
                screen.append(details);
            }

            screen.addCommand(acceptCommand);
            screen.addCommand(rejectCommand);
            // Both form commands go to commandAction(Command, Displayable).
            screen.setCommandListener(this);
        }

        Visto.myDisplay.setCurrent(screen);
    }

    public final void commandAction(Command c, Item item)
    {
        // Handles a go-to-webpage action from an item
        if (c == detailsCommand)
        {
            // Only detailsCommand is handled here; other item commands do nothing.
            RoamingPromptScreen.getInstance().openPlatformUrl();
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Clearing screen after either choice makes the next showScreen rebuild the form and run
        // useHomeServer again.
        if (screen != null && d == screen)
        {
            // A command that is neither reject nor accept still clears screen below, and makes no
            // settings change.
            if (c == rejectCommand)
            {
                RoamingPromptScreen.getInstance();
                useHomeServer();
            }
            else if (c == acceptCommand)
            {
                RoamingPromptScreen.getInstance().useAltServer();
            }
            
            // We're done
            screen = null;
        }
        
        // Runs for every command, even when d is not the cached form.
        visto.shownMainScreen(false);
    }
}
