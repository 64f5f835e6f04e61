/*
 * Acts as the MIDlet entry point of a mobile mail and sync client. startApp loads the settings and
 * folder store, handles a pending wipe or upgrade, registers for sync engine events, builds the
 * tab bar and picks the first screen. pauseApp remembers the visible screen, and destroyApp shuts
 * down the timers, the store and the sound. Screens reach shared static state held here, chiefly
 * myDisplay, config, mailboxAccess and the tab-to-mailbox map, so the data store must be
 * initialized before any screen or handler runs. Folder and sync engine callbacks arrive in this
 * object and refresh the mailbox, message and status screens. Device activation runs on its own
 * thread: run posts a header-style request over HTTP, applies the reply's name:value lines to the
 * settings and turns failure statuses into numbered alerts.
 */
package com.zenratix.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.AppDisplay;
import unnamed.EventStore;
import unnamed.SyncEngine;
import unnamed.UiUtil;
import unnamed.RoamingPromptScreen;
import unnamed.MessageViewScreen;
import unnamed.ContactManager;
import unnamed.Folder;
import unnamed.MailEntryScreen;
import unnamed.SyncTimerTask;
import unnamed.Holder;
import unnamed.Response;
import unnamed.ContactRegistry;
import unnamed.SyncSettings;
import unnamed.SyncManager;
import unnamed.MailboxRegistry;
import unnamed.SyncEvent;
import unnamed.DetailForm;
import unnamed.ScreenRegistry;
import unnamed.EventLog;
import unnamed.Util;
import unnamed.PimEventHelper;
import unnamed.MailboxScreen;
import unnamed.AttachmentListScreen;
import unnamed.Tokenizer;
import unnamed.SyncListener;
import unnamed.UpgradeManager;
import unnamed.AppStrings;
import unnamed.AlertException;
import unnamed.StatusScreen;
import unnamed.FileUtil;
import unnamed.UpgradeLauncher;
import unnamed.Mailbox;
import unnamed.ActionCommand;
import unnamed.MailFolder;
import unnamed.ProgressThread;
import unnamed.ConfigManager;
import unnamed.AgreementController;
import unnamed.HttpTransport;
import unnamed.SettingsForm;
import unnamed.ReplaceDataForm;
import unnamed.PimStore;
import unnamed.MessageStore;
import unnamed.SyncRequest;
import unnamed.TabBar;
import unnamed.MailMessage;

/**
 * Visto - Application main class
 */

public class Visto extends MIDlet implements CommandListener, Runnable, SyncListener {
    
    /**
     * Wrapper of the LCDUI Display, created only on the first startApp; because it is static,
     * finding it non-null on a later startApp marks a resume, which is how displayAlreadySet is
     * decided.
     */
    public static AppDisplay myDisplay=null;
    
    private boolean displayAlreadySet = false;
    /**
     * Screen that was current when pauseApp ran; shownMainScreen puts it back only on a resume.
     */
    private Displayable pausedDisplay;
    
    /**
     * Screen that was current just before showMailMessage opened a message.
     */
    public static Displayable prevDisplay;
    
    /**
     * Flag that is set when the Contact Lookup popup is open over the email client. 
     */
    public static boolean inContactLookup=false;
    
    /**
     * Settings object, the same one as ConfigManager.settings, assigned in initializeDataStore;
     * almost every method here reads it, so it must be set before they run.
     */
    public static SyncSettings config = null;
    public static Folder dbRoot = null;
    /**
     * Registry of mailboxes and mail folders, also assigned in initializeDataStore.
     */
    public static MailboxRegistry mailboxAccess;
    
    /**
     * Flag that is set when the app was upgraded during startup.
     */
    public static boolean isAppUpgraded = false;
    
    /**
     * Single instance, set by the constructor; startSync and stopSync synchronize on it.
     */
    private static Visto instance = null;
    
    /**
     * Maps a tab index (an Integer, 1 and up) to its Mailbox; tab 0 is the status tab and has no
     * entry.
     */
    public static Hashtable TabMailboxMap = new Hashtable();
    
    /**
     * Counts wipe signals: each eventWipe and each sent "<wipeAck/>" adds one, in either order,
     * and the device is deactivated when the total reaches exactly 2.
     */
    private int wipeAckCount = 0;
    
    /**
     * Tab shown last; stays -1 until showStatus, showTab or showMailFolder sets it.
     */
    public int currentTabItem=-1;
    /**
     * usernameSent and pinSent are set after a 424 or a 420 reply, so the next activation request
     * carries the Username or PIN line; both are cleared only when the account type is refused.
     */
    private boolean usernameSent = false;
    private boolean pinSent = false;
    /**
     * Sound preloaded by the constructor and started by playBeep; if loading failed it may be null
     * or only partly prepared.
     */
    public Player alertPlayer;
    private InputStream alertStream;

    /**
     * Progress screen thread for activation; run's finally block calls finish on it, so
     * activateDevice assigns it before starting the worker thread.
     */
    public ProgressThread progressThread = null;
    /**
     * Latest EULA form built by showEULAScreen; commandAction only handles commands coming from
     * this exact form.
     */
    public Form eulaForm = null;

    /**
     * Rebuilt on every startApp; shownMainScreen stores the follow-up target in acceptCmd.data
     * before showing the EULA.
     */
    public static ActionCommand acceptCmd;
    public static ActionCommand declineCmd;

    public static final int TABITEM_ID_STATUS = 0;
    public static final int TABITEM_ID_EMAIL = 1;
    /**
     * Number of tabs including the status tab, kept in step with the TabBar by initializeUI.
     */
    public static int TABITEM_COUNT = 0;
    
    public String mailboxManageMode = null;
    public byte[] mdcAuthFirstKey = null;
    
    /**
     * Scratch buffer reused by processServerResponse, run, getDeviceNumber and getDeviceId; each
     * use resets its length first, so two of them must not build into it at the same time.
     */
    private StringBuffer textBuffer = new StringBuffer(32);
    
    /**
     * True when startApp found exactly one push connection with input pending.
     */
    public boolean clientAutoStarted = false;
    
    public long startupTime = 0;
    
    /**
     * Screen to return to when activation fails with no tariff selected; see handleError.
     */
    private static Displayable activationReturnDisplay = null;
    
    /**
     * Several handlers skip showing alerts or switching screens while this is set; startApp seeds
     * it from config.backgroundModeEnabled.
     */
    public boolean midletInBackground = false;
    /**
     * Set once initializeUI has built the tabs; displayActive uses it to build them late.
     */
    public boolean uiInitialized = false;
    
    // model and platform specific
    public static String DevicePlatform = "GEN"; 

    /**
     * Outer lock held by startApp and displayActive, so displayActive waits until startApp has
     * finished building the UI.
     */
    public static Object uiInitializingLock = new Object();
    
    /**
     * The Visto constructor.
     */
    public Visto() {
    	// Set before anything else so that getInstance returns this object instead of creating a
    	// second one.
    	instance = this;

    	// establish device platform
    	DevicePlatform = detectPlatform(); 

       	// The player is realized and prefetched up front so playBeep only has to call start; any
       	// failure is printed and leaves alertPlayer as far as it got.
       	try {
        // Read mp3 file into memory and create a player. This enables playback of the application sound.
            alertStream = getClass().getResourceAsStream("/visto.mp3");
            alertPlayer = Manager.createPlayer(alertStream, "audio/mpeg");
            alertPlayer.realize();
            alertPlayer.prefetch();
            VolumeControl vc = (VolumeControl) alertPlayer.getControl("javax.microedition.media.control.VolumeControl");
            if (vc != null){
            	// 100 is the top of the VolumeControl level range, which runs from 0 to 100.
            	vc.setLevel(100);
            }
       	}
       	catch (Exception e){
            System.out.println("Visto::Exception " + e);
       	}
    }
    
    /**
     * Creates the MIDlet lazily when no instance exists yet; normally the constructor has already
     * stored it.
     */
    public static Visto getInstance() {
    	if (instance == null) {
    		instance = new Visto();
    	}
    	return instance;
    }
    
    /**
     * startApp - Start the application.
     */
    public void startApp() {
    	// Runs on the first launch and again on every resume after pauseApp, so the steps guarded
    	// by displayAlreadySet run only on the first call.
    	synchronized(uiInitializingLock) {

    		startupTime = System.currentTimeMillis();

    		ConfigManager.initLocales();

    		acceptCmd = new ActionCommand(AppStrings.acceptLabel, Command.OK, 1);
    		declineCmd = new ActionCommand(AppStrings.declineLabel, Command.CANCEL, 1);

    		// A static display that already exists means this is a resume, and the upgrade check
    		// is skipped.
    		if (myDisplay != null) {
    			displayAlreadySet = true;
    		}
    		else {
    			myDisplay = new AppDisplay(Display.getDisplay(this));
    		}
    		if (!displayAlreadySet) {
    			// verify if the app needs to be upgraded
    			checkUpgrade();
    		}

    		// Loads config, dbRoot and mailboxAccess; every later step reads at least one of them.
    		initializeDataStore();
    		
    		midletInBackground = Visto.config.backgroundModeEnabled; 
    		
    		// A pending wipe clears contacts and events and deactivates the device, which also
    		// ends the MIDlet through destroyApp; startup then stops here without building any UI.
    		checkWipe();
    		if (config.wiped) {
    			return;
    		}
    		// Upgrade data is migrated only after the store is open and a wipe has been ruled out.
    		if (isAppUpgraded) {
    			upgradeData();
    			cancelUpgradeNotifications();
    		}
    		
    		clientAutoStarted = clientWasAutoStarted();

    		// Event listeners are registered before the UI and the sync timer start, so early sync
    		// events reach handleSyncEvent.
    		initializeConnection();

    		initUpgradeManager();
    		
    		initializeUI();
    		
    		SyncTimerTask.start();
    		
    		// In background mode no screen is chosen, and a sync starts only if background sync is
    		// on and the account is ready.
    		if (!midletInBackground) {
    		    shownMainScreen(true);
    		}
    		
    		if (midletInBackground && config.backgroundSync && config.isReady()) {
    			Visto.startSync(false, null);
    		}
    		
    		// After an auto-start the display is given a null current screen.
    		if (clientAutoStarted) {
    			myDisplay.setCurrent(null);
    		}
    	}
    }

	/**
	 * PushRegistry.listConnections(true) lists only connections with input waiting; exactly one
	 * means a push launch, while zero or several count as a normal start.
	 */
	public boolean clientWasAutoStarted() {
		String[] prop = PushRegistry.listConnections(true);
		if (prop.length==1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Registers the autostart push entry, with this class and the "*" filter, only when the vendor
	 * java-platform property exists and no push connection is registered yet; registration errors
	 * are ignored.
	 */
	public void registerForAutoStart()
	{
		String[] prop = null;
		String platform = System.getProperty("com.sonyericsson.java.platform");
		if(platform != null)
		{
			// register to auto start on Sony Ericsson devices
			prop = PushRegistry.listConnections(false);
			if(prop.length == 0)
			{
				try
				{
					PushRegistry.registerConnection("autostart://:", "com.zenratix.client.Visto", "*");
				}
				catch (Exception e) {}	
			}
		}
	}
	
	/**
	 * Removes the autostart entry under the same property check, and only when some connection is
	 * registered; errors are ignored.
	 */
	public void unregisterForAutoStart()
	{
		String[] prop = null;
		String platform = System.getProperty("com.sonyericsson.java.platform");
		if(platform != null)
		{
			prop = PushRegistry.listConnections(false);
			if(prop.length != 0)
			{
				try
				{
					PushRegistry.unregisterConnection("autostart://:");
				}
				catch (Exception e) {}
			}
		}
	}	
	
	/**
	 * Probes for a vendor UI utility class: returns true when it loads and false on any lookup or
	 * loading error.
	 */
	public boolean isBackgroundModeSupported()
	{
		try
		{
			Class.forName("com.nokia.mid.ui.lcdui.LCDUIUtils");
			return true;
		}
		catch (ClassNotFoundException ex)
		{
			return false;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

    /**
     * Accepts every account type; processServerResponse calls it when the server reports one.
     */
    public boolean isAccountTypeSupported(String accountType) {
        return true;
    }
	
	public void displayActive(Display display) {
		// uiInitializingLock is taken before ScreenRegistry.lock, the same outer lock startApp
		// holds.
		synchronized (uiInitializingLock) {
			synchronized (ScreenRegistry.lock) {
				midletInBackground = false;			
				ScreenRegistry.refreshAll();
			}

			midletInBackground = false;
			// Builds the tab bar here if initializeUI has not run yet.
			if (!uiInitialized) {
				initializeUI();
			}
			shownMainScreen(true);

			// The PIM busy flags are cleared only after a wake-up has been sent to a running
			// engine; if the engine is stopped or sendWakeUp throws, they stay set for the next
			// activation.
			if (PimStore.calendarBusy || PimStore.contactsBusy) {
				try {
					if (SyncEngine.running) {
						SyncEngine.sendWakeUp(1);
						PimStore.calendarBusy = false;
						PimStore.contactsBusy = false;
					}
				} catch (Exception ex) {}
			}
		}

	}
	/**
	 * Unlike displayActive, this takes only ScreenRegistry.lock and not uiInitializingLock.
	 */
	public void displayInactive(Display display) {
			midletInBackground = true;
			synchronized (ScreenRegistry.lock) {
				ScreenRegistry.clearAll();
			}
	}
	
    public void shownMainScreen(boolean allowTab) {
    	// On a resume the paused screen is restored first; the branches below may still replace
    	// it.
    	if (displayAlreadySet && null != pausedDisplay) {
        	myDisplay.setCurrent(pausedDisplay);
        }    		

    	// The three switches are application properties from the descriptor or manifest; only the
    	// text "true", in any letter case, turns one on.
    	boolean showEulaAfterInstallation = "true".equalsIgnoreCase(getAppProperty("ShowEulaAfterInstallation"));
    	boolean showWelcomeScreen = "true".equalsIgnoreCase(getAppProperty("ShowWelcomeScreen"));
    	boolean showPaymentPlan = "true".equalsIgnoreCase(getAppProperty("PaymentPlanEnabled"));

    	// The EULA comes first until it is accepted, which sets config.eulaAccepted. Accepting then
    	// leads to the welcome form or to device activation.
    	if (showEulaAfterInstallation && !config.eulaAccepted) {
    		// The follow-up target goes into acceptCmd.data: the form returned by showMainForm
    		// when a welcome screen is enabled, or otherwise the action string "activateDevice"
    		// that commandAction dispatches.
    		Object showAfterEulaCommandAction;
    		if (showWelcomeScreen) {
    			showAfterEulaCommandAction = AgreementController.getInstance().showMainForm(false);
    		}
    		else {
    			showAfterEulaCommandAction = "activateDevice";
    		}
    		acceptCmd.data = showAfterEulaCommandAction;
    		declineCmd.data = null;
    		showEULAScreen(new Command[] {acceptCmd, declineCmd}, this, true);
    		return;
    	}

    	// Until the account is ready, a welcome-enabled build resumes the agreement flow instead
    	// of showing mail.
    	if (!config.isReady() && showWelcomeScreen) {
    		AgreementController.getInstance().resumeMain();
    		return;
    	}
    	// Payment-plan handling replaces the main screen only when no welcome screen is
    	// configured.
    	if (!showWelcomeScreen && showPaymentPlan) {
    		AgreementController.getInstance().showTariffsLater();
    		return;
    	}

    	// show the status page or the active mailbox
    	if (allowTab && Visto.config.lastMailboxId != -1 && Visto.config.backgroundSync) { 
    		// lastMailboxId holds a mailbox index whose tab is looked up; -1 means Status.
    		showMailboxTab(Visto.config.lastMailboxId);
    	}
    	else {
        	showStatus();
    	}
    		
		// perform a sync if the background sync is enabled
    	if (Visto.config.backgroundSync) {
    		// Runs after the screen has been chosen; because showScreen is false, startSync
    		// changes no screen here.
    		Visto.startSync(false, null);
    	}
    }

   	/**
   	 * Finds the tab whose mapped mailbox equals the one at the stored index. When none matches,
   	 * tab stays -1, and showTab gets an index that is neither the status tab nor a key in the map.
   	 * Any exception during the lookup falls back to the status screen.
   	 */
   	private void showMailboxTab(int tabIndex) {
		try {
			Mailbox acc = null;
			acc = MailboxRegistry.getInstance().findMailbox(tabIndex);
			int tab=-1;
			for (Enumeration e = Visto.TabMailboxMap.keys() ; e.hasMoreElements() ;) {
				Integer key = (Integer)e.nextElement();
			     if (Visto.TabMailboxMap.get(key).equals(acc)) {
			    	 tab = key.intValue();
			    	 break;
			     }
			}
			
			showTab(tab);
		} 
		catch (Exception ex) {
        	showStatus();
		}
   	}

   	/**
   	 * pauseApp - Pause the application.
   	 */
   	public void pauseApp() {
        // Only the visible screen is remembered; shownMainScreen brings it back on the next
        // startApp.
        if (null!= myDisplay) {
            pausedDisplay = myDisplay.getCurrent();
        }
   	}
	
   	/**
   	 * destroyApp - Clean up the resources used by the application.
   	 */
	public void destroyApp(boolean arg0) {
		// The timer, store, sound, PIM lists and upgrade timer are released in this order inside
		// one try; the first exception skips the remaining steps, but notifyDestroyed still runs
		// after any caught exception.
		try {
			// disable the background sync
			SyncTimerTask.stop();

			// close the data store
			closeDatastore();
			
			// release any resources owned by the alert player
			alertPlayer.deallocate();
			
			Util.closePimLists();
			
			cancelUpgradeTimer();
		} 
		catch (Exception e) {}
		notifyDestroyed();
	}
	
	public void showStatus() {
		System.gc();
		// 0 is TABITEM_ID_STATUS.
		currentTabItem=0;
		StatusScreen list = StatusScreen.getInstance();
		list.restoreScreen();
		System.gc();
		AgreementController.getInstance();
	}
	
	/**
     * showMailFolder - Show the Mailbox Screen.
     */
    public void showMailFolder() {
    	// The tab mapped to the active mailbox becomes currentTabItem; if no tab maps to it, the
    	// previous value is kept.
    	Mailbox acc = null;
    	acc = mailboxAccess.getActiveMailbox();
    	
    	for (Enumeration e = Visto.TabMailboxMap.keys() ; e.hasMoreElements() ;) {
			Integer key = (Integer)e.nextElement();
		     if (null != acc && acc.equals(Visto.TabMailboxMap.get(key))) {
		     	currentTabItem = key.intValue();
		     	break;
		     }
		}

    	if (null != acc) {
            showMailFolder(acc, "i");
    	}
    	else {
        	// A null mailbox sends the four-argument overload to the status screen.
        	showMailFolder(null, null, -1, -1);
    	}
    }
	
	/**
     * showMailFolder - Show the Mailbox Screen with the specified folder open.
     */
    public void showMailFolder(Mailbox acc, String folderType) {
    	// Looks up the folder of the given type letter, such as the "i" that showTab passes, then
    	// opens it with no preselected message or row.
    	MailFolder folder = mailboxAccess.findFolder(acc, folderType);
    	showMailFolder(acc, folder, -1, -1);
    	// reset the selected index when the same account is shown again
    	if (MailboxScreen.getInstance().account == acc)
		{
    		// Moves the selection back to the first row when the screen is bound to this mailbox.
    		MailboxScreen.getInstance().selectIndex(0);
		}
    }
    
	/**
     * showMailFolder - Show the Mailbox Screen with the specified folder open.
     */
    public void showMailFolder(Mailbox acc, MailFolder folder, int messageId, int selIdx) {
        System.gc();
        // A null mailbox falls back to the status screen; otherwise the folder is opened, tagged
        // with currentTabItem and forced to redraw.
        if (null == acc) {
        	showStatus(); 
	    }
	    else {
	    	MailboxScreen screen = MailboxScreen.getInstance();
	    	screen.openFolder(acc, folder, messageId, selIdx);
	    	screen.setTabItem(currentTabItem);
		    screen.forceRefresh();
	    }
	    System.gc();
    }
	    
	/**
     * showMailMessage - Show the Message View screen 
     */
    public void showMailMessage(Mailbox acc, MailFolder folder, MailMessage msg, int selIdx) {
    	prevDisplay=myDisplay.getCurrent();
    	
    	System.gc();

    	MessageViewScreen messageView = MessageViewScreen.getInstance();
    	messageView.openMessage(acc, folder, msg, selIdx);
    	
    	System.gc();
    }

    /**
     * showMailCompose - Show the Mail Compose Screen
     */
    public void showMailCompose(MailMessage msg) {
		Mailbox acc = mailboxAccess.getActiveMailbox();
		showMailCompose(acc, msg);
    }
	
    /**
     * showMailCompose - Show the Mail Compose Screen
     */
    public void showMailCompose(Mailbox acc, MailMessage msg) {
		// With no mailbox the call does nothing.
		if (null == acc) {
	        return;
		}
		
		System.gc();
			
		MailEntryScreen composeScreen = MailEntryScreen.getInstance();
		// While the contact lookup popup is open, the compose screen is shown again without
		// rebinding, so its current content is kept.
		if (!inContactLookup) {
			composeScreen.bind(acc, msg);
		}
		composeScreen.showScreen();
			
		System.gc();
    }

    /**
     * showMailCompose - Show the Mail Compose Screen. Used by Contact Lookup.
     */
    public void showMailCompose(String emailAddress) {
    	System.gc();
    	Mailbox acc = mailboxAccess.getActiveMailbox();
    	showMailCompose(acc, emailAddress);
    	System.gc();
    }

    /**
     * showMailCompose - Show the Mail Compose Screen. Used by Contact Lookup.
     */
    public void showMailCompose(Mailbox acc, String emailAddress) {
    	// Only binds the account and, during a contact lookup, inserts the address; this overload
    	// does not show the screen.
    	if (null == acc) {
    		return;
    	}
    	System.gc();
    	MailEntryScreen screen = MailEntryScreen.getInstance();
    	screen.account = acc;
    	if (inContactLookup) {
    		screen.insertText(emailAddress);
    	}

    	System.gc();
    }

    /**
     * Deletes the attachment directory tree when attachments are enabled; the result is false in
     * every case.
     */
    private static boolean deleteAttachments() {
    	if (FileUtil.attachmentsEnabled) {
        	FileUtil.deleteRecursive(FileUtil.attachmentDir);
        }
        return false;
    }

    /**
     * Stops sync as a shutdown, which also switches background sync off, saves the disconnect time
     * and resets roaming, then waits one second. It then shuts the store down and deletes all
     * record stores and attachments; with keepRms true it finally ends the MIDlet through
     * destroyApp.
     */
    public void deactivateDevice(boolean keepRms) {
		disconnect(true, null);

		// wait one second before shutting down the data store
	    try {
	            Thread.sleep(1000);
	    } catch (Exception ex) {}

    	Folder.shutdown();
        Util.deleteAllRecordStores();
        deleteAttachments();
        if (keepRms) 
        	destroyApp(true);
    }
	
    public void activateDevice() {
		// Shows a progress form while run performs the request on a separate thread; the return
		// screen is captured before the progress form can replace it.
		Form progressForm = new Form(AppStrings.activatePrefix + AppStrings.productName);
		
		// save the current screen to return to it after device activation is complete
		activationReturnDisplay = myDisplay.getCurrent();
		// Assigned before the worker starts because run's finally block calls
		// progressThread.finish.
		progressThread = new ProgressThread(progressForm);
		progressThread.setPriority(Thread.MAX_PRIORITY);
		progressThread.message = AppStrings.activatingPrefix;
		Util.waitMessage = AppStrings.pleaseWaitMessage;
		progressThread.start();
		Thread t = new Thread(this);
		t.start();
	}

    /**
     * Moves right with wrap-around: with 3 tabs, the next tab after 2 is 0; a single tab does
     * nothing.
     */
    public void handleTabItemNext(int currentid) {
		if (TABITEM_COUNT == 1) return;
		int id = currentid+1;
		if (id >= TABITEM_COUNT) id=0;
		showTab(id);
    }
    
    /**
     * Moves left with wrap-around: with 3 tabs, the tab before 0 is 2.
     */
    public void handleTabItemPrevious(int currentid) {
		if (TABITEM_COUNT == 1) return;
		int id = currentid-1;
		if (id < 0) id = TABITEM_COUNT-1;
		showTab(id);
    }
	
	/**
	 * Acts on four of the nine event types registered in initializeConnection; the others pass
	 * through with no action.
	 */
	public void handleSyncEvent(Object pEvent, Object pData) {
		Integer event = (Integer)pEvent;
		StatusScreen.getInstance();
		
	    if (event == SyncEngine.eventStateChanged) {
	        SyncEvent data = (SyncEvent)pData;
	        int state = data.state;
	        int channel = data.channel;
	        
	        // The listening flag is required for both combinations: channel 5 with state 3, or channel
	        // 0 with state 0.
	        if (SyncManager.listening && ((channel == 5) && (state == 3) || (channel == 0 && state == 0))) {
	            SyncManager.getInstance().onConnectionChange(state);
	        }
	    }
	    else if (event == SyncEngine.eventSent) {
	        // The sent item is inspected only when it is a String, and only the exact text
	        // "<wipeAck/>" counts toward wipeAckCount.
	        Object data = ((Holder)pData).value;
	        if (data instanceof String) {
	            if (data.equals("<wipeAck/>")) {
	                ++wipeAckCount;
	                // The test is for exactly 2, so deactivation happens once; later signals push
	                // the count past 2 with no effect.
	                if (wipeAckCount == 2) {
	                    deactivateDevice(true);
	                }
	            }
	        }
	    }
	    else if (event == SyncEngine.eventWipe) {
	        // The wipe event from the server and the sent acknowledgment share this counter.
	        ++wipeAckCount;
	        if (wipeAckCount == 2) {
	            deactivateDevice(true);
	        }
	    }
	    else if (event == SyncEngine.eventRequestFailed) {
	        Response data = (Response)pData;
	        int status = data.status;
	        SyncRequest rec = (SyncRequest)data.payload;
	        if (status == HttpConnection.HTTP_PAYMENT_REQUIRED && rec != null) {
	        	// For a payment-required response, command 0 alerts with the stored message body
	        	// through the "<%P0%>" placeholder, if the store says an alert is needed. Command 4
	        	// shows alert 402, and other commands are ignored. No alert is shown while the
	        	// MIDlet is in the background.
	        	if (rec.command == 0) {
	        		MailMessage msg = null;
					try {
		        		MessageStore storage = MessageStore.getInstance();
						msg = MessageStore.findItem(rec.channel, rec.itemId);
						if (null != msg) {
						     // Returns without an alert when the store reports that no alert is
						     // needed for this message.
						     if (!storage.needsAlert(rec.channel, msg)) {
						     	return;
						     }
						     Hashtable vars = new Hashtable();
						     vars.put("<%P0%>", msg.body);
						
						     DetailForm alert = new DetailForm(0, 401, vars);
						     if (!midletInBackground) myDisplay.setCurrent(alert);
						}
					}
					catch (AlertException ex) {}
	        	}
	        	else if (rec.command == 4) {
	        		DetailForm alert = new DetailForm(0, 402);
	        		if (!midletInBackground) myDisplay.setCurrent(alert);
	        		return;
	        	}
	        	return;
	        }
	        else if (rec != null && (rec.command == 4) && (status != HttpConnection.HTTP_PAYMENT_REQUIRED)) {
				// For any other status, command 4 marks the referenced message read, writes it back
				// to its folder and refreshes an open message view.
				try {
					MailMessage msg = null;
					MessageStore.getInstance();
					msg = MessageStore.findItem(rec.channel, rec.itemId);
					if (null != msg) {
					    msg.setFlag((byte) 1, true);
					}    		
					MailFolder folder = MessageStore.findFolder(rec.channel, rec.itemId);
					MessageStore.saveItem(folder, msg);
	
					if (myDisplay.getCurrent() instanceof MessageViewScreen) {
					    MessageViewScreen screen = MessageViewScreen.getInstance();
					    screen.updateMessageStatus(msg);
					}
				}
				catch (AlertException ex) {}
	        }
	    }
	}

	/**
	 * A new mail folder is registered with the message store before the screens are notified.
	 */
	public void itemAdded(Folder folder, int id, int type) {
		System.gc();
		if (folder instanceof MailFolder) {
			MessageStore storage = MessageStore.getInstance();
			storage.registerFolder((MailFolder)folder);
		}
		// itemAdded, itemChanged and itemDeleted differ only in the added and deleted flags they
		// pass to notifyFolderChange.
		notifyFolderChange(folder, id, true, false);
		System.gc();
	}
	
	public void itemChanged(Folder folder, int id) {
		System.gc();
		notifyFolderChange(folder, id, false, false);
		System.gc();
	}
	
	public void itemDeleted(Folder folder, int id) {
		System.gc();
		notifyFolderChange(folder, id, false, true);
		System.gc();
	}

	public void folderAdded(Folder folder, int id) {
		System.gc();
		// The result of getCurrent is discarded here and in the other folder handlers.
		myDisplay.getCurrent();
		try {
			// id names the child just added under folder; the child's class decides whether it is
			// handled as a mailbox or as a mail folder.
			Folder newFolder = folder.getChildById(id);
			if (newFolder instanceof Mailbox) {
				newFolder.addListener(this);
				mailboxAccess.registerMailbox((Mailbox)newFolder);
				StatusScreen list = StatusScreen.getInstance();
				list.reload();
				// Mailboxes of kinds 6, 5 and 10 also rebuild the tabs through initializeUI.
				if (((Mailbox)newFolder).kind == 6 || ((Mailbox)newFolder).kind == 5 || ((Mailbox)newFolder).kind == 10) {
					initializeUI();
				}
			}
			else if (newFolder instanceof MailFolder) {
				newFolder.addListener(this);
				mailboxAccess.registerFolder((MailFolder)newFolder);
				// When an "i" folder arrives, "o", "s" and "d" siblings named outbox, sent and
				// drafts are created under the same parent, each with a fresh id from
				// SyncSettings.nextRevision and the inbox's mailboxId.
				if (((MailFolder)newFolder).type.equals("i")) {
					// add the other canonical folders
					Folder parent = newFolder.parent;
					MailFolder child = null;
					
					int mailboxId = ((MailFolder)newFolder).mailboxId;
					child = new MailFolder(SyncSettings.nextRevision(), AppStrings.outboxFolderName);
					child.type = "o";
					child.mailboxId = mailboxId;
					parent.addChild(child);
					
					child = new MailFolder(SyncSettings.nextRevision(), AppStrings.sentFolderName);
					child.type = "s";
					child.mailboxId = mailboxId;
					parent.addChild(child);
					
					child = new MailFolder(SyncSettings.nextRevision(), AppStrings.draftsFolderName);
					child.type = "d";
					child.mailboxId = mailboxId;
					parent.addChild(child);
					
					// If the mailbox screen shows the active mailbox with no folder open yet, it
					// is reopened now that the mailbox's folders exist.
					if (myDisplay.getCurrent() instanceof MailboxScreen && MailboxScreen.getInstance().folder == null && mailboxAccess.getActiveMailbox().storeIndex == parent.storeIndex) {
						showMailFolder();
					}
				}
			}
		} catch (AlertException ex) {
				// Lookup errors become alerts only while the MIDlet is in the foreground.
				if (!midletInBackground) myDisplay.setCurrent(ex.toAlert());
		}
		System.gc();
	}

	public void folderChanged(Folder folder, int id) {
		System.gc();
		myDisplay.getCurrent();
		try {
			// The parameter is replaced by the changed child, so from here on folder refers to
			// that child.
			folder = folder.getChildById(id);
			if (folder instanceof Mailbox) {
				MailboxScreen screen = MailboxScreen.getInstance();
				screen.onAccountChanged((Mailbox)folder);
				StatusScreen list = StatusScreen.getInstance();
				list.reload();
			} else if (folder instanceof MailFolder) {
				MailboxScreen screen = MailboxScreen.getInstance();
				screen.onFolderRefresh((MailFolder)folder);
			}
		} catch (AlertException ex) {
			if (!midletInBackground) myDisplay.setCurrent(ex.toAlert());
		}
		System.gc();
	}

	public void folderDeleted(Folder folder, int id) {
		System.gc();
		myDisplay.getCurrent();
		// The deleted id is removed from the registry first, and then every open view that still
		// refers to it is detached.
		mailboxAccess.unregister(id);
		StatusScreen list = StatusScreen.getInstance();
		list.reload();
			
		Mailbox acc = null;
		MailFolder mailbox = null;
		MessageViewScreen screen = MessageViewScreen.getInstance();
		acc = screen.account;
		mailbox = screen.folder;
		// The account match is checked before the folder match, so a view tied to both only has
		// its account cleared.
		if (null != acc && acc.id == id) {
			screen.clearAccount();
		}
		else if (null != mailbox && mailbox.id == id) {
			screen.clearFolder();
		}

		MailboxScreen mainScreen = MailboxScreen.getInstance();
		acc = mainScreen.account;
		mailbox = mainScreen.folder;
		if (null != acc && acc.id == id) {
			mainScreen.onAccountClosed();
		}
		else if (null != mailbox && mailbox.id == id) {
			mainScreen.onFolderClosed();		
		}

	    // Matches the tab count to the remaining mailboxes.
	    initializeUI();

		System.gc();
	}
	
	/**
	 * notifyFolderChange - Mailbox Item event handler.
	 */
	private static void notifyFolderChange(Folder folder, int itemId, boolean added, boolean deleted) {
		myDisplay.getCurrent();
	    boolean folderNotified = false;
	    // Mail folder changes go to the mailbox screen: an addition or deletion refreshes the
	    // whole folder, while a change is passed through onFolderItemAdded with its item id.
	    if(folder instanceof MailFolder) {
	        if (((MailFolder)folder).type.equals("i")) {
	            folderNotified = true;
	        }
	        MailboxScreen screen = MailboxScreen.getInstance();
	        if (added || deleted) {
    	        screen.onFolderUpdated((MailFolder)folder);
	        }
	        else {
	            screen.onFolderItemAdded((MailFolder)folder, itemId);
	        }	        
	        // reload the message unless it was deleted
	        if (!deleted) {
	            MessageViewScreen messageView = MessageViewScreen.getInstance();
	            messageView.reloadMessage((MailFolder)folder, itemId);
	        }
	    }
	    else if ((folder.kind == 8) || (folder.kind == 9)) {
	        folderNotified = true;
	    }
	    if (folderNotified) {
	    	StatusScreen list = StatusScreen.getInstance();
	        list.setListDirty(true);
	    }
	}
	
	/**
	 * processServerResponse - Parse the response received from the server in the activation process. 
	 * Take the corresponding action.
	 */
    private int processServerResponse(String response) throws AlertException {
		// An empty reply returns -1; run's default case then throws 101, and its catch turns that
		// into 107 before handleError.
		if (Util.isEmpty(response)) {
			return -1;
		}
        
		String line, name, value;
		
		Tokenizer tok = new Tokenizer(response);

		int status = HttpConnection.HTTP_OK;
		int colonIdx = 0;
		
		// Each token is handled as a line. Only lines with a colon after at least one character
		// are parsed, with the name before the first colon and the value after it, so "Server:a:b"
		// gives the value "a:b".
		while (tok.hasMoreTokens()) {
			line = (String)tok.nextToken();
			colonIdx = line.indexOf(':');
			if (colonIdx > 0) {
				name = line.substring(0, colonIdx);
				value = line.substring(colonIdx + 1);
				if ("Status".equals(name)) {
					// A Status line ends parsing at once: later lines are not applied and
					// saveSettings is skipped. A non-numeric value throws NumberFormatException,
					// which run reports as alert 100.
					status = new Integer(value).intValue();
					return status;
				}
				else if ("TerminalId".equals(name)) {
					config.terminalId = value;
				}
				else if ("Server".equals(name)) {
					config.server = value;
                    config.homeServer = config.server;
				}
				else if ("AltServer".equals(name)) {
					// The alternate server and port are kept only when roaming is enabled in the
					// settings.
					if (config.roamingEnabled) {
						config.altServer = value;
					}
				}
				else if ("Port".equals(name)) {
					// "Port:443" sets both port and homePort to 443. A non-numeric value throws
					// just as Status does.
					config.port = new Integer(value).intValue();
                    config.homePort = config.port;
				}
				else if ("AltPort".equals(name)) {
					if (config.roamingEnabled) {
						config.altPort = new Integer(value).intValue();
					}
				}
				else if ("FirstName".equals(name)) {
					config.userFirstName = value;
				}
				else if ("LastName".equals(name)) {
					config.userLastName = value;
				}
				else if ("AdminChannels".equals(name)) {
					// Drops every "1" entry and rejoins the rest with commas, so "1,3,7" becomes
					// "3,7"; the header is skipped entirely after an app upgrade.
					if (!isAppUpgraded) {
						Tokenizer ugTok = new Tokenizer(value, ",");
						
						textBuffer.setLength(0);
						boolean first = true;
						String ch;
						while (ugTok.hasMoreTokens()) {
							ch = (String)ugTok.nextToken();
							if (!ch.equals("1")) {
								if (!first) {
									textBuffer.append(",");
								} else {
									first = false;
								}
								textBuffer.append(ch);
							}
						}
						config.wakeChannels = textBuffer.toString();
					}
				}
				else if ("AccountType".equals(name)) {
					config.accountType = value;
                    // A refused type deactivates the device without ending the MIDlet, blanks the
                    // identity fields, resets both prompt flags and makes the returned status 403;
                    // later lines are still parsed.
                    if (!isAccountTypeSupported(config.accountType)) {
						// destroy the account
						deactivateDevice(false);
						config.terminalId = "";
						usernameSent = false;
						pinSent = false;
						config.host = "";
						config.userName = "";
						status = HttpConnection.HTTP_FORBIDDEN;
   					}
				}
				else if ("Username".equals(name)) {
					config.userName = value;
				}
				else if ("PIN".equals(name)) {
					// PIN and Pin are both accepted and both stored in config.host.
					config.host = value;
				}
				else if ("Pin".equals(name)) {
					config.host = value;
				}
			}
		}
		
		// Save new config
		ConfigManager.saveSettings();
		
    	// Without a Status line the result stays 200, or 403 when the account type was refused.
    	return status;
    }
    
    /**
	 * initializeDataStore
	 */
	public void initializeDataStore() {
		// init datastore
		dbRoot = Folder.getRoot();

		// ConfigManager.settings is read only after getInstance has run.
		ConfigManager.getInstance();
		config = ConfigManager.settings;
        mailboxAccess = MailboxRegistry.getInstance();

		try {
		    // On first run no roots of kinds 8 and 9 exist, so a ContactRegistry and an EventStore
		    // are created, attached under dbRoot and refreshed; either way this object then
		    // listens on them. An AlertException here skips the rest of this block.
		    Folder contactRoot = dbRoot.findChildByKind(8);
		    if (null == contactRoot) {
		        // create the contact registry
		        contactRoot = new ContactRegistry();
		        dbRoot.addChild(contactRoot);
		        contactRoot.refresh();
		    }
		    contactRoot.addListener(this);

		    Folder calendarRoot = dbRoot.findChildByKind(9);
			if (null == calendarRoot) {
			    // create the event store
			    calendarRoot = new EventStore();
			    dbRoot.addChild(calendarRoot);
			    calendarRoot.refresh();
			}
			calendarRoot.addListener(this);
		} catch (AlertException ex) {}
		
        // The root and every known mailbox and mail folder get this object as listener, so folder
        // and item events reach the handlers above; errors while walking them are ignored.
        dbRoot.addListener(this);
	    try {
	        Vector acc = mailboxAccess.getMailboxes();
	        int count = acc.size();
	        for (int i = 0; i < count; ++i) {
	            Mailbox mailbox = (Mailbox)acc.elementAt(i);
	            mailbox.addListener(this);
	        }
	        acc.removeAllElements();

	        acc = mailboxAccess.getFolders();
	        count = acc.size();
	        for (int i = 0; i < count; ++i) {
	            MailFolder mailbox = (MailFolder)acc.elementAt(i);
	            mailbox.addListener(this);
	        }
	        acc.removeAllElements();
	    } catch (Exception ex) {}

	    EventLog.init();
	}
	
	public void initializeConnection() {
		// init sync engine
		SyncEngine.getInstance();
        // Nine event types are registered, and all of them are delivered to handleSyncEvent.
        SyncEngine.addListener(SyncEngine.eventStateChanged, this);
        SyncEngine.addListener(SyncEngine.eventSyncResult, this);
        SyncEngine.addListener(SyncEngine.eventConnection, this);
        SyncEngine.addListener(SyncEngine.eventErrorState, this);
        SyncEngine.addListener(SyncEngine.eventMailboxAddFailed, this);
        SyncEngine.addListener(SyncEngine.eventSyncStart, this);
        SyncEngine.addListener(SyncEngine.eventRequestFailed, this);
        SyncEngine.addListener(SyncEngine.eventSent, this);
        SyncEngine.addListener(SyncEngine.eventWipe, this);
	}
	
	/**
	 * Keeps the tab bar as one status tab plus one tab per mailbox. With more mailboxes than tabs,
	 * only mailboxes not yet in TabMailboxMap get new tabs at the end; with fewer, every mailbox
	 * tab is removed and rebuilt in registry order; with equal counts nothing changes. For
	 * example, with 3 tabs and one of two mailboxes deleted, count is 1 and 3 > 2, so two tabs are
	 * removed, one is added back and TABITEM_COUNT ends at 2.
	 */
	public void initializeUI() {
	    TabBar tabs = TabBar.getInstance();
	    int count = tabs.count();
	    // The status tab is added only once, when the bar is empty.
	    if (count == 0) {
	        tabs.listener = this;
	        tabs.addTab(TABITEM_ID_STATUS, 35);
	        TABITEM_COUNT = 1;
	    }
	    
	    Vector acc = null;
	    acc = mailboxAccess.getMailboxes();
	    count = acc.size();
	    if(TABITEM_COUNT < count + 1) {
	        for(int i = 0; i < count; i++) {
	            // Hashtable.contains checks values, so this tests whether the mailbox already has
	            // a tab.
	            if(!(TabMailboxMap.contains(acc.elementAt(i)))) {
	                TabMailboxMap.put(new Integer(TABITEM_COUNT), acc.elementAt(i));
	                tabs.addTab(TABITEM_COUNT, 36);
	                TABITEM_COUNT++;
	            }
	        }
	    }
	    else if(TABITEM_COUNT > count + 1) {
	        // all tabs are invalid, clear the mailbox mapping
	        TabMailboxMap.clear();
	        
	        // remove all tabs but the Status tab
	        for(int i = 1; i < TABITEM_COUNT; i++) {
	            tabs.removeLastTab();
	        }
	        TABITEM_COUNT = 1;
	        
	        // add each mailbox as a tab
            for(int i = 0; i < count; i++) {
	            TabMailboxMap.put(new Integer(TABITEM_COUNT), acc.elementAt(i));
	            tabs.addTab(TABITEM_COUNT, 36);
	            TABITEM_COUNT++;
	        }
	    }
	    ReplaceDataForm.show();
	    uiInitialized = true;
	}

	/**
	 * Reloads only when the attachment list is the current screen.
	 */
	public void notifyAttachmentStatusChanged() {
		if (myDisplay.getCurrent() instanceof AttachmentListScreen) {
			AttachmentListScreen screen = (AttachmentListScreen)myDisplay.getCurrent();
			screen.reload();
			screen.rebuildItems();
		}
	}
	
	/**
	 * Acts only on ActionCommands from the current EULA form. Accept saves eulaAccepted and
	 * decline calls destroyApp; then the command's data picks the next step. A Displayable is
	 * shown, "activateDevice" in any letter case starts activation, and "gotoSetup5" exits or
	 * returns through the agreement controller. shownMainScreen gives declineCmd null data, so a
	 * decline there goes no further.
	 */
	public void commandAction(Command command, Displayable displayable) {
        if (eulaForm != null && displayable == eulaForm) {
        	if (command instanceof ActionCommand) {
        		if (command == acceptCmd) {
        			try {
        				// Accepting persists config.eulaAccepted, so shownMainScreen skips the EULA from
        				// then on. A failed save is ignored.
        				config.eulaAccepted = true;
        				ConfigManager.saveSettings();
        			}
        			catch (Exception e) {}
        		}
        		else if (command == declineCmd) {
        			// exit the app
        			destroyApp(true);
        		}
        		ActionCommand cmd = (ActionCommand)command;
        		Object target = cmd.data;
        		if (target instanceof Displayable) {
        			Displayable disp = (Displayable)target;
        			myDisplay.setCurrent(disp);
        		}
        		else if (target instanceof String) {
        			String action = (String)target;
        			if (action.equalsIgnoreCase("activateDevice")) {
        				activateDevice();
        			}
        			else if (action.equals("gotoSetup5")) {
        				AgreementController acc = AgreementController.getInstance();
        				acc.exitOrReturn();
        			}
        		}
        	}
        }
	}
	
	/**
	 * The two alert buttons get different targets depending on whether the agreement flow runs in
	 * main mode.
	 */
	private static void showUpgradeScreen() {
		AgreementController acc = AgreementController.getInstance();
		if (acc.isMainMode) {
			AgreementController.backToPageCommand.data = "showStatus";
			AgreementController.remoteAgreementsCommand.data  = "gotoBookTariff2";
		}
		else {
			AgreementController.backToPageCommand.data = "gotoSetup5";
			AgreementController.remoteAgreementsCommand.data  = "gotoRemoteAgreements1";
		}
		acc.showAlert(AppStrings.errorTitle, AppStrings.paymentPlanErrorMessage, new Command[] {AgreementController.backToPageCommand, AgreementController.remoteAgreementsCommand}, true);
	}
	
	/**
	 * handleError - Alert the user to an error encountered in the activation process. 
	 * If no tariff is selected then return to the screen that launched the activation process. 
	 */
	private void handleError(AlertException ex) {
		AgreementController acc = AgreementController.getInstance();
		if (acc.selectedLink == null) {
			myDisplay.setCurrent(ex.toAlert(activationReturnDisplay));
		}
		else {
			showUpgradeScreen();
		}
	}
	
	/**
	 * The activation thread run method. 
	 * Sends the activation request to the server 
	 *  and starts the sync on success. 
	 */
	public void run() {
		// server request
		byte[] outbuf;
		String outstr = null;
		String type = null;

		// server response
		byte[] response;
		
    	String client = "J2ME";
		AgreementController acc = AgreementController.getInstance();

		try {
			// The platform string becomes a device type by turning every character other than an
			// ASCII letter or digit into a comma, so "Abc 12/3.0" becomes "Abc,12,3,0", and two
			// spaces in a row give two commas.
			String platform = System.getProperty("microedition.platform");
			if (platform != null && platform.length() > 0) {
				// convert platform to device type
				textBuffer.setLength(0);
				char ch;
				for (int i = 0; i < platform.length(); ++i) {
					ch = platform.charAt(i);
					if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
						textBuffer.append(ch);
					}
					else {
						textBuffer.append(',');
					}
				}
				type = textBuffer.toString();
			}
			else {
				type = "J2ME Generic";
			}
			
			// The request body is name:value lines ended by CRLF: Version, then the identity
			// lines, DeviceId, Type, Client, Locale, DeviceName, Action and an optional Tariff-ID.
			outstr = "Version:" + config.protocolVersion + "\r\n";
			// Upgrades and main-mode runs send the stored username and PIN. A first activation
			// sends the device number when one is available, and adds Username or PIN only after
			// the server has asked for them with 424 or 420.
			if (isAppUpgraded || acc.isMainMode) {
				outstr += "Username:" + config.userName + "\r\nPIN:" + config.host + "\r\n";
			}
			else {
				String method = getAppProperty("MNMethod");
				String deviceNumber = getDeviceNumber(method);
				if (deviceNumber != null) {
					outstr += "MN:" + deviceNumber + "\r\nMNMETHOD:" + method + "\r\n";
				}					
				if (usernameSent) {
					outstr += "Username:" + config.userName + "\r\n";
				}
				if (pinSent) {
					outstr += "PIN:" + config.host + "\r\n";
				}
			}
			String optional;
			// A device with no readable ID is sent as "unknown".
			if ((optional = getDeviceId()) == null) {
				optional = "unknown";
			}
			outstr += "DeviceId:" + optional;
			// Action is "activate" for a first activation and "upgrade," followed by terminalId
			// otherwise.
			if (!isAppUpgraded && !acc.isMainMode) {
				optional = "activate";
			}
			else {
				optional = "upgrade," + config.terminalId;
			}
	    	// A connected controller has its selected link cleared before the link is read, so no
	    	// Tariff-ID line is sent.
	    	if (acc.connected) {
	    		acc.selectedLink = null;
	    	}
			String tariffId = acc.selectedLink;
	    	outstr += "\r\nType:" + type + "\r\nClient:" + client + " (" + config.clientVersion + ")" + 
	    			"\r\nLocale:" + AppStrings.localeTag + 				
	    			"\r\nDeviceName:" + type + 
	    			"\r\nAction:" + optional + 
	    			((tariffId != null) ? ("\r\nTariff-ID:" + tariffId) : "") + "\r\n";
			HttpTransport http = new HttpTransport(config);
			http.setUrl(config.userAgent);
			// The body is sent as UTF-8, and the connection is closed before the reply status is
			// checked.
			outbuf = outstr.getBytes("UTF-8");
			http.send(outbuf, outbuf.length);
			response = http.receive();
			http.closeQuietly();
			
			// Any status other than 200 or 403 ends the attempt with alert 101.
			if (http.responseCode != HttpConnection.HTTP_OK && http.responseCode != HttpConnection.HTTP_FORBIDDEN) {
				// http error
				throw new AlertException(101);
			}
			
			// Statuses map to alerts: 401 to 102, 402 to 103, 403 to 104, 404 to 109, 405 to 105
			// after setting the channel state, 417 to 106, 421 to 110, 423 to 111, 425 to 112, 426
			// to 426, and any other value to 101. 200 continues, while 420 and 424 set pinSent or
			// usernameSent, show a settings form and end the run.
			int status = processServerResponse(new String(response, "UTF-8"));
			switch (status) {
				case HttpConnection.HTTP_OK:
					break;
				case HttpConnection.HTTP_UNAUTHORIZED:
					throw new AlertException(102);
				case HttpConnection.HTTP_PAYMENT_REQUIRED:
					throw new AlertException(103);
				case HttpConnection.HTTP_FORBIDDEN:
					throw new AlertException(104);
				case HttpConnection.HTTP_NOT_FOUND:
					throw new AlertException(109);
				case HttpConnection.HTTP_BAD_METHOD:
					SyncEngine.setChannelState(0, 5, 157);
					throw new AlertException(105);
				case HttpConnection.HTTP_EXPECT_FAILED:
					throw new AlertException(106);
				case 420:
					pinSent = true;
					(new SettingsForm(false, 114)).show();
					return;
				case 421:
					throw new AlertException(110);
				case 423:
					throw new AlertException(111);
				case 424:
					usernameSent = true;
					(new SettingsForm(false, 113)).show();
					return;
				case 425:
					throw new AlertException(112);
				case 426:
					throw new AlertException(426);
				default:
					throw new AlertException(101);
			}
			// Success clears the agreement controller's pending selection state before the status
			// screen is shown and a sync is started.
			acc.selectedLink = null;
			acc.connected = false;
			acc.pending = false;
			if (acc.activateRequested) {
				acc.activateRequested = false;
				acc.syncStoredState();
				acc.clearAgreements();
			}
			if (acc.tariffSelected) {
				acc.waitForUser();
				acc.tariffSelected = false;
			}
			if (isAppUpgraded) {
				UpgradeLauncher.getInstance().markSkipped();
			}

			// successful activation
	    	showStatus();
	    	startSync(false, null);

		}
		catch (UnsupportedEncodingException ex) {
		}
		catch (AlertException ex) {
			// Codes 105 and 603 both show as 105 after the channel state is reset. 601 becomes
			// 101, and 101, 602 and 604 to 606 become 107, before handleError. 426 opens the
			// payment-plan alert, the other listed codes show their own alert, and any remaining
			// code goes to handleError unchanged.
			switch (ex.errorCode) {
				case 102:
				case 103:
				case 104:
				case 106:
				case 109:
				case 110:
				case 111:
				case 112:
					// print the exception alert through the default alert handler
					myDisplay.setCurrent(ex.toAlert());
					break;
		        case 105:
		        case 603:
		            SyncEngine.setChannelState(0, 5, 157);
		            ex.errorCode = 105;
		            myDisplay.setCurrent(ex.toAlert());
		            break;
				case 426:
					showUpgradeScreen();
					break;
		        case 601:
		            ex.errorCode = 101;
		            handleError(ex);
		            break;
		        case 101:
		        case 602:
		        case 604:
		        case 605:
		        case 606:
		            ex.errorCode = 107;
		            handleError(ex);
		            break;
				default:
					handleError(ex);
					break;
			}
		} 
		catch (Exception ex) {
			// Any other exception, including a non-numeric Status or Port value, is reported as
			// alert 100.
			handleError(new AlertException(100));
		}
		finally {
		    // Runs on every exit path, including the 420 and 424 returns, so the progress screen
		    // is ended each time.
		    progressThread.finish();
		}
	}

	/**
	 * Synchronizes with stopSync on the MIDlet instance, so a start and a stop do not interleave.
	 */
	public static void startSync(boolean showScreen, Displayable targetScreen) {
		synchronized(instance) {
			// With this settings combination no session starts. The roaming prompt appears only
			// when a screen was requested.
			if ((Visto.config.roamingEnabled && Visto.config.roaming && !Visto.config.roamingAccepted)) {
			    if (showScreen) RoamingPromptScreen.getInstance().showScreen();
			}
			else {
		    	// backgroundSync is saved before the session starts so the background-sync setting
		    	// survives a restart. A failed save is ignored.
		    	SyncSettings.getInstance().backgroundSync = true;
		    	try {
		    		ConfigManager.saveSettings();
		    	}
		    	catch (Exception e) {}
				SyncEngine.getInstance();
				SyncEngine.startSession(showScreen);
			
		    	// A screen changes only in the foreground and only when showScreen is set: the
		    	// target is shown, or the current screen is set again when the target is null.
		    	if (!Visto.getInstance().midletInBackground) {
					if (showScreen) {
						if (targetScreen == null) {
							myDisplay.setCurrent(myDisplay.getCurrent());
						}
						else {
							myDisplay.setCurrent(targetScreen);
						}
					}
				}
			}
		}
	}
    
	/**
	 * Channel 0 is set to state 0 before suspending, and set again if the engine still reports a
	 * non-zero state afterwards; both steps hold SyncEngine.runLock inside the instance lock.
	 */
	public static void stopSync(boolean aKeepRunning, Displayable targetScreen) {
		synchronized (instance) {
			synchronized (SyncEngine.runLock) {
				SyncEngine.setChannelState(0, 0);
				SyncEngine.suspendSync();
				if (SyncEngine.getSyncState() != 0) { 
					SyncEngine.setChannelState(0, 0); 
				} 
			}
			
			if (aKeepRunning) {
				SyncSettings.getInstance().backgroundSync = false;
				// With aKeepRunning, background sync is switched off and the current time in
				// milliseconds is stored in lastDisconnectTime before saving.
				SyncSettings.getInstance().lastDisconnectTime = Util.gmtCalendar().getTime().getTime();
				try {
					ConfigManager.saveSettings();
				} catch (Exception ex) {
				}
			}

			// In the foreground, targetScreen, or the current screen again when it is null, is
			// made current.
			if (!Visto.getInstance().midletInBackground) {
				if (targetScreen == null) {
                    myDisplay.setCurrent(myDisplay.getCurrent());
				}
				else {
					myDisplay.setCurrent(targetScreen);
				}
			}
		}
	}
	   
	public static void closeDatastore() throws Exception{
		Folder.shutdown();
	}
	
    public void playBeep() 
    {
        // resumeRequest asks the application manager to bring the MIDlet back before the alert
        // plays.
        resumeRequest();
        // The alertTone flag selects the preloaded sound. Otherwise the device vibrates for 1500
        // ms.
        if (config.alertTone) {
            try {alertPlayer.start();} catch (MediaException ex) {}
        } else {
            myDisplay.vibrate(1500);
        }
    }
     
    /**
     * Builds a new form on each call and stores it in eulaForm. If readEula throws, the trace is
     * printed and the item gets null text. The form is shown only when performSetCurrentAction is
     * true, and it is returned either way.
     */
    public Displayable showEULAScreen(Command[] commands, CommandListener listener, boolean performSetCurrentAction) {
    	eulaForm = new Form(AppStrings.pleaseReadLabel);
    	String eulaText = null;
    	try {
    		eulaText = ConfigManager.getInstance().readEula();
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	StringItem eulaItem = new StringItem("", eulaText);
		eulaItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);		
		eulaItem.setFont(UiUtil.getFontMedium());

		eulaForm.append(eulaItem);
		
		for (int ii = 0; ii < commands.length; ii++) {
			eulaForm.addCommand(commands[ii]);	
		}
		eulaForm.setCommandListener(listener);
		
		if (performSetCurrentAction) {
			myDisplay.setCurrent(eulaForm);
		}
		return eulaForm;
    }

	/**
	 * makeCall - Make a call to the given number
	 */
	public void makeCall(String num) {
		boolean closeApp = false;
		try {
		  // platformRequest returns true when the MIDlet must exit before the dial request can
		  // run, and that case calls destroyApp; a refused request shows alert 361.
		  closeApp = platformRequest("tel:" + num);
		    
		} catch(Exception e) {
		    AlertException alert = new AlertException(361);
		    myDisplay.setCurrent(alert.toAlert());
		}

		if(closeApp){
		   destroyApp(true);
		}
	}
	 /**
	  * gotoLink - Goto the action link given
	  * @param linkName - URL to open
	  */
	 public void gotoLink(String linkName) {
		boolean closeApp = false;
		
		try {
			// Handles any URL the same way, with alert 362 on failure; when no exit is needed, the
			// current screen is set again.
			closeApp = platformRequest(linkName);
		}
		catch (Exception e) {
			AlertException alert = new AlertException(362);
			myDisplay.setCurrent(alert.toAlert());
		}

		if(!closeApp){
			myDisplay.setCurrent( myDisplay.getCurrent());
		}	
		else {
		    destroyApp(true);
		}
	}
	
    /**
     * Sets isAppUpgraded only when an upgrade is found; nothing here clears it, so the upgrade
     * branches in startApp, processServerResponse and run see it for the rest of the session.
     */
    private static void checkUpgrade() {
        if (UpgradeLauncher.getInstance().checkForUpgrade()) {
            isAppUpgraded = true;
        }
    }

    private static void upgradeData() {
        UpgradeLauncher.getInstance().applyUpgrade();
    }
    
    /**
     * Runs only when the stored settings mark the device as wiped: contacts and events are
     * cleared, and then deactivateDevice(true) wipes storage and ends the MIDlet.
     */
    private void checkWipe() {
        if (config.wiped) {
            ContactManager cm = ContactManager.getInstance();
            cm.clearContacts();

            PimEventHelper ev = PimEventHelper.getInstance();
            ev.clearEvents();
            
            deactivateDevice(true);
        }
    }
    
    /**
     * Tab 0 is the status screen; any other index opens the "i" folder of the mailbox mapped to
     * that tab.
     */
    private void showTab(int tabItemNumber) {
		currentTabItem = tabItemNumber;
		if(tabItemNumber == TABITEM_ID_STATUS){
			showStatus();
		}
		else {
			showMailFolder((Mailbox)TabMailboxMap.get(new Integer(tabItemNumber)), "i");
		}
    }

    /**
     * Returns the device number queried via the specified method
     * or using the default method if not specified.
     * 
     * @param method 
     * 		null | api
     * 
     * @return
     * 		the device number
     */
	public String getDeviceNumber(String method) {
		String msisdn = null;
		
		// Only a null method or "api" reads the MSISDN property, and any other method returns
		// null. Characters other than digits and '+' are removed, so "+12 (34) 56-7" becomes
		// "+1234567".
		if ((method == null) || method.equals("api")) {
			if ((msisdn = System.getProperty("MSISDN")) != null) {
				// Cleanup the generated number
				textBuffer.setLength(0);
				int idx = 0, len = msisdn.length();
				char ch;
				while (idx < len) {
					ch = msisdn.charAt(idx++);
					if ((ch >= '0' && ch <= '9') || (ch == '+')) {
						textBuffer.append(ch);						
					}
				}
				msisdn = textBuffer.toString();
			}
		}
		
		return msisdn;
	}
	
	public String getDeviceId() {
		String devid = null;
		
		// Identify the device ID from various platform specific system properties
		if ((devid = System.getProperty("IMEI")) == null) {
			devid = System.getProperty("phone.imei");
		}
		if (devid == null) {
			devid = System.getProperty("com.nokia.IMEI");
		}
		if (devid == null) {
			devid = System.getProperty("com.sonyericsson.imei");
		}
		if (devid == null) {
			devid = System.getProperty("com.sonyericsson.IMEI");
		}
		if (devid == null) {
			devid = System.getProperty("com.siemens.IMEI");
		}
		
		if (devid != null) {
			// Cleanup the generated number
			textBuffer.setLength(0);
			int idx = 0, len = devid.length();
			char ch;
			while (idx < len) {
				ch = devid.charAt(idx++);
				if ((ch >= '0' && ch <= '9')) {
					textBuffer.append(ch);
				}
			}
			
			devid = textBuffer.toString();
		}
		
		return devid;
	}
 
	/**
	 * Reports whether the requested change fits the engine state: states 0, 4, 5 and 7 accept only
	 * a connect, state 3 accepts only a disconnect, and any other state accepts both. For example,
	 * connectRequest false in state 5 gives false.
	 */
	public boolean initiateConnectDisconnect(boolean connectRequest) {
		boolean isOK = false;
		
		SyncEngine.getInstance();
		int crtState = SyncEngine.getSyncState();
		switch (crtState) {
			case 0:
			case 4:
			case 5:
			case 7:
	            if (connectRequest) {
	            	isOK = true;
	            }
	            break;
			case 3:
	            if (!connectRequest) {
	            	isOK = true;
	            }
	            break;
			default:
	            isOK = true;
	            break;
		}
		
        return isOK;
	}

	public void connect(Displayable targetScreen) {
		// An account that is not ready goes through activation instead; a ready one starts sync
		// with the screen shown.
		if (!config.isReady()) {
			activateDevice();
			return;
		}
		
		Visto.startSync(true, targetScreen);
	}
	
	public void disconnect(boolean duringShutdown, Displayable targetScreen) {
		// Inside stopSync, a shutdown disconnect also turns background sync off and records the
		// disconnect time.
		Visto.stopSync(duringShutdown, targetScreen);
		// Only a shutdown resets the roaming prompt state.
		if (duringShutdown) {
			RoamingPromptScreen.getInstance();
			RoamingPromptScreen.resetRoaming();
		}
	}
	
	private static void initUpgradeManager() {
	    UpgradeManager.getInstance();
	}

	/**
	 * Stops the upgrade manager's timer; destroyApp calls this as its last step.
	 */
	private static void cancelUpgradeTimer() {
        // cancel the timer
	    UpgradeManager um = UpgradeManager.getInstance();
        um.cancelTimer();
	}
	
	private static void cancelUpgradeNotifications() {
	    UpgradeManager.getInstance();
	    UpgradeManager.cancelNotifications();
	}

	public ActionCommand getAcceptCmd() {
		return acceptCmd;
	}
	
	/**
	 * Builds a short tag from the upper-cased platform property. A missing property gives GEN. One
	 * vendor token gives NK-5 or NK-3, depending on whether javax.obex.PasswordAuthentication can
	 * be loaded. Another vendor token takes the first four characters of that vendor's
	 * java-platform property, or otherwise JP-6 or JP<6 depending on whether its flip property
	 * exists. Anything else gives GEN.
	 */
	private static String detectPlatform() {
		String platform = null;
		String deviceTag = null;
		try {
			// A missing property throws on toUpperCase and is caught, which leaves platform null.
			platform = System.getProperty("microedition.platform").toUpperCase();
		} catch (Exception ex) {}
		
		if (platform != null) {
			if (platform.indexOf("NOKIA") > -1) {
				try {
					Class.forName("javax.obex.PasswordAuthentication");
					
					deviceTag = "NK-5";
				} catch (Exception ex) {
					deviceTag = "NK-3"; 
				}
			} else if (platform.indexOf("SONYERICSSON") > -1) {
				platform = System.getProperty("com.sonyericsson.java.platform");
				if ((platform != null) && (platform.length() > 0)) {
					deviceTag = platform.toUpperCase().substring(0, 4);
				} else {
					platform = System.getProperty("com.sonyericsson.flipopen");
					if ((platform != null) && (platform.length() > 0)) {
						deviceTag = "JP-6";
					} else {
						deviceTag = "JP<6";
					}
				}
			} else {
				deviceTag = "GEN";
			}
		} else {
			deviceTag = "GEN"; 
		}
		
		return deviceTag;
	}
}
