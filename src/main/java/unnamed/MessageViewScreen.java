/*
 * Shows one mail message as a scrollable list of text rows (optional header rows, subject,
 * importance, attachment summary, partial-body note, body and a trailing note) and handles the
 * commands and keys used on it. displayMessage rebuilds displayLines and the command set from the
 * message and the folder type, and records the row indexes (attachmentsLine, pagingLine, bodyLine,
 * fullBodyLine) that redraw, handleKey and startDownload rely on. redraw hands the rows to the
 * base screen only while needsRefresh is set and the screen is not hidden. commandAction also
 * serves the address list, option list, call list, attachment list, info form and contact form,
 * which all route their commands back to this listener. Reply, forward and meeting commands build
 * a draft and pass it to showMailCompose, and one shared instance comes from getInstance.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.pim.Contact;

/**
 * MessageViewScreen displays a single e-mail message in the Visto app, including its header (from, to, cc, bcc),
 * importance, attachment and download status, and message text.
 * Users have the option of replying to, forwarding, moving or deleting the current e-mail message.
 */
public final class MessageViewScreen extends BaseScreen implements AlertListener, CommandListener {
    /**
     * Filled on the first getInstance call; the constructor is private, so every caller shares
     * this one screen and all of its per-message state.
     */
    private static MessageViewScreen instance = null;
    private Visto visto;    // reference to the Visto MIDlet, used for calls and screen navigation
    /**
     * Built by showAttachments with one row per attachment; reset sets it back to null.
     */
    private List attachmentList = null;
    /**
     * Built when contactsCommand runs. Each row reads "email \n name", and addRecipient splits
     * rows on that separator.
     */
    private List addressList = null;
    /**
     * Built once by showOptions and reused on later deletes until reset clears it; its two rows
     * map to the fromServer argument of deleteMessage.
     */
    private List optionList = null;

    /**
     * Not final: displayMessage swaps in a new instance with priority 4 for meeting requests and 1
     * otherwise, after removing the old one from the screen.
     */
    private static Command replyCommand = new Command(AppStrings.replyLabel, Command.SCREEN, 1);
    /**
     * MIDP menus order commands of the same type by priority, with lower numbers first, so the
     * numbers below set the order of the message menu.
     */
    private static final Command acceptCommand = new Command(AppStrings.acceptLabel, Command.SCREEN, 1);
    private static final Command backCommand = new Command(AppStrings.backLabel, Command.BACK, 2);
    private static final Command declineCommand = new Command(AppStrings.declineLabel, Command.SCREEN, 3);
    private static final Command tentativeCommand = new Command(AppStrings.tentativeLabel, Command.SCREEN, 4);
    private static final Command replyAllCommand = new Command(AppStrings.replyToAllLabel, Command.SCREEN, 5);
    private static final Command forwardCommand = new Command(AppStrings.forwardLabel, Command.SCREEN, 6);
    /**
     * Only one of the two toggle commands is on the screen at a time; displayMessage picks it from
     * Visto.config.simpleView, and both run the same branch in commandAction.
     */
    private static final Command toggleViewCommand = new Command(AppStrings.viewHeaderLabel, Command.SCREEN, 7);
    private static final Command toggleViewAltCommand = new Command(AppStrings.hideHeaderLabel, Command.SCREEN, 7);
    private static final Command deleteCommand = new Command(AppStrings.deleteLabel, Command.SCREEN, 8);
    /**
     * Moves the current message into the account's "i" folder and then returns to the folder view.
     */
    private static final Command restoreCommand = new Command(AppStrings.restoreLabel, Command.SCREEN, 8);
    private static final Command attachmentInfoCommand = new Command(AppStrings.attachmentsLabel, Command.SCREEN, 9);
    private static final Command moveToDraftsCommand = new Command(AppStrings.moveToDraftsLabel, Command.SCREEN, 10);
    private static final Command contactsCommand = new Command(AppStrings.addToContactsLabel, Command.SCREEN, 11);
    private static final Command downloadCommand = new Command(AppStrings.getMoreLabel, Command.SCREEN, 12);
    private static final Command linksCommand = new Command(AppStrings.linksLabel, Command.SCREEN, 13);
    private static final Command callCommand = new Command(AppStrings.callSenderLabel, Command.SCREEN, 14);
    /**
     * Set as the select command of the address list, so choosing a row fires it as well as the
     * explicit menu item.
     */
    private static final Command addContactCommand = new Command(AppStrings.addLabel, Command.SCREEN, 1);

    /**
     * Leaves the address list or the attachment list and returns to this screen, clearing
     * suppressRefresh.
     */
    private static final Command closeCommand = new Command(AppStrings.doneLabel, Command.BACK, 2);
    /**
     * Dismisses the attachment info form; commandAction then opens the plain attachment list
     * through showAttachments.
     */
    private static final Command okCommand = new Command(AppStrings.okLabel, Command.OK, 1);
    /**
     * Added to the address list only when it holds real address rows; it saves every remaining row
     * in one pass.
     */
    private static final Command saveAllCommand = new Command(AppStrings.saveAllLabel, Command.SCREEN, 3);
    /**
     * Added to the contact form prepared by addRecipient for a row that has no name.
     */
    private static final Command saveContactCommand = new Command(AppStrings.saveLabel, Command.SCREEN, 1);
    private static final Command cancelCommand = new Command(AppStrings.cancelLabel, Command.BACK, 2);

    /**
     * The option list's back and select commands; selecting a row deletes the message with the
     * matching fromServer value.
     */
    private static final Command optionsBackCommand = new Command(AppStrings.cancelLabel, Command.BACK, 2);
    private static final Command optionSelectCommand = new Command(AppStrings.selectLabel, Command.SCREEN, 1);
    /**
     * dialCommand is the call list's select command and dials the highlighted number;
     * callBackCommand returns to this screen.
     */
    private static final Command dialCommand = new Command(AppStrings.callLabel, Command.SCREEN, 1);
    private static final Command callBackCommand = new Command(AppStrings.cancelLabel, Command.BACK, 2);
    /**
     * Opens AttachmentListScreen; displayMessage adds it only for "i" folders when
     * FileUtil.attachmentsEnabled is set.
     */
    private static final Command attachmentsCommand = new Command(AppStrings.attachmentsThirdTitle, Command.SCREEN, 15);
    /**
     * The Form for viewing/editing the contact record info of the selected address from the addressList.
     */
    private ProfileForm contactForm = null;
    /**
     * Set by the save-all loop once addRecipient returns a positive value; when set, the save-all
     * branch shows the saved alert.
     */
    private boolean anyAdded = false;
    /**
     * Cleared at the start of save-all and set by addRecipient when it saves a row that has no
     * name.
     */
    private boolean namelessSaved = false;
    /**
     * The MailMessage object containing the data associated with the current e-mail message being displayed.
     */
    private MailMessage currentMail = null;
    /**
     * The folder index of the current MailMessage.
     */
    private int messageIndex = 0;
    /**
     * A vector containing the text lines that will be displayed on this screen.
     */
    private Vector displayLines = null;
    /**
     * The line number of the attachments row in this ScrollScreen, or -1 if this message has no attachments.
     */
    private int attachmentsLine = -1;
    /**
     * The line number of the partial message row in this ScrollScreen, or -1 if this message has no partial body text.
     */
    private int pagingLine = -1;
    /**
     * The line number of the message body, or -1 if no message body.
     */
    private int bodyLine = -1;
    /**
     * The line number of the trailing clipped-message note; negative values count from the end, 0 if none.
     */
    private int fullBodyLine = 0;
    /**
     * The Vector of mailto:, web and tel: links found in this message.
     */
    private Vector links = null;
    /**
     * Pending scroll position, applied as soon as possible unless -1. See pendingScrollRelative field.
     */
    private int pendingScroll = -1;
    /**
     * True if the scroll position is to a line number relative to the message body. False for absolute line number.
     */
    private boolean pendingScrollRelative = false;
    /**
     * The List object created to display a list of callable phone numbers (associated with an e-mail contact).
     * This value is set and used by commandAction().
     */
    public List callList;
    /**
     * The current thread running to initialize a GUI object while the main thread displays a loading/progress animation.
     */
    private ProgressThread loaderThread = null;
    /**
     * A flag to indicate that the display is currently busy (disabled) while loading objects in the background.
     */
    private boolean busy = false;
    /**
     * Built by prepareReply or prepareMeetingResponse just before showMailCompose receives it;
     * reset sets it to null.
     */
    private MailMessage draft;
    /**
     * Both singletons are fetched once in the constructor and kept for moves, deletes, downloads
     * and folder lookups.
     */
    private MessageStore messageStore;
    private MailboxRegistry mailboxRegistry;
    /**
     * account and folder are set by openMessage. displayMessage reads account.name and
     * folder.type, so both must be set before a message is shown. clearAccount and clearFolder set
     * them back to null.
     */
    public Mailbox account;
    public MailFolder folder;
    /**
     * Set when another display is about to take over. While it is set, reloadMessage and
     * updateMessageStatus skip redraw. showNotify, close and cancel paths, and the exception
     * handlers clear it.
     */
    private boolean suppressRefresh;
    /**
     * Follows showNotify and hideNotify; redraw will not rebuild rows while the screen is hidden.
     */
    private boolean hidden;
    /**
     * Set by every displayMessage call and cleared when redraw has pushed the rows; showNotify
     * redraws if it is still set.
     */
    private boolean needsRefresh;
    /**
     * True while a download prompt is open; see onOk.
     */
    private boolean confirmDownload;
    /**
     * Scratch buffer for titles and status rows. Each use begins with setLength(0) and ends with
     * toString, so no row keeps a reference to the buffer itself.
     */
    private StringBuffer textBuffer = new StringBuffer(256);
    /**
     * Static and built on the first showAttachmentInfo call with this screen as its listener, then
     * reused for every later message.
     */
    private static Form attachmentInfoForm = null;

    /**
     * Creates the screen and sets its background and commands.
     */
    private MessageViewScreen() {
        // The singleton references are fetched before initUi runs, and initUi adds only the back
        // command.
        this.visto = Visto.getInstance();
        this.messageStore = MessageStore.getInstance();
        this.mailboxRegistry = MailboxRegistry.getInstance();
        this.initUi();  // initialize the background and commands for this screen
    }

    /**
     * No locking is used; the first call creates the screen, and every later call returns that
     * same object.
     */
    public static MessageViewScreen getInstance() {
        if (instance == null) instance = new MessageViewScreen();
        return instance;
    }

    /**
     * Forgets the folder currently being viewed and removes the message commands.
     */
    public final void clearFolder() {
        this.folder = null;
        // removeAllCommands acts only when account or folder is null, so the folder must be
        // cleared first for the commands to come off.
        this.removeAllCommands();
    }

    /**
     * Reloads the shown message from storage only when source is the same folder object and
     * folderIndex equals the shown message's id; any other call does nothing.
     */
    public final void reloadMessage(MailFolder source, int folderIndex) {
        if (this.folder == source && null != this.currentMail && this.currentMail.id == folderIndex) {
            MailMessage fresh = null;

            try {
                fresh = MessageStore.loadMessage(this.folder, this.currentMail.id);
                // A change in downloadedSize alone only rebuilds the rows, while a change in
                // bodyLength also keeps the scroll position.
                boolean partialChanged = (fresh.downloadedSize != this.currentMail.downloadedSize);
                boolean positionChanged = (fresh.bodyLength != this.currentMail.bodyLength);
                if (positionChanged) {
                    int restore = 0;
                    boolean relative = false;

                    // Rows above the body keep an absolute position. Inside the body, the offset
                    // from bodyLine is kept, so the view stays on the same text when the header
                    // rows change. Example: bodyLine 6 and currentIndex 10 give relative 4; if
                    // the reloaded body sits at 7, redraw scrolls to 11.
                    if (super.currentIndex < this.bodyLine) {
                        relative = false;
                        restore = super.currentIndex;
                    } else {
                        relative = true;
                        restore = super.currentIndex - this.bodyLine;
                    }

                    // showMessageAndMark goes through displayMessage, whose reset sets
                    // pendingScroll to -1, so the saved position is stored only after that call.
                    this.showMessageAndMark(fresh, this.messageIndex);
                    this.pendingScroll = restore;
                    this.pendingScrollRelative = relative;
                    // The redraw happens only if this screen is on display. Otherwise needsRefresh
                    // stays set from displayMessage, and showNotify redraws when the screen comes
                    // back.
                    Displayable current = Visto.myDisplay.getCurrent();

                    if (current == this) {
                        if (!this.suppressRefresh) {
                            this.redraw();
                        }
                    }
                } else if (partialChanged) {
                    // This path keeps no scroll position: reset has already set pendingScroll to
                    // -1, so redraw leaves the selection where the base screen puts it.
                    this.showMessageAndMark(fresh, this.messageIndex);
                    Displayable current = Visto.myDisplay.getCurrent();

                    if (current == this) {
                        if (!this.suppressRefresh) {
                            this.redraw();
                        }
                    }
                }
            } catch (AlertException e) {
                // On a load failure the exception is only printed, and the current rows and scroll
                // position stay as they were.
                System.out.println(e);
            }
        }
    }

    /**
     * When mail has the shown message's id, the last display row is replaced by the
     * download-failed text.
     */
    public final void updateMessageStatus(MailMessage mail) {
        if (mail.id == this.currentMail.id) {
            this.displayLines.removeElement(this.displayLines.lastElement());
            this.displayLines.addElement(AppStrings.downloadRestFailedMessage);

            if (!this.suppressRefresh) {
                this.redraw();
            }
        }
    }

    public final void clearAccount() {
        this.account = null;
        this.removeAllCommands();
    }

    /**
     * Public entry point for a redraw. redraw rebuilds rows only if needsRefresh is set, but it
     * always makes this screen current.
     */
    public final void refresh() {
        this.redraw();
    }

    /**
     * confirmDownload tells a download prompt apart from a delete prompt, since both open an
     * AlertForm with this screen as AlertListener. Otherwise deleteMessage(false) runs, the same call the
     * unconfirmed delete path reaches.
     */
    public final void onOk() {
        // The flag is cleared before the download starts, so the next OK from an AlertForm is
        // treated as a delete again.
        if (this.confirmDownload) {
            this.confirmDownload = false;
            Visto.myDisplay.setCurrent(this);
            this.startDownload();
        } else {
            this.deleteMessage(false);
        }
    }

    public final void onCancel() {
        // Clearing the flag here means a cancelled download prompt cannot turn a later delete
        // confirmation into a download.
        this.confirmDownload = false;
        Visto.myDisplay.setCurrent(this);
    }

    /**
     * Commands are checked in three groups. The first chain (address list, saves, back, delete,
     * restore, attachments) does not return, so its commands fall through the second chain and end
     * at the final return, with suppressRefresh set on the way. Second-chain commands return at
     * once. Meeting, reply and forward commands build a draft and open the compose screen.
     * Exceptions other than AlertException are dropped, with suppressRefresh cleared.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Call list commands also fall through to the groups below, where none of them matches, so
        // they end at the final return.
        if (displayable == this.callList) {
            if (command == callBackCommand) {
                Visto.myDisplay.setCurrent(this);
            }

            if (command == dialCommand) {
                // Dials the highlighted number; the call list stays current afterwards.
                final String number = this.callList.getString(this.callList.getSelectedIndex());
                this.visto.makeCall(number);
            }
        }

        try {
            if (displayable == this.addressList && (command == addContactCommand || command == List.SELECT_COMMAND)) {
                final int index = this.addressList.getSelectedIndex();

                // The placeholder row that is shown when no addresses are left is skipped rather
                // than parsed.
                if (!(this.addressList.getString(index)).equals(AppStrings.noNewEmailsToAddMessage)) {
                    // With force true, the result is 1 for a newly saved contact and 2 when the
                    // address is already known. A 0 means a nameless row was prepared for editing
                    // in the contact form, so no row is removed and no alert appears.
                    final int result = this.addRecipient(this.addressList.getString(index), true);

                    if (result > 0) {
                        String text = null;

                        if (result == 1) {
                            text = AppStrings.contactsSavedMessage;
                        } else if (2 == result) {
                            text = AppStrings.contactExistsMessage;
                        }

                        // The handled row is removed first, so the size check below sees what is
                        // left. When nothing is left, the alert returns to the message screen;
                        // otherwise setCurrent(Alert) returns to the address list after the
                        // one-second timeout.
                        this.addressList.delete(index);
                        final Alert dialog = new Alert(AppStrings.contactsInfoTitle, text, null, AlertType.INFO);
                        dialog.setTimeout(1000);

                        if (0 >= this.addressList.size()) {
                            Visto.myDisplay.setCurrent(dialog, this);
                            this.suppressRefresh = false;
                        } else {
                            Visto.myDisplay.setCurrent(dialog);
                        }
                    }
                }
            } else if (command == saveAllCommand) {
                // saveAllCommand is added only when the list has real rows; the placeholder list
                // gets closeCommand alone. So every row reached here has the " \n " separator that
                // addRecipient needs.
                this.namelessSaved = false;

                for (int i = 0; i < this.addressList.size(); i++) {
                    final int added = this.addRecipient(this.addressList.getString(i), false);

                    if (0 < added) {
                        this.anyAdded = true;
                    }
                }

                this.suppressRefresh = false;

                // namelessSaved is set when a nameless row was saved with empty first and last names;
                // the alert then uses the names warning.
                if (this.anyAdded) {
                    final Alert prompt = new Alert(AppStrings.contactsInfoTitle, this.namelessSaved ? AppStrings.contactsSavedNamesWarning : AppStrings.contactsSavedMessage, null, AlertType.INFO);
                    prompt.setTimeout(1000);
                    Visto.myDisplay.setCurrent(prompt, this);
                }
            } else if (command == saveContactCommand) {
                // The edited profile goes into the contact registry found under the root folder,
                // and then the selected row is removed, which is the row that opened the form.
                final ContactRecord profile = this.contactForm.getProfile();
                final Folder root = Folder.getRoot();
                final ContactRegistry registry = (ContactRegistry)(root.findChildByKind(8));
                registry.addContact(profile, true);
                this.addressList.delete(this.addressList.getSelectedIndex());

                // An emptied list returns to the message view; otherwise the user picks from the
                // remaining rows.
                if (0 >= this.addressList.size()) {
                    this.suppressRefresh = false;
                    Visto.myDisplay.setCurrent(this);
                } else {
                    Visto.myDisplay.setCurrent(this.addressList);
                }
            } else if (command == cancelCommand) {
                // Cancelling goes back to the address list with the row still in place.
                this.contactForm.getProfile();
                Visto.myDisplay.setCurrent(this.addressList);
            } else if (command == backCommand) {
                this.suppressRefresh = true;
                // The current message id is read before reset, because reset sets currentMail to
                // null; reset then frees the rows and lists of the message being left.
                this.visto.showMailFolder(this.account, this.folder, -1, this.currentMail.id);
                this.reset();
            } else if (command == deleteCommand) {
                // Inbox messages ask where to delete from; others confirm only if configured.
                if (this.folder.type.equals("i")) {
                    // The option list opens on the current delete-mode setting.
                    this.suppressRefresh = true;
                    // The choice made in this list becomes the fromServer argument of deleteMessage in the
                    // optionList branch below.
                    this.showOptions();
                } else {
                    // With warnings off, onOk runs at once. It deletes with fromServer false as
                    // long as no download prompt is pending.
                    if (!Visto.config.warningsEnabled) {
                        this.onOk();
                        return;
                    }

                    this.suppressRefresh = true;
                    // The prompt reports back through onOk and onCancel on this screen, where
                    // confirmDownload is false, so OK deletes.
                    new AlertForm(AppStrings.deleteMessageLabel, AppStrings.deleteMessageConfirm, AppStrings.deleteLabel, AppStrings.cancelLabel, this).show();
                }
            } else if (command == restoreCommand) {
                this.suppressRefresh = true;
                // Moves the message into this account's "i" folder and then shows the folder that
                // was being viewed, with no row preselected.
                final MailFolder inbox = this.mailboxRegistry.findFolder(this.account, "i");
                this.messageStore.moveMessage(this.currentMail, this.account, this.folder, inbox);
                this.visto.showMailFolder(this.account, this.folder, -1, -1);
            } else if (command == attachmentsCommand) {
                this.suppressRefresh = true;
                // rebuildItems is called on a new AttachmentListScreen built for the current
                // folder and message.
                new AttachmentListScreen(this.folder, this.currentMail, 2).rebuildItems();
            }

            if (command == attachmentInfoCommand) {
                this.suppressRefresh = true;
                this.showAttachmentInfo();
                return;
            } else if (command == okCommand) {
                this.suppressRefresh = true;
                // Reached from the info form's OK; it lists the attachment names and sizes.
                this.showAttachments();
                return;
            } else if (command == MessageViewScreen.toggleViewCommand || command == MessageViewScreen.toggleViewAltCommand) {
                // The setting is saved at once. showMessage receives currentMail as an argument
                // before reset clears the field, so the same message is rebuilt in the other view.
                Visto.config.simpleView = !Visto.config.simpleView;
                ConfigManager.saveSettings();
                this.showMessage(this.currentMail, this.messageIndex);
                return;
            } else if (command == moveToDraftsCommand) {
                this.suppressRefresh = true;
                // Moves the message into the account's "d" folder, then returns to the folder
                // view. displayMessage offers this command only in "o" folders.
                final MailFolder deleted = this.mailboxRegistry.findFolder(this.account, "d");
                this.messageStore.moveMessage(this.currentMail, this.account, this.folder, deleted);
                this.visto.showMailFolder(this.account, this.folder, -1, -1);
                return;
            } else if (command == contactsCommand) {
                this.suppressRefresh = true;
                int count = 0;
                // A new list is built on each use. The sender row comes first, then To and then CC
                // rows, with Bcc left out, and addContactLine drops any address already listed.
                this.addressList = new List(AppStrings.addToContactsLabel, Choice.IMPLICIT);
                addContactLine(this.addressList, this.currentMail.fromNames, this.currentMail.fromAddresses);
                boolean hasTo = false;
                boolean hasSentTo = false;
                String[] names;
                String[] emails;
                // Names and addresses are paired by position, and count is the shorter of the two
                // lengths. With 3 To names and 2 To addresses, only the first 2 pairs become rows.
                names = Util.splitToArray(this.currentMail.toNames); // 'To' recipient's names
                emails = Util.splitToArray(this.currentMail.toAddresses); // 'To' recipient's emails
                hasTo = names != null;
                hasSentTo = emails != null;

                if (hasTo & hasSentTo) {
                    count = names.length <= emails.length ? names.length : emails.length;

                    for (int i = 0; i < count; i++) {
                        addContactLine(this.addressList, names[i], emails[i]);
                    }
                }

                Util.clearArray(names);
                Util.clearArray(emails);
                names = Util.splitToArray(this.currentMail.ccNames); // 'CC' recipient's names
                emails = Util.splitToArray(this.currentMail.ccAddresses); // 'CC' recipient's emails
                boolean hasCC = false;
                boolean hasSentCC = false;
                hasCC = names != null;
                hasSentCC = emails != null;

                if (hasCC & hasSentCC) {
                    count = names.length <= emails.length ? names.length : emails.length;

                    for (int i = 0; i < count; i++) {
                        addContactLine(this.addressList, names[i], emails[i]);
                    }
                }

                Util.clearArray(names);
                Util.clearArray(emails);

                // count is reused here for the list size. An empty list gets only the placeholder
                // row and closeCommand, so it has no save-all and keeps the default select
                // command.
                if (0 >= (count = this.addressList.size())) {
                    this.addressList.append(AppStrings.noNewEmailsToAddMessage, null);
                    this.addressList.setFont(0, UiUtil.getFontMedium());
                    this.addressList.addCommand(closeCommand);
                } else {
                    for (int i = 0; i < count; i++) {
                        this.addressList.setFont(i, UiUtil.getFontMedium());
                    }

                    // Selecting a row now fires addContactCommand, which the first branch of this
                    // method handles.
                    this.addressList.setSelectCommand(addContactCommand);
                    this.addressList.addCommand(closeCommand);
                    this.addressList.addCommand(saveAllCommand);
                }

                this.addressList.setCommandListener(this);
                Visto.myDisplay.setCurrent(this.addressList);
                return;
            } else if (command == downloadCommand) {
                this.suppressRefresh = true;
                // Asks before fetching the rest of the body, or reports the size limit instead.
                this.downloadMessage();
                return;
            } else if (command == closeCommand) {
                // Returns from the address or attachment list and allows refreshes again.
                this.suppressRefresh = false;
                Visto.myDisplay.setCurrent(this);
                return;
            } else if (command == linksCommand) {
                this.suppressRefresh = true;
                // LinkMenu receives the links vector that collectLinks built for this message.
                new LinkMenu(this.links).showList();
                return;
            } else if (command == optionsBackCommand) {
                this.suppressRefresh = false;
                Visto.myDisplay.setCurrent(this);
                return;
            } else if ((command == optionSelectCommand || command == List.SELECT_COMMAND) && displayable == this.optionList) {
                this.suppressRefresh = true;
                final int choice = this.optionList.getSelectedIndex();
                // Row 0 gives fromServer false and row 1 gives fromServer true. The chosen mode is saved only
                // when it differs from the stored setting, and showOptions preselects the row from
                // that setting.
                final boolean mode = (0 == choice);
                this.deleteMessage(!mode);

                // The setting is saved only when the chosen row differs from it, which avoids a
                // write when the preselected row is confirmed.
                if (mode != Visto.config.fromPhoneOnly) {
                    Visto.config.fromPhoneOnly = mode;
                    ConfigManager.saveSettings();
                }

                return;
            } else if (command == callCommand) {
                // Look up the sender in the phone's contacts and offer the numbers found.
                this.startLoading(new StringBuffer().append(AppStrings.contactsLabel).append(" ").append(AppStrings.lookUpLabel).toString(), AppStrings.lookUpLabel);
                // The lookup uses the whole fromAddresses string of the current message.
                final Contact contact = ContactManager.getInstance().findContact(this.currentMail.fromAddresses, false);

                if (null != contact) {
                    final String[] allNumbers = this.getPhoneNumbers(contact);

                    // getPhoneNumbers returns null when phone fields are not supported, and that
                    // case gets the same no-numbers form as an empty result.
                    if (null != allNumbers && allNumbers.length != 0) {
                        // A single number is dialled at once without a list.
                        if (allNumbers.length == 1) {
                            this.stopLoading();
                            Visto.myDisplay.setCurrent(this);
                            this.visto.makeCall(allNumbers[0]);
                        } else if (allNumbers.length > 1) {
                            this.stopLoading();
                            Visto.myDisplay.setCurrent(this);
                            // Numbers are inserted at index 0, so the list shows them in reverse:
                            // contact numbers [a, b] appear as b, then a.
                            this.callList = new List(AppStrings.chooseNumberLabel, Choice.IMPLICIT);

                            for (int i = 0; i < allNumbers.length; i++) {
                                if (allNumbers[i] != null && allNumbers[i].length() > 0) {
                                    this.callList.insert(0, allNumbers[i], null);
                                }
                            }

                            this.callList.setCommandListener(this);
                            this.callList.addCommand(callBackCommand);
                            this.callList.setSelectCommand(dialCommand);
                            Visto.myDisplay.setCurrent(this.callList);
                        }
                    } else {
                        this.stopLoading();
                        Visto.myDisplay.setCurrent(this);
                        // The message screen is set first and the DetailForm replaces it at once;
                        // the form shows the sender address in parentheses.
                        Visto.myDisplay.setCurrent(new DetailForm(4, new StringBuffer().append("(").append(this.currentMail.fromAddresses).append(")").toString(), AppStrings.senderNoPhoneNumbersMessage));
                    }
                } else {
                    this.stopLoading();
                    Visto.myDisplay.setCurrent(this);
                    Visto.myDisplay.setCurrent(new DetailForm(4, new StringBuffer().append("(").append(this.currentMail.fromAddresses).append(")").toString(), AppStrings.senderNoPhoneNumbersMessage));
                }

                // The contact list is closed on every path that reaches here, found or not.
                ContactManager.getInstance().closeContactList();
                return;
            }

            // Prepare a meeting response, reply or forward for the remaining commands.
            this.suppressRefresh = true;

            if (command == acceptCommand) {
                // Codes 3, 4 and 5 select accept, decline and tentative in prepareMeetingResponse;
                // codes 0, 1 and 2 select reply, reply to all and forward in prepareReply.
                this.prepareMeetingResponse(3);
            } else if (command == declineCommand) {
                this.prepareMeetingResponse(4);
            } else if (command == tentativeCommand) {
                this.prepareMeetingResponse(5);
            } else if (command == replyCommand) {
                this.prepareReply(0);
            } else if (command == replyAllCommand) {
                this.prepareReply(1);
            } else if (command == forwardCommand) {
                this.prepareReply(2);
            } else {
                return;
            }

            // The compose screen gets the account and the draft built just above.
            this.visto.showMailCompose(this.account, this.draft);
            return;
        } catch (AlertException e) {
            // Failures show the alert's own display and allow refreshes again.
            this.suppressRefresh = false;
            Visto.myDisplay.setCurrent(e.toAlert());
            return;
        } catch (Exception e) {
            this.suppressRefresh = false;
            return;
        }
    }

    /**
     * account and folder must be in place before showMessage, because displayMessage reads both.
     */
    public final void openMessage(Mailbox account, MailFolder folder, MailMessage message, int folderIndex) {
        this.account = account;
        this.folder = folder;
        this.showMessage(message, folderIndex);
    }

    private void showMessage(MailMessage message, int folderIndex) {
        // Builds the rows without marking the message, then redraws and marks it read through the
        // shared instance, which is this screen.
        this.displayMessage(message, folderIndex, false);
        MessageViewScreen.getInstance().refresh();
        MessageViewScreen.getInstance().markRead();
    }

    /**
     * Does nothing when no folder is set, which is the case after clearFolder.
     */
    private void showPrevious() {
        if (null == this.folder)
            return;

        try {
            // Nothing happens at the first message. The header's messageId field is what gets looked up
            // as the message id.
            if (this.messageIndex > 0) {
                final int previous = this.messageIndex - 1;
                // loadMessages returns the folder's headers in list order, so index previous is
                // the header just above the shown message.
                final Vector refs = this.folder.loadMessages();
                final MessageHeader header = (MessageHeader)(refs.elementAt(previous));
                this.showMessage(this.folder.findMessageById(header.messageId), previous);
            }
        } catch (AlertException e) {
            Visto.myDisplay.setCurrent(e.toAlert());
        }
    }

    private void showNext() {
        if (null == this.folder)
            return;

        try {
            // count stays 0 when no vector comes back, and then the index test below fails, so
            // nothing happens.
            final Vector refs = this.folder.loadMessages();
            int count = 0;

            if (null != refs) {
                count = refs.size();
            }

            // Nothing happens at the last message; otherwise the next header's message is loaded
            // and shown at index next.
            if (this.messageIndex < (count - 1)) {
                final int next = this.messageIndex + 1;
                final MessageHeader header = (MessageHeader)(refs.elementAt(next));
                this.showMessage(this.folder.findMessageById(header.messageId), next);
            }
        } catch (AlertException e) {
            Visto.myDisplay.setCurrent(e.toAlert());
        }
    }

    public final void keyPressed(int key) {
        this.handleKey(key);
    }

    /**
     * Repeats go through the same handler, so holding LEFT or RIGHT keeps stepping through
     * messages.
     */
    public final void keyRepeated(int key) {
        this.handleKey(key);
    }

    private void handleKey(int key) {
        // This key code is dropped before getGameAction is called.
        if (key == -200) {
            return;
        }

        try {
            // LEFT and RIGHT move between messages, FIRE acts only on the attachment and partial
            // rows, and every other key goes to the base screen's scrolling.
            switch (this.getGameAction(key)) {
                case LEFT:
                    showPrevious();
                    return;
                case RIGHT:
                    showNext();
                    return;
                case FIRE:
                    final int index = super.currentIndex;

                    // FIRE on the attachment row opens the attachment screen when attachments are
                    // enabled and the info form otherwise.
                    if (index == this.attachmentsLine) {
                        this.suppressRefresh = true;

                        if (FileUtil.attachmentsEnabled) {
                            new AttachmentListScreen(this.folder, this.currentMail, 2).rebuildItems();
                        } else {
                            this.showAttachmentInfo();
                        }

                        return;
                    } else if ((index == this.pagingLine) || (this.fullBodyLine > 0 && index == this.fullBodyLine)) {
                        this.suppressRefresh = true;
                        this.downloadMessage();
                        return;
                    }
                    // FIRE on any other row does nothing, and the base screen is not called for
                    // it.
                    break;
                default:
                    super.keyPressed(key);
                    break;
            }
        } catch (Exception e) {
            // Any failure in key handling allows refreshes again.
            this.suppressRefresh = false;
        }
    }

    public final void showNotify() {
        // Returning to this screen ends any suppressed-refresh period and redraws changes made
        // while it was hidden.
        super.showNotify();
        this.suppressRefresh = false;
        this.hidden = false;

        if (this.needsRefresh) {
            this.redraw();
        }
    }

    public final void hideNotify() {
        super.hideNotify();
        // While hidden, redraw only calls setCurrent and leaves needsRefresh set for showNotify.
        this.hidden = true;
    }

    private void initUi() {
        super.backgroundColor = 13434828;
        // Only back is added here; displayMessage adds and removes the rest for each message.
        this.addCommand(MessageViewScreen.backCommand);
        this.setCommandListener(this);
    }

    private void redraw() {
        // The rows are re-set only once per displayMessage, and never while the screen is hidden.
        if (this.needsRefresh && !this.hidden) {
            // The rows and the body row index go to the base screen; lineCount below is read after
            // this call.
            this.setLines(this.displayLines, this.bodyLine, true);

            if (0 > this.fullBodyLine) {
                // A negative fullBodyLine counts back from the end: -1 with 40 lines becomes 39,
                // the last line.
                this.fullBodyLine = super.lineCount + this.fullBodyLine;
            }

            if (-1 != this.pendingScroll) {
                if (this.pendingScrollRelative) {
                    this.pendingScroll += this.bodyLine;
                }

                if (this.pendingScroll < super.lineCount) {
                    super.selectLine(this.pendingScroll);
                }

                // The pending position is used once and cleared, then the base screen scrolls to
                // it.
                this.pendingScroll = -1;
                this.pendingScrollRelative = false;
                super.scrollToPending();
            }

            this.repaint();
            this.needsRefresh = false;
        }

        // Runs even when nothing was rebuilt, so calling redraw always brings this screen forward.
        Visto.myDisplay.setCurrent(this);
    }

    /**
     * Adds an "email \n name" row unless a row already starts with the same address, ignoring
     * case. When the name equals the address, the no-name text replaces the name, so addRecipient
     * can tell that row apart.
     */
    private static void addContactLine(List menu, String name, String email) {
        String item = null;
        boolean found = false;

        for (int i = 0; i < menu.size(); i++) {
            item = (menu.getString(i)).toLowerCase();

            if (item.startsWith(email.toLowerCase())) {
                found = true;
                break;
            }
        }

        if (found) {
            return;
        }

        if (name.equals(email)) {
            menu.append(new StringBuffer().append(email).append(" \n ").append(AppStrings.noNameEnteredMessage).toString(), null);
            return;
        }

        menu.append(new StringBuffer().append(email).append(" \n ").append(name).toString(), null);
    }

    private void markRead() {
        // Flag byte 1 is set and ReadTracker is told only the first time, so viewing the message
        // again writes nothing.
        if (!this.currentMail.hasFlag((byte) 1)) {
            this.currentMail.setFlag((byte) 1, true);
            ReadTracker.getInstance().record(this.folder, this.currentMail);
        }
    }

    private void showMessageAndMark(MailMessage message, int folderIndex) {
        // The only difference from showMessage is that marking happens inside displayMessage and
        // no redraw follows; callers redraw when they need to.
        this.displayMessage(message, folderIndex, true);
    }

    private void displayMessage(MailMessage message, int folderIndex, boolean doMark) {
        // reset runs first, so every row index and list belongs to the new message.
        this.reset();
        this.needsRefresh = true;
        this.messageIndex = folderIndex;
        this.currentMail = message;

        if (doMark) {
            this.markRead();
        }

        final String accountName = this.account.name;
        final String folderType = this.folder.type;
        // The title count comes from MailboxRegistry, not from the header vector that showNext
        // reads.
        final int count = MailboxRegistry.countMessages(this.folder);
        String name = this.folder.name;
        // Position is one-based: messageIndex 4 in a folder "Work" with 20 values shows "Work:
        // 5/20".
        final int position = this.messageIndex + 1;
        // Header reads "<folder>: <position>/<total>".
        this.textBuffer.setLength(0);
        this.textBuffer.append(name).append(": ").append(position).append('/').append(count);
        name = this.textBuffer.toString();
        this.setTitles(accountName, name);
        // removeCommand matches by Command instance. The old replyCommand must come off before the
        // static field points at a new one, or the old instance would stay on the screen.
        this.removeCommand(replyCommand);

        // The new reply command goes on the screen only in "i" or "u" folders below; other folders
        // had it removed above.
        if (this.currentMail.isMeetingRequest()) {
            replyCommand = new Command(AppStrings.replyLabel, Command.SCREEN, 4);
        } else {
            replyCommand = new Command(AppStrings.replyLabel, Command.SCREEN, 1);
        }

        // Reply, forward and contact commands are offered only for "i" and "u" folders.
        if (folderType.equals("i") || folderType.equals("u")) {
            // Meeting response commands
            if (this.currentMail.isMeetingRequest()) {
                this.addCommand(acceptCommand);
                this.addCommand(tentativeCommand);
                this.addCommand(declineCommand);
            } else {
                this.removeCommand(acceptCommand);
                this.removeCommand(tentativeCommand);
                this.removeCommand(declineCommand);
            }

            this.addCommand(replyCommand);
            this.addCommand(forwardCommand);
            this.addCommand(replyAllCommand);
            this.addCommand(contactsCommand);

            // The call sender option is shown when the application descriptor has EnableCallSender: True
            final String callEnabled = Visto.getInstance().getAppProperty("EnableCallSender");

            // Only the exact value "True" enables calling; a missing property or any other
            // spelling leaves callCommand off.
            if (callEnabled != null && callEnabled.equals("True")) {
                this.addCommand(callCommand);
            }
        } else {
            this.removeCommand(acceptCommand);
            this.removeCommand(tentativeCommand);
            this.removeCommand(declineCommand);
            this.removeCommand(replyCommand);
            this.removeCommand(replyAllCommand);
            this.removeCommand(forwardCommand);
            this.removeCommand(contactsCommand);
            this.removeCommand(callCommand);
        }

        // Delete is offered in every folder type.
        this.addCommand(deleteCommand);

        if (folderType.equals("o")) {
            this.addCommand(moveToDraftsCommand);
        } else {
            this.removeCommand(moveToDraftsCommand);
        }

        if (!Visto.config.simpleView) {
            this.addCommand(toggleViewAltCommand);
            this.removeCommand(toggleViewCommand);
        } else {
            this.addCommand(toggleViewCommand);
            this.removeCommand(toggleViewAltCommand);
        }

        // A new row vector is built for each message; the previous one was emptied by reset.
        this.displayLines = new Vector();
        String meetingHeader = null;

        if (!Visto.config.simpleView) {
            //Add in meeting information
            if (this.currentMail.isMeetingRequest()) {
                this.displayLines.addElement(AppStrings.meetingRequestLabel);

                // The When and Where lines are built only when the star separator is missing from
                // the body or begins it; a separator found later in the body skips them.
                if (this.currentMail.body.indexOf("*~*~*~*~*~*~*~*~*~*") <= 0) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(AppStrings.whenPrefix).append(UiUtil.formatDateMillis(this.currentMail.startDate, "EEE, MM/dd/yy")).append(", ");
                    this.textBuffer.append(UiUtil.formatTimeRange(this.currentMail.startDate, this.currentMail.endDate));
                    this.textBuffer.append("\r\n");

                    // An empty location leaves out the Where text, but the line break is still
                    // added, so the body starts below a blank line.
                    if (!"".equals(this.currentMail.location)) {
                        this.textBuffer.append(AppStrings.wherePrefix).append(this.currentMail.location);
                    }

                    this.textBuffer.append("\r\n");
                    meetingHeader = this.textBuffer.toString();
                }
            }

            String from = null;
            String to = null;
            String cc = null;
            String bcc = null;

            // In "o" and "s" folders the user's own name is shown as sender, along with the
            // address lists instead of display names.
            if (folderType.equals("o") || folderType.equals("s")) {
                from = new StringBuffer().append(Visto.config.userFirstName).append(" ").append(Visto.config.userLastName).toString();
                to = this.currentMail.toAddresses;
                cc = this.currentMail.ccAddresses;
                bcc = this.currentMail.bccAddresses;
            } else {
                from = this.currentMail.fromNames;
                to = this.currentMail.toNames;
                cc = this.currentMail.ccNames;
                bcc = this.currentMail.bccNames;
            }

            // A "u" message without recipient names shows the user as sender and the sent-to lists.
            if (folderType.equals("u") && this.currentMail.toNames.equals("") && this.currentMail.ccNames.equals("") && this.currentMail.bccNames.equals("")) {
                from = new StringBuffer().append(Visto.config.userFirstName).append(" ").append(Visto.config.userLastName).toString();
                to = this.currentMail.toAddresses;
                cc = this.currentMail.ccAddresses;
                bcc = this.currentMail.bccAddresses;
            }

            // An empty From is left out, while the Sent and To rows are always present in full
            // view.
            if (!"".equals(from)) {
                this.displayLines.addElement(new StringBuffer().append(AppStrings.fromPrefix).append(from).toString());
            }

            this.displayLines.addElement(new StringBuffer().append("Sent: ").append(UiUtil.formatDateMillis(this.currentMail.date, "EEE MM/dd/yy h:mma")).toString());
            this.displayLines.addElement(new StringBuffer().append(AppStrings.toPrefix).append(to).toString());

            if (!"".equals(cc)) {
                this.displayLines.addElement(new StringBuffer().append(AppStrings.ccPrefix).append(cc).toString());
            }

            if (!"".equals(bcc)) {
                this.displayLines.addElement(new StringBuffer().append(AppStrings.bccPrefix).append(bcc).toString());
            }
        }

        // The subject row is present in both views; in simple view it is the first row.
        this.displayLines.addElement(this.currentMail.subject);

        if (!Visto.config.simpleView) {
            // Importance 1 shows the high label and 2 the low label; any other value adds no row.
            if (this.currentMail.importance == 1) {
                this.displayLines.addElement(new StringBuffer().append(AppStrings.importancePrefix).append(AppStrings.highValue).toString());
            } else if (this.currentMail.importance == 2) {
                this.displayLines.addElement(new StringBuffer().append(AppStrings.importancePrefix).append(AppStrings.lowValue).toString());
            }
        }

        // loadAttachments fills currentMail.attachments, which prepareReply copies when
        // forwarding. Only "i" folders with attachments enabled get attachmentsCommand; all others get
        // attachmentInfoCommand.
        if (this.currentMail.attachmentCount > 0) {
            this.currentMail.loadAttachments();

            if (FileUtil.attachmentsEnabled && folderType.equals("i")) {
                this.addCommand(attachmentsCommand);
                this.removeCommand(attachmentInfoCommand);
            } else {
                this.addCommand(attachmentInfoCommand);
                this.removeCommand(attachmentsCommand);
            }
        } else {
            this.removeCommand(attachmentInfoCommand);
            this.removeCommand(attachmentsCommand);
            // attachmentsLine is only updated by the full-view branch below, so in simple view it
            // keeps -1 from reset.
            this.attachmentsLine = -1;
        }

        if (!Visto.config.simpleView) {
            if (this.currentMail.attachmentCount > 0) {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.currentMail.attachmentCount);

                if (this.currentMail.attachmentCount > 1) {
                    this.textBuffer.append(' ').append(AppStrings.attachmentsLabel).append(' ');
                } else {
                    this.textBuffer.append(' ').append(AppStrings.attachmentSingularLabel).append(' ');
                }

                // In "i" folders the row shows downloaded size/total size; in other folders only
                // the total is shown.
                if (folderType.equals("i")) {
                    this.textBuffer.append(Util.formatSize(this.currentMail.downloadedSize, false));
                    this.textBuffer.append('/');
                }

                this.textBuffer.append(Util.formatSize(this.currentMail.attachmentsSize, false));
                this.displayLines.addElement(this.textBuffer.toString());
                // Recorded after the add, so it is the index of this row, which FIRE matches in
                // handleKey.
                this.attachmentsLine = this.displayLines.size() - 1;
            }
        }

        // A body counts as partial only in "i" folders, when the stored length is below the full
        // size.
        if (this.currentMail.bodyLength < this.currentMail.bodySize && folderType.equals("i")) {
            // While more text is already being fetched, no download command is offered and the row
            // is not a FIRE target.
            if (this.currentMail.bodyPending) {
                this.removeCommand(downloadCommand);
                this.displayLines.addElement(AppStrings.partialGettingMoreMessage);
                this.pagingLine = -1;
            } else {
                this.addCommand(downloadCommand);
                this.textBuffer.setLength(0);
                this.textBuffer.append(AppStrings.partialPrefix);
                this.textBuffer.append(Util.formatSize(this.currentMail.bodyLength, false));
                this.textBuffer.append(" of ").append(Util.formatSize(this.currentMail.bodySize, false));
                this.displayLines.addElement(this.textBuffer.toString());
                // FIRE on this row, or the download command, leads to downloadMessage.
                this.pagingLine = this.displayLines.size() - 1;
            }
        } else {
            this.removeCommand(downloadCommand);
            this.pagingLine = -1;
        }

        // Links are gathered from the body before it is added, and the links command is set to
        // match.
        this.collectLinks();

        if (null != meetingHeader) {
            // The meeting header, when built, is joined to the body in the same row, so bodyLine
            // points at that combined row.
            this.displayLines.addElement(new StringBuffer().append(meetingHeader).append(this.currentMail.body).toString());
        } else {
            this.displayLines.addElement(this.currentMail.body);
        }

        // bodyLine is the last row so far, and only the trailing note below can follow it.
        this.bodyLine = this.displayLines.size() - 1;

        if (-1 != this.pagingLine) {
            this.displayLines.addElement(AppStrings.messageClippedMessage);
            // -1 is resolved by redraw to the last wrapped line, so FIRE on the clipped note
            // starts a download.
            this.fullBodyLine = -1;
        } else if (this.currentMail.bodyPending) {
            this.displayLines.addElement(AppStrings.gettingMoreMessage);
            // The getting-more note has no FIRE target, so fullBodyLine stays 0.
            this.fullBodyLine = 0;
        }
    }

    private void collectLinks() {
        this.links = new Vector();
        int start = 0;

        // Email sniffing
        while ((start = this.currentMail.body.indexOf("mailto:", start)) != -1) {
            // The search restarts just past the prefix, so each mailto: is found once.
            start += "mailto:".length();
            int end = start;

            while (end < this.currentMail.body.length() && this.currentMail.body.charAt(end) != ' ' && this.currentMail.body.charAt(end) != '\n' && this.currentMail.body.charAt(end) != '\r' && this.currentMail.body.charAt(end) != '>' && this.currentMail.body.charAt(end) != ']') {
                end++;
            }

            String email = null;

            if (null != (email = this.currentMail.body.substring(start, end))) {
                final ListRow item = new ListRow("EMAIL", email, null);
                this.links.addElement(item);
            }
        }

        // URL sniffing...
        int pos = 0;

        while ((pos = this.currentMail.body.indexOf("http:" + "//", pos)) != -1) {
            start = pos;
            final int end2 = pos;
            // pos moves past the prefix before the next search, while start and ender keep the
            // match position so that the prefix stays in the text.
            pos += "http:".length() + "//".length();
            int ender = end2;

            while (ender < this.currentMail.body.length() && this.currentMail.body.charAt(ender) != ' ' && this.currentMail.body.charAt(ender) != '\n' && this.currentMail.body.charAt(ender) != '\r' && this.currentMail.body.charAt(ender) != '>' && this.currentMail.body.charAt(ender) != ']') {
                ender++;
            }

            String url = null;

            if (null != (url = this.currentMail.body.substring(start, ender))) {
                final ListRow item = new ListRow("WEB", url, null);
                this.links.addElement(item);
            }
        }

        pos = 0;

        while ((pos = this.currentMail.body.indexOf("https:" + "//", pos)) != -1) {
            start = pos;
            final int end2 = pos;
            pos += "https:".length() + "//".length();
            int ender = end2;

            while (ender < this.currentMail.body.length() && this.currentMail.body.charAt(ender) != ' ' && this.currentMail.body.charAt(ender) != '\n' && this.currentMail.body.charAt(ender) != '\r' && this.currentMail.body.charAt(ender) != '>' && this.currentMail.body.charAt(ender) != ']') {
                ender++;
            }

            String url = null;

            if (null != (url = this.currentMail.body.substring(start, ender))) {
                final ListRow item = new ListRow("WEB", url, null);
                this.links.addElement(item);
            }
        }

        // Phone number sniffing
        pos = 0;

        while ((pos = this.currentMail.body.indexOf("tel:", pos)) != -1) {
            start = pos;
            final int end2 = pos;
            pos += "tel:".length();
            int ender = end2;

            while (ender < this.currentMail.body.length() && this.currentMail.body.charAt(ender) != ' ' && this.currentMail.body.charAt(ender) != '\n' && this.currentMail.body.charAt(ender) != '\r' && this.currentMail.body.charAt(ender) != '>' && this.currentMail.body.charAt(ender) != ']') {
                ender++;
            }

            String num = null;

            if (null != (num = this.currentMail.body.substring(start, ender))) {
                final ListRow item = new ListRow("PHONE", num, null);
                this.links.addElement(item);
            }
        }

        // The links command appears only when at least one match was found.
        if (null != this.links && this.links.size() > 0) {
            this.addCommand(linksCommand);
        } else {
            this.removeCommand(linksCommand);
        }
    }

    private void prepareReply(int intent) {
        this.draft = new MailMessage();

        // 0 replies to the sender, 1 replies to all, anything else forwards.
        if (intent == 0 || intent == 1) {
            this.draft.responseType = 'r';
            // Any existing reply or forward prefix is swapped for the reply prefix by
            // prefixSubject.
            this.draft.subject = MessageViewScreen.prefixSubject(this.currentMail.subject, AppStrings.replyPrefixRE);

            if (intent == 0) {
                this.draft.toAddresses = this.currentMail.fromAddresses;
            } else {
                // Reply to all sends to the sender plus the To list with the account's own address
                // removed, and copies the original sender, time, To and CC onto the draft.
                this.draft.toAddresses = new StringBuffer().append(this.currentMail.fromAddresses).append(", ").append(Util.removeListItem(this.currentMail.toAddresses, this.account.emailAddress)).toString();
                this.draft.ccAddresses = Util.removeListItem(this.currentMail.ccAddresses, this.account.emailAddress);
                this.draft.originalSender = this.currentMail.originalSender;
                this.draft.originalTime = this.currentMail.originalTime;
                this.draft.originalTo = this.currentMail.toAddresses;
                this.draft.originalCc = this.currentMail.ccAddresses;
            }
        } else {
            this.draft.responseType = 'f';
            this.draft.subject = MessageViewScreen.prefixSubject(this.currentMail.subject, AppStrings.forwardPrefixFW);
            // Array entries are references, so the draft shares the shown message's RecordEntry
            // objects, and setting enabled marks those entries too.
            this.draft.attachmentCount = this.currentMail.attachmentCount;

            if (this.draft.attachmentCount > 0) {
                this.draft.attachments = new RecordEntry[this.draft.attachmentCount];

                for (int i = 0; i < this.draft.attachmentCount; i++) {
                    this.draft.attachments[i] = this.currentMail.attachments[i];
                    this.draft.attachments[i].enabled = true;
                }
            }
        }

        // sourceId ties every draft to the message it answers.
        this.draft.sourceId = this.currentMail.id;
    }

    private void prepareMeetingResponse(int value) {
        this.draft = new MailMessage();
        this.draft.toAddresses = this.currentMail.fromAddresses;
        // A meeting response is a type 2 draft addressed to the sender, with the meeting's start
        // and end copied over.
        this.draft.type = 2;
        this.draft.startDate = this.currentMail.startDate;
        this.draft.endDate = this.currentMail.endDate;

        // 3 accepts, 4 declines, anything else answers tentatively.
        if (value == 3) {
            this.draft.responseType = 'a';
            this.draft.subject = new StringBuffer().append(AppStrings.acceptedPrefix).append(this.currentMail.subject).toString();
        } else if (value == 4) {
            this.draft.responseType = 'e';
            this.draft.subject = new StringBuffer().append(AppStrings.declinedPrefix).append(this.currentMail.subject).toString();
        } else {
            this.draft.responseType = 't';
            this.draft.subject = new StringBuffer().append(AppStrings.tentativePrefix).append(this.currentMail.subject).toString();
        }

        this.draft.sourceId = this.currentMail.id;
    }

    /**
     * Returns the given mail subject with an existing reply or forward prefix replaced by the given prefix.
     * If the given mail subject has no such prefix, the new prefix is prepended to the subject.
     *
     * @return modified subject
     */
    private static String prefixSubject(String subject, String prefix) {
        // The prefix test ignores case by comparing upper-case forms, and only one leading reply
        // or forward prefix is removed. The rest is trimmed and returned as the new prefix, one
        // space and the subject.
        String s = subject.toUpperCase();

        if (s.startsWith(AppStrings.replyPrefixRE.toUpperCase())) {
            subject = subject.substring(AppStrings.replyPrefixRE.length());
        } else if (s.startsWith(AppStrings.forwardPrefixFW.toUpperCase())) {
            subject = subject.substring(AppStrings.forwardPrefixFW.length());
        }

        subject = subject.trim();
        s = new StringBuffer().append(prefix).append(" ").append(subject).toString();
        return s;
    }

    private void showAttachments() {
        RecordEntry[] attachments = null;
        String[] items = null;

        // With no attachments, items stays null, and an empty list is shown with only the done
        // command.
        if (null == (attachments = MessageStore.getAttachments(this.currentMail)) || 0 >= attachments.length) {
        } else {
            items = new String[attachments.length];
            RecordEntry info = null;

            for (int i = 0; i < attachments.length; i++) {
                info = attachments[i];
                this.textBuffer.setLength(0);
                this.textBuffer.append(info.name);
                // Each row reads as the name followed by the formatted size in parentheses.
                this.textBuffer.append(" (").append(Util.formatSize(info.size, true)).append(')');
                items[i] = this.textBuffer.toString();
            }
        }

        this.attachmentList = new List(AppStrings.attachmentsLabel, Choice.IMPLICIT, null != items ? items : new String[0], null);
        final int count = this.attachmentList.size();

        for (int i = 0; i < count; i++) {
            this.attachmentList.setFont(i, UiUtil.getFontMedium());
        }

        this.attachmentList.addCommand(closeCommand);
        this.attachmentList.setCommandListener(this);

        // The array slots are cleared once the List has been built from them.
        if (null != items) {
            for (int i = 0; i < attachments.length; i++) {
                items[i] = null;
            }
        }

        Visto.myDisplay.setCurrent(this.attachmentList);
    }

    private void downloadMessage() {
        // Below the bodyLength limit the user is asked to confirm; at or above it, a form explains
        // the size limit and nothing is requested.
        if (this.currentMail.bodyLength < 53247) {
            this.textBuffer.setLength(0);
            this.textBuffer.append(AppStrings.viewEntireMessagePrompt);
            this.textBuffer.append(Util.formatSize(this.currentMail.bodySize, true));
            this.textBuffer.append(AppStrings.viewEntireMessageSuffix);
            // Set before the prompt opens, so onOk knows the answer is for the download.
            this.confirmDownload = true;
            new AlertForm(AppStrings.viewEntireMessageTitle, this.textBuffer.toString(), AppStrings.yesLabel, AppStrings.noLabel, this).show();
        } else {
            this.confirmDownload = false;
            Visto.myDisplay.setCurrent(new DetailForm(4, AppStrings.maxTextDeliveredTitle, AppStrings.messageSizeLimitMessage));
        }
    }

    private void startDownload() {
        try {
            // Asks the store for the rest of the body; an AlertException skips the row edits
            // below.
            this.messageStore.downloadRemaining(this.folder, this.currentMail);

            // The rows are edited in place and the base counts are reduced by one directly. Only
            // repaint follows, so setLines is not run again. Clearing fullBodyLine and pagingLine
            // stops FIRE from asking again.
            if (-1 != this.pagingLine) {
                this.displayLines.setElementAt(AppStrings.partialGettingMoreMessage, this.pagingLine);
                this.displayLines.removeElement(this.displayLines.lastElement());
                this.displayLines.removeElement(this.displayLines.lastElement());
                this.displayLines.addElement(AppStrings.gettingMoreMessage);
                this.lineCount--;
                this.itemCount--;
                this.fullBodyLine = 0;
                this.pagingLine = -1;
            }

            this.repaint(); // Update the UI with the new information about the message
        } catch (AlertException e) {
            Visto.myDisplay.setCurrent(e.toAlert());
        }

        // The download command comes off whether the request succeeded or failed.
        this.removeCommand(downloadCommand);
    }

    private void removeAllCommands() {
        // The commands are removed only when the account or folder has been cleared; with both
        // set, this does nothing.
        if (null == this.account || null == this.folder) {
            this.removeCommand(replyCommand);
            this.removeCommand(acceptCommand);
            this.removeCommand(declineCommand);
            this.removeCommand(tentativeCommand);
            this.removeCommand(replyAllCommand);
            this.removeCommand(forwardCommand);
            this.removeCommand(toggleViewCommand);
            this.removeCommand(toggleViewAltCommand);
            this.removeCommand(deleteCommand);
            this.removeCommand(restoreCommand);
            this.removeCommand(attachmentInfoCommand);
            this.removeCommand(moveToDraftsCommand);
            this.removeCommand(downloadCommand);
            this.removeCommand(attachmentsCommand);
        }
    }

    private void reset() {
        // Frees every per-message list and vector, including the base screen's cachedLines, and
        // asks for garbage collection. Callers such as displayMessage set new state only after
        // this call.
        this.addressList = null;
        this.optionList = null;
        this.attachmentList = null;
        this.currentMail = null;
        this.draft = null;
        this.pendingScroll = -1;
        this.pendingScrollRelative = false;
        this.attachmentsLine = -1;
        this.pagingLine = -1;
        this.bodyLine = -1;
        this.fullBodyLine = 0;

        if (null != this.displayLines) {
            this.displayLines.removeAllElements();
            this.displayLines = null;
        }

        if (null != this.links) {
            this.links.removeAllElements();
            this.links = null;
        }

        if (null != this.cachedLines) {
            this.cachedLines.removeAllElements();
            this.cachedLines = null;
        }

        System.gc();
    }

    private void showAttachmentInfo() {
        try {
            // The form is built once and kept in a static field, and its OK goes to this listener.
            if (MessageViewScreen.attachmentInfoForm == null) {
                MessageViewScreen.attachmentInfoForm = new Form(AppStrings.attachmentInfoTitle);
                MessageViewScreen.attachmentInfoForm.append(new StringItem("", AppStrings.attachmentInfoText));
                MessageViewScreen.attachmentInfoForm.addCommand(MessageViewScreen.okCommand);
                MessageViewScreen.attachmentInfoForm.setCommandListener(this);
            }

            Visto.myDisplay.setCurrent(MessageViewScreen.attachmentInfoForm);
        } catch (Exception e) {
        }
    }

    /**
     * Splits the entry at the first " \n " into address and name. The result is 2 when the address
     * is already in the contacts, 1 when a contact was saved, and 0 when a nameless row was
     * prepared for editing instead of saved.
     */
    private int addRecipient(final String entry, final boolean force) throws AlertException {
        final Folder root = Folder.getRoot();
        final ContactRegistry contacts = (ContactRegistry)(root.findChildByKind(8));
        String name = null;
        String email = null;
        String lastName = "";
        String firstName = "";
        int value = 0;
        final int end = entry.indexOf(" \n ");
        final int start = end + " \n ".length();
        email = entry.substring(0, end);

        if (ContactManager.getInstance().hasEmailAddress(email)) {
            value = 2;
        } else {
            name = entry.substring(start);

            // A nameless row is either prepared for editing (single select) or, in save-all, saved
            // with the address and empty names and flagged in namelessSaved.
            if (name.equals(AppStrings.noNameEnteredMessage)) {
                // For a single selection, the nameless row gets a ProfileForm prefilled with the
                // address; its save and cancel commands come back to commandAction.
                if (force) {
                    final ContactRecord profile = new ContactRecord();
                    profile.email1 = email;
                    this.contactForm = new ProfileForm(profile, true, -1, 0);
                    this.contactForm.addCommand(saveContactCommand);
                    this.contactForm.addCommand(cancelCommand);
                    this.contactForm.setCommandListener(this);
                    this.contactForm.buildForm();
                    value = 0;
                } else {
                    // In save-all, a nameless row is saved with the address and empty first and
                    // last names, and namelessSaved changes the alert wording.
                    name = email;
                    this.namelessSaved = true;
                    final ContactRecord profile = new ContactRecord();
                    profile.lastName = lastName;
                    profile.givenName = firstName;
                    profile.email1 = name;
                    contacts.addContact(profile, true);
                    value = 1;
                }
            } else {
                // A comma splits "Last, First": "Smith, Ann" gives last Smith and first Ann.
                // Without one, the first space splits "First Last": "Ann Smith" gives first Ann
                // and last Smith. A single word becomes the last name.
                int comma = name.indexOf(44);
                int space = 0;

                if (comma > 0) {
                    lastName = name.substring(0, comma).trim();
                    firstName = name.substring(comma + 1).trim();
                } else {
                    space = name.indexOf(' ');

                    if (space > 0) {
                        firstName = name.substring(0, space).trim();
                        lastName = name.substring(space + 1).trim();
                    } else {
                        lastName = name.trim();
                    }
                }

                final ContactRecord profile = new ContactRecord();
                // The full name is kept as the display name next to the split parts.
                profile.displayName = name;
                profile.lastName = lastName;
                profile.givenName = firstName;
                profile.email1 = email;
                contacts.addContact(profile, true);
                value = 1;
            }
        }

        return value;
    }

    private void showOptions() {
        // The list is built only when reset has cleared it or on first use; later calls only
        // change the selection.
        if (null == this.optionList) {
            String[] items = new String[2];
            items[0] = AppStrings.fromPhoneOnlyOption;
            items[1] = AppStrings.fromPhoneAndServerOption;
            final String title = AppStrings.deleteMessageLabel;
            this.optionList = new List(title, Choice.IMPLICIT, items, null);
            final Font font = UiUtil.getFontMedium();

            for (int i = 0; i < items.length; i++) {
                this.optionList.setFont(i, font);
            }

            items = null;
            this.optionList.addCommand(optionsBackCommand);
            this.optionList.setSelectCommand(optionSelectCommand);
            this.optionList.setCommandListener(this);
        }

        // Row 0 is preselected when fromPhoneOnly is set and row 1 otherwise, matching the mapping
        // used when a row is chosen.
        final int index = (Visto.config.fromPhoneOnly ? 0 : 1);
        this.optionList.setSelectedIndex(index, true);
        Visto.myDisplay.setCurrent(this.optionList);
    }

    /**
     * fromServer is passed through to deleteItem, after which the folder view is shown. On failure
     * the alert is shown and refresh is allowed again.
     */
    private void deleteMessage(final boolean fromServer) {
        try {
            this.suppressRefresh = true;
            this.messageStore.deleteItem(this.folder, this.currentMail, true, fromServer);
            // On success the folder view is shown with no row preselected, and suppressRefresh
            // stays set until this screen returns.
            this.visto.showMailFolder(this.account, this.folder, -1, -1);
        } catch (AlertException e) {
            Visto.myDisplay.setCurrent(e.toAlert());
            this.suppressRefresh = false;
        }
    }

    /**
     * Returns the phone numbers stored for the given contact, or null if phone fields are not supported.
     */
    private String[] getPhoneNumbers(final Contact contact) {
        return MessageViewScreen.toArray(MessageViewScreen.collectPhones(contact));
    }

    private static Vector collectPhones(final Contact contact) {
        final Vector phones = new Vector();
        // When telSupported is false, null is returned instead of an empty vector, so callers can
        // tell unsupported apart from no numbers.
        ContactManager.getInstance();

        if (ContactManager.telSupported) {
            String number = null;
            final int count = contact.countValues(Contact.TEL);

            for (int i = 0; i < count; i++) {
                number = contact.getString(Contact.TEL, i);

                // Null and empty values are skipped, so the result holds only real numbers.
                if (number != null && number.length() != 0) {
                    phones.addElement(number);
                }
            }
        } else {
            return null;
        }

        return phones;
    }

    /**
     * Copies the vector into an array in the same order; null in gives null out.
     */
    private static String[] toArray(final Vector phones) {
        if (null == phones) {
            return null;
        }

        String[] array = new String[phones.size()];
        int i = 0;
        String element = null;

        for (final Enumeration elements = phones.elements(); elements.hasMoreElements();) {
            element = (String)elements.nextElement();
            array[i++] = element;
        }

        return array;
    }

    /**
     * Creates a new Form and ProgressThread and starts the thread to show a loading animation.
     * If this method is called while a ProgressThread is still running, it will not continue.
     */
    private void startLoading(final String message, final String header) {
        // A second call while busy returns early without making a new form or thread.
        if (this.busy) {
            return;
        }

        this.busy = true;

        // Use the default text when empty strings are passed in
        String title = header;

        if (title.equals("")) {
            title = AppStrings.accountSetupTitle;
        }

        String content = message;

        if (content.equals("")) {
            content = AppStrings.accountSetupTitle;
        }

        final Form pleaseWaitForm = new Form(title);
        // The wait form goes to a new ProgressThread at maximum priority, so the animation keeps
        // running while this thread does the work.
        this.loaderThread = new ProgressThread(pleaseWaitForm);
        this.loaderThread.setPriority(Thread.MAX_PRIORITY);
        this.loaderThread.message = content;
        // The wait text is written to a static field on Util, shared with whatever reads it there.
        Util.waitMessage = AppStrings.pleaseWaitMessage;
        this.loaderThread.start();
    }

    /**
     * Stop ProgressThread and set the flag to false.
     * Used with startLoading() to end the loading animation.
     */
    private void stopLoading() {
        // Clears busy before stopping the thread, so startLoading can run again even if no thread
        // was running.
        this.busy = false;

        if (null != this.loaderThread) {
            this.loaderThread.finish();
            this.loaderThread = null;
        }
    }
}
