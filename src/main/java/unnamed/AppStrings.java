/*
 * Holds the application's user-visible text as public static String fields and a few String arrays
 * on one final class, and other code reads them by name, such as AppStrings.sendLabel. No method
 * here formats, joins or substitutes anything. Many entries are fragments with their own boundary
 * spaces or newlines, singular and plural pairs picked by a count, or templates that carry
 * <%NAME%> tokens as literal text. Because no field is final, none is a compile-time constant:
 * other classes read the current value at run time instead of an inlined copy, and any code may
 * assign a new value that every later read then sees. The class has no declared constructor, so
 * the implicit public one exists, but every member is static.
 */
package unnamed;

/**************************************************************
 
User visible strings
                                  
**************************************************************/

final public class  AppStrings 
{
	// Locale string = "language" "_" "country"
	public static String localeTag = "en_US"; 
	/**
	 * In java.text.SimpleDateFormat pattern syntax, "dd/MM" gives a two-digit day, a slash and a
	 * two-digit month, with no year or time: the seventh of March becomes "07/03". The day comes
	 * first, so swapping the order here changes every date formatted with this field without
	 * touching its callers.
	 */
	public static String dateFormatPattern = "dd/MM";
	
	// Default folder names translations
	public static String inboxFolderName = "Inbox";
	/**
	 * Each default folder name is its own field, so translating one leaves the others as they are.
	 */
	public static String outboxFolderName = "Outbox";
	public static String sentFolderName = "Sent";
	/**
	 * Only a display name. The drafts messages further down, such as saveDraftConfirm,
	 * moveToDraftsLabel and draftSavedMessage, spell the word in their own literals, so renaming
	 * the folder here does not reword them.
	 */
	public static String draftsFolderName = "Drafts";
	
	// Product strings
	public static String productName = "Orbix";
	/**
	 * The product name variants are separate literals. Many later messages, such as helpTitle,
	 * ispNotSupportedMessage and accountChangedTermsMessage, also spell the name out instead of
	 * using the <%PROD%> token, so a rename must touch those strings as well as these fields.
	 */
	public static String productNameMobile = "Orbix Go";
	public static String productNameByVendor = "Orbix Go by Orbix";
	public static String copyrightNotice = "Copyright \u00a9 1996-2006";
	public static String rightsReservedNotice = "Orbix Corp. All rights reserved.";
	/**
	 * A multi-line block in a single string: each "\n\n" leaves a blank line between entries, so
	 * the whole block can go into one text area without any extra joining.
	 */
	public static String supportContactInfo = "Support:\nEmail: support@orbix.example\n\nWeb: www.orbix.example/support\n\nPhone: +1 (555) 010 0199";
	public static String deactivateConfirmMessage = "Are you sure you want to deactivate Orbix on this device? All email, calendar and contacts data will be erased. This command cannot be undone.";
	/**
	 * Ends in a space, so a word can be appended directly: this prefix followed by helpLabel gives
	 * the product name, one space, then "Help", with no separator added by the caller.
	 */
	public static String productNamePrefix = "Orbix Go ";
	/**
	 * Unlike mobileNumberLabel further down, this label has no trailing colon or space, so code
	 * that puts a value after it must add its own separator.
	 */
	public static String msisdnLabel = "Mobile Number(MSISDN)";
	/**
	 * Digits only, with no spaces or punctuation. supportPhoneDisplay below holds the same kind of
	 * number in a formatted layout. They are independent literals, so changing the support number
	 * means editing both.
	 */
	public static String tollFreeSupportNumber = "18005550199";
	/**
	 * Several later messages carry the tokens <%DAC_NAME%> and <%VMES_SERVER_NAME%> rather than
	 * these words. Nothing in this class links a token to these fields, and
	 * deviceSoftwareIncompatibleMessage also spells "DAC" out once, so that occurrence follows no
	 * field.
	 */
	public static String dacName = "DAC";
	public static String vmesServerName = "VMES";
	/**
	 * companyWebsiteUrl and companyHomepageUrl hold the same text but are separate fields, so a
	 * change to one does not reach code that reads the other.
	 */
	public static String companyWebsiteUrl = "http://www.orbix.example/";
	public static String supportPhoneDisplay = "+1 (555) 010 0199";
	public static String companyHomepageUrl = "http://www.orbix.example/";
	
	// Text for menu strings and labels
	public static String initializingMessage = "Initializing...";
	/**
	 * pleaseWaitAltMessage further down holds the same text and statusPleaseWait holds it without
	 * the ellipsis. Each is a separate field, so keep them in step by hand.
	 */
	public static String pleaseWaitMessage = "Please wait...";
	public static String selectLabel = "Select";
	public static String exitLabel = "Exit";
	public static String newMessageLabel = "New Message";
	public static String composeLabel = "Compose";
	public static String emailLabel = "Email";
	public static String calendarLabel = "Calendar";
	public static String contactsLabel = "Contacts";
	public static String statusLabel = "Status";
	public static String settingsLabel = "Settings";
	public static String helpLabel = "Help";
	public static String aboutLabel = "About";
	public static String readLabel = "Read";
	public static String replyLabel = "Reply";
	public static String attachmentsLabel = "Attachments";
	public static String deleteLabel = "Delete";
	public static String restoreLabel = "Restore";
	public static String deleteMessageLabel = "Delete Message";
	/**
	 * The two delete scopes are plain option texts with no trailing punctuation or space, so they
	 * can stand alone as list entries.
	 */
	public static String fromPhoneOnlyOption = "From phone only";
	public static String fromPhoneAndServerOption = "From phone and server";
	public static String moveToDraftsLabel = "Move to Drafts"; 
	/**
	 * One label covers both directions of the toggle, so it reads the same whether the message is
	 * currently read or unread.
	 */
	public static String markUnreadLabel = "Mark (Un)Read";
	public static String addToContactsLabel = "Add to Contacts"; 
	public static String getMoreLabel = "Get More";
	/**
	 * Its text equals partialPrefix followed by gettingMoreMessage: "Partial: " + "Getting
	 * more..." = "Partial: Getting more...". It is still its own literal, so editing either piece
	 * does not update it.
	 */
	public static String partialGettingMoreMessage  = "Partial: Getting more...";
	public static String addLabel = "Add";
	public static String foldersLabel = "Folders";
	public static String backLabel = "Back";
	public static String doneLabel = "Done";
	public static String sendLabel = "Send";
	public static String cancelLabel = "Cancel";
	public static String nextLabel = "Next";
	public static String yesLabel = "Yes";
	public static String noLabel = "No";
	public static String resolveLabel = "Resolve";
	public static String continueLabel = "Continue";
	public static String supportLabel = "Support";
	public static String callLabel = "Call";
	public static String retryLabel = "Retry";
	public static String contactSupportLabel = "Contact Support";
	public static String saveAsDraftLabel = "Save as Draft";
	public static String lookUpLabel = "Look Up";
	public static String quickMsgLabel = "Quick Msg";
	public static String setImportantLabel = "Set to Important";
	public static String setNormalLabel = "Set to Normal";
	public static String meetingRequestLabel = "Meeting Request";
	/**
	 * The header prefixes end in ": " so a value can follow directly: fromPrefix plus an address
	 * gives "From: " then the address. subjectPrefix is shortened to "Subj: ", so it is not the
	 * same width as the word "Subject".
	 */
	public static String fromPrefix = "From: ";
	public static String toPrefix = "To: ";
	public static String ccPrefix = "Cc: ";
	public static String bccPrefix = "Bcc: ";
	public static String subjectPrefix = "Subj: ";
	public static String bodyPrefix = "Body: ";
	public static String accountPrefix = "Account: ";
	public static String partialPrefix = "Partial: ";
	/**
	 * importancePrefix pairs with the lowercase values below: importancePrefix + highValue gives
	 * "Importance: high". Capitalising highValue or lowValue changes that output.
	 */
	public static String importancePrefix = "Importance: ";
	public static String highValue = "high";
	public static String lowValue = "low";
	/**
	 * whenPrefix and wherePrefix keep the same ": " ending as the mail header prefixes above, so a
	 * time or place string can be appended without a separator.
	 */
	public static String whenPrefix = "When: ";
	public static String wherePrefix = "Where: ";
	public static String okLabel = "OK";
	public static String replyToAllLabel = "Reply to All";
	public static String forwardLabel = "Forward";
	/**
	 * viewHeaderLabel and hideHeaderLabel are the two states of one toggle. Edit them as a pair so
	 * the wording stays parallel.
	 */
	public static String viewHeaderLabel = "View Header";
	public static String hideHeaderLabel = "Hide Header";
	/**
	 * The response labels are bare words. The matching prefixes acceptedPrefix, tentativePrefix
	 * and declinedPrefix further down carry ": " and are separate literals, and rejectLabel has no
	 * prefix counterpart.
	 */
	public static String acceptLabel = "Accept";
	public static String tentativeLabel = "Tentative";
	public static String declineLabel = "Decline";
	public static String rejectLabel = "Reject";
	public static String callSenderLabel = "Call Sender";
	public static String chooseNumberLabel = "Choose Number";
	/**
	 * The contact field labels end in ": " so a field value can be appended directly:
	 * lastNameLabel followed by a value gives "Last Name: " then the value. email2Label and the
	 * other numbered labels put the digit straight after the word, with no space.
	 */
	public static String lastNameLabel = "Last Name: ";
	public static String firstNameLabel = "First Name: ";
	public static String companyLabel = "Company: ";
	public static String titleLabel = "Title: ";
	public static String emailFieldLabel = "Email: ";
	public static String email2Label = "Email2: ";
	public static String email3Label = "Email3: ";
	public static String mobilePhoneLabel = "Mobile Phone: ";
	public static String workPhoneLabel = "Work Phone: ";
	public static String workPhone2Label = "Work Phone2: ";
	public static String homePhoneLabel = "Home Phone: ";
	public static String homePhone2Label = "Home Phone2: ";
	public static String directConnectLabel = "Direct Connect: ";
	public static String pagerLabel = "Pager: ";
	public static String workFaxLabel = "Work Fax: ";
	public static String homeFaxLabel = "Home Fax: ";
	/**
	 * The view, edit, save and delete words here are repeated by the *Alt labels in the
	 * attachments group further down. They are independent fields, so renaming one of them does
	 * not rename the other.
	 */
	public static String viewLabel = "View";
	public static String editLabel = "Edit";
	public static String saveLabel = "Save";
	public static String saveAllLabel = "Save All";
	public static String newContactLabel = "New Contact";
	public static String editContactLabel = "Edit Contact";
	public static String loginLabel = "Login";
	public static String quickMessagesLabel = "Quick Messages";
	public static String signatureLabel = "Signature";
	/**
	 * Two pairs with an ON and an OFF form each: a status line and a matching question. Change
	 * both forms of a pair together so the ON and OFF wording stays parallel.
	 */
	public static String warningMessagesLabel = "Warning Messages";
	public static String warningsOnStatus = "Warning messages are currently ON";
	public static String warningsOffStatus = "Warning messages are currently OFF";
	public static String turnWarningsOnQuestion = "Turn ON warning messages?";
	public static String turnWarningsOffQuestion = "Turn OFF warning messages?";
	/**
	 * The three activation prefixes end in a space, so a name can follow directly: activatePrefix
	 * + productName gives "Activate " and then the name.
	 */
	public static String deactivatePrefix = "Deactivate ";
	public static String activatePrefix = "Activate ";
	public static String activatingPrefix = "Activating ";
	/**
	 * Ends in a space so that version text can be appended with no separator added by the caller.
	 */
	public static String versionPrefix = "Version ";
	public static String useSignatureOption = "Use signature";
	/**
	 * signatureAllMessagesOption and signatureNewMessagesOption are the two scopes offered under
	 * useSignatureOption. The second is shortened to "msgs", so changing one does not keep their
	 * lengths matched.
	 */
	public static String signatureAllMessagesOption = "On all messages";
	public static String signatureNewMessagesOption = "On new msgs only";
	/**
	 * The escaped quotes put the word Edit in double quotes and the "\n" splits the text into two
	 * lines. That Edit is a literal copy of editLabel's text, so renaming editLabel leaves this
	 * hint pointing at the old word.
	 */
	public static String signatureBlankMessage = "Signature is blank.\nSelect \"Edit\" to compose a signature.";
	/**
	 * These prefixes end in ": " so an item title can follow directly: acceptedPrefix + "Team
	 * sync" gives "Accepted: Team sync".
	 */
	public static String acceptedPrefix = "Accepted: ";
	public static String tentativePrefix = "Tentative: ";
	public static String declinedPrefix = "Declined: ";
	/**
	 * Unlike the "Accepted: " style prefixes, "RE:" and "FW:" carry no trailing space, so
	 * replyPrefixRE + "Lunch" gives "RE:Lunch" unless the caller inserts one. replyNotSentMessage
	 * writes "RE:" in its own literal as well.
	 */
	public static String replyPrefixRE = "RE:"; // Prefix for replied messages
	public static String forwardPrefixFW = "FW:"; // Prefix for forwarded messages
	public static String configureLabel = "Configure";
	public static String welcomeTitle = "Welcome";
	public static String welcomeMessage = "Welcome to Orbix Go. Get emails to your phone as soon as they\u2019re sent and backup and synchronize your contacts effortlessly.\n\nSetup your email now?";
	public static String learnMoreLabel = "Learn More";
	public static String setupLabel = "Setup";
	/**
	 * stepLabel and ofLabel hold bare words with no spaces, so a progress line built from them
	 * needs separators from the caller: "Step" + " 2 " + "of" + " 4" gives "Step 2 of 4".
	 */
	public static String stepLabel = "Step";
	public static String ofLabel = "of";
	public static String aboutTitle = "About Orbix Go";
	/**
	 * The quoted 'Setup' and 'Learn More' are literal copies of setupLabel and learnMoreLabel.
	 * Renaming those labels leaves this text naming the old words.
	 */
	public static String aboutSetupText = "To run Orbix Go on your mobile select 'Setup' now. Select 'Learn More' to find out more about the features and benefits of the service.";
	public static String aboutEmailText = "With Orbix Go installed, your email is automatically delivered to your phone, allowing you to read and respond immediately.";
	public static String aboutSyncText = "Everything you do using Orbix Go on your phone is automatically synchronised with your desktop, in real time. You'll never have to synchronise with a cable again!";
	public static String aboutEnterpriseText = "When accessing e-mail from an enterprise server, (Microsoft Exchange or Lotus Domino), your contacts and calendar data is always in sync with your desktop.\nSelect 'Setup' to install Orbix Go now.";
	public static String blankPlaceholder1 = "";
	public static String blankPlaceholder2 = "";
	public static String blankPlaceholder3 = "";
	public static String blankPlaceholder4 = "";
	public static String blankPlaceholder5 = "";
	public static String blankPlaceholder6 = "";
	/**
	 * Has a trailing space, while termsAndConditionsTitle further down holds the same words
	 * without it, so the two are not interchangeable where the space matters.
	 */
	public static String termsAndConditionsLabel = "Terms and Conditions ";
	public static String paymentPlanLabel = "Payment Plan";
	public static String paymentPlanSetTitle = "Payment Plan Set";
	public static String paymentPlanAcceptedMessage = "Your choice of payment plan has been accepted.";
	public static String clickToSubscribeLabel = "Click to subscribe";
	public static String freeTrialOverTitle = "Free trial over";
	public static String freeTrialOverMessage = "Your free trial of Orbix Go has come to an end. Did you like it?\n You can continue to receive your emails on your phone by subscribing to the service. Would you like to subscribe now?";
	/**
	 * The text carries "<CSR number>" without the percent signs used by the <%...%> tokens
	 * elsewhere, so it does not take the same form as <%CSR_NUMBER%> used in other messages.
	 */
	public static String paymentPlanErrorMessage = "An unexpected error occurred when trying to set your payment plan. Please try again later or call <CSR number> for help.";
	public static String subscribeNowLabel = "Subscribe now";
	public static String laterLabel = "Later";
	public static String learnTariffsLabel = "Learn more about tariffs";
	public static String visitSiteLabel = "Go to Orbix site";
	public static String selectTariffMessage = "Please select a tariff";
	/**
	 * Ends in a space so the tariff name can be appended directly.
	 */
	public static String selectedTariffPrefix = "Selected tariff: ";	
	public static String downloadRestFailedMessage = "Failed to download the rest of message.";
	public static String viewEntireMessageTitle = "View Entire Message";
	/**
	 * The prompt ends with "<" and viewEntireMessageSuffix supplies ">.", so a size placed between
	 * them reads like this: prompt + "12K" + suffix ends the sentence with "This message is
	 * <12K>.". Both pieces must be edited together to keep the brackets balanced.
	 */
	public static String viewEntireMessagePrompt = "Would you like to view the entrie message? Long message may take serveral minutes to load. This message is <";
	public static String viewEntireMessageSuffix = ">.";
	/**
	 * The "9K" figure is plain text, not a token, so a different body limit would have to be
	 * written in here by hand. The text also ends in a space, so a following sentence can be
	 * appended directly.
	 */
	public static String messageSizeLimitMessage = "To better manage your phone's memory, <%PROD%> limits each message body to a maximum of 9K ";
	public static String maxTextDeliveredTitle = "Maximum Text Delivered";
	public static String messageClippedMessage = "Message clipped for size. Get rest of message";
	public static String gettingMoreMessage = "Getting more...";
	public static String patentsTitle = "PATENTS";
	
	/**
	 * The continuation lines begin with "\n " so each line after a break starts indented by one
	 * space. The numbers are plain text and nothing reads them as data.
	 */
	public static String patentsText = "Protected by the following Orbix U.S. Patent Nos:\n 6,766,454 6,708,221 6,233,341 6,151,606 6,131,116 6,131,096 6,085,192 6,023,708 5,968,131 5,961,590\n And the following NTP U.S.Patent Nos:\n 5,436,960 5,438,611 5,479,472 5,625,670 5,631,946 5,819,172 6,067,451 6,317,592\n And various other foreign patents.  Other patents pending.";
	/**
	 * mobileNumberLabel, passwordLabel and enterPasswordPrompt end in ": ", so a field value can
	 * follow directly.
	 */
	public static String mobileNumberLabel = "Mobile Number: ";
	public static String passwordLabel = "Password: ";
	public static String enterPasswordPrompt = "Please enter password: ";
	public static String alertOnNewEmailOption = "Alert me when I get a new email or have a calendar appointment.";
	public static String toneLabel = "Tone";
	public static String vibrateLabel = "Vibrate";
	public static String alertsLabel = "Alerts";
	public static String pleaseReadLabel = "Please read";
	/**
	 * connectLabel and disconnectLabel are the words quoted inside the ConstantSync status texts
	 * further down. Those texts hold literal copies, so renaming these labels does not update
	 * them.
	 */
	public static String connectLabel = "Connect";
	public static String disconnectLabel = "Disconnect";
	public static String linksLabel = "Links";
	public static String activateLinkLabel = "Activate a Link";
		
	public static String composeToAddressPrompt = "Compose a new email to this address?";
	public static String dialNumberPrompt = "Dial this phone number?";
	public static String messageSavedLabel = "Message Saved"; 
	public static String attachmentInfoTitle = "Attachment Info";
	/**
	 * States that attachments can only be forwarded and that the next screen is read only. If
	 * attachment behaviour changes, this text has to be reworded by hand.
	 */
	public static String attachmentInfoText = "Attachments can not be downloaded. They can only be forwarded. The following screen is a read only list that displays attachment files' names, extension, and size.";
	public static String phoneNumberLabel = "Phone Number";
	public static String mailboxesLabel = "Mailboxes";
	
	public static String messageLimitTitle = "Message Limit";
	/**
	 * The lower bound 10 is written in as a literal, while the upper bound is the
	 * <%MAX_MAILBOX_MSG_COUNT%> token. invalidNumberRangeMessage repeats the same literal 10, so a
	 * different minimum means editing both strings. The "\n" puts the second sentence on its own
	 * line.
	 */
	public static String messageLimitPrompt = "Enter a value between 10 and <%MAX_MAILBOX_MSG_COUNT%>. \nOlder messages will be removed when the limit has been reached.";
	public static String messagesPerMailboxLabel = "Messages per mailbox:";
	public static String emailAccountsTitle = "Email Accounts";
	/**
	 * statusConnecting and statusPending end in "..." while the other status words do not, so
	 * these entries do not all share one length or style.
	 */
	public static String statusWaiting = "Waiting";
	public static String statusConnected = "Connected";
	public static String statusConnecting = "Connecting...";
	public static String statusError = "Error";
	public static String statusNotActivated = "Not activated";
	public static String statusDisconnected = "Disconnected";
	public static String statusPleaseWait = "Please wait";
	public static String statusConnectToActivate = "Connect to activate";
	/**
	 * untilPrefix and sincePrefix end in a space so a time or date string can follow: sincePrefix
	 * + "07/03" gives "Since 07/03".
	 */
	public static String untilPrefix = "Until ";
	public static String sincePrefix = "Since ";
	public static String statusPending = "Pending...";
	public static String statusUpdatesUnavailable = "Updates unavailable";
	public static String statusServerUnavailable = "Server unavailable";
	public static String statusMailboxError = "Mailbox error";
	public static String statusWaitingForData = "Waiting for data";
	/**
	 * Each count fragment starts with a space so it can follow a number directly: 1 +
	 * unreadMessageSingular gives "1 unread message" and 4 + unreadMessagesPlural gives "4 unread
	 * messages". The contacts and event pairs work the same way, and each pair also has a separate
	 * "No ..." text for zero.
	 */
	public static String unreadMessageSingular = " unread message";
	public static String unreadMessagesPlural = " unread messages";
	public static String noUnreadMessages = "No unread messages";
	public static String contactSingular = " contact";
	public static String contactsPlural = " contacts";
	public static String noContacts = "No contacts";
	public static String upcomingEventSingular = " upcoming event";
	public static String upcomingEventsPlural = " upcoming events";
	public static String noUpcomingEvents = "No upcoming events";
	public static String statusInformationTitle = "Status Information";
	public static String notConnectedStatus = "Not Connected";
	/**
	 * The four ConstantSync texts name "Connect" and "Disconnect" through escaped double quotes
	 * holding literal copies of connectLabel and disconnectLabel.
	 */
	public static String constantSyncDisconnectedText = "ConstantSync is disconnected. Select \"Connect\" to enable the service.";
	public static String constantSyncConnectingText = "ConstantSync is connecting. Select \"Disconnect\" to stop connection and disable the service.";
	public static String constantSyncConnectedText = "ConstantSync is connected. Select \"Disconnect\" to disable the service.";
	public static String constantSyncAwaitingReconnectText = "ConstantSync is awaiting automatic re-connection. Select \"Connect\" to attempt re-connection immediately. Select \"Disconnect\" to disable the service and stop automatic re-connection.";
	public static String activationRequiredSyncText = "Activation is required in order to use this software. Select \"Connect\" to continue.";
	public static String localInfoStaleText = "Local information may not be up to date: ConstantSync is not currently connected.";
	public static String contactsSavedMessage = "Contact(s) saved.";
	/**
	 * Extends contactsSavedMessage with a second sentence, but as a separate literal, so edits to
	 * the first sentence must be made in both strings.
	 */
	public static String contactsSavedNamesWarning = "Contact(s) saved. Some contacts have been saved with the email address as first names.";
	public static String contactsInfoTitle = "Contacts Info";

	// Names of days of week and months of year
	public static String sundayShort = "Sun";
	/**
	 * Together with sundayShort above, seven separate three-letter fields from Sunday to Saturday.
	 * They are not an array, so nothing here maps a day number to a name.
	 */
	public static String mondayShort = "Mon";
	public static String tuesdayShort = "Tue";
	public static String wednesdayShort = "Wed";
	public static String thursdayShort = "Thu";
	public static String fridayShort = "Fri";
	public static String saturdayShort = "Sat"; 
	/**
	 * Twelve three-letter month fields from January to December. Like the day names they are plain
	 * fields, not an indexed list.
	 */
	public static String janShort = "Jan";
	public static String febShort = "Feb";
	public static String marShort = "Mar";
	public static String aprShort = "Apr";
	public static String mayShort = "May";
	public static String junShort = "Jun";
	public static String julShort = "Jul";
	public static String augShort = "Aug";
	public static String sepShort = "Sep";
	public static String octShort = "Oct";
	public static String novShort = "Nov";
	public static String decShort = "Dec";

	// Canned request reply strings
	public static String yesReplyPhrase = "Yes. ";
	/**
	 * With yesReplyPhrase above, each canned phrase ends in ". ", so phrases can be joined back to
	 * back: yesReplyPhrase + callLaterReplyPhrase gives "Yes. Call me later. ", which keeps its
	 * trailing space.
	 */
	public static String noReplyPhrase = "No. ";
	public static String cantTalkReplyPhrase = "I can't talk right now. ";
	public static String rightThereReplyPhrase = "I'll be right there. ";
	public static String runningLateReplyPhrase = "I'm running late. ";
	public static String whereAreYouReplyPhrase = "Where are you? ";
	public static String helloReplyPhrase = "Hi. ";
	public static String goodbyeReplyPhrase = "Goodbye. ";
	public static String callLaterReplyPhrase = "Call me later. ";			
			
	// Menu questions
	public static String deleteMessageConfirm = "Are you sure you want to delete this message?";
	public static String saveDraftConfirm = "Save this message in the Drafts folder?";

	// Error messages
	public static String errorTitle = "Error";
	/**
	 * The <%P0%> token sits at the end after a space and is carried as literal text. If nothing
	 * replaces it, the dialog shows the token itself.
	 */
	public static String unknownErrorMessage = "-- Unknown Error -- <%P0%>";
	/**
	 * The internal error texts below are near copies that differ in the operation named and in
	 * whether they say the old data was kept. Shared wording such as the closing advice must be
	 * edited in each one.
	 */
	public static String internalServerErrorMessage = "Internal server error. Please contact your wireless carrier for more information.";
	public static String internalErrorGeneralMessage = "The system encountered an internal error while processing your request. Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorConfigReadMessage = "The system encountered an internal error while reading your configuration information. Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorConfigUpdateMessage = "The system encountered an internal error while updating your configuration information. Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorReadEmailMessage = "The system encountered an internal error while reading your email. Please restart your device and try again later or contact your wireless carrier for more information.";
	/**
	 * Unlike the others, this one tells the user to check the 'Sent' folder. That name is a
	 * literal copy of sentFolderName, so renaming the folder does not update it.
	 */
	public static String internalErrorSendEmailMessage = "The system encountered an internal error while sending your Email. Please restart your device and check 'Sent' folder later or contact your wireless carrier for more information.";
	public static String internalErrorUpdateEmailMessage = "The system encountered an internal error while updating your Email. Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorDeleteEmailMessage = "The system encountered an internal error while deleting your Email. Your old email has not been deleted.  Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorFetchEmailMessage = "The system encountered an internal error while reading your email. Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorReadAppointmentsMessage = "The system encountered an internal error while reading your appointments. Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorSaveAppointmentMessage = "The system encountered an internal error while saving your appointment. Your new appointment has not been saved.  Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorUpdateAppointmentMessage = "The system encountered an internal error while updating your appointment. Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorDeleteAppointmentMessage = "The system encountered an internal error while deleting an appointment. Your old appointment has not been deleted.  Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorReadContactsMessage = "The system encountered an internal error while reading contacts. Please restart your device and try again later or contact your wireless carrier for more information.";
	public static String internalErrorSaveContactMessage = "The system encountered an internal error while saving your contact. Your new contact has not been saved. Please restart your device and try again or contact your wireless carrier for more information.";
	public static String internalErrorUpdateContactMessage = "The system encountered an internal error while updating your contact. Please restart your device and try again or contact your wireless carrier for more information.";
	public static String internalErrorDeleteContactMessage = "The system encountered an internal error while deleting your contact. The old contact has not been deleted. Please restart your device and try again or contact your wireless carrier for more information.";
	public static String internalErrorResetAccountMessage = "The system encountered an internal error while resetting your account. Please restart your device and try again or contact your wireless carrier for more information.";
	public static String internalErrorDbRepairMessage = "The system encountered an internal error during a database repair. Please restart your device and try again or contact your wireless carrier for more information.";
	public static String usernameRequiredTitle = "Username Required";
	/**
	 * Carries both <%PROD%> and <%USER_NAME%> tokens. The password messages below use <%PROD%>
	 * alone or no token at all.
	 */
	public static String usernameRequiredMessage = "You must enter your <%PROD%> <%USER_NAME%> to continue.";
	public static String passwordRequiredTitle = "Password Required";
	public static String accountPasswordRequiredMessage = "You must enter your <%PROD%> account password to continue.";
	public static String mailboxPasswordRequiredMessage = "You must enter your mailbox password to continue.";
	
	// Support info:
	public static String forgotPasswordMessage = "Your <%PROD%> account password is emailed to you when you establish your account. If you no longer have this information, call <%VISTO_SUPPORT_PHONE%> tel:<%CSR_NUMBER%> and ask the CSR to reset your <%PROD%> password.";

	public static String autoSyncSmsAddressMessage = "Immediate auto sync requires an SMS address.";
	public static String addresseeRequiredMessage = "Please enter at least one addressee in the 'To' field.";
	public static String noEmailAddressContactMessage = "This contact has no Email address.  Please choose another contact or enter an Email address manually.";
	public static String editToSubjectNotSupportedMessage = "Edit of 'To' and 'Subject' not supported for Meeting Response";
	/**
	 * The appointment rule texts state two checks, no start in the past and no end before the
	 * start. These strings only word the checks.
	 */
	public static String appointmentPastMessage = "Appointments cannot be set in the past.";
	public static String endTimeBeforeStartMessage = "End time cannot be earlier than the Start time.";
	public static String contactNameRequiredMessage = "Please enter 'First Name' and/or 'Last Name' for the contact.";
	/**
	 * The limit reaches the text through the <%MAX_CONTACT_COUNT%> token inside parentheses, so
	 * the number itself is not written here.
	 */
	public static String maxContactsReachedMessage = "The maximum number of contacts supported has been reached, (<%MAX_CONTACT_COUNT%>)";
	public static String senderContactNotFoundMessage = "Sender's contact information not found.";
	public static String senderNoPhoneNumbersMessage = "Sender's contact information has no phone numbers";
	public static String cannotSpeedDialMessage = "This device cannot speed-dial from this application.";
	public static String cannotOpenLinkMessage = "This device cannot open the link from this application.";
	/**
	 * The bounds of messageLimitPrompt: 10 and the token <%MAX_MAILBOX_MSG_COUNT%>.
	 */
	public static String invalidNumberRangeMessage = "The number entered is not allowed. Please enter a number between 10 and <%MAX_MAILBOX_MSG_COUNT%>.";
	public static String invalidEmailAddressMessage = "Please enter a valid e-mail address (me@work.com).";
	public static String emailAddressRequiredTitle = "E-mail address required";
	public static String enterInformationMessage = "Please enter information.";
	public static String noNewEmailsToAddMessage = "No new email addresses to add to contacts.";
	public static String noNameEnteredMessage = "No Name Entered.";
	public static String maxEntryLengthMessage = "Maximum entry length exceeded.";
	
	public static String eulaLabel = "EULA";
	public static String agreementsLabel = "Agreements";
		
	public static String contactCompanyAdminMessage = "Contact your company's <%PROD%> Administrator.";
	/**
	 * Carries the <%VISTO_SUPPORT_PHONE%> token. forgotPasswordMessage and others place the same
	 * token next to "tel:<%CSR_NUMBER%>".
	 */
	public static String callSupportHoursMessage = "Call <%VISTO_SUPPORT_PHONE%>, 24 hours a day.";
	
	public static String cannotConnectTitle = "Cannot connect";
	public static String cannotConnectMessage = "ConstantSync cannot connect to the network at this time. Please confirm that the data connection on this device is working and try again.";
	/**
	 * The escaped quotes put "browser test" in double quotes. Like cannotConnectMessage, it is a
	 * separate literal shown under cannotConnectTitle's wording.
	 */
	public static String browserTestMessage = "Verify that your data connection is working by using the web browser on this device to view a remote web page. If this \"browser test\" fails, adjust your Network settings and run the browser test again. If it succeeds, return and try connecting again.";
	
	public static String credentialsFailedTitle = "Credentials failed";
	public static String passwordNotAcceptedMessage = "The password entered was not accepted by the server.";
	/**
	 * The text is identical to forgotPasswordMessage above, but as its own field, so a change to
	 * one wording does not reach the other.
	 */
	public static String passwordEmailedHintMessage = "Your <%PROD%> account password is emailed to you when you establish your account. If you no longer have this information, call <%VISTO_SUPPORT_PHONE%> tel:<%CSR_NUMBER%> and ask the CSR to reset your <%PROD%> password.";

	public static String accountSuspendedTitle = "Account Suspended";
	public static String subscriptionProblemActivationMessage = "A problem with your subscription is preventing activation.";
	
	public static String forbiddenTitle = "Forbidden";
	public static String subscriptionTypeUnsupportedMessage = "Your subscription type does not support this software.";
	
	public static String updateRequiredTitle = "Update required";
	public static String clientIncompatibleMessage = "This version of the client is not compatible with the server.";
	/**
	 * clientIncompatibleMessage and clientIncompatibleAltMessage hold the same text, while the
	 * upgrade texts here and further down differ only by a comma before <%OTA_URL%>. Each is
	 * edited on its own.
	 */
	public static String upgradeViaBrowserMessage = "To upgrade to the latest version of the device software, use the web browser on this device to visit, <%OTA_URL%>.";

	public static String securityLockoutTitle = "Security Lockout";
	public static String maxLoginAttemptsMessage = "You have exceeded that maximum number of log in attempts allowed. Contact Support for more information.";

	public static String serviceUnavailableTitle = "Service unavailable";
	public static String activateLaterMessage = "Unable to activate at this time. Please try again later.";

	public static String serviceNotRespondingTitle = "Service not responding";
	/**
	 * activateLaterMessage and activateLaterRetryMessage hold the same sentence as separate
	 * fields.
	 */
	public static String activateLaterRetryMessage = "Unable to activate at this time. Please try again later.";
	public static String serviceNotRespondingDetail = "The service is not responding to the activation request.  Sometimes an incorrect date on the device may affect security settings.  Please check that the date on the device is correct and try again.";

	public static String activationRequiredTitle = "Activation Required";
	public static String accountNotActivatedMessage = "Your <%PROD%> <%VMES_SERVER_NAME%> account has not yet been activated.";
	/**
	 * <%VMES_SERVER_NAME%> appears in both this text and the one before it. Each token is literal
	 * text within its own string.
	 */
	public static String activationInstructionsMessage = "To activate your account you must follow the instruction sent to your corporate email address by your IT Administrator. Please complete the <%VMES_SERVER_NAME%> activation process and then try again.";
	
	public static String identificationFailedTitle = "Identification Failed";
	public static String deviceNotRecognizedMessage = "This device was not recognized by the device identification system.";
	/**
	 * Here <%CSR_NUMBER%> follows "tel:" with no space, so whatever replaces it is placed directly
	 * after that scheme text.
	 */
	public static String simCardIdentificationMessage = "Identification may fail if you are not using the original SIM card associated with the <%PROD%> account. If this is not the case, call <%VISTO_SUPPORT_PHONE%> tel:<%CSR_NUMBER%> to request further assistance.";

	public static String identificationFailedDetailTitle = "Identification Failed";
	public static String mobileNumberNotRecognizedMessage = "Your mobile number was not recognized by the <%PROD%> server.";
	public static String subscriptionProvisioningMessage = "If you are receiving this error within 24 hours of establishing your <%PROD%> subscription, you may need to wait until the subscription information has been updated. call <%VISTO_SUPPORT_PHONE%> tel:<%CSR_NUMBER%> to contact Customer Support and verify that your <%PROD%> subscription has been provisioned.";
	
 	public static String authFailedTitle = "Authentication failed";
 	public static String loginCredentialsFailedMessage = "The system could not login with existing credentials. Please re-enter your password.";

	public static String invalidRequestTitle = "Invalid request";
	public static String versionAuthProblemMessage = "A problem with this version of the software is preventing authentication.";
	public static String upgradeViaBrowserAltMessage = "To upgrade to the latest version of the device software, use the web browser on this device to visit <%OTA_URL%>.";

	public static String lockoutTitle = "Security lockout";
	/**
	 * Close to maxLoginAttemptsMessage but with "the" in place of "that". The two are separate
	 * fields tied to separate titles.
	 */
	public static String maxLoginAttemptsAltMessage = "You have exceeded the maximum number of log in attempts allowed. Contact Support for more information.";

	public static String notActivatedTitle = "Not activated";
	public static String activationRequiredToUseMessage = "Activation is required to use this software. Select\"Connect\" to continue.";

	public static String forbiddenAltTitle = "Forbidden";
	public static String noClientSubscriptionMessage = "Your subscription does not support the use of a ConstantSync client.";

	public static String suspendedTitle = "Suspended";
	public static String subscriptionAuthProblemMessage = "A problem with your subscription is preventing authentication.";

	public static String updateRequiredAltTitle = "Update requied";
	public static String clientIncompatibleAltMessage = "This version of the client is not compatible with the server.";
	public static String upgradeViaBrowserAlt2Message = "To upgrade to the latest version of the device software, use the web browser on this device to visit <%OTA_URL%>.";

	public static String timeoutTitle = "Time out";
	public static String authTimeoutMessage = "The server did not authenticate your credentials in the time allowed. Please try again.";

	public static String authFailedAltTitle = "Authentication failed";
	public static String mobileOrPasswordRejectedMessage = "The mobile number and/or password entered were not accepted by the server. Please try again.";

	/**
	 * Each "\n" starts a numbered step on its own line, giving three steps after the opening
	 * sentences. The escaped quotes keep the phrase in double quotes.
	 */
	public static String radiusAuthErrorMessage = "This error should not occur under normal conditions. Please try the following solutions if you continue to experience this problem:\n1. Log in again to be sure you have entered the correct credentials.\n2. Wait 5 minutes and then try logging in again.\n3. Contact support and let them know that you have been experiencing a \"RADIUS authentication error.\"";

	/**
	 * roamingTitleAlt further down holds the same word as another field.
	 */
	public static String roamingTitle = "Roaming";

	public static String networkAccessDeniedTitle = "Network access denied";
	public static String networkSettingBlockingMessage = "Your network setting is preventing application from connecting to server. Please try again later.";


	
	public static String connectionErrorTitle = "Connection error";
	public static String connectionNotEstablishedMessage = "Connection could not be established. Please try again later.";

	public static String deviceLimitationTitle = "Device limitation";
	public static String mailboxDeviceLimitMessage = "Mailbox could not be added due to a device limitation.";

	/**
	 * Carries <%PROD%> twice and <%OTA_URL%> once. Each occurrence is separate literal text within
	 * the string.
	 */
	public static String mailboxTotalLimitMessage = "This mailbox could not be added due to a device limitation on the total number of mailboxes. To add this mailbox, you must delete another mailbox. Mailboxes created on the device must be deleted locally. Mailboxes created through <%PROD%> must be deleted from <%OTA_URL%>.";
	
	public static String sendFailedTitle = "Send failed";
	/**
	 * The token follows "RE:" with no space, matching replyPrefixRE's form, so a value "Lunch"
	 * would read "RE:Lunch".
	 */
	public static String replyNotSentMessage = "The reply or forward, RE:<%P0%>, could not be sent because the original message on the server could not be found. The reply/forward has been saved as a draft.";
	
	public static String itemNotFoundTitle = "Item not found";
	public static String attachmentsNotFoundMessage = "One or more attachments could not be found on the server.";

	public static String noMailboxAccountsTitle = "No mailbox accounts";
	public static String selectToAddLabel = "Select to Add";

	public static String authFailedThirdTitle = "Authentication failed";
	/**
	 * The <%P0%> token is followed by " \n", so the question starts on a new line after the
	 * server's error text.
	 */
	public static String internetMailErrorMessage = "Your Internet mail server returned the following error: <%P0%> \nWould you like to configure the mailbox now?";

	public static String notRespondingTitle = "Not responding";
	public static String internetMailNotRespondingMessage = "Your Internet mail server is not responding.";

	/**
	 * Its numbered reasons run inline with no newlines, unlike radiusAuthErrorMessage, so they
	 * display as one paragraph.
	 */
	public static String internetMailNotRespondingReasons = "Your Internet mail server may not be responding for a few reasons:1. The server is offline for routine maintenance. 2. The server is permanently disabled. 3. The server is overloaded and therefore unable to respond. In any case, contact your Internet Service Provider or the administrator for this email account for further assistance.";

	public static String furtherSetupTitle = "Further setup required";
	public static String outlookNotesInstructionsSent = "Instructions for setting up access to your Outlook or Notes data have been sent to your corporate inbox.";

	/**
	 * <%DAC_NAME%> appears twice in this text. A substitution that stopped at the first match
	 * would leave the second token as literal text.
	 */
	public static String dacSetupCompletionMessage = "Check the Microsoft Outlook or Lotus Notes inbox on your work PC for an e-mail message containing directions to complete the <%DAC_NAME%> setup process. Once the <%DAC_NAME%> setup process is complete, access to your Outlook or Notes data will be available on this device.";

	public static String updatesUnavailableTitle = "Updates unavailable";
	public static String localInfoStaleDacMessage = "Local information may not be up to date. The <%DAC_NAME%> is unavailable.";

	/**
	 * Carries <%DAC_NAME%> many times plus <%DELEGATION_URL%> once. The "Tools > Settings > Proxy"
	 * path is plain text.
	 */
	public static String dacUnavailableReasonsMessage = "Your <%DAC_NAME%> may be unavailable for a few reasons: 1. Your corporate network is temporarily disconnected from the Internet. The <%DAC_NAME%> will be available when the network connection returns. 2. The computer running the <%DAC_NAME%> is off, asleep, or hibernating. The computer must be on and awake. (You may lock your screen or log off.). Alternatively, delegate your connection to a computer that is always on and connected. To learn more about delegation, use a web browser on your PC to read: <%DELEGATION_URL%>. 3. The <%DAC_NAME%> has been disabled. Re-launch the software, or restart your computer. 4. Your network requires a proxy server to access the Internet. To verify your proxy settings are correct: Open the <%DAC_NAME%> and select:  Tools > Settings > Proxy. Select the Advanced button and log in. If you are unsure of your proxy settings, contact your Network Administrator.";

	public static String updatesUnavailableVmesTitle = "Updates unavailable";
	public static String localInfoStaleVmesMessage = "Local information may not be up to date. The <%VMES_SERVER_NAME%> is unavailable.";

	/**
	 * The VMES counterpart of dacUnavailableReasonsMessage, with two reasons instead of four, and
	 * its own field.
	 */
	public static String vmesUnavailableReasonsMessage = "Your <%VMES_SERVER_NAME%> may be unavailable for a few reasons: 1. Your corporate network is temporarily disconnected from the Internet. The <%VMES_SERVER_NAME%> will be available when the network connection returns. 2. Your Network Administrator is conducting scheduled routine maintenance. The <%VMES_SERVER_NAME%> will be available when the maintenance is completed.";

	public static String serverUnavailableTitle = "Server unavailable";
	public static String exchangeDominoUnreachableMessage = "Local information may not be up to date: Your Exchange or Domino server cannot be reached.";
	/**
	 * Carries <%DAC_NAME%> several times. The escaped quotes wrap the menu item name "Exit and
	 * Logoff".
	 */
	public static String exchangeDominoUnavailableReasonsMessage = "Your Exchange or Domino server may be unavailable for a few reasons: 1. Your Network Administrator is conducting routine maintenance. The server will be available when maintenance is completed. 2. Your credentials failed to authenticate. Open the <%DAC_NAME%> from the PC Start menu, go to: Tools > Settings... Review your credentials and make corrections. 3. Restarting the <%DAC_NAME%> may resolve this issue: Right-click on the <%DAC_NAME%> icon on your desktop.  Select \"Exit and Logoff\" and wait approximately 30 seconds.  Re-open the application from your Start menu. Alternatively, restart your PC and the <%DAC_NAME%> will restart automatically. 4. Verify that you can access your corporate e-mail from Microsoft Outlook or Lotus Notes on the PC that is running the <%DAC_NAME%>. If your desktop client cannot connect, contact your Network Administrator.";
	
	public static String exchangeDominoScheduledReasonsMessage = "Your Exchange or Domino server may be unavailable for a few reasons: 1. Your Network Administrator is conducting scheduled routine maintenance. The Exchange or Domino server will be available when the maintenance is completed. 2. Verify that you can access your corporate e-mail from Microsoft Outlook or Lotus Notes on the PC. If your desktop client cannot connect, contact your Network Administrator.";

	public static String serverUnavailableAltTitle = "Server unavailable";
	public static String credentialsFailedSyncMessage = "Local information may not be up to date: The corporate network credentials entered in the <%DAC_NAME%> have failed to authenticate with your Exchange or Domino server.";

	/**
	 * Three numbered steps inline with no newlines. The escaped quotes wrap "Send Updated
	 * Settings.".
	 */
	public static String credentialsFixStepsMessage = "1. Verify that the credentials entered in the <%DAC_NAME%> are correct: On your PC, open the <%DAC_NAME%>, go to: Tools > Settings...Review your credentials and make corrections. 2. If you have delegated your connection to another user, you must send these updated settings to them: On your PC, open the <%DAC_NAME%>, selection Actions and \"Send Updated Settings.\" An e-mail will be sent to your delegate that will update your credentials. 3. If you use Microsoft Outlook, verify your Username and Domain are correct. If you are unsure, check with your Network Administrator. If you use Lotus Notes, the <%DAC_NAME%> may not be able to locate your user ID file.  Verify that your user ID setting in Lotus Notes is correct.";

	public static String updatesUnavailableContactsTitle = "Updates unavailable";
	public static String contactsDataUnavailableMessage = "Local information may not be up to date: Your contacts data is not currently available.";
	// contacts unavailable when a delegate hosts their connection.
	public static String notesDelegateContactsMessage = "Your Notes contacts data is unavailable when your connection is hosted by a delegate. Connect with your own <%DAC_NAME%> periodically to keep your contacts data synchronized.";
	/**
	 * Shown text about a template change; it carries no token, unlike the delegate message above
	 * it.
	 */
	public static String inotesTemplateModifiedMessage = "Your iNotes template has been modified or removed. Contact your Network Administrator to resolve this issue.";

	public static String updatesUnavailableOutlookTitle = "Updates unavailable";
	public static String outlookNotRunningMessage = "Local information may not be up to date: Outlook is not running on your PC.";
	/**
	 * Carries <%DAC_NAME%> once. The escaped quotes wrap the mode name "SOHO".
	 */
	public static String sohoModeMessage = "You are running the <%DAC_NAME%> in \"SOHO\" mode, (Small Office/Home Office). In this mode, Outlook must be running on your PC in order to fetch new e-mail data from the network. Launch Outlook on your PC to ensure that email data is up to date.";
		
	public static String versionIncompatibleTitle = "Version incompatible";
	public static String componentUpgradeRequiredMessage = "A software component must be upgraded.";
	/**
	 * Spells the product name out while using <%VMES_SERVER_NAME%> and <%OTA_URL%> tokens, so a
	 * product rename does not reach this text through a token.
	 */
	public static String versionIncompatibleVmesMessage = "This version of Orbix Go is incompatible with the <%VMES_SERVER_NAME%> on your corporate network. There are two ways to resolve this issue: 1. Downgrade the software on your phone. To access your corporate data immediately, you can download and install a previous, more compatible version of this software by going to the following URL on this phone now: <%OTA_URL%>. After logging in, follow the instructions to download the software. This process will automatically provide you with a compatible version that will work right away. 2. Upgrade the server software at your company. If your Network Administrator upgrades the <%VMES_SERVER_NAME%> on your network to the latest version, the current version of the software on your phone will immediately begin to work. This is the preferred solution, because you will have access to the latest features and improvements. Contact your Network Administrator and ask them to upgrade <%VMES_SERVER_NAME%>.";

	/**
	 * Its two numbered lists each restart at 1, and it spells "DAC" out once beside the
	 * <%DAC_NAME%> tokens.
	 */
	public static String deviceSoftwareIncompatibleMessage = "This device software is incompatible with the version of the <%VMES_SERVER_NAME%> hosted on your corporate network. 1. Your Network Administrator can upgrade the <%VMES_SERVER_NAME%>. Once this happens, your device will function normally again. 2. Your Network Administrator can restore an older version of the software to your device which is compatible with the <%VMES_SERVER_NAME%>. The incompatible software component may be the <%DAC_NAME%>, or the <%DAC_NAME%> for any delegate who hosts your connection. 1. To update the <%DAC_NAME%>, you must first un-install the current <%DAC_NAME%> using \"Add/Remove Programs\" on your work PC. Then use the web browser on your work PC to visit <%OTA_URL%>. Log in and click <%DAC_NAME%>. Click on the \"Download the <%DAC_NAME%>\" link. Follow the instructions to download the DAC and complete the configuration. 2. If a delegate is hosting your connection, have them complete the same steps outlined in item 1, above.";
	
	public static String upgradeApplicationTitle = "Upgrade Application";
	public static String checkForUpdatesLabel = "Check for Updates";
	public static String checkForUpdatesPrompt = "Launch the web browser and check for new versions of this software now?";
	public static String newVersionAvailableMessage = "A new version is available.";
	public static String clickToUpgradeLabel = "Click to upgrade ...";
	public static String downloadUpdatesLabel = "Download Updates";
	/**
	 * Combines newVersionAvailableMessage with a question, but as one literal, so editing the
	 * first sentence needs both strings changed.
	 */
	public static String newVersionInstallPrompt = "A new version is available. Launch the web browser and install new version of this software now?";
	public static String installLaterLabel = "Install later";
	public static String installNowLabel = "Install now";

	public static String addMailboxLabel = "Add Mailbox";
	public static String editMailboxLabel = "Edit Mailbox";
	public static String deleteMailboxLabel = "Delete Mailbox";
	public static String chooseAccountTypeTitle = "Choose Account Type";

	public static String mailboxDeletedTitle = "Mailbox deleted";
	public static String mailboxDeletedMessage = "The mailbox has been deleted.";

	public static String enterEmailPasswordMessage = "Please enter the e-mail address and password to your e-mail account.";

	public static String loginExistingAccountTitle = "Enter login info to an existing e-mail account";
	public static String loginFailedMessage = "The login failed using the information you provided.  Please re-enter your e-mail address and password.";

	public static String setupSuccessTitle = "Setup Success";
	public static String setupSuccessMessage = "Congratulations! Your new mailbox is ready to receive and send e-mail. You should begin to see e-mail in your inbox shortly.";
	public static String confirmAccountInfoTitle = "Confirm Account Info";
	public static String setupAccountLabel = "Setup Account";

	public static String emailServerNotFoundMessage = "We were unable to find your email server with the following info.";
	public static String emailSetupTitle = "E-mail Setup";
	public static String moreInfoRequiredMessage = "More information is required to complete setup. Please enter the login name and the e-mail server you use for this e-mail address.";

	public static String loginErrorTitle = "Login Error";
	public static String setupFailedLoginMessage = "Setup was unable to be completed using the Login Name, Password or Mail Server you provided.";
	public static String loginInfoSourceMessage = "You can retrieve this information from your computer e-mail settings or from your ISP/e-mail service provider.";
	public static String confirmAccountInfoAltTitle = "Confirm Account Info";
	public static String setupFailedConfirmMessage = "Setup could not be completed with the information entered. Please confirm your e-mail address and password, and enter the login name and e-mail server you use for this e-mail address.";
	public static String accountSetupTitle = "Account Setup";

	public static String resendLabel = "Resend";
	public static String corporateEmailLabel = "Corporate Email";
	public static String internetEmailLabel = "Internet Email";
	public static String enterCorporateEmailPrompt = "Enter the email address of Corporate account you want to access";
	/**
	 * Ends in "\n" while completionInstructionsMessage starts with "\n ", so an address placed
	 * between them stands on its own line: this text + address + that text.
	 */
	public static String inboxCheckConfirmMessage = "You must look on your PC email inbox to complete this process. Are you sure this is the correct address?\n";
	public static String completionInstructionsMessage = "\n Mailbox completion instuctions will be sent to this email address.";
	public static String addressConfirmationTitle = "Address Confirmation";
	public static String invalidLoginOrPasswordMessage = "Invalid Login Name or Password or MailServer.";
	public static String connectMailServerFailedMessage = "We were unable to connect to your mail server with the following info:";
	public static String contactIspMessage = "Please contact your ISP to confirm your login info and try again.";
	public static String textEntryModeTip = "Tip: Make sure you set the correct text entry mode before entering password.";
	/**
	 * These setup field labels end in ":" with no trailing space, unlike the contact labels that
	 * end in ": ", so a value joined after them needs a separator from the caller.
	 */
	public static String emailAddressFieldLabel = "E-mail Address:";
	public static String loginNameLabel = "Login Name:";
	public static String loginNameHint = "Enter your email account user name.";
	public static String serverNameLabel = "Server Name:";
	public static String emailServerLabel = "Email Server:";
	public static String mailServerLabel = "Mail Server:";
	public static String finishLabel = "Finish";
	public static String mailServerHint = "Enter your email account mail server.";
	public static String mailboxNameLabel = "Mailbox Name:";
	public static String nameLabel = "Name:";
	public static String deleteMailboxTitle = "Delete Mailbox";
	public static String deleteMailboxConfirm = "Are you sure you want to delete this mailbox?";

	/**
	 * Standalone note text; it has no token for the product or server names.
	 */
	public static String contactsCalendarNotSyncedNote = "Note: Contacts and Calender data will not be synchronized until you setup another corporate mailbox.";
	
	// Messages for adding corporate data mailbox
	public static String instructionsSentOutlookMessage = "Instructions have been sent to your corporate e-mail inbox.  Access to your Outlook or Notes e-mail will be available once you complete the software installation on your work PC";

	// Shown when no mailboxes exist
	public static String noMailboxesPrompt = "No mailboxes exist\n Select 'Add' to set one up";
	public static String mailboxSetupTitle = "Mailbox Setup";
	/**
	 * Uses the token <%PRODUCT_BRAND%>, not <%PROD%>, so the two do not share the same token name.
	 */
	public static String mailboxRequiredMessage = "You must have at least one mailbox to use <%PRODUCT_BRAND%>.";

	public static String connectionRequiredTitle = "Connection Required";
	public static String connectNowPrompt = "You must connect to the server to continue.  Connect now?";
	
	public static String unableToConnectTitle = "Unable to connect";
	public static String reconnectFailedMessage = "The attempt to re-connect to the server was unsuccessful. You may manage mailboxes once your connection has been re-established.";

	public static String notAllowedTitle = "Not allowed";
	public static String accountPermissionsMessage = "Your account permissions do not allow you to perform this operation.";

	public static String continueWaitingTitle = "Continue waiting?";
	public static String mailboxRequestTimeoutPrompt = "The server has not responded to the mailbox management request.  Would you like to continue waiting for a response?";
	
	public static String mailboxLimitReachedTitle = "Mailbox Limit Reached";
	/**
	 * The mailbox count limit is not written in the text, unlike the drafts messages that carry
	 * <%SAVED_DRAFTS_LIMIT%>.
	 */
	public static String mailboxLimitReachedMessage = "The e-mail application on your device already has the maximum number of mailboxes.  To add an additional mailbox, one must first be deleted.";
	
	public static String emailServerNotRespondingTitle = "E-mail server not responding";
	public static String internetMailServerNotRespondingMessage = "The Internet mail server is not responding.  Please confirm the e-mail account details.";

	public static String loginFailedTitle = "login failed";

	public static String duplicateMailboxTitle = "Duplicate mailbox";
	public static String duplicateMailboxMessage = "Mailbox is aready provided to access to this mailbox.";

	public static String ispNotSupportedTitle = "ISP not supported";
	/**
	 * Spells the product name out, so it does not follow productName.
	 */
	public static String ispNotSupportedMessage = "This ISP is not supported by Orbix Go";

	public static String additionalConfigTitle = "Additional configuration";
	/**
	 * Names the protocols IMAP and POP in plain text. No token is involved.
	 */
	public static String additionalConfigMessage = "The provided login or password was not accepted by the mail server.  This ISP is known to need additional configuration before e-mail is available using common Internet protocols.  Check with your ISP to make sure that either IMAP or POP access is available to your particular account.";

	public static String serverNotFoundTitle = "Unable to find server";
	public static String serverDiscoveryFailedMessage = "The Internet mail server associated with this e-mail address could not be automatically discovered.  Please confirm the e-mail account details.";

	public static String emailServerNotFoundTitle = "E-mail server not found";
	public static String serverNameNotResolvedMessage = "The Internet mail server name does not resolve to an actual server.  Please confirm the e-mail account details.";

	public static String mailboxNotFoundTitle = "Mailbox not found";
	public static String mailboxNoLongerExistsMessage = "Unable to modify this mailbox because it no longer exists on the server.";

	public static String unableToContinueTitle = "Unable to continue";
	public static String unrecoverableErrorMessage = "This transaction is unable to continue due to an unrecoverable error.  Please try again later.";

	public static String unrecognizedIspTitle = "Unrecognized ISP";
	public static String unrecognizedIspMessage = "There was a problem identifying the selected ISP.  You may attempt to add this account as a regular Internet mailbox.";

	public static String outOfRangeTitle = "Out of range";

	public static String draftsLimitReachedTitle = "Drafts Limit Reached";
	/**
	 * draftsLimitReachedMessage and draftsAlertMessage share the <%SAVED_DRAFTS_LIMIT%> token and
	 * differ only by the closing "and try again". They are separate fields.
	 */
	public static String draftsLimitReachedMessage = "To better manage phone memory, the maximum of <%SAVED_DRAFTS_LIMIT%> drafts are allowed. To save more, please remove one or more drafts and try again.";
	
	public static String draftsAlertTitle = "Drafts Alert";
	public static String draftsAlertMessage = "To better manage phone memory, the maximum of <%SAVED_DRAFTS_LIMIT%> drafts are allowed. To save more, please remove one or more drafts.";
	
	public static String draftSavedMessage = "Your message has been successfully saved into the Drafts folder.";
		
	public static String readMoreLabel = "Read more";

	// Roaming warning alert
	public static String roamingTitleAlt = "Roaming";
	public static String roamingWarningMessage = "You are outside of your local wireless service area. If you stay connected to <%PROD%>, you will be charged for roaming.";
	public static String roamingTariffsMessage = "Learn more about your your wireless carrier\u2019s roaming tariffs.";
	
	public static String replacingDataMessage = "Replacing data ...";
	public static String replaceDataTitle = "Replace data?";
	/**
	 * Carries three tokens. thisWord/theseWord and applicationWord/applicationsWord below are
	 * singular and plural pairs: filling <%PIMELEMENTS%> with "Contacts", <%THESE%> with "this"
	 * and <%APPLICATIONS%> with "application" yields "...with data for this same application?".
	 */
	public static String replaceDataPrompt = "Replace the existing <%PIMELEMENTS%> data on this device with data for <%THESE%> same <%APPLICATIONS%>?";
	public static String replaceLabel = "Replace";
	public static String replaceDataInfoMessage = "Existing <%PIMELEMENTS%> data on this device will now be removed and then replaced with your server data.";
	
	public static String progressTitle = "Progress";
	public static String removingDataMessage = "Removing data, please wait.";
	public static String preserveDataLabel = "Preserve data";
	public static String preserveDataPrompt = "Select an option for preserving your existing <%PIMELEMENTS%> data";
	public static String combineLabel = "Combine";
	public static String combineWarningMessage = "Combining device and server data cannot be undone. If similar items exist in both places, they will be duplicated in both places.";
	/**
	 * backUpActionLabel and combineActionLabel further down hold the same words as backUpLabel and
	 * combineLabel, each as its own field.
	 */
	public static String backUpLabel = "Back up";
	public static String backUpInstructionsMessage = "Back up your device now. Please refer to the documentation that came with your device for help backing up your data";
	/**
	 * The item labels repeat contactsLabel and calendarLabel as separate fields and add
	 * tasksItemLabel, which has no menu counterpart here.
	 */
	public static String contactsItemLabel = "Contacts";
	public static String calendarItemLabel = "Calendar";
	public static String tasksItemLabel = "Tasks";
	public static String thisWord = "this";
	public static String theseWord = "these";
	public static String applicationWord = "application";
	public static String applicationsWord = "applications";
	public static String actionLabel = "Action";
	
	public static String inboxLimitNote = "Note: Some inbox limits may not be adjustable.";
	public static String authRequiredTitle = "Authentication required";
	public static String readyToInstallTitle = "Ready to install";
	public static String loginErrorAltTitle = "Login Error";
	public static String loginErrorMessage = "The username/password combination was not accepted by your service provider. Please confirm the correct information and try again.";
	
	// Account Setup Strings
	public static String termsOfUseTitle = "Terms of Use";
	/**
	 * A single space kept as a field so fragments with no built-in spacing, such as
	 * cancelSetupConfirmMessage, can be joined: name + spaceString + cancelSetupConfirmMessage.
	 */
	public static String spaceString = " ";
	public static String confirmMailboxPasswordTitle = "Confirm Mailbox Password";
	/**
	 * Ends in a space, so the mailbox name follows directly. incorrectPasswordMessage ends in
	 * "\n\n", so text placed after it starts below a blank line.
	 */
	public static String confirmPasswordPrompt = "For security, please enter your login password to access ";
	public static String incorrectPasswordMessage = "Incorrect password.  Please try again.\n\n";
	public static String cancelMailboxSetupTitle = "Cancel Mailbox Setup";
	public static String setupForLabel = "Setup for";
	/**
	 * Starts with lowercase "requires" and ends with "for", with no boundary spaces, so the caller
	 * adds a space before it and after it.
	 */
	public static String cancelSetupConfirmMessage = "requires your expressed agreement to the 'Terms of Use'.  Mailbox setup is not complete.  Are you sure you want to cancel mailbox setup for";
	/**
	 * The premium-mailbox fragments carry their own leading and trailing spaces, so they join
	 * without separators: yourPrefix + "Work" + mailboxReadyPhrase gives "Your Work mailbox is
	 * ready to receive and send e-mail.".
	 */
	public static String premiumPrefix = "Premium ";
	public static String inUsePhrase = " in Use ";
	public static String premiumMailboxPrefix = "A premium ";
	public static String premiumSyncPhrase = " mailbox currently synchronizes e-mail and ";
	public static String versionSupportPhrase = " on your phone. This version of ";
	public static String premiumLimitPhrase = " supports only 1 premium mailbox at a time.\n\n";
	public static String selectOkPhrase = "Select OK to continue ";
	public static String emailOnlySetupPhrase = " setup for a mailbox that synchronizes email only.\n\n";
	public static String addPremiumMailboxMessage = "To add another premium mailbox, you must delete the one currently in use.";
	public static String yourPrefix = "Your ";
	public static String mailboxReadyPhrase = " mailbox is ready to receive and send e-mail.";
	public static String becausePhrase = "\n\nBecause ";
	public static String premiumDataAccountPhrase = " is a premium data account, your ";
	public static String syncToPhonePhrase = " will now be synchronized to your phone.";
	/**
	 * andConjunction and andConjunctionAlt hold the same " and " text as separate fields.
	 */
	public static String andConjunction = " and ";
	public static String passwordConfirmedTitle = "Password Confirmed";
	public static String mailboxForPrefix = "The mailbox for ";
	public static String mailboxReadyEmailPhrase = " is ready to receive and send email.\n";
	public static String dataSyncShortlyPhrase = " data for this mailbox will be synchronised to your phone shortly.";
	public static String andConjunctionAlt = " and ";
	public static String backUpActionLabel = "Back up";
	public static String combineActionLabel = "Combine";

	 public static String helpTitle = "Orbix Go Help";
	 /**
	  * The literals are concatenated at compile time into one constant. Seven "\n" separators
	  * split it into eight lines, and the last line has no trailing newline.
	  */
	 public static String helpMessage = "Orbix Go provides easy mobile access to your email.\n" +
	"You must grant any permissions requested by the software (E.g. Network access)\n" +			 "Use Left or Right keys to cycle between the Inbox and the Home Screen.\n" +
	"Open messages by using Up or Down to select them and clicking the centre button on the phone.\n" +
	"You can Reply to or Forward Messages, or retrieve the full text, using the soft key Options menu.\n" +
	"Exit from the application to make phone calls or send text messages.\n" +
	"Email will only be received when the application is running.\n" +
	"Note that you are limited to one Mailbox for Lite Email.";
	
	/**
	 * openLabel through completeLabel are short status and action words for attachments.
	 * downloadingLabel, partialLabel and completeLabel read as states rather than actions.
	 */
	public static String openLabel = "Open";
	public static String attachLabel = "Attach";
	public static String browserLabel = "Browser";
	public static String downloadingLabel = "Downloading";
	public static String notDownloadedLabel = "Not downloaded";
	public static String partialLabel = "Partial";
	public static String completeLabel = "Complete";
	public static String fileSavingMessage = "File Saving....";
	public static String pleaseWaitAltMessage = "Please wait...";
	public static String downloadAttachmentTitle = "Download attachment";
	public static String downloadLabel = "Download";
	public static String openErrorTitle = "Open Error";
	/**
	 * attachmentsTitle, attachmentsAltTitle and attachmentsThirdTitle hold the same word, and the
	 * insert titles are likewise duplicated. Each field is edited independently.
	 */
	public static String attachmentsTitle = "Attachments";
	public static String insertAttachmentTitle = "Insert Attachment";
	public static String attachmentsAltTitle = "Attachments";
	public static String insertAttachmentAltTitle = "Insert Attachment";
	public static String downloadAltLabel = "Download";
	public static String cancelAltLabel = "Cancel";
	public static String viewAltLabel = "View";
	public static String saveAltLabel = "Save";
	public static String deleteAltLabel = "Delete";
	public static String removeLabel = "Remove";
	public static String snapshotLabel = "Snapshot";
	public static String attachmentsThirdTitle = "Attachments";
	public static String confirmDownloadTitle = "Confirm download";

	/**
	 * The four media error texts have no tokens, so file names or sizes are not part of these
	 * messages.
	 */
	public static String unsupportedFileMessage = "Device did not support to view or play this file.";
	public static String insufficientMemoryMessage = "There is not enough memory to play this media";
	public static String pictureNotViewableMessage = "The picture can not be viewed";
	public static String mediaNotOpenMessage = "This media can not be opened now, please try again later";

	public static String phoneMemoryLabel = "Phone Memory";
	public static String myFavoritesLabel = "My Favorites";
	public static String alertToneLabel = "Alert Tone";
	public static String ringToneLabel = "Ring Tone";
	public static String wallpaperLabel = "Wallpaper";
	public static String clipartLabel = "Clipart";
	public static String frameLabel = "Frame";
	public static String collectionLabel = "Collection";
	public static String gamesLabel = "Games";
	public static String screenSaverLabel = "Screen Saver";
	public static String attachmentSingularLabel = "Attachment";
	public static String lockLabel = "Lock";
	public static String unlockLabel = "Unlock";
	public static String lockedLabel = "Locked";
	/**
	 * unlockKeypadLabel and lockKeypadLabel end in three spaces, which stay in the text when it is
	 * shown. pressStarUnlockHint names the key '*' in single quotes and 'Unlock', a literal copy
	 * of unlockLabel.
	 */
	public static String unlockKeypadLabel = "Unlock the keypad   ";
	public static String lockKeypadLabel = "Lock the keypad   ";
	public static String pressStarUnlockHint = "Press '*', then 'Unlock'";
	
	public static String contactExistsMessage = "Contact already exists.";
	public static String tellAFriendLabel = "Tell-a-friend";
	public static String tellAFriendTitle = "Tell-a-Friend";
	public static String messagePrefix = "Message: ";
	/**
	 * Holds a complete ready-made message, including a link, in one literal. It has no token, so
	 * the link is changed only by editing this text.
	 */
	public static String tellAFriendText = "Hi. I've been using Mobile Email to get my emails on my mobile phone. Find out how you can get it here: http://preview.orbix-mail.example/ota";
	public static String invalidPhoneNumberMessage = "Please enter a valid phone number";
	public static String smsSecurityDialogMessage = "Please answer yes to the SMS sending security dialog";
	public static String smsCloseErrorMessage = "Error closing the SMS connection";
	
	public static String callNumberLabel = "Call Number";
	public static String unavailableLabel = "Unavailable";
	/**
	 * Here <%CSR_NUMBER%> stands alone at the end with no "tel:" before it, unlike the support
	 * messages above.
	 */
	public static String agreementsUnavailableMessage = "The agreements you accepted to use the Orbix Go service are not currently available for viewing. If you wish to have copies sent to you, please call <%CSR_NUMBER%>";

	public static String termsAndConditionsTitle = "Terms and Conditions";
	/**
	 * Spells the product name out twice rather than using <%PROD%>.
	 */
	public static String accountChangedTermsMessage = "Your Orbix Go account has changed and you must accept the Terms and Conditions to continue using the Orbix Go service. Your service will resume automatically once you have accepted.";

	public static String laterAltLabel = "Later";

	public static String tryAgainLaterLabel = "Try Again Later";
	
	public static String connectionFailedMessage = "The connection to the service unexpectedly failed. Please try again later.";

	// Attachment type names
	public static String[] attachmentTypeNames = 
												{ "Image", "Audio clip", "Video clip", "Camera snapshot", "Other" };
	/**
	 * attachmentTypeNames has five entries and attachmentTypeNamesShort has four, without "Camera
	 * snapshot". Index 3 gives "Camera snapshot" in the first and "Other" in the second, so an
	 * index valid for one array does not name the same type in the other. Both arrays are mutable,
	 * and any code can change their elements.
	 */
	public static String[] attachmentTypeNamesShort = 
												{ "Image", "Audio clip", "Video clip", "Other" };

	/**
	 * One entry, written with a hyphen as "en-US", while localeTag uses an underscore as "en_US".
	 * The two forms do not match character for character.
	 */
	public static String[] localeList = { "en-US" };
	// Texts with no counterpart above. They are not read from the str_*.loc file, so they keep
	// these English defaults.
	public static String partnerUpdateHeader = "Enter the new login info for this mailbox.";
	/**
	 * Quotes OK and Edit as literal copies of okLabel and editLabel, so renaming those labels
	 * leaves this text naming the old words.
	 */
	public static String verifyQuestion = "Select OK to try again, or Edit to enter your login name and mail server.";
	public static String confirmSettingsQuestion = "Select OK to try again, or Edit to change these settings.";
	public static String chooseAccountLabel = "Choose Account";
	public static String discardLabel = "Discard";
	public static String insertFailedTitle = "Insert failed";
	/**
	 * Pairs with insertFailedTitle above as one message. Neither text carries a token, so the
	 * field limit is not named in it.
	 */
	public static String insertFailedMessage = "The text could not be inserted: the field is full.";
}
