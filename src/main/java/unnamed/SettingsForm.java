package unnamed;

import com.zenratix.client.Visto;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form for entering the user name or the server address, depending on the mode.
 */
public final class SettingsForm extends Form implements CommandListener {
    
    //-------------------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------------------
    private Visto visto;
    private SyncSettings config;
    
    /**
     * These commands are static, so every SettingsForm shares the same two Command objects.
     */
    private static final Command saveCommand = new Command(AppStrings.saveLabel, Command.SCREEN, 1);
    private static final Command cancelCommand = new Command(AppStrings.cancelLabel, Command.CANCEL, 2);
    
    private Displayable previous = null;  // The previous Displayable.
    private TextField codeField = null;
    private TextField addressField = null;
    
    private boolean firstRun;
    /**
     * The mode decides which fields are built and what Save does.
     */
    private int mode; // Settings screen mode

    /**
     * Construct the settings form.
     * 
     * @param firstRun <code>boolean</code> true if first time the app is run.
     * @param mode int settings screen mode
     */
    public SettingsForm(boolean firstRun, int mode) {
        super(AppStrings.settingsLabel);
        
        this.firstRun = firstRun;
        this.mode = mode;
        
        // init() runs before buildForm. It records the screen shown before this form, which Cancel
        // returns to.
        init();
        buildForm(firstRun, mode);
    }
    
    /**
     * Render the form on the LCD.
     */
    public void show() {
        Visto.myDisplay.setCurrent(this);
    }

    /**
     * Process menu item selections.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
        	// User name screen
        	if ((mode == 113) || (mode == 112)) {
	            // The name is trimmed, so a whitespace-only entry is rejected with alert 301.
	            String userName = codeField.getString().trim();
	            // Validate that a user name was entered ...
	            if("".equals(userName)) {
                    Visto.myDisplay.setCurrent((new AlertException(301)).toAlert());
                    return;
                }
	            // user name was entered ... set the user name
	            config.userName = userName;
	            // Settings are saved before activation. If the save fails, the alert is shown and
	            // the form stays.
	            try {
                    ConfigManager.saveSettings();
                } catch (AlertException ae) {
                    Visto.myDisplay.setCurrent(ae.toAlert());
                    return;
                }
	            visto.activateDevice();
	            return;
        	} 
        	
        	// Address screen
        	if ((mode == 114) || (mode == 151) ||
        		(mode == 102) || (mode == 159)) {
	            // The address is trimmed, so a whitespace-only entry is rejected with alert 302.
	            String address = addressField.getString().trim();
	            // Validate that an address was entered ...
	            if("".equals(address)) {
                    Visto.myDisplay.setCurrent((new AlertException(302)).toAlert());
                    return;
                }
	            // Address was entered ... set it
	            config.host = address;
	            try {
                    ConfigManager.saveSettings();
                } catch (AlertException ae) {
                    Visto.myDisplay.setCurrent(ae.toAlert());
                    return;
                }
	            // Only mode 151 goes on to the status screen and sends the address. The other
	            // address modes activate the device.
	            if (mode != 151) {
	            	visto.activateDevice();
	            	return;
	            }
	            // Show a status screen
				visto.showStatus();
				// Pass the address on to the sync engine
				SyncEngine.sendCredentials(address);
	        }
        } else if (c == cancelCommand) {
        	// First run: show the status screen and an alert
        	if (firstRun) {
        		// On first run, Cancel shows the status screen, then an alert whose previous
        		// screen is StatusScreen.
        		visto.showStatus();
        		DetailForm dialog = new DetailForm(0, 151,  null);
                dialog.setPreviousScreen(StatusScreen.getInstance());
                Visto.myDisplay.setCurrent(dialog);
                return;
        	}
        	// It's not first run and settings are correct ...
            if (config.isReady()) {
                // Returns to the screen that was current when this form was built.
                Visto.myDisplay.setCurrent(previous);
            } else {
            	// Show a status screen
            	visto.showStatus();
            }
        }
    }

    /* 
     * Initialize class fields 
     */
    private void init() {
        visto = Visto.getInstance();
        previous =  Visto.myDisplay.getCurrent();
        config = Visto.config;
    }

    /**
     * Construct the form contents.
     *
     * @param firstRun <code>boolean</code> true if this is the first time the app has been run.
     */
    private void buildForm(boolean firstRun, int mode) {
        // Add the leading message
        if (firstRun) {
        	String message = null;
        	// A leading message appears only on first run, and only for modes 151 and 112.
        	if (mode == 151) {
        		message = AppStrings.loginCredentialsFailedMessage;
        	}
        	if (mode == 112) {
        		message = Util.expandPlaceholders(AppStrings.simCardIdentificationMessage, (Hashtable) null);
        	} 

        	if (message != null) {
	            // Add the message
	            StringItem item = new StringItem(null, message);
	            item.setFont(UiUtil.getFontMedium());
	            append(item);
        	}
        }
        
        // Show the user name entry
        if ( (mode == 113) || (mode == 112) ) {
        	// Add it to the form.
        	codeField = new TextField(AppStrings.mobileNumberLabel, "", 100, TextField.ANY);
        	// Replaces the ANY constraint given in the constructor, so the user name field accepts
        	// phone-number input.
        	codeField.setConstraints(TextField.PHONENUMBER);
        	append(codeField);
        }

        // Show the server address entry
        if ((mode == 114) || (mode == 151) ||
        	(mode == 102) || (mode == 159) ||
        	(mode == -1)) {
        	// Add it to the form.
            addressField = new TextField(AppStrings.passwordLabel, "", 64, TextField.ANY | TextField.PASSWORD | TextField.NON_PREDICTIVE);
            append(addressField);
        }

        // Commands
        addCommand(saveCommand);
        addCommand(cancelCommand);
        
        // Command listener ...
        setCommandListener(this);
    }   

}
