/*
 * Builds a text screen for a status code, or for a given title and content, chooses which commands
 * it offers, and routes each command to the next screen. A constructor stores mode, code and
 * placeholder params, and then initView records the screen to return to and calls one build method
 * for the mode. Each build method expands placeholders, scans the text with extractLinks, appends
 * the text, adds commands, sets the title and makes this form its own listener. commandAction
 * often opens a further DetailForm, such as the explanation or the support prompt, and passes
 * itself as that form's return screen. lookupText is a static code-to-title table that
 * buildMessage also uses.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * DetailForm is the class for screens that show error/status messages, help, support prompts and other text content.
 * It is a subclass of Form that predefines the commands associated with standard behaviors for these various modes.
 */

public final class DetailForm extends Form implements CommandListener {

	/**
	 * Values for mode, given by the constructor caller and dispatched in initView.
	 */
	private static final int INFO_MODE=0;
	private static final int CONFIG_DEVICE_MODE=1;
	private static final int CALL_SUPPORT_MODE=2;
	private static final int INFO_SEND_MODE=3;
	private static final int CONTENT_MODE=4;
	
	/**
	 * Values for the local buttonMode in buildMessage, which picks the command set. They overlap
	 * the mode values numerically, but they are only ever compared against buttonMode.
	 */
	private static final int ERROR_MODE=0;
	private static final int BLOCK_MODE=1;
	private static final int INFO_CALL_MODE=2;
	private static final int INFO_CALLBACK_MODE=3;
	private static final int INFO_TIMEOUT_MODE=4;
	private static final int STALE_MODE=5;
	private static final int NEEDS_SETUP_MODE=6;
	private static final int DEVICE_HELP_MODE=7;
	private static final int BAD_PASSWORD_MODE=8;
	private static final int BAD_NUMBER_MODE=9;
	private static final int NO_URL_MODE=10;
	private static final int INFO_INTERNET_MODE=11;
	
	/**
	 * These commands are static and shared by every DetailForm. commandAction tells them apart by
	 * object identity, not by label, so several can share one label (cmdSupport and
	 * cmdCallSupport both use supportLabel) and still act differently.
	 */
	private static final Command cmdResolve = new Command(AppStrings.resolveLabel, Command.SCREEN,1);
	private static final Command cmdSupport = new Command(AppStrings.supportLabel, Command.SCREEN,1);
	private static final Command cmdCallSupport = new Command(AppStrings.supportLabel, Command.SCREEN,1);
	private static final Command cmdRetry = new Command(AppStrings.retryLabel, Command.SCREEN,1);
	private static final Command cmdCall = new Command(AppStrings.callLabel, Command.SCREEN,1);
	private static final Command cmdActivate = new Command(AppStrings.connectLabel, Command.SCREEN,1);
	private static final Command cmdCorrectPassword = new Command(AppStrings.continueLabel, Command.SCREEN,1);
	/**
	 * cmdContinue, cmdCorrectSettings and cmdCorrectPassword share continueLabel but are handled
	 * by different branches in commandAction.
	 */
	private static final Command cmdContinue = new Command(AppStrings.continueLabel, Command.SCREEN,2);
	private static final Command cmdCorrectSettings = new Command(AppStrings.continueLabel, Command.SCREEN,2);
	private static final Command cmdBack = new Command(AppStrings.backLabel, Command.BACK,2);
	private static final Command cmdClose = new Command(AppStrings.cancelLabel, Command.BACK,2);
	private static final Command cmdOk = new Command(AppStrings.okLabel, Command.OK,1);
	private static final Command cmdLinks = new Command(AppStrings.linksLabel, Command.SCREEN,3);
	private static final Command cmdConfigure = new Command(AppStrings.configureLabel, Command.SCREEN,3);
	
	/**
	 * Shared instance used for makeCall and activateDevice; display and sync calls go through
	 * static members of Visto instead.
	 */
	private Visto visto = Visto.getInstance();
	/**
	 * Screen shown by Back, Close, Ok and plain Continue. initView sets it first, and
	 * setPreviousScreen may replace it later.
	 */
	private Displayable previousScreen;
	
	private int mode;
	/**
	 * Stays -1 for forms built from a title and content; the code-based builders and commandAction
	 * read it.
	 */
	private int code = -1;
	/**
	 * Placeholder values handed to Util.expandPlaceholders; null unless the three-argument int
	 * constructor supplies them.
	 */
	private Hashtable params = null;
	private String title;
	private String content;
	
	/**
	 * Set from outside the class. When true, Continue opens the StatusScreen's selected item
	 * instead of going back.
	 */
	public boolean retryEnabled;
	/**
	 * Rows found by the most recent extractLinks call, handed to LinkMenu by the Links command.
	 */
	private Vector links = null;
	
	/**
	 * Same as the three-argument form, with no placeholder params.
	 */
	public DetailForm(int _mode,int _code) {
		this(_mode,_code,null);
	}
	
	public DetailForm(int _mode,int _code, Hashtable _params) {
		// Form needs a title at construction; the build method sets the real one once it is known.
		super("");
		mode = _mode;
		code = _code;
		params = _params;
		// Must run last, because the build methods read mode, code and params.
		initView();
	}
	
	public DetailForm(int _mode,String _title, String _content) {
		super("");
		mode = _mode;
		title = _title;
		content = _content;
		// Must run after title and content are stored, since buildContent reads both.
		initView();
	}
	
	/**
	 * Maps a status code to a screen title. Unknown codes fall back to errorTitle. 160 depends on
	 * the current SyncSettings roaming flag, and 502 and 503 share a title.
	 */
	public static String lookupText(int code) {
		String result = null;
		switch(code) {
			case 101:
				result = AppStrings.cannotConnectTitle;
				break;
			case 102:
				result = AppStrings.credentialsFailedTitle;
				break;
			case 103:
				result = AppStrings.accountSuspendedTitle;
				break;
			case 104:
				result = AppStrings.forbiddenTitle;
				break;
			case 105:
				result = AppStrings.updateRequiredTitle;
				break;
			case 106:
				result = AppStrings.securityLockoutTitle;
				break;
			case 107:
				result = AppStrings.serviceUnavailableTitle;
				break;
			case 108:
				result = AppStrings.serviceNotRespondingTitle;
				break;
			case 110:
				result = AppStrings.activationRequiredTitle;
				break;
			case 111:
				result = AppStrings.identificationFailedTitle;
				break;
			case 112:
				result = AppStrings.identificationFailedDetailTitle;
				break;
			case 151:
				result = AppStrings.authFailedTitle;
				break;
			case 152:
				result = AppStrings.invalidRequestTitle;
				break;
			case 153:
				result = AppStrings.lockoutTitle;
				break;
			case 154:
				result = AppStrings.notActivatedTitle;
				break;
			case 155:
				result = AppStrings.forbiddenAltTitle;
				break;
			case 156:
				result = AppStrings.suspendedTitle;
				break;
			case 157:
				result = AppStrings.updateRequiredAltTitle;
				break;
			case 158:
				result = AppStrings.timeoutTitle;
				break;
			case 159:
				result = AppStrings.authFailedAltTitle;
				break;
			case 160:
				// Read on every call, so the title follows the roaming flag at the moment the form
				// is built.
				if (SyncSettings.getInstance().roaming)
					result = AppStrings.roamingTitle;
				else
					result = AppStrings.pleaseWaitMessage;
				break;
			case 162:
				result = AppStrings.networkAccessDeniedTitle;
				break;
			case 163:
				result = AppStrings.connectionErrorTitle;
				break;				
			case 301:
				result = AppStrings.usernameRequiredTitle;
				break;
			case 302:
				result = AppStrings.passwordRequiredTitle;
				break;
			case 370:
				result = AppStrings.outOfRangeTitle;
				break;
			case 371:
				result = AppStrings.deviceLimitationTitle;
				break;
			case 392:
				result = AppStrings.emailAddressRequiredTitle;
				break;
			case 394:
				result = AppStrings.passwordRequiredTitle;
				break;
			case 401:
				result = AppStrings.sendFailedTitle;
				break;
			case 402:
				result = AppStrings.itemNotFoundTitle;
				break;
			case 501:
				result = AppStrings.authFailedThirdTitle;
				break;
			case 502:
			case 503:
				result = AppStrings.notRespondingTitle;
				break;
			case 504:
				result = AppStrings.furtherSetupTitle;
				break;
			case 511:
				result = AppStrings.updatesUnavailableTitle;
				break;
			case 512:
				result = AppStrings.updatesUnavailableVmesTitle;
				break;
			case 521:
				result = AppStrings.serverUnavailableTitle;
				break;
			case 522:
				result = AppStrings.serverUnavailableAltTitle;
				break;
			case 523:
				result = AppStrings.updatesUnavailableContactsTitle;
				break;
			case 524:
				result = AppStrings.updatesUnavailableOutlookTitle;
				break;
			case 531:
				result = AppStrings.versionIncompatibleTitle;
				break;
			case 902:
				result = AppStrings.authRequiredTitle;
				break;
			default:
				result = AppStrings.errorTitle;
		}			
		return result;
	}
	
	/**
	 * A null argument sends Back to the StatusScreen instance instead of a given screen.
	 */
	public final void setPreviousScreen(Displayable previousScreen) {
		if (null == previousScreen)
			this.previousScreen = StatusScreen.getInstance();
		else
			this.previousScreen = previousScreen;
	}
	
	/**
	 * Handles the commands added to this form.
	 */
	public final void commandAction(Command c,Displayable d) {
		// Commands are matched by reference, and the first matching branch wins. The retryEnabled
		// branch for cmdContinue must stay ahead of the generic back branch.
		if (c==cmdResolve) {
			// Code 503 goes straight to mailbox editing and returns to this form's previous
			// screen. Any other code opens a CONFIG_DEVICE_MODE form with the same code, whose
			// buildExplanation shows longer guidance; for example, code 101 gives
			// browserTestMessage.
			if (code == 503) {
				// edit mailbox details
				StatusScreen screen = StatusScreen.getInstance();
				screen.editMailbox(previousScreen);				
			}
			else {
				DetailForm form = new DetailForm(CONFIG_DEVICE_MODE,code);
				form.setPreviousScreen(this);
				Visto.myDisplay.setCurrent(form);
			}
		}
		else if (c==cmdSupport) {
			// CALL_SUPPORT_MODE builds a prompt that checks the account type: VMES accounts get
			// only Back, while others also get Call.
			DetailForm detailsForm = new DetailForm(CALL_SUPPORT_MODE,0);
			detailsForm.setPreviousScreen(this);
			Visto.myDisplay.setCurrent(detailsForm);
		}
		else if (c==cmdCallSupport) {
			// INFO_SEND_MODE passes true to buildPrompt, which skips the account-type check, so
			// this prompt offers Call and Back.
			DetailForm detailsForm = new DetailForm(INFO_SEND_MODE,0);
			detailsForm.setPreviousScreen(this);
			Visto.myDisplay.setCurrent(detailsForm);
		}
		else if (c==cmdRetry) {
			Visto.startSync(false,null);
		}
		else if (c==cmdCall) {
			// Dials AppStrings.tollFreeSupportNumber through the shared Visto instance.
			visto.makeCall(AppStrings.tollFreeSupportNumber);
		}
		else if (c==cmdActivate) {
			visto.activateDevice();
		}
		else if (c==cmdCorrectSettings) {
			// show the settings form and let the user try to correct settings
			SettingsForm setForm=new SettingsForm(true,code);
			setForm.show();
		}
		else if (c==cmdCorrectPassword) {
			// show the settings form and let the user try to correct settings
			SettingsForm setForm=new SettingsForm(true,code);
			setForm.show();
		}
		else if (c==cmdContinue && retryEnabled) {
			// Reached only when retryEnabled is set; otherwise cmdContinue falls through to the
			// next branch and acts as Back.
			StatusScreen screen=StatusScreen.getInstance();
			screen.openSelectedItem();
		}
		else if (c==cmdContinue || c==cmdBack||c==cmdClose || c==cmdOk) {
			// Returns to the screen chosen in initView or in setPreviousScreen.
			Visto.myDisplay.setCurrent(previousScreen);
		}
		else if (c==cmdBack) {
				Visto.myDisplay.setCurrent(previousScreen);
		}
		else if (c==cmdLinks) {
			// Lists the WEB and PHONE rows collected by the last extractLinks call.
			LinkMenu form = new LinkMenu(links);
			form.showList();
		}
		else if (c==cmdConfigure) {
			// edit mailbox details
			StatusScreen screen = StatusScreen.getInstance();
			screen.editMailbox(previousScreen);				
		}
	}
	
	private void initView() {
		// see what we were looking at before this
		previousScreen = Visto.myDisplay.getCurrent();
		// A DetailForm opened from another DetailForm would otherwise send Back to that form.
		// Swapping in StatusScreen keeps Back from walking through a chain of message screens,
		// although commandAction's own setPreviousScreen(this) calls still override it afterwards.
		if (previousScreen instanceof DetailForm)
			previousScreen = StatusScreen.getInstance();
		// Any other mode builds nothing, leaving an empty, untitled form with no commands and no
		// listener.
		switch(mode) {
			case INFO_MODE:
				buildMessage();
				break;
			case CONFIG_DEVICE_MODE:
				buildExplanation();
				break;
			case CALL_SUPPORT_MODE:
				buildPrompt(false);
				break;
			case INFO_SEND_MODE:
				buildPrompt(true);
				break;
			case CONTENT_MODE:
				buildContent();			
				break;	
			default:
				break;
		}
	}
		
	/**
	 * Builds the message screen for code: the title comes from lookupText, the body from the
	 * switch below, and the commands from buttonMode. For example, code 158 gives
	 * authTimeoutMessage with Retry and Close, while code 102 gives Resolve and Continue
	 * (cmdCorrectSettings) and sends Back to StatusScreen. Codes not in the switch keep an empty
	 * message and the default NEEDS_SETUP_MODE, so they show only Close.
	 */
	private void buildMessage() {
		
		String message = "";
		int buttonMode=NEEDS_SETUP_MODE;
		
		String title = DetailForm.lookupText(code);
		
		// Passed to UiUtil.appendText unchanged; nothing in this method alters it.
		int displayItems=0;		
		switch(code) {
			// TIME OUT ERRORS
			case 158:
				message = AppStrings.authTimeoutMessage;
				buttonMode=INFO_TIMEOUT_MODE;
				break;
			
			// BAD CREDENTIALS
			case 151:
				message = AppStrings.loginCredentialsFailedMessage;
				buttonMode=BAD_PASSWORD_MODE;
				break;
			case 159:
				message = AppStrings.mobileOrPasswordRejectedMessage;
				buttonMode=BAD_NUMBER_MODE;
				break;	
			case 102:
				message = AppStrings.passwordNotAcceptedMessage;
				buttonMode=BAD_NUMBER_MODE;
				// setPreviousScreen(null) in these cases makes Back, Close and Continue land on
				// StatusScreen rather than on the screen that was showing.
				setPreviousScreen(null);
				break;
			case 111:
				message = AppStrings.deviceNotRecognizedMessage;
				buttonMode=ERROR_MODE;
				setPreviousScreen(null);
				break;
			case 112:
				message = AppStrings.mobileNumberNotRecognizedMessage;
				buttonMode=BAD_NUMBER_MODE;
				setPreviousScreen(null);
				break;	
			case 302:
				message = AppStrings.accountPasswordRequiredMessage;
				buttonMode=ERROR_MODE;
				break;
			case 301:
				message = AppStrings.usernameRequiredMessage;
				buttonMode=NO_URL_MODE;
				break;
			case 394:
				message = AppStrings.mailboxPasswordRequiredMessage;
				buttonMode=NO_URL_MODE;
				break;
					
			//MISSING CREDENTIALS			
			case 154:
				message = AppStrings.activationRequiredToUseMessage;
				buttonMode=STALE_MODE;
				break;			
			case 110:
				message = AppStrings.accountNotActivatedMessage;
				buttonMode=ERROR_MODE;
				setPreviousScreen(null);
				break;
			case 107:
				message = AppStrings.activateLaterMessage;
				buttonMode=INFO_CALL_MODE;
				setPreviousScreen(null);
				break;
			case 108:
				message = AppStrings.activateLaterRetryMessage;
				buttonMode=ERROR_MODE;
				setPreviousScreen(null);
				break;	
			case 371:
				message = AppStrings.mailboxDeviceLimitMessage;
				buttonMode=ERROR_MODE;
				setPreviousScreen(null);
				break;	
		
			// SUBSCRIPTION PROBLEM		
			case 155:
				message = AppStrings.noClientSubscriptionMessage;
				buttonMode=BLOCK_MODE;
				break;
			case 103:
				message = AppStrings.subscriptionProblemActivationMessage;
				buttonMode=INFO_CALL_MODE;
				setPreviousScreen(null);
				break;
			case 156:
				message = AppStrings.subscriptionAuthProblemMessage;
				buttonMode=BLOCK_MODE;
				break;
			case 106:
				message = AppStrings.maxLoginAttemptsMessage;
				buttonMode=INFO_CALL_MODE;
				setPreviousScreen(null);
				break;
			case 153:
				message = AppStrings.maxLoginAttemptsAltMessage;
				buttonMode=BLOCK_MODE;
				break;
			case 104:
				message = AppStrings.subscriptionTypeUnsupportedMessage;
				buttonMode=INFO_CALL_MODE;
				setPreviousScreen(null);
				break;			
			
			//UPGRADE NEEDED
			case 105:
				message = AppStrings.clientIncompatibleMessage;
				buttonMode=ERROR_MODE;
				setPreviousScreen(null);
				break;
			case 157:
				message = AppStrings.clientIncompatibleAltMessage;
				buttonMode=ERROR_MODE;
				break;
			case 531:
				message = AppStrings.componentUpgradeRequiredMessage;
				buttonMode=ERROR_MODE;
				break;	
			
			//CLIENT CONFIGURATION
			case 152:
				message = AppStrings.versionAuthProblemMessage;
				buttonMode=ERROR_MODE;
				break;			
			case 201:
				message = AppStrings.internalErrorConfigReadMessage;
				break;
			case 202:
				message = AppStrings.internalErrorConfigUpdateMessage;
				break;			
			case 304:
				message = AppStrings.autoSyncSmsAddressMessage;
				break;
			case 391:
				message = AppStrings.enterInformationMessage;
				buttonMode=DEVICE_HELP_MODE;
				break;
			case 392:
				message = AppStrings.invalidEmailAddressMessage;
				buttonMode=DEVICE_HELP_MODE;
				break;
			case 504:
				message = AppStrings.outlookNotesInstructionsSent;
				buttonMode=ERROR_MODE;
				break;
			case 511:
				message = AppStrings.localInfoStaleDacMessage;
				buttonMode=ERROR_MODE;
				break;
			case 512:
				message = AppStrings.localInfoStaleVmesMessage;
				buttonMode=ERROR_MODE;
				break;
			case 521:
				message = AppStrings.exchangeDominoUnreachableMessage;
				buttonMode=ERROR_MODE;
				break;
			case 522:
				message = AppStrings.credentialsFailedSyncMessage;
				buttonMode=ERROR_MODE;
				break;
			case 523:
				message = AppStrings.contactsDataUnavailableMessage;
				buttonMode=ERROR_MODE;
				break;
			case 524:
				message = AppStrings.outlookNotRunningMessage;
				buttonMode=ERROR_MODE;
				break;
				
			
			// LOCAL DATA PROBLEM	
			case 221:
				message = AppStrings.internalErrorReadEmailMessage;
				break;
			case 222:
				message = AppStrings.internalErrorSendEmailMessage;
				break;
			case 223:
				message = AppStrings.internalErrorUpdateEmailMessage;
				break;
			case 224:
				message = AppStrings.internalErrorDeleteEmailMessage;
				break;
			case 231:
				message = AppStrings.internalErrorFetchEmailMessage;
				break;
			case 241:
				message = AppStrings.internalErrorReadAppointmentsMessage;
				break;
			case 242:
				message = AppStrings.internalErrorSaveAppointmentMessage;
				break;
			case 243:
				message = AppStrings.internalErrorUpdateAppointmentMessage;
				break;
			case 244:
				message = AppStrings.internalErrorDeleteAppointmentMessage;
				break;
			case 251:
				message = AppStrings.internalErrorReadContactsMessage;
				break;
			case 370:
				message = AppStrings.invalidNumberRangeMessage;
				break;
			case 252:
				message = AppStrings.internalErrorSaveContactMessage;
				break;
			case 253:
				message = AppStrings.internalErrorUpdateContactMessage;
				break;
			case 254:
				message = AppStrings.internalErrorDeleteContactMessage;
				break;
			case 261:
				message = AppStrings.internalErrorResetAccountMessage;
				break;
			case 262:
				message = AppStrings.internalErrorDbRepairMessage;
				break;	
			
			// SYSTEM ERRORS
			case 290:
			case 291:
			case 292:
			case 293:
			case 294:
				message = AppStrings.internalErrorGeneralMessage;
				break;
			case 101:
				message = AppStrings.cannotConnectMessage;
				buttonMode=ERROR_MODE;
				setPreviousScreen(null);
				break;
			case 402:
				message = AppStrings.attachmentsNotFoundMessage;
				buttonMode=DEVICE_HELP_MODE;
				break;	
			case 501:
				message = AppStrings.internetMailErrorMessage;
				buttonMode=INFO_INTERNET_MODE;
				break;
			case 502:
			case 503:
				message = AppStrings.internetMailNotRespondingMessage;
				buttonMode=ERROR_MODE;
				break;
			case 401:
				message = AppStrings.replyNotSentMessage;
				buttonMode=DEVICE_HELP_MODE;
				break;
			case 162:
				message = AppStrings.networkSettingBlockingMessage;
				buttonMode=NEEDS_SETUP_MODE;
				break;
			case 163:
				message = AppStrings.connectionNotEstablishedMessage;
				buttonMode=NEEDS_SETUP_MODE;
				break;
			case 100:
				message = AppStrings.unknownErrorMessage;
				break;
			case 341:
				message = AppStrings.appointmentPastMessage;
				break;
			case 342:
				message = AppStrings.endTimeBeforeStartMessage;
				break;
			case 321:
				message = AppStrings.addresseeRequiredMessage;
				break;
			case 322:
				message = AppStrings.noEmailAddressContactMessage;
				break;
			case 323:
				message = AppStrings.editToSubjectNotSupportedMessage;
				break;
			case 351:
				message = AppStrings.contactNameRequiredMessage;
				break;
			case 352:
				message = AppStrings.maxContactsReachedMessage;
				break;
			case 353:
				message = AppStrings.senderContactNotFoundMessage;
				break;
			case 354:
				message = AppStrings.senderNoPhoneNumbersMessage;
				break;
			case 361:
				message = AppStrings.cannotSpeedDialMessage;
				break;
			case 362:
				message = AppStrings.cannotOpenLinkMessage;
				break;				
		}
		
		// extractLinks is called here only to collect links and add the Links command. Its
		// returned text, with tel: entries removed, is dropped, so result is appended as expanded.
		String result = Util.expandPlaceholders(message,params);
		extractLinks(result);
		
		UiUtil.appendText(this,result,displayItems,UiUtil.getFontMedium());
		
		// Resolve, added in ERROR_MODE and BAD_NUMBER_MODE, opens the longer explanation for the
		// same code through commandAction.
		switch(buttonMode) {
			case ERROR_MODE:
				addCommand(cmdResolve);
				addCommand(cmdContinue);
				break;
			case BAD_PASSWORD_MODE:
				addCommand(cmdCorrectPassword);
				addCommand(cmdClose);
				break;
			case BAD_NUMBER_MODE:
				addCommand(cmdResolve);
				addCommand(cmdCorrectSettings);
				break;
			case INFO_CALLBACK_MODE:
				addCommand(cmdCallSupport);
				addCommand(cmdCorrectSettings);
				break;
			case INFO_TIMEOUT_MODE:
				addCommand(cmdRetry);
				addCommand(cmdClose);
				break;
			case DEVICE_HELP_MODE:
				addCommand(cmdOk);
				break;
			case BLOCK_MODE:
				addCommand(cmdSupport);
				addCommand(cmdContinue);
				break;
			case INFO_CALL_MODE:
				addCommand(cmdCallSupport);
				addCommand(cmdContinue);
				break;
			case NEEDS_SETUP_MODE:
				addCommand(cmdClose);
				break;	
			case INFO_INTERNET_MODE:
				addCommand(cmdConfigure);
				addCommand(cmdContinue);
				break;
			case NO_URL_MODE:
				addCommand(cmdContinue);
				break;
			case STALE_MODE:
				addCommand(cmdActivate);
				addCommand(cmdClose);
				break;
				
		}		
		setTitle(title);
		// Because the form is its own listener, the shared static commands act on this instance's
		// code, links and previousScreen.
		this.setCommandListener(this);
	}
	
	/**
	 * Builds the longer guidance screen reached through Resolve, with its own title and message
	 * for each code and always Support and Back. Codes not listed leave both title and message
	 * empty. For 521, 523 and 531 the text depends on whether Visto.config.accountType is exactly
	 * VMES, and calling equals on the literal also gives false when the account type is null.
	 */
	private void buildExplanation() {
		// Passed to UiUtil.appendText as 0 and never changed.
		int type = 0;
		String message="";
		String title="";
		
		String server=Visto.config.accountType;
		
		boolean vmes = false;
		
		if ("VMES".equals(server))
			vmes = true;
		
		switch(code) {
			case 101:
				title=AppStrings.cannotConnectTitle;
				message=AppStrings.browserTestMessage;
				break;
			case 102:
				title=AppStrings.credentialsFailedTitle;
				message=AppStrings.passwordEmailedHintMessage;
				break;
			case 159:
				title=AppStrings.authFailedAltTitle;
				message=AppStrings.radiusAuthErrorMessage;
				break;
			case 105:
				title=AppStrings.updateRequiredTitle;
				message=AppStrings.upgradeViaBrowserMessage;
				break;
			case 157:
				title=AppStrings.updateRequiredAltTitle;
				message=AppStrings.upgradeViaBrowserAlt2Message;
				break;
			case 152:
				title=AppStrings.invalidRequestTitle;
				message=AppStrings.upgradeViaBrowserAltMessage;
				break;
			case 110:
				title=AppStrings.activationRequiredTitle;
				message=AppStrings.activationInstructionsMessage;
				break;
			case 111:
				title=AppStrings.identificationFailedTitle;
				message=AppStrings.simCardIdentificationMessage;
				break;
			case 112:
				title=AppStrings.identificationFailedDetailTitle;
				message=AppStrings.subscriptionProvisioningMessage;
				break;
			case 302:
				title=AppStrings.passwordRequiredTitle;
				message=AppStrings.forgotPasswordMessage;
				break;
			case 108:
				title=AppStrings.serviceNotRespondingTitle;
				message=AppStrings.serviceNotRespondingDetail;
				break;
			case 502:
			case 503:
				title = AppStrings.notRespondingTitle;
				message=AppStrings.internetMailNotRespondingReasons;
				break;
			case 371:
				title = AppStrings.deviceLimitationTitle;
				message = AppStrings.mailboxTotalLimitMessage;
				break;
			case 504:
				title=AppStrings.furtherSetupTitle;
				message=AppStrings.dacSetupCompletionMessage;
				break;
			case 511:
				title = AppStrings.updatesUnavailableTitle;
				message = AppStrings.dacUnavailableReasonsMessage;
				break;
			case 512:
				title = AppStrings.updatesUnavailableVmesTitle;
				message = AppStrings.vmesUnavailableReasonsMessage;
				break;
			case 521:
				title = AppStrings.serverUnavailableTitle;
				if (vmes)
					message = AppStrings.exchangeDominoScheduledReasonsMessage;
				else
					message = AppStrings.exchangeDominoUnavailableReasonsMessage;
				break;
			case 522:
				title = AppStrings.serverUnavailableAltTitle;
				message = AppStrings.credentialsFixStepsMessage;
				break;
			case 523:
				title = AppStrings.updatesUnavailableContactsTitle;
				if (vmes)
					message = AppStrings.inotesTemplateModifiedMessage;				
				else
					message = AppStrings.notesDelegateContactsMessage;
				break;
			case 524:
				title = AppStrings.updatesUnavailableOutlookTitle;
				message = AppStrings.sohoModeMessage;
				break;
			case 531:
				title = AppStrings.versionIncompatibleTitle;
				if (vmes)
					message = AppStrings.versionIncompatibleVmesMessage;
				else
					message = AppStrings.deviceSoftwareIncompatibleMessage;
				break;
		}	
		
		String result = Util.expandPlaceholders(message,params);
			
		// Unlike the other builders, this one displays the text returned by extractLinks, so tel:
		// entries are cut from what is shown but are still listed under Links.
		UiUtil.appendText(this,extractLinks(result),type,UiUtil.getFontMedium());
		
		// Support opens the CALL_SUPPORT_MODE prompt with this form as its return screen.
		addCommand(cmdSupport);
		addCommand(cmdBack);

		setTitle(title);
		this.setCommandListener(this);
	}	
	
	/**
	 * Builds the contact-support prompt. When vmesCustomer is false the account type decides: null
	 * or empty counts as VMPE, and only VMES gives the company-admin message with Back alone.
	 * Every other case, including vmesCustomer true, shows the support-hours message with Call and
	 * Back.
	 */
	private void buildPrompt(boolean vmesCustomer) {
		String message="";
		
		boolean vmes = false;
		
		if (!vmesCustomer) {
			String server=Visto.config.accountType;
			if(null==server || 0==server.length())
				server="VMPE";
			vmes = (server.equals("VMES"));			
		}
		
		if (vmes) {
			message=AppStrings.contactCompanyAdminMessage;
			addCommand(cmdBack);
		}
		else {
			message=AppStrings.callSupportHoursMessage;
			addCommand(cmdCall);
			addCommand(cmdBack);
		}
		
		String result = Util.expandPlaceholders(message,params);
		// The return value is discarded, as in buildMessage; only the collected links and the
		// Links command are kept.
		extractLinks(result);
			
		UiUtil.appendText(this,result,0,UiUtil.getFontMedium());
		
		setTitle(AppStrings.contactSupportLabel);
		this.setCommandListener(this);
	}	
	
	/**
	 * Shows caller-supplied content with only Ok, which returns to the previous screen. It needs
	 * content and title from the string constructor, because the int constructors leave both null.
	 */
	private void buildContent() {
		addCommand(cmdOk);
		String result = Util.expandPlaceholders(content,params);	
		UiUtil.appendText(this,result,0,UiUtil.getFontMedium());
		setTitle(title);
		this.setCommandListener(this);
	}
	
	private String extractLinks(String text) {
		// Replaced on every call, so only links from the latest text remain.
		links = new Vector();
		
		int position = 0;
		int nextPos = 0;
		
		// first find any http links
		while ((nextPos = text.indexOf("http://",position)) != -1) {
			int endPos = nextPos;
			// Moving past the 7-character prefix makes the next indexOf find only a later match,
			// so the loop ends.
			position = nextPos+7;
			while (endPos < text.length()) {
				char c = text.charAt(endPos);
				if (c == ' ' || c == '\n' || c == '\r' || c == '>' || c== ']')
					break;
				else
					endPos++;
			}
			String url=null;
			if ((url = text.substring(nextPos,endPos)) != null) {
				ListRow item = new ListRow("WEB",url,null);
				links.addElement(item);
			}
		}
		
		// then find any https links
		position = 0;
		nextPos = 0;
		while ((nextPos = text.indexOf("https://",position)) != -1) {
			int endPos = nextPos;
			position = nextPos+8;
			while (endPos < text.length()) {
				char c = text.charAt(endPos);
				if (c == ' ' || c == '\n' || c == '\r' || c == '>' || c== ']')
					break;
				else
					endPos++;
			}
			String url=null;
			if ((url = text.substring(nextPos,endPos)) != null) {
				ListRow item = new ListRow("WEB",url,null);
				links.addElement(item);
			}
		}
		
		// finally collect any tel: links and remove them from the text
		position = 0;
		nextPos = 0;
		while ((nextPos = text.indexOf("tel:",position)) != -1) {
			int endPos = nextPos;
			position = nextPos;
			while (endPos < text.length()) {
				char c = text.charAt(endPos);
				if (c == ' ' || c == '\n' || c == '\r' || c == '>' ||  c== ']')
					break;
				else
					endPos++;
			}
			String number=null;
			if ((number = text.substring(nextPos,endPos)) != null) {
				// The stored number keeps its tel: prefix, because the substring starts at the
				// match.
				ListRow item = new ListRow("PHONE",number,null);
				links.addElement(item);
			}
			String beginning = text.substring(0,nextPos);
			String end = text.substring(endPos);
			// The text shrinks here, so the scan goes on where the removed link began.
			text = beginning+end;
		}
		
		if (links != null && links.size() > 0) {
			addCommand(cmdLinks);
		}
		return text;		
	}	
}
