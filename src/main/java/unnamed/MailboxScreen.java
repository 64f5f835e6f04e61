/*
 * A single list screen shows one folder of one mailbox: event rows from EventLog come first, then
 * one row per message header that folder.loadMessages() returns. Folder and account callbacks
 * mostly set one of three flags (refreshNeeded, selectionChanged, repaintNeeded) and call
 * updateView. updateView runs forceRefresh only while this screen is current and no action is in
 * progress; otherwise showNotify runs it when the screen returns. forceRefresh reloads or restyles
 * rows, rebuilds title and commands, then clears the flags. commandAction maps the current row
 * back to an event or a message by subtracting the event count, and shared state is guarded by
 * ScreenRegistry.lock taken before this.lock.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Serves as AlertListener for its own AlertForm dialogs through onOk and onCancel. It is also the
 * command listener for itself, the delete options list and the notice form, so commandAction must
 * tell those sources apart by command and displayable.
 */
public final class MailboxScreen extends BaseListForm implements AlertListener, CommandListener {

    // --- Singleton instance ---
    private static MailboxScreen instance = null;

    // --- Core references ---
    private Visto visto;

    // --- Confirmation / help state ---
    private boolean confirmPending = false;
    /**
     * Set by the '*' key so onOk and onCancel know the dialog that closed was the lock dialog. The
     * unnumbered confirmPending flag marks a pending delete confirmation in the same way.
     */
    private boolean lockToggleRequested = false;

    // --- UI commands ---
    private static final Command lockedCommand = new Command(AppStrings.lockedLabel, Command.SCREEN, 1);
    /**
     * Each command is one shared static object that updateCommands adds and removes and
     * commandAction compares by reference. Two commands with the same label, such as
     * openInboxMessageCommand and openMessageCommand, therefore still reach different branches.
     */
    private static final Command composeCommand = new Command(AppStrings.composeLabel, Command.SCREEN, 2);
    private static final Command foldersBackCommand = new Command(AppStrings.foldersLabel, Command.BACK, 3);
    /**
     * statusCommand and foldersBackCommand are both BACK commands with priority 3, but
     * updateCommands never adds both for the same folder type.
     */
    private static final Command statusCommand = new Command(AppStrings.statusLabel, Command.BACK, 3);  // "Status" command
    private static final Command viewEventCommand = new Command(AppStrings.viewLabel, Command.SCREEN, 1);
    private static final Command openInboxMessageCommand = new Command(AppStrings.openLabel, Command.SCREEN, 1);
    private static final Command deleteMessageCommand = new Command(AppStrings.deleteLabel, Command.SCREEN, 1);
    private static final Command openMessageCommand = new Command(AppStrings.openLabel, Command.SCREEN, 4);
    private static final Command toggleReadCommand = new Command(AppStrings.markUnreadLabel, Command.SCREEN, 8);
    private static final Command foldersCommand = new Command(AppStrings.foldersLabel, Command.SCREEN, 9);
    private static final Command deleteInboxMessageCommand = new Command(AppStrings.deleteLabel, Command.SCREEN, 10);
    private static final Command moveToDraftsCommand = new Command(AppStrings.moveToDraftsLabel, Command.SCREEN, 12);
    /**
     * optionCancelCommand is attached only to the delete options list and returns to this screen.
     * cancelCommand instead goes back to previousScreen.
     */
    private static final Command optionCancelCommand = new Command(AppStrings.cancelLabel, Command.BACK, 2);
    private static final Command optionSelectCommand = new Command(AppStrings.selectLabel, Command.SCREEN, 1);
    private static final Command cancelCommand = new Command(AppStrings.cancelLabel, Command.BACK, 2);
    private static final Command folderCommand = new Command(AppStrings.foldersLabel, Command.SCREEN, 1);
    /**
     * Attached only to the shared notice form shown when the drafts limit blocks a move.
     */
    private static final Command noticeOkCommand = new Command(AppStrings.okLabel, Command.OK, 1);

    // --- Data fields ---
    public Mailbox account;
    /**
     * A null account or folder means nothing is open. forceRefresh, updateTitle and updateCommands
     * each check for this before using it.
     */
    public MailFolder folder;
    /**
     * Holds MessageHeader records in folder order. Message i is shown at row i plus the number of
     * event rows.
     */
    private Vector messages;
    /**
     * Null when there are neither events nor messages. Otherwise it is sized to events plus
     * messages, and updateItemsAfterChange relies on that size to decide whether a restyle is
     * enough.
     */
    private ListRow[] items = null;
    /**
     * A messageId to reselect after the next reload, or -1 for none. forceRefresh only looks it up
     * when it is greater than 0.
     */
    private int pendingSelectionId = -1;
    /**
     * The message a delete acts on. It is kept across the confirmation dialog or options list
     * until onOk or the list selection uses it.
     */
    private MailMessage selectedMessage = null;
    private MessageStore messageStore;
    private MailboxRegistry registry;

    // --- Refresh flags ---
    private boolean refreshNeeded;
    /**
     * refreshNeeded reloads the messages and rebuilds every row. selectionChanged restyles only
     * the rows queued in pendingIds. repaintNeeded updates the title and redraws. forceRefresh
     * clears all three together once it succeeds.
     */
    private boolean selectionChanged;
    private boolean repaintNeeded;

    // --- UI state ---
    private boolean actionInProgress;

    // --- Visibility state ---
    public boolean hidden;
    /**
     * updateView sets this just before calling forceRefresh. forceRefresh then returns early only
     * if the screen is also hidden, leaving the flags set for showNotify.
     */
    private boolean skipNextRefresh;

    // --- Pending operation data ---
    private Vector pendingIds = null;
    /**
     * Used only as a monitor for the flags, messages and selection. Code that needs both locks
     * takes it inside ScreenRegistry.lock.
     */
    private Integer lock = new Integer(0);
    private List deleteOptionsList = null;
    /**
     * cancelCommand returns here when it is set; when it is null, cancelCommand does nothing.
     */
    private Displayable previousScreen;

    private ChoiceGroup folderChoice = null;
    /**
     * Maps a folderChoice index to the id that folderCommand passes to registry.findMailbox.
     */
    private int[] folderIndexes = null;

    private AlertForm dialog = null;
    /**
     * Static and set while the mailbox limit dialog is open, so the next onOk brings this screen
     * back.
     */
    private static boolean limitAlertShown = false;
    /**
     * Non-null only when buildItems ran with no folder or a folder of type "i". It is otherwise
     * null, and every index calculation then uses an offset of 0.
     */
    private ActionEvent[] events;


    /**
     * Built on first use and then reused; later uses only change its title and text.
     */
    private static Form noticeForm = null;
    private static StringItem noticeText = null;

    /**
     * The screen registers with ScreenRegistry so folder and mailbox callbacks reach it.
     */
    private MailboxScreen() {
        super();
        // The Visto, MessageStore and MailboxRegistry singletons are fetched once and kept, so
        // every method uses the same instances.
        this.visto = Visto.getInstance();
        ScreenRegistry.register(this);
        this.messageStore = MessageStore.getInstance();
        this.registry = MailboxRegistry.getInstance();
        // initUi runs last, after the store references are set, and installs the images, title
        // mode and commands.
        this.initUi();
    }

    public static MailboxScreen getInstance() {
        // The first call builds and registers the screen, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new MailboxScreen();
        }
        return instance;
    }

    /**
     * Locks are taken as ScreenRegistry.lock, then this.lock, here and in forceRefresh. Keep that
     * order when adding nested locking.
     */
    public final void onFolderUpdated(MailFolder changedFolder) {
        synchronized (ScreenRegistry.lock) {
            // Folders are matched by object identity, so only the open folder's instance marks a
            // reload.
            if (this.folder == changedFolder) {
                synchronized (this.lock) {
                    this.refreshNeeded = true;
                    // updateView takes ScreenRegistry.lock again; Java monitors are reentrant, so
                    // this nested call does not block.
                    this.updateView();
                }
            }

            // While the MIDlet is in the background no screen is switched; the flag set above
            // waits for showNotify.
            if (this.visto.midletInBackground) {
                return;
            } else {
                // An open folder list is re-shown against the current account when one of that
                // account's folders changes.
                if (changedFolder.owner == this.account &&
                        Visto.myDisplay.getCurrent() instanceof FolderListScreen) {
                    // Only an already visible folder list is refreshed; this never switches to the
                    // list from another screen.
                    FolderListScreen folderList = FolderListScreen.getInstance();
                    folderList.setMailbox(this.account);
                    folderList.display();
                }
                return;
            }
        }
    }

    /**
     * The index is queued for a partial restyle instead of a full reload. The queued values are
     * later compared with record.messageId.
     */
    public final void onFolderItemAdded(MailFolder changedFolder, int index) {
        synchronized (ScreenRegistry.lock) {
            if (this.folder == changedFolder) {
                synchronized (this.lock) {
                    this.selectionChanged = true;
                    // Created on the first queued change and cleared by forceRefresh or
                    // updateItemsAfterChange once the rows are restyled.
                    if (this.pendingIds == null) {
                        this.pendingIds = new Vector();
                    }
                    this.pendingIds.addElement(new Integer(index));
                    // With the flag set, forceRefresh takes the selectionChanged branch and
                    // restyles rather than rebuilding the array.
                    this.updateView();
                }
            }

            if (this.visto.midletInBackground) {
                return;
            } else {
                if (changedFolder.owner == this.account &&
                        Visto.myDisplay.getCurrent() instanceof FolderListScreen) {
                    FolderListScreen folderList = FolderListScreen.getInstance();
                    folderList.setMailbox(this.account);
                    folderList.display();
                }
                return;
            }
        }
    }

    public final void onAccountChanged(Mailbox changedAccount) {
        if (this.account == changedAccount) {
            synchronized (this.lock) {
                // Only repaintNeeded is set, so forceRefresh updates the title and redraws without
                // reloading messages.
                this.repaintNeeded = true;
            }
            // Called outside this.lock, and updateView then takes ScreenRegistry.lock; this keeps
            // the same lock order as forceRefresh.
            this.updateView();
            return;
        }
        return;
    }

    public final void onFolderRefresh(MailFolder changedFolder) {
        // Matched by identity, as in onFolderUpdated; a refresh of any other folder is ignored.
        if (this.folder == changedFolder) {
            synchronized (this.lock) {
                this.repaintNeeded = true;
            }
            this.updateView();
            return;
        }
        return;
    }

    public final void onFolderClosed() {
        synchronized (this.lock) {
            // Clearing the folder makes the next forceRefresh drop the message list and rebuild
            // rows from events alone.
            this.folder = null;
            this.refreshNeeded = true;
        }
        this.updateView();
    }

    public final void onAccountClosed() {
        synchronized (this.lock) {
            // With no account, forceRefresh skips the reload and updateTitle shows an empty
            // account name.
            this.account = null;
            this.refreshNeeded = true;
        }
        this.updateView();
    }

    public final void onRefresh() {
        if (this.folder != null) {
            // With an open folder this reuses onFolderUpdated, which may also re-show a visible
            // folder list.
            this.onFolderUpdated(this.folder);
            return;
        }
        if (this.account != null) {
            // With only an account open, the flag is set outside this.lock and the rows are
            // rebuilt from events alone.
            this.refreshNeeded = true;
            this.updateView();
        }
    }

    public final void drawContent(Graphics graphics) {
        synchronized (ScreenRegistry.lock) {
            if (this.visto.midletInBackground) {
                return;
            }
            // Commands are rebuilt on every paint so they follow currentIndex as it moves between
            // event rows and message rows.
            this.updateCommands();
            super.drawContent(graphics);
            return;
        }
    }

    public final void forceRefresh() {
        synchronized (ScreenRegistry.lock) {
            if (this.visto.midletInBackground) {
                return;
            }

            // Selection survives a reload by record.messageId, not by row position. The messageId of the
            // selected row, or a pending id, is looked up in the freshly loaded list. If it is
            // gone, row 0 is selected. Flags are cleared only after the list, title and commands
            // are rebuilt, so a failure leaves them set for the next attempt.
            refreshBlock:
            {
                synchronized (this.lock) {
                    if (null == this.account || null == this.folder) {
                        // With no account or folder, only the commands are rebuilt here; the rest
                        // of the method still runs.
                        this.updateCommands();
                    }

                    try {
                        // This early return leaves all three flags set, so showNotify sees them
                        // and runs the refresh once the screen is shown.
                        if (this.skipNextRefresh && this.hidden) {
                            this.skipNextRefresh = false;
                            return;
                        }

                        this.skipNextRefresh = false;
                        if (!this.refreshNeeded && !this.selectionChanged && !this.repaintNeeded) {
                            // Nothing has changed, so the screen is only brought forward, with no
                            // rebuild and no repaint.
                            Visto.myDisplay.setCurrent(this);
                            break refreshBlock;
                        }

                        // True when the kept selection is a message index; its event rows are
                        // added once the rows are rebuilt.
                        boolean messageIndex = false;
                        if (this.refreshNeeded) {
                            int selectedIndex = 0;
                            if (null != this.account && null != this.folder) {
                                selectedIndex = super.currentIndex;
                                int savedId = this.pendingSelectionId;
                                // Event rows come first, so message i is shown at row i + events.
                                int eventCount = null != this.events ? this.events.length : 0;
                                // Example: with 2 event rows and currentIndex 5, message 3 is
                                // selected and its messageId becomes savedId, unless a pending id
                                // was already set.
                                if (selectedIndex >= eventCount && savedId == -1 && null != this.messages &&
                                        selectedIndex - eventCount < this.messages.size()) {
                                    MessageHeader savedMessage = (MessageHeader) this.messages.elementAt(selectedIndex - eventCount);
                                    savedId = savedMessage.messageId;
                                }

                                if (this.refreshNeeded) {
                                    this.messages = null;
                                    // loadMessages may throw AlertException; the catch below shows
                                    // it while leaving the flags set for the next attempt.
                                    this.messages = this.folder.loadMessages();
                                    if (null == this.messages) {
                                        this.messages = new Vector();
                                    }
                                }

                                // Only ids above 0 are looked up, so the -1 default keeps
                                // currentIndex unchanged.
                                if (savedId > 0) {
                                    int messageCount = this.messages.size();
                                    boolean found = false;

                                    for (int i = 0; i < messageCount; ++i) {
                                        MessageHeader msg = (MessageHeader) this.messages.elementAt(i);
                                        if (msg.messageId == savedId) {
                                            found = true;
                                            selectedIndex = i;
                                            messageIndex = true;
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        // A message that is no longer in the list selects row 0,
                                        // which is the first event row when events exist.
                                        selectedIndex = 0;
                                    }

                                    // Cleared here so a pending id restores the selection only
                                    // once.
                                    this.pendingSelectionId = -1;
                                }

                                // Set without selectIndex, which would clamp it to the old rows;
                                // the rebuilt rows below bound it.
                                if (-1 != selectedIndex) {
                                    super.currentIndex = selectedIndex;
                                }
                            } else if (this.refreshNeeded) {
                                this.messages = null;
                            }
                        }

                        if (this.refreshNeeded || this.repaintNeeded || this.selectionChanged) {
                            // The title shows the unread and total counts, so any of the three
                            // changes can alter it.
                            this.updateTitle();
                        }

                        // A full reload rebuilds every row. A selection change only restyles rows
                        // whose ids were queued by onFolderItemAdded, without re-creating the
                        // array.
                        if (this.refreshNeeded) {
                            this.buildItems();
                            if (messageIndex && null != this.events) {
                                // Example: a saved message found at index 3 with 2 event rows ends
                                // on row 5, matching its position after the event rows.
                                super.currentIndex += this.events.length;
                            }
                            // setItems is given the rebuilt array; selectIndex then applies the
                            // now bounded currentIndex, and the commands are rebuilt for that row.
                            this.setItems(this.items, true, true);
                            this.selectIndex(super.currentIndex);
                            this.updateCommands();
                        } else if (this.selectionChanged) {
                            // The queue is cleared here as well, in case updateItemsAfterChange
                            // returned early after a load failure.
                            this.updateItemsAfterChange();
                            this.pendingIds = null;
                        }

                        this.repaintNeeded = false;
                        this.refreshNeeded = false;
                        this.selectionChanged = false;
                        this.repaintScreen();
                    } catch (AlertException error) {
                        // An AlertException skips the flag clearing, so the flags stay set and a
                        // later call retries.
                        Visto.myDisplay.setCurrent(error.toAlert());
                    }

                }
            }

        }
    }

    public final void onOk() {
        // The three pending states are checked in turn, so one onOk may finish a delete and also
        // restore this screen.
        if (this.confirmPending) {
            this.confirmPending = false;
            // A confirmation without a chosen message only clears the flag.
            if (this.selectedMessage == null) {
                return;
            }

            // Passing false deletes the message without the server, the same as the "phone only"
            // option.
            this.deleteSelectedMessage(false);
        }

        if (limitAlertShown) {
            limitAlertShown = false;
            // Brings this screen back after the mailbox limit dialog from onAddFolder.
            Visto.myDisplay.setCurrent(this);
        }

        if (this.lockToggleRequested) {
            this.lockToggleRequested = false;
            // Confirming the '*' dialog flips the input lock. Commands are rebuilt, so a locked
            // screen offers only the locked command.
            inputLocked = !inputLocked;
            this.updateCommands();
            // forceRefresh with no flags set just shows this screen; the new command set comes
            // from updateCommands above.
            this.forceRefresh();
        }

        return;
    }

    public final void onCancel() {
        if (this.lockToggleRequested) {
            // Cancelling the lock dialog leaves inputLocked unchanged.
            this.lockToggleRequested = false;
        }
        // selectedMessage is kept, but with confirmPending false a later onOk will not delete it.
        this.confirmPending = false;

        // repaintScreen also makes this screen current again after the dialog closes.
        this.repaintScreen();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are ignored while the inherited busy flag is set.
        if (this.busy) {
            return;
        }

        // The base list handles its own commands first; a true result means the command was
        // consumed.
        if (this.handleCommand(command)) {
            return;
        }

        try {
            MailMessage message = null;
            if (command == composeCommand) {
                // actionInProgress stops updateView from refreshing and pulling focus back while
                // another screen opens; showNotify clears it.
                this.actionInProgress = true;
                this.visto.showMailCompose(this.account, (MailMessage) null);
                return;
            }

            int index;
            if (command == foldersCommand || command == foldersBackCommand) {
                this.actionInProgress = true;
                FolderListScreen folderList = FolderListScreen.getInstance();
                folderList.setMailbox(this.account);
                // sourceMessage comes from the base class and is handed on to the folder list.
                folderList.setSource(this.sourceMessage);
                folderList.display();
                return;
            }

            if (command == folderCommand) {
                index = this.folderChoice.getSelectedIndex();
                int folderIndex = this.folderIndexes[index];
                // The account is replaced by the mailbox whose id folderIndexes gives for the
                // chosen entry, and then its "i" folder is shown.
                this.account = this.registry.findMailbox(folderIndex);
                this.visto.showMailFolder(this.account, "i");
                return;
            }

            if (command == statusCommand) {
                this.visto.showStatus();
                return;
            }

            if (command == cancelCommand) {
                // With no previousScreen set, cancel leaves the display unchanged.
                if (this.previousScreen != null) {
                    Visto.myDisplay.setCurrent(this.previousScreen);
                }
                return;
            }

            if (command == optionCancelCommand) {
                // Cancelling the delete options only clears the action flag and redraws this
                // screen, which makes it current again.
                this.actionInProgress = false;
                this.repaintScreen();
                return;
            }

            if (command == optionSelectCommand || command == List.SELECT_COMMAND) {
                if (displayable == this.deleteOptionsList) {
                    this.actionInProgress = false;
                    if (null != this.selectedMessage) {
                        try {
                            index = this.deleteOptionsList.getSelectedIndex();
                            // Row 0 is the phone-only choice. Example: fromPhoneOnly true and row
                            // 1 picked deletes with fromServer true, then stores false and saves
                            // the settings.
                            boolean phoneOnly = (index == 0);
                            this.deleteSelectedMessage(!phoneOnly);
                            // Settings are written only when the choice differs from the stored
                            // one.
                            if (phoneOnly != Visto.config.fromPhoneOnly) {
                                Visto.config.fromPhoneOnly = phoneOnly;
                                ConfigManager.saveSettings();
                            }
                            return;
                        } catch (AlertException error) {
                            Visto.myDisplay.setCurrent(error.toAlert());
                        }
                    }
                    return;
                }
            }

            if (command == lockedCommand) {
                Alert infoAlert = new Alert("", AppStrings.pressStarUnlockHint, null, AlertType.INFO);
                // The hint closes by itself after 1000 milliseconds.
                infoAlert.setTimeout(1000);
                Visto.myDisplay.setCurrent(infoAlert);
                return;
            }

            index = 0;
            MessageHeader record = null;
            synchronized (this.lock) {
                // currentIndex is read under this.lock so a concurrent refresh cannot change it
                // halfway through.
                index = super.currentIndex;
            }

            // Rows below the event count are events, and they are handed to EventLog rather than
            // treated as messages.
            if (this.events != null && index < this.events.length) {
                EventLog.dispatch(this.events[index]);
                return;
            }

            if (this.events != null && this.events.length > 0) {
                // Example: with 3 event rows, row 4 becomes message index 1.
                index -= this.events.length;
            }

            synchronized (this.lock) {
                record = (MessageHeader) this.messages.elementAt(index);
            }

            // The full message is looked up by the header's messageId, so the action works on the
            // stored message rather than the list row.
            message = this.folder.findMessageById(record.messageId);
            if (command == openInboxMessageCommand || command == openMessageCommand || command == BaseListForm.openCommand) {
                this.actionInProgress = true;
                // In a "d" folder the message opens in the composer for editing; other folders
                // open the viewer with the message index.
                if (this.folder.type.equals("d")) {
                    this.visto.showMailCompose(this.account, message);
                } else {
                    this.visto.showMailMessage(this.account, this.folder, message, index);
                }

                return;
            }

            if (command != deleteMessageCommand && command != deleteInboxMessageCommand) {
                if (command == toggleReadCommand) {
                    boolean read = message.hasFlag((byte) 1);
                    // Flag bit 1 is flipped, and updateItem writes the change through with its
                    // final argument true.
                    message.setFlag((byte) 1, !read);
                    this.messageStore.updateItem(this.folder, message, true);
                } else {
                    if (command == moveToDraftsCommand) {
                        // The number of entries in the account's "d" folder is compared against
                        // savedDraftsLimit before a move is allowed.
                        MailFolder drafts = this.registry.findFolder(this.account, "d");
                        int draftCount = MailboxRegistry.getInstance().countMessages(drafts);
                        // Example: with savedDraftsLimit 5 and five messages already in the "d"
                        // folder, the move is refused and the notice form is shown.
                        if (draftCount >= Visto.config.savedDraftsLimit) {
                            String errorTitle = AppStrings.draftsLimitReachedTitle;
                            String errorMsg = Util.expandPlaceholders(AppStrings.draftsLimitReachedMessage,
                                    null);
                            if (noticeForm == null) {
                                noticeForm = new Form(errorTitle);
                                noticeText = new StringItem("", errorMsg);
                                noticeForm.append(noticeText);
                                noticeForm.addCommand(noticeOkCommand);
                                noticeForm.setCommandListener(this);
                            } else {
                                noticeForm.setTitle(errorTitle);
                                noticeText.setText(errorMsg);
                            }

                            Visto.myDisplay.setCurrent(noticeForm);
                            return;
                        }

                        // The message moves from folder type "o" to folder type "d" of the same
                        // account.
                        this.messageStore.moveMessage(message, this.account, "o", "d");
                        return;
                    }

                    if (command == noticeOkCommand) {
                        Visto.myDisplay.setCurrent(this);
                    }
                }

                return;
            }

            // Kept so onOk or the delete options list can act on it after the user answers.
            this.selectedMessage = message;
            // In an "i" folder the choice is offered as a list. Elsewhere, a confirmation dialog
            // is shown when warningsEnabled is set, or the change is applied at once.
            if (this.folder.type.equals("i")) {
                this.actionInProgress = true;
                this.showDeleteOptions();
                return;
            }

            // Set before the dialog or the direct onOk call; when warnings are off, onOk deletes
            // at once, from the phone only.
            this.confirmPending = true;
            if (Visto.config.warningsEnabled) {
                new AlertForm(AppStrings.deleteMessageLabel, AppStrings.deleteMessageConfirm, AppStrings.deleteLabel, AppStrings.cancelLabel, this).show();
            } else {
                this.onOk();
            }

            return;
        } catch (AlertException error) {
            // actionInProgress is cleared on failure so refreshes triggered by updateView resume.
            this.actionInProgress = false;
            Visto.myDisplay.setCurrent(error.toAlert());
        } catch (Exception e) {
            // Other exceptions are dropped after clearing the action flag, so the command simply
            // has no effect.
            this.actionInProgress = false;
        }

    }

    public final void openFolder(Mailbox newAccount, MailFolder newFolder, int selectionIndex, int pendingSelection) {
        synchronized (ScreenRegistry.lock) {
            if (this.visto.midletInBackground) {
                return;
            }

            // Reopening the same account and folder changes neither the selection nor the flags.
            if (this.account == newAccount && this.folder == newFolder) {
                return;
            }

            this.account = newAccount;
            this.folder = newFolder;
            // lastMailboxId is updated when an "i" folder opens or only an account is given, and
            // the settings are saved only when the id changes.
            if ((null != newFolder && newFolder.type.equals("i")) || (null == newFolder && null != newAccount)) {
                if (newAccount.id != Visto.config.lastMailboxId) {
                    Visto.config.lastMailboxId = newAccount.id;

                    try {
                        // A failed save is ignored; the new id stays in memory.
                        ConfigManager.saveSettings();
                    } catch (AlertException error) {
                    }
                }
            }

            // A pending message id wins over a row index, and a row index wins over the default
            // row 0.
            if (-1 != pendingSelection) {
                instance.setPendingSelection(pendingSelection);
            } else if (-1 != selectionIndex) {
                this.selectIndex(selectionIndex);
            } else {
                this.selectIndex(0);
            }

            synchronized (this.lock) {
                // The flags are set without calling updateView; the refresh runs from showNotify
                // once the screen is shown.
                this.refreshNeeded = true;
                this.repaintNeeded = true;
            }
        }

        // When notificationIconEnabled is set, opening an "i" folder sends a change notice for that folder's
        // id.
        if (SyncSettings.getInstance().notificationIconEnabled &&
                this.folder != null && this.folder.type != null && this.folder.type.equals("i")) {
            NotificationIcon.getInstance().notifyChange(this.folder.id);
        }
    }

    private void setPendingSelection(int pendingId) {
        // Written under this.lock because forceRefresh reads and clears the same field under that
        // lock.
        synchronized (this.lock) {
            this.pendingSelectionId = pendingId;
        }
    }

    public final void keyPressed(int keyCode) {
        // Key presses and repeats both go through handleKey, so a held key repeats the same
        // checks.
        this.handleKey(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        this.handleKey(keyCode);
    }

    private void handleKey(int keyCode) {
        // Key code -200 is dropped before any other check.
        if (keyCode == -200) {
            return;
        }

        // While input is locked, every key except '*' is ignored.
        if (keyCode != 42 && this.inputLocked) {
            return;
        }

        // '*' asks for confirmation before toggling the input lock
        if (keyCode == 42) {
            // The toggle itself happens only in onOk, after the user confirms.
            this.lockToggleRequested = true;
            if (this.inputLocked) {
                new AlertForm("", AppStrings.unlockKeypadLabel, AppStrings.unlockLabel, AppStrings.cancelLabel, this).show();
            } else {
                new AlertForm("", AppStrings.lockKeypadLabel, AppStrings.lockLabel, AppStrings.cancelLabel, this).show();
            }
        } else {
            // Key code 54 is swallowed here rather than passed to the base list.
            if (keyCode != 54) {
                super.keyPressed(keyCode);
            }
        }
    }

    public final void showNotify() {
        super.showNotify();
        // Returning to this screen ends any action, which re-enables refreshes from updateView.
        this.actionInProgress = false;
        hidden = false;
        synchronized (ScreenRegistry.lock) {
            // Changes that arrived while the screen was hidden or busy are applied here, because
            // their flags are still set.
            if (this.refreshNeeded || this.selectionChanged || this.repaintNeeded) {
                this.forceRefresh();
            }
        }

        if (SyncSettings.getInstance().notificationIconEnabled &&
                this.folder != null && this.folder.type != null && this.folder.type.equals("i")) {
            NotificationIcon.getInstance().notifyChange(this.folder.id);
        }
    }

    public final void hideNotify() {
        // a hideNotify that follows setCurrent(this) on this screen itself leaves it shown
        hidden = Visto.myDisplay.getCurrent() != this;
    }

    private void initUi() {
        // The base list setup runs first, then the two images, title mode and commands; the
        // listener is set last so commands reach commandAction.
        this.initBase();
        Image[] images = new Image[2];
        images[0] = UiUtil.loadImageById(3);
        images[1] = UiUtil.loadImageById(30);
        this.setImages(images);
        this.enableTitleMode();
        this.initCommands();
        this.setCommandListener(this);
    }

    private void repaintScreen() {
        // Does nothing in the background; otherwise it redraws and makes this screen current.
        synchronized (ScreenRegistry.lock) {
            if (this.visto.midletInBackground) {
                return;
            }

            this.repaint();
            Visto.myDisplay.setCurrent(this);
        }
    }

    private void updateTitle() {
        synchronized (ScreenRegistry.lock) {
            if (this.visto.midletInBackground) {
                return;
            }

            // Example: folder "Work" with 2 unread out of 5 messages in account "Home" gives "Work
            // (2/5) - Home". With no messages the count part is left out.
            int messageCount = null != this.messages ? this.messages.size() : 0;
            StringBuffer countBuilder = new StringBuffer();
            if (messageCount > 0) {
                countBuilder.append(" (").append(this.folder.unreadCount).append('/').append(messageCount).append(')');
            }

            // An empty folder name, or no folder at all, falls back to AppStrings.inboxFolderName.
            String folderName = null != this.folder && this.folder.name.length() != 0 ? this.folder.name : AppStrings.inboxFolderName;
            String accountName = null != this.account ? this.account.name : "";
            String title = (new StringBuffer()).append(folderName).append(countBuilder)
                    .append(" - ").append(accountName).toString();
            this.setTitle(title);
        }
    }

    private void updateCommands() {
        // Changes are made between freezeCommands and restoreCommands, so the menu is updated as
        // one set.
        this.freezeCommands();
        // removeAllCommands does not remove statusCommand or viewEventCommand, so the branches
        // below remove those two explicitly.
        this.removeAllCommands();
        if (this.inputLocked) {
            this.removeCommand(statusCommand);
            this.removeCommand(viewEventCommand);
            this.removeCommand(openInboxMessageCommand);
            this.addCommand(lockedCommand);
        } else {
            this.addDefaultCommands();
            // When the selection is on an event row, the view-event command replaces the open-message
            // command.
            if (this.events != null && super.currentIndex < this.events.length && this.events.length > 0) {
                this.removeCommand(openInboxMessageCommand);
                this.addCommand(viewEventCommand);
            } else {
                this.removeCommand(viewEventCommand);
            }

            boolean hasMessages = false;
            if (this.messages != null && this.messages.size() > 0) {
                hasMessages = true;
            }

            if (null != this.folder) {
                if (this.folder.type.equals("i")) {
                    // Message commands are added only when the current row is a message row and
                    // the folder has messages.
                    if (hasMessages && (this.events == null || super.currentIndex >= this.events.length)) {
                        this.removeCommand(viewEventCommand);
                        this.addCommand(openInboxMessageCommand);
                        this.addCommand(toggleReadCommand);
                        this.addCommand(deleteInboxMessageCommand);
                    }

                    this.addCommand(composeCommand);
                    if (null != this.account || null != this.folder) {
                        this.addCommand(foldersCommand);
                        this.addCommand(composeCommand);
                    }

                    this.buildSortCommands();
                    this.addCommand(statusCommand);
                } else if (this.folder.type.equals("o")) {
                    // Folders of type "o", "s", "d" and "u" replace the status command with the
                    // back-to-folders command. Only type "o" also offers moveToDraftsCommand.
                    this.removeCommand(statusCommand);
                    this.removeOpenCommands();
                    this.addCommand(foldersBackCommand);
                    if (hasMessages) {
                        this.addCommand(deleteMessageCommand);
                        this.addCommand(openMessageCommand);
                        this.addCommand(moveToDraftsCommand);
                    }
                } else if (this.folder.type.equals("s")) {
                    this.removeCommand(statusCommand);
                    this.removeOpenCommands();
                    this.addCommand(foldersBackCommand);
                    if (hasMessages) {
                        this.addCommand(deleteMessageCommand);
                        this.addCommand(openMessageCommand);
                    }
                } else if (this.folder.type.equals("d") || this.folder.type.equals("u")) {
                    this.removeCommand(statusCommand);
                    this.removeOpenCommands();
                    this.addCommand(foldersBackCommand);
                    if (hasMessages) {
                        this.addCommand(deleteMessageCommand);
                        this.addCommand(openMessageCommand);
                    }
                } else {
                    // Any other folder type gets only the default commands.
                    this.removeOpenCommands();
                }
            }
        }

        this.restoreCommands();
    }

    /**
     * The open-message and view-event commands are removed in folders where they do not apply.
     */
    private void removeOpenCommands() {
        this.removeCommand(openInboxMessageCommand);
        this.removeCommand(viewEventCommand);
    }

    private void buildItems() {
        int totalCount = null != this.messages ? this.messages.size() : 0;
        if (this.folder == null || this.folder.type.equals("i")) {
            // At most 10 events are fetched, filtered by the account name, or by null when there
            // is no account.
            this.events = EventLog.getEvents(10, null != this.account ? this.account.name : null);
        } else {
            this.events = null;
        }
        ListRow[] eventItems = EventLog.toListItems(this.events);
        // The event count is 0 whenever EventLog returns no row array.
        int eventCount = eventItems == null ? 0 : this.events.length;
        if (totalCount + eventCount > 0) {
            this.items = new ListRow[totalCount + eventCount];
            // Today's calendar is used to decide whether each timestamp is shown as a time or as a
            // date.
            long today = Util.localCalendar().getTime().getTime();
            Calendar calendar = Util.calendarForMillis(today);
            boolean sameDay = true;
            if (null != eventItems && eventCount > 0) {
                System.arraycopy(eventItems, 0, this.items, 0, eventCount);
            }

            for (int i = 0; i < totalCount; ++i) {
                MessageHeader record = (MessageHeader) this.messages.elementAt(i);
                String timeLabel;
                // Once one message is not from today, every later row shows "MM/dd" without
                // checking. Example: two messages from today show "h:mma", the third from
                // yesterday and all after it show "MM/dd".
                if (sameDay) {
                    boolean todayCheck = UiUtil.isSameDay(record.timestamp, calendar);
                    if (todayCheck) {
                        timeLabel = UiUtil.formatDateMillis(record.timestamp, "h:mma");
                    } else {
                        sameDay = false;
                        timeLabel = UiUtil.formatDateMillis(record.timestamp, "MM/dd");
                    }
                } else {
                    timeLabel = UiUtil.formatDateMillis(record.timestamp, "MM/dd");
                }

                ListRow item;
                // Rows show the sender, except in folders of type "o", "s" and "d", where they
                // show the recipients.
                if (!this.folder.type.equals("o") && !this.folder.type.equals("s") &&
                        !this.folder.type.equals("d")) {
                    // An unsent-type record with an empty title is labelled with the user's
                    // first and last name instead.
                    if (this.folder.type.equals("u") && "".equals(record.sender)) {
                        String rowUsername = Visto.config.userFirstName+" "+Visto.config.userLastName;
                        item = new ListRow(rowUsername, record.subject, timeLabel);
                    } else {
                        item = new ListRow(record.sender, record.subject, timeLabel);
                    }
                } else {
                    item = new ListRow(record.recipients, record.subject, timeLabel);
                }

                this.applyItemStyle(record, item);
                // Message rows start after the event rows, which were copied into the front of the
                // array.
                this.items[i + eventCount] = item;
            }
        } else {
            // With nothing to show, items becomes null and setItems receives null on the next full
            // rebuild.
            this.items = null;
        }

    }

    /**
     * Matches rows by record.messageId against the queued ids. A load failure keeps the old list and
     * the queued ids. A reloaded list that no longer fits the rows is rebuilt in full instead.
     */
    private void updateItemsAfterChange() {
        // Without queued ids there is nothing to restyle, and the messages stay as they are.
        if (null == this.pendingIds) {
            return;
        }

        Vector messages = null;

        try {
            messages = this.folder.loadMessages();
        } catch (AlertException error) {
            return;
        }

        // Example: 2 events and 8 loaded messages fit 10 rows, but 9 messages would not, so the
        // whole list is rebuilt instead.
        if (null == this.items || (null != messages ? messages.size() : 0) +
                (this.events == null ? 0 : this.events.length) != this.items.length) {
            // forceRefreshNow runs a full refresh inside the current one; the outer refresh then
            // clears the queue and the flags.
            this.forceRefreshNow();
            return;
        }

        this.messages = messages;
        int messageCount = null != this.messages ? this.messages.size() : 0;
        if (messageCount > 0) {
            for (int i = 0; i < messageCount; ++i) {
                MessageHeader record = (MessageHeader) this.messages.elementAt(i);
                // Vector.contains uses Integer.equals, so a queued index matches a messageId of
                // the same value.
                if (this.pendingIds.contains(new Integer(record.messageId))) {
                    // Row i + offset works because the array length was checked above against
                    // events plus messages.
                    int offset = this.events == null ? 0 : this.events.length;
                    ListRow item = this.items[i + offset];
                    this.applyItemStyle(record, item);
                }
            }
        }

        this.pendingIds = null;
    }

    /**
     * Icon priority is fixed: folder type "o", then "d", then a meeting, then flag 4, then flag 2,
     * then flag 1. Within each state, attachmentCount > 0 picks the alternate image.
     */
    private void applyItemStyle(MessageHeader record, ListRow item) {
        String folderType = this.folder.type;
        if (folderType.equals("o")) {
            // Folder types "o" and "d" use one fixed icon each, whatever the message's flags or
            // attachments.
            item.icon = UiUtil.loadImageById(9);
        } else if (folderType.equals("d")) {
            item.icon = UiUtil.loadImageById(0);
        } else if (record.isMeeting()) {
            if (record.attachmentCount > 0) {
                item.icon = UiUtil.loadImageById(11);
            } else {
                item.icon = UiUtil.loadImageById(10);
            }
        } else if (record.hasFlag((byte) 4)) {
            if (record.attachmentCount > 0) {
                item.icon = UiUtil.loadImageById(6);
            } else {
                item.icon = UiUtil.loadImageById(5);
            }
        } else if (record.hasFlag((byte) 2)) {
            if (record.attachmentCount > 0) {
                item.icon = UiUtil.loadImageById(8);
            } else {
                item.icon = UiUtil.loadImageById(7);
            }
        } else if (record.hasFlag((byte) 1)) {
            if (record.attachmentCount > 0) {
                item.icon = UiUtil.loadImageById(2);
            } else {
                item.icon = UiUtil.loadImageById(1);
            }
        } else if (record.attachmentCount > 0) {
            item.icon = UiUtil.loadImageById(4);
        } else {
            item.icon = UiUtil.loadImageById(3);
        }

        // A row is marked flagged when flag 1 is clear. The menu toggles this same bit through
        // toggleReadCommand.
        item.flagged = !record.hasFlag((byte) 1);
        // Only importance values 1 and 2 set a secondary icon; any other value leaves that field
        // unchanged.
        if (record.importance == 1) {
            item.secondaryIcon = UiUtil.loadImageById(30);
        } else if (record.importance == 2) {
            item.secondaryIcon = UiUtil.loadImageById(31);
        }

    }

    private void updateView() {
        synchronized (ScreenRegistry.lock) {
            if (this.visto.midletInBackground) {
                return;
            }

            Displayable current = Visto.myDisplay.getCurrent();
            // A refresh runs only while this screen is shown and idle; otherwise the flags wait
            // for showNotify.
            if (current == this && !this.actionInProgress) {
                // Set just before forceRefresh, which clears it again before doing anything else.
                this.skipNextRefresh = true;
                this.forceRefresh();
            }

            return;
        }
    }

    /**
     * The list is built once and reused. Each time it opens, it preselects row 0 when
     * config.fromPhoneOnly is set, else row 1.
     */
    private void showDeleteOptions() {
        if (null == this.deleteOptionsList) {
            String[] options = new String[]{AppStrings.fromPhoneOnlyOption, AppStrings.fromPhoneAndServerOption};
            String title = AppStrings.deleteMessageLabel;
            // An IMPLICIT list, with optionSelectCommand set as its select command so a choice
            // goes straight to commandAction.
            this.deleteOptionsList = new List(title, List.IMPLICIT, options, null);
            Font item = UiUtil.getFontMedium();

            for (int i = 0; i < options.length; ++i) {
                this.deleteOptionsList.setFont(i, item);
            }

            this.deleteOptionsList.addCommand(optionCancelCommand);
            this.deleteOptionsList.setSelectCommand(optionSelectCommand);
            this.deleteOptionsList.setCommandListener(this);
        }

        byte selectedIndex = Visto.config.fromPhoneOnly ? (byte) 0 : (byte) 1;
        // The stored preference decides which row starts selected each time the list opens.
        this.deleteOptionsList.setSelectedIndex(selectedIndex, true);
        Visto.myDisplay.setCurrent(this.deleteOptionsList);
    }

    /**
     * After the delete, the list is reloaded under the screen lock, then redrawn.
     */
    private void deleteSelectedMessage(boolean fromServer) {
        try {
            // fromServer is passed through unchanged, and the third argument is always true here.
            this.messageStore.deleteItem(this.folder, this.selectedMessage, true, fromServer);
            synchronized (this.lock) {
                this.messages = null;
                // The list is reloaded under this.lock so forceRefresh never sees a half-replaced
                // vector.
                this.messages = this.folder.loadMessages();
            }
            this.forceRefresh();
        } catch (AlertException error) {
            // A failed delete or reload shows the error and skips the refresh.
            Visto.myDisplay.setCurrent(error.toAlert());
        }

    }

    private void buildSortCommands() {
        Vector entries = this.registry.getMailboxes();
        entries.removeAllElements();
    }

    private void removeAllCommands() {
        // Removes each command that updateCommands may add, including the inherited homeCommand,
        // exitCommand and settingsCommand.
        this.removeCommand(composeCommand);
        this.removeCommand(foldersBackCommand);
        this.removeCommand(deleteMessageCommand);
        this.removeCommand(openMessageCommand);
        this.removeCommand(openInboxMessageCommand);
        this.removeCommand(homeCommand);
        this.removeCommand(exitCommand);
        this.removeCommand(toggleReadCommand);
        this.removeCommand(foldersCommand);
        this.removeCommand(deleteInboxMessageCommand);
        this.removeCommand(moveToDraftsCommand);
        this.removeCommand(lockedCommand);
        this.removeCommand(settingsCommand);
    }

    public final void onMessageSelected(MailFolder folder) {
        // The messageId of the selected row is stored so the next reload in forceRefresh restores the
        // same message.
        synchronized (ScreenRegistry.lock) {
            if (this.visto.midletInBackground) {
                return;
            }

            if (folder == this.folder) {
                // Event rows come first, so the row's message sits that many places earlier.
                int selectedIndex = super.currentIndex - (this.events == null ? 0 : this.events.length);
                // The bounds check skips event rows and any index past the end of the current
                // messages.
                if (selectedIndex >= 0 && this.messages != null && selectedIndex < this.messages.size()) {
                    MessageHeader record = (MessageHeader) this.messages.elementAt(selectedIndex);
                    if (record != null) {
                        this.pendingSelectionId = record.messageId;
                    }
                }
            }
        }
    }

    public final void onAddFolder() {
        synchronized (ScreenRegistry.lock) {
            if (this.visto.midletInBackground) {
                return;
            }

            MailboxRegistry store = MailboxRegistry.getInstance();
            Vector folders = store.getMailboxes();
            int count = folders.size();

            for (int i = 0; i < count; ++i) {
                Mailbox item = (Mailbox) folders.elementAt(i);
                if (item.kind == 6 || item.kind == 10) {
                    break;
                }
            }

            Visto.getInstance();
            // An account count of maxMailboxes + 1 or more blocks adding. For example, with
            // maxMailboxes 4, five accounts already show the limit dialog.
            if (count >= Visto.config.maxMailboxes + 1) {
                // Set before the dialog opens, so its OK passes through onOk and returns to this
                // screen.
                limitAlertShown = true;
                this.dialog = new AlertForm(AppStrings.mailboxLimitReachedTitle, AppStrings.mailboxLimitReachedMessage,
                        AppStrings.okLabel, null, this);
                this.dialog.show();
            } else {
                // mailboxManageMode is set to "Add" before SyncManager handles action 5.
                this.visto.mailboxManageMode = "Add";
                SyncManager syncManager = SyncManager.getInstance();
                syncManager.handleAction(5);
            }

            return;
        }
    }

    public final void clearItems() {
        if (this.items != null) {
            // Each row reference is dropped before the array, and the next full refresh builds new
            // rows.
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i] = null;
            }

            this.items = null;
        }

    }

    public final void forceRefreshNow() {
        // Sets the flag outside this.lock and then runs the full reload path of forceRefresh.
        this.refreshNeeded = true;
        this.forceRefresh();
    }

    /**
     * The tab bar in the title highlights the given tab.
     */
    public final void setTabItem(int tab) {
        this.tabId = tab;
    }

}
