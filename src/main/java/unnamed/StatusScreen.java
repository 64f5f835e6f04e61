/*
 * Shows the client's status list: a connection header row, then status events from EventLog, then
 * one row per mailbox plus contacts, calendar or add-mailbox rows. SyncEngine events arrive at
 * handleSyncEvent and go either to setState, which rewrites the header text and its EventLog
 * entry, or to the item handlers, which set per-row codes. Most of these paths mark dirty flags
 * and ask refreshView for a redraw. Painting does the rest: drawContent runs updateCommands and
 * refreshRows, which rebuild only what needsRefresh and listDirty mark. stateLock guards the state
 * and its code, and itemsLock guards the item arrays. Selections go through commandAction to
 * selectCurrentRow, and '*' toggles a keypad lock confirmed through onOk.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * A single instance is reached through getInstance. It is the CommandListener for the list and for
 * every form it builds, and init registers it with both SyncEngine and EventLog.
 */
public final class StatusScreen extends BaseListForm implements CommandListener, EventListener, SyncListener, AlertListener {
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static StatusScreen instance = null;
    /**
     * Set only by the '*' key before its AlertForm opens, so onOk flips inputLocked only when that
     * prompt was answered.
     */
    private boolean toggleRequested = false;
    /**
     * While inputLocked is set, updateCommands leaves this as the only command; choosing it shows
     * a short hint on how to unlock.
     */
    private static final Command lockedCommand = new Command(AppStrings.lockedLabel, Command.SCREEN, 1);
    private static final Command selectRowCommand = new Command(AppStrings.selectLabel, Command.SCREEN, 1);
    private static final Command exitCommand = new Command(AppStrings.exitLabel, Command.EXIT, 2);
    private static final Command settingsCommand = new Command(AppStrings.settingsLabel, Command.SCREEN, 9);
    private static final Command tellAFriendCommand = new Command(AppStrings.tellAFriendLabel, Command.SCREEN, 10);
    private static final Command helpCommand = new Command(AppStrings.helpLabel, Command.SCREEN, 10);
    private static final Command aboutCommand = new Command(AppStrings.aboutLabel, Command.SCREEN, 11);
    private static final Command upgradeCommand = new Command(AppStrings.paymentPlanLabel, Command.SCREEN, 10);
    private static final Command syncCommand = new Command(AppStrings.connectLabel, Command.SCREEN, 7);
    /**
     * Shared by the about, help, patents, EULA and agreements screens; commandAction tells them
     * apart by the Displayable that sent it.
     */
    public static final Command okCommand = new Command(AppStrings.doneLabel, Command.BACK, 1);
    private static final Command patentsCommand = new Command(AppStrings.patentsTitle, Command.SCREEN, 2);
    /**
     * Chosen in init: an agreements command when the payment plan is enabled, a EULA command
     * otherwise. It must exist before showAbout first builds aboutForm, which adds it.
     */
    private static Command loginCommand;
    /**
     * continueCommand and retrySyncCommand live on confirmForm, which is shown when a row is
     * chosen while not connected.
     */
    private static final Command continueCommand = new Command(AppStrings.continueLabel, Command.SCREEN, 2);
    private static final Command retrySyncCommand = new Command(AppStrings.connectLabel, Command.SCREEN, 1);
    /**
     * Labeled as cancel, it calls visto.showStatus; upgradeCommand offers it on the payment notice
     * together with syncCommand.
     */
    private static final Command statusCommand = new Command(AppStrings.cancelLabel, Command.CANCEL, 1);
    private static Font mediumFont = UiUtil.getFontMedium();
    private static Font largeFont = UiUtil.getFontLarge();
    /**
     * Number of header rows above the list rows, so list index itemOffset is the first row after
     * the connection header.
     */
    private static int itemOffset = 1;
    private Visto visto;
    private Form aboutForm;
    private Form patentsForm;
    private Displayable eulaScreen;
    public Form loginForm;
    private Form helpForm;
    private Form confirmForm;
    /**
     * While true, refreshView does not bring this screen back. It is set when a command opens
     * another screen and cleared in showNotify or when a command throws.
     */
    private boolean inAction;
    /**
     * Set in hideNotify when another Displayable is current; drawContent paints nothing while it
     * is set.
     */
    private boolean hidden;
    /**
     * Set by refreshView right before restoreScreen, so a restore it asks for is dropped when the
     * screen is hidden.
     */
    private boolean skipMenu;
    /**
     * Monitor held while state and statusCode change together, so selectItem and showStatusDetail
     * read a matching pair.
     */
    private Integer stateLock = new Integer(0);
    /**
     * When true, refreshRows rewrites the header row from statusTitle, statusText and iconIndex.
     */
    private boolean needsRefresh = true;
    /**
     * False until updateStatusText first runs; refreshRows calls it on the first paint if no state
     * change came before.
     */
    private boolean initialized = false;
    /**
     * Connection state. updateStatusText gives 0 the disconnected title, 1 and 2 the connecting
     * title, 3 connected, 4 error, 5 disconnected with a code, 6 waiting until a reconnect time,
     * and 7 waiting for activation data.
     */
    private int state;
    /**
     * Code that goes with state 4 or 5; DetailForm.lookupText turns it into the header text.
     */
    private int statusCode;
    private long timestamp;
    /**
     * redraw marks the header for rewriting whenever this differs from Visto.config.revision.
     */
    private int lastConfigValue = -1;
    /**
     * Image id loaded for the header icon in refreshRows; updateStatusText sets it to 26 or 27.
     */
    private int iconIndex;
    private String statusTitle;
    private String statusText;
    /**
     * Monitor guarding items, itemCount, rowItems and listDirty; the item handlers, loadItems and
     * refreshRows hold it.
     */
    private Integer itemsLock = new Integer(0);
    /**
     * Items in display order: items[i] is drawn by rowItems[i], and itemCount equals the array
     * length after each rebuild.
     */
    private MenuItem[] items;
    private int itemCount;
    /**
     * The single connection header row, created once in loadItems.
     */
    private ListRow[] headerRows;
    /**
     * Display rows for items, whose text updateRow fills; showStatusEntries puts the status rows
     * in front of them.
     */
    private ListRow[] rowItems;
    /**
     * Last row chosen through selectItem; continueCommand and editMailbox act on it.
     */
    private MenuItem selectedItem;
    /**
     * When true, refreshRows recomputes each item row even if the header is unchanged.
     */
    private boolean listDirty = true;
    /**
     * EventLog entries shown between the header and the item rows, reread on each refreshRows.
     */
    private ActionEvent[] statusEntries;
    /**
     * Records which command set is on screen, the one for a status row or the one for any other
     * row, so updateCommands rebuilds only when the selection crosses between them.
     */
    private boolean hasStatusRows = false;
    public EventStore eventStore;
    public ContactRegistry contactRegistry;
    /**
     * Reused buffer for the "since" and "until" header text.
     */
    private StringBuffer textBuffer = new StringBuffer(32);
    /**
     * Static flags set by requestRefresh and requestFullRefresh: refreshPending makes the next
     * unlocked updateCommands call initCommands, and rebuildAll forces the command set to be
     * rebuilt. That call clears both.
     */
    private static boolean refreshPending = false;
    private static boolean rebuildAll = false;

    /**
     * Private so getInstance is the only way in; init registers the listeners and loads the first
     * rows here.
     */
    private StatusScreen() {
        this.visto = Visto.getInstance();
        init();
    }

    /**
     * Adds one item to the live list without rereading MailboxRegistry. Types 2 and 5 form a front
     * block sorted by lowerName; after it come at most one type 1, one type 3 and one type 4 item,
     * in that order, and a new item of one of those types takes the place of the old one. An item
     * named like an existing type 5 row is not added. For example, with rows [2 "b", 5 "x", 1, 3],
     * adding type 5 "a" gives [a, b, x, 1, 3].
     */
    private void upsertItem(MenuItem item) {
        // Four pixels of margin beside the marker column; buildItems uses the same width.
        int width = this.screenWidth - this.markerWidth - 4;
        item.label = UiUtil.truncateText(largeFont, item.name, width);
        synchronized (this.itemsLock) {
            byte newType;
            MenuItem typeOneItem = null;
            MenuItem typeThreeItem = null;
            MenuItem typeFourItem = null;
            boolean duplicate = false;
            newType = item.type;
            // The first pass remembers the last item of types 1, 3 and 4 and looks for a type 5
            // row with the new item's name.
            for (int k = 0; k < this.itemCount; k++) {
                MenuItem existing = this.items[k];
                byte existingType = existing.type;
                if (existingType == 1) {
                    typeOneItem = existing;
                } else if (existingType == 3) {
                    typeThreeItem = existing;
                } else if (existingType == 4) {
                    typeFourItem = existing;
                } else if (existingType == 5 && existing.name.equals(item.name)) {
                    duplicate = true;
                    this.items[k] = existing;
                }
            }
            MenuItem[] newItems;
            // A duplicate keeps the array size; otherwise one slot is added for the new item.
            if (duplicate) {
                newItems = new MenuItem[this.itemCount];
            } else {
                newItems = new MenuItem[this.itemCount + 1];
            }
            int n = 0;
            // The second pass copies the type 2 and type 5 rows in their current order.
            for (int k = 0; k < this.itemCount; k++) {
                MenuItem existing = this.items[k];
                byte existingType = existing.type;
                if (existingType == 2 || existingType == 5) {
                    newItems[n++] = existing;
                }
            }
            boolean needsSort = false;
            if (!duplicate) {
                if (newType == 2 || newType == 5) {
                    needsSort = true;
                    newItems[n++] = item;
                } else if (newType == 1) {
                    typeOneItem = item;
                } else if (newType == 3) {
                    typeThreeItem = item;
                } else if (newType == 4) {
                    typeFourItem = item;
                }
            }
            // The tail rows go after the front block, while n still marks the end of that block
            // for the sort.
            int k = n;
            if (null != typeOneItem) newItems[k++] = typeOneItem;
            if (null != typeThreeItem) newItems[k++] = typeThreeItem;
            if (null != typeFourItem) newItems[k] = typeFourItem;
            // Only an item added to the front block can break its order, so the block is sorted
            // only then.
            if (needsSort) {
                sortItems(newItems, n);
            }
            this.items = newItems;
            // itemCount follows the new array length.
            this.itemCount = newItems.length;
            if (0 != this.itemCount) {
                // Rows start as names with empty text; updateRow fills in icons and counts on the
                // next refreshRows.
                this.rowItems = new ListRow[this.itemCount];
                for (int j = 0; j < this.itemCount; j++) {
                    MenuItem entry = this.items[j];
                    this.rowItems[j] = new ListRow(entry.name, "", "");
                }
            }
            setItems(this.headerRows, this.rowItems, true, false);
        }
        // Set outside the lock, then refreshView asks for a redraw if this screen is showing.
        this.listDirty = true;
        refreshView();
    }

    /**
     * Lazily creates the screen; the first call runs init, which registers with SyncEngine and
     * EventLog.
     */
    public static StatusScreen getInstance() {
        if (null == instance) {
            instance = new StatusScreen();
        }
        return instance;
    }

    /**
     * Chooses the header title, text and icon for the current state and statusCode. For some codes
     * it also updates AgreementController flags or brings up another screen. setState calls it
     * while holding stateLock, and refreshRows calls it once on the first paint. requestRefresh
     * comes first so the next updateCommands also calls initCommands.
     */
    private void updateStatusText() {
        requestRefresh();
        this.initialized = true;
        // Icon 27 is the default; states 1, 2 and 3 switch to 26.
        this.iconIndex = 27;
        AgreementController agCtrl = AgreementController.getInstance();
        switch (this.state) {
            case 3: {
                // The "since" time is the moment this state is applied, formatted with the same
                // pattern used for states 0 and 6.
                this.timestamp = Util.localCalendar().getTime().getTime();
                this.statusTitle = AppStrings.statusConnected;
                String when = UiUtil.formatDate(this.timestamp, "h:mma, MM/dd/yy");
                this.textBuffer.setLength(0);
                this.textBuffer.append(AppStrings.sincePrefix);
                this.textBuffer.append(when);
                this.statusText = this.textBuffer.toString();
                this.iconIndex = 26;
                // Clearing these AgreementController flags lets updateCommands offer
                // upgradeCommand again once connected.
                agCtrl.connected = false;
                agCtrl.pending = false;
                agCtrl.selectedLink = null;
                return;
            }
            case 1:
            case 2:
                this.statusTitle = AppStrings.statusConnecting;
                this.statusText = AppStrings.statusPleaseWait;
                this.iconIndex = 26;
                return;
            case 0: {
                this.timestamp = Util.localCalendar().getTime().getTime();
                this.statusTitle = AppStrings.statusDisconnected;
                String when = UiUtil.formatDate(this.timestamp, "h:mma, MM/dd/yy");
                this.textBuffer.setLength(0);
                this.textBuffer.append(AppStrings.sincePrefix);
                this.textBuffer.append(when);
                this.statusText = this.textBuffer.toString();
                // A pending roaming prompt replaces the "since" text.
                if (Visto.config.roamingEnabled && Visto.config.roaming && !Visto.config.roamingAccepted) {
                    this.statusText = AppStrings.gettingMoreMessage;
                    break;
                }
                break;
            }
            case 4:
                this.statusTitle = AppStrings.statusError;
                // The code's text is shown unless one of the codes below replaces it.
                this.statusText = DetailForm.lookupText(this.statusCode);
                // Code 151 opens a SettingsForm and keeps the error title and looked-up text in
                // the header.
                if (this.statusCode == 151) {
                    new SettingsForm(true, this.statusCode).show();
                    return;
                }
                // Code 161 sets pending, which hides upgradeCommand; showStatusDetail later opens
                // the confirm screen for it.
                if (this.statusCode == 161) {
                    agCtrl.pending = true;
                    this.iconIndex = 27;
                    this.statusTitle = AppStrings.cannotConnectTitle;
                    this.statusText = AppStrings.clickToSubscribeLabel;
                    return;
                }
                // Code 164 sets connected, which also hides upgradeCommand; showStatusDetail
                // starts activation for it.
                if (this.statusCode == 164) {
                    agCtrl.connected = true;
                    this.iconIndex = 27;
                    this.statusTitle = AppStrings.statusDisconnected;
                    this.statusText = AppStrings.termsAndConditionsLabel;
                    return;
                }
                break;
            case 5:
                this.statusTitle = AppStrings.statusDisconnected;
                this.statusText = DetailForm.lookupText(this.statusCode);
                // Code 160 never raises a DetailForm here; showStatusDetail shows the roaming
                // prompt for it while roaming is not yet accepted.
                if (this.statusCode == 160) {
                    break;
                }
                // Any other code with text raises its detail at once, unless the MIDlet is in the
                // background.
                if (this.statusText.length() > 0 && !this.visto.midletInBackground) {
                    DetailForm detail = new DetailForm(0, this.statusCode);
                    Visto.myDisplay.setCurrent(detail);
                    break;
                }
                break;
            case 6: {
                this.statusTitle = AppStrings.statusWaiting;
                // Shows the time SyncEngine plans to reconnect rather than the current time.
                String when = UiUtil.formatDate(SyncEngine.reconnectTime, "h:mma, MM/dd/yy");
                this.textBuffer.setLength(0);
                this.textBuffer.append(AppStrings.untilPrefix);
                this.textBuffer.append(when);
                this.statusText = this.textBuffer.toString();
                this.iconIndex = 27;
                return;
            }
            case 7:
                this.statusTitle = AppStrings.statusWaitingForData;
                this.statusText = AppStrings.statusConnectToActivate;
                // An unactivated client in the foreground whose account type is supported is sent
                // straight to detail 154.
                if (!Visto.config.isActivated() && !this.visto.midletInBackground && this.visto.isAccountTypeSupported(Visto.config.accountType)) {
                    DetailForm detailLink = new DetailForm(0, 154);
                    Visto.myDisplay.setCurrent(detailLink);
                    break;
                }
                break;
        }
    }

    /**
     * Updates the pair under stateLock so readers never see a new state with an old code, then
     * rebuilds the header text and the EventLog status entry. Setting both flags makes the next
     * refreshRows rewrite the header and recompute every item row. refreshView runs after the lock
     * is released.
     */
    private void setState(int newState, int newCode) {
        synchronized (this.stateLock) {
            this.state = newState;
            this.statusCode = newCode;
            this.needsRefresh = true;
            this.listDirty = true;
            updateStatusText();
            postStatusMessage();
        }
        refreshView();
    }

    /**
     * Mirrors the state into the EventLog entry of type 100. State 3 clears it, states 4 and 5
     * replace it with the header title and text, and other states leave it. The entry code is 200,
     * or 201 for status code 161 and 202 for 160; for example, state 5 with code 160 posts code
     * 202.
     */
    private void postStatusMessage() {
        switch (this.state) {
            case 3:
                EventLog.clearType(100);
                break;
            case 4:
            case 5:
                int code = 200;
                switch (this.statusCode) {
                    case 161:
                        code = 201;
                        break;
                    case 160:
                        code = 202;
                        break;
                }
                EventLog.replaceEvent(100, code, this.statusTitle, this.statusText, 1);
                break;
        }
    }

    /**
     * A change id of -1 is broadcast to every item whose channel equals change.kind. Any other id
     * targets the mailbox item with that mailboxId, and unknown ids are ignored.
     */
    public final void applyUpdates(Object payload, Object source) {
        // The whole batch runs under itemsLock. dispatchEvent also calls refreshRows, which takes
        // itemsLock again; Java monitors are reentrant, so that nested use does not block.
        synchronized (this.itemsLock) {
            // payload must be an ItemList; source is the SyncEngine event key and picks the
            // handler in dispatchEvent.
            ItemList list = (ItemList) payload;
            SyncHeader[] changes = list.items;
            int length = changes.length;
            for (int i = 0; i < length; i++) {
                SyncHeader change = changes[i];
                if (-1 == change.id) {
                    for (int j = 0; j < this.itemCount; j++) {
                        MenuItem entry = this.items[j];
                        if (entry.channel == change.kind) {
                            dispatchEvent(entry, change, source);
                        }
                    }
                } else {
                    MenuItem entry = findItemById(change.id);
                    if (null != entry) {
                        dispatchEvent(entry, change, source);
                    }
                }
            }
            this.listDirty = true;
        }
        // The redraw request runs after the lock is released.
        refreshView();
    }

    /**
     * Each row whose channel wakes on kind takes value as its code with no detail text. Type 5
     * rows are skipped because only types 1 to 4 qualify.
     */
    public final void onAccountEvent(int kind, int value) {
        synchronized (this.itemsLock) {
            for (int i = 0; i < this.itemCount; i++) {
                MenuItem entry = this.items[i];
                // channel indexes SyncEngine.channels, so every item's channel must be a valid
                // index into that array.
                byte flags = entry.channel;
                if (SyncEngine.channels[flags].wakeChannel == kind &&
                        (entry.type == 1 || entry.type == 2 ||
                         entry.type == 3 || entry.type == 4)) {
                    entry.assign(value, null);
                    // -999 is a sentinel. updateRow compares the fresh count against shownCount, so
                    // this forces the next paint to rewrite the row text.
                    entry.shownCount = -999;
                }
            }
            this.listDirty = true;
        }
        refreshView();
    }

    /**
     * Clears the code of mailbox rows (types 1 and 2) whose channel wakes on kind; contacts and
     * calendar rows keep theirs.
     */
    public final void onFolderEvent(int kind) {
        synchronized (this.itemsLock) {
            for (int i = 0; i < this.itemCount; i++) {
                MenuItem entry = this.items[i];
                byte flags = entry.channel;
                if (SyncEngine.channels[flags].wakeChannel == kind &&
                        (entry.type == 1 || entry.type == 2)) {
                    entry.assign(0, null);
                    entry.shownCount = -999;
                }
            }
            this.listDirty = true;
        }
        refreshView();
    }

    /**
     * Clears the codes of the contacts and calendar rows (types 3 and 4) on every channel.
     */
    public final void resetTransferStatus() {
        synchronized (this.itemsLock) {
            for (int i = 0; i < this.itemCount; i++) {
                MenuItem entry = this.items[i];
                if (entry.type == 3 || entry.type == 4) {
                    entry.assign(0, null);
                    entry.shownCount = -999;
                }
            }
            this.listDirty = true;
        }
        refreshView();
    }

    /**
     * Runs on eventSyncStart. Every type 5 row gets code 403, which updateRow shows as the add
     * prompt and selectItem turns into an add. inAction keeps refreshView from pulling the list
     * back while the add flow opens, and the add is started only when SyncManager.listening is
     * false.
     */
    private void onAddMailbox() {
        synchronized (this.itemsLock) {
            for (int i = 0; i < this.itemCount; i++) {
                MenuItem entry = this.items[i];
                byte type = entry.type;
                if (type == 5) {
                    entry.code = 403;
                }
            }
            this.listDirty = true;
        }
        this.inAction = true;
        if (!SyncManager.listening) {
            this.visto.mailboxManageMode = "Add";
            SyncManager.getInstance().handleAction(5);
        }
    }

    /**
     * Lets other code force the item rows to be recomputed, or drop a pending recompute, and then
     * asks for a redraw.
     */
    public final void setListDirty(boolean dirty) {
        synchronized (this.itemsLock) {
            this.listDirty = dirty;
        }
        refreshView();
    }

    /**
     * Does nothing until selectItem has picked a row.
     */
    public final void openSelectedItem() {
        if (null != this.selectedItem) {
            openItem(this.selectedItem);
        }
    }

    /**
     * Forced rebuild from MailboxRegistry in which loadItems carries error codes over; the rows
     * are then recomputed and the screen is redrawn if it is current.
     */
    public final void reload() {
        loadItems(true);
        refreshRows();
        refreshView();
    }

    /**
     * Becoming visible again clears inAction, so later state changes may redraw this screen.
     */
    public final void showNotify() {
        super.showNotify();
        this.inAction = false;
        this.hidden = false;
    }

    public final void hideNotify() {
        // MicroEmulator also calls hideNotify after setCurrent(this) while this screen is already
        // shown (redraw does that); the screen stays shown then.
        this.hidden = Visto.myDisplay.getCurrent() != this;
    }

    /**
     * Size 0 gets largeFont, which holds UiUtil.getFontLarge.
     */
    public final void setLineStyle(Graphics graphics, int size) {
        if (size == 0) {
            graphics.setFont(largeFont);
        } else {
            // Every other size, including negative ones, uses mediumFont.
            graphics.setFont(mediumFont);
        }
    }

    /**
     * Commands and rows are brought up to date right before the base class paints, so what is
     * drawn matches the latest flags. While hidden, none of this runs.
     */
    public final void drawContent(Graphics graphics) {
        if (!this.hidden) {
            updateCommands();
            refreshRows();
            super.drawContent(graphics);
        }
    }

    /**
     * A restore asked for by refreshView (skipMenu set) is dropped while the screen is hidden;
     * every other call clears skipMenu and redraws.
     */
    public final void restoreScreen() {
        if (this.skipMenu && this.hidden) {
            this.skipMenu = false;
            return;
        }
        this.skipMenu = false;
        redraw();
    }

    /**
     * The base class's handleCommand gets the first chance, and a true result ends the dispatch.
     * Commands that open another screen set inAction so refreshView does not pull this list over
     * them, while connect and disconnect clear it so state updates redraw the list. Any exception
     * from a handler only clears inAction.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.exiting) {
            return;
        }
        if (handleCommand(command)) {
            return;
        }
        try {
            // openCommand comes from the base class and acts like selectRowCommand.
            if (command == selectRowCommand || command == openCommand) {
                this.inAction = true;
                selectCurrentRow();
            } else if (command == exitCommand) {
                this.visto.destroyApp(true);
            } else if (command == connectCommand) {
                this.inAction = false;
                this.visto.connect(this);
            } else if (command == disconnectCommand) {
                this.inAction = false;
                this.visto.disconnect(true, this);
            } else if (command == settingsCommand) {
                this.inAction = true;
                new SettingsMenu().show();
            } else if (command == tellAFriendCommand) {
                TellAFriend.getInstance().show();
            } else if (command == aboutCommand) {
                this.inAction = true;
                showAbout();
            } else if (command == helpCommand) {
                this.inAction = true;
                showHelp();
            } else if (command == lockedCommand) {
                // The hint alert times out after 1000 ms, and MIDP then returns to the Displayable
                // that was current before it.
                Alert alert = new Alert("", AppStrings.pressStarUnlockHint, null, AlertType.INFO);
                alert.setTimeout(1000);
                Visto.myDisplay.setCurrent(alert);
            } else if (command == upgradeCommand) {
                this.inAction = true;
                AgreementController agCtrl = AgreementController.getInstance();
                // While not connected, the payment notice offers syncCommand and statusCommand;
                // once connected, the tariff screen opens directly.
                if (this.state != 3) {
                    agCtrl.showNotice(new Command[]{syncCommand, statusCommand}, this);
                } else {
                    agCtrl.showBookTariff();
                }
            } else if (command == syncCommand) {
                this.inAction = true;
                // The sync starts with no listener, and the tariff screen opens without waiting
                // for the connection.
                Visto.startSync(true, null);
                AgreementController agCtrl = AgreementController.getInstance();
                agCtrl.showBookTariff();
            } else if (command == statusCommand) {
                this.visto.showStatus();
            } else if (command == okCommand) {
                if (displayable == this.aboutForm || displayable == this.helpForm) {
                    restoreScreen();
                } else if (displayable == this.patentsForm) {
                    showAbout();
                } else if (displayable == this.eulaScreen) {
                    showAbout();
                } else if (displayable == this.loginForm) {
                    showAbout();
                    AgreementController agCtrl = AgreementController.getInstance();
                    agCtrl.clearAgreements();
                }
            } else if (command == patentsCommand) {
                this.inAction = true;
                showPatents();
            } else if (command == loginCommand) {
                this.inAction = true;
                AgreementController agCtrl = AgreementController.getInstance();
                // Without a payment plan the EULA is shown; otherwise the agreements form is shown
                // if restoreAgreements succeeds, and the link page opens over the current screen
                // if it does not.
                if (!agCtrl.paymentPlanEnabled) {
                    this.eulaScreen = Visto.getInstance().showEULAScreen(new Command[]{okCommand}, this, true);
                } else if (agCtrl.restoreAgreements()) {
                    this.loginForm = agCtrl.showAgreementsForm(new Command[]{okCommand}, this, null, true);
                } else {
                    agCtrl.showLinkPage(Visto.myDisplay.getCurrent());
                }
            } else if (command == continueCommand) {
                // Chosen on confirmForm: opens the selected row without connecting and without the
                // code checks in selectItem.
                this.inAction = true;
                openItem(this.selectedItem);
            } else if (command == retrySyncCommand) {
                // The sync starts with this screen as its listener.
                this.inAction = true;
                Visto.startSync(true, this);
            }
        } catch (Exception ex) {
            this.inAction = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Key code 42 is the '*' key in MIDP. While the keypad is locked, only that key gets past
        // this check.
        if (keyCode != 42 && this.inputLocked) {
            return;
        }
        // '*' asks to toggle the keypad lock
        if (keyCode == 42) {
            // The request is consumed by onOk or onCancel.
            this.toggleRequested = true;
            // The prompt text follows the current lock state; the flip itself waits for onOk.
            if (this.inputLocked) {
                new AlertForm("", AppStrings.unlockKeypadLabel, AppStrings.unlockLabel, AppStrings.cancelLabel, this).show();
            } else {
                new AlertForm("", AppStrings.lockKeypadLabel, AppStrings.lockLabel, AppStrings.cancelLabel, this).show();
            }
            return;
        }
        // For key code -11 the current Displayable is set to null, which MIDP treats as a request
        // to move the MIDlet to the background; any exception is ignored.
        if (keyCode == -11) {
            try {
                Visto.getInstance();
                Visto.myDisplay.setCurrent(null);
            } catch (Exception ex) {
            }
            return;
        }
        // All other keys go to the base list for navigation.
        super.keyPressed(keyCode);
    }

    /**
     * Routes one change to the handler for its event key, and marks the list dirty whatever the
     * key. The rows are recomputed right away, inside the caller's itemsLock.
     */
    private void dispatchEvent(MenuItem item, SyncHeader change, Object source) {
        if (source == SyncEngine.eventSyncResult) {
            applyResult(item, change.count, change.name);
        } else if (source == SyncEngine.eventConnection) {
            markDone(item);
        } else if (source == SyncEngine.eventErrorState) {
            applyFailure(item, change.count, change.name);
        }
        this.listDirty = true;
        refreshRows();
    }

    /**
     * Maps a sync result code to the code the row keeps. 0 stays 0 and clears the error; 1000
     * becomes 512 for account type "VMES" and 511 otherwise; 2000 becomes 501 on a type 2 row, 902
     * when auth prompts are enabled, and 522 otherwise. Other codes pass through unchanged. For
     * example, a type 1 row given 2000 with auth prompts off keeps 522, which updateRow shows as a
     * mailbox error while connected.
     */
    private void applyResult(MenuItem item, int code, String text) {
        if (0 != code) {
            byte type;
            if (1000 == code) {
                String server = Visto.config.accountType;
                if ("VMES".equals(server)) {
                    code = 512;
                } else {
                    code = 511;
                }
            } else if (2000 == code) {
                type = item.type;
                if (type == 2) {
                    code = 501;
                } else if (Visto.config.authPromptEnabled) {
                    code = 902;
                } else {
                    code = 522;
                }
            }
        }
        // shownCount is reset so the next paint rewrites the text even if the count is unchanged,
        // and the mailbox alert in EventLog then follows the new code.
        item.assign(code, text);
        item.shownCount = -999;
        notifyItemAlert(item);
    }

    /**
     * Only mailbox rows post alerts. The tagged 103 event for the mailbox id is always cleared
     * first; a non-zero code then re-adds it with the looked-up text.
     */
    private static void notifyItemAlert(MenuItem item) {
        // Contacts, calendar and add rows are built with a null payload, so only types 1 and 2 are
        // cast to Mailbox.
        if (item.type == 1 || item.type == 2) {
            Mailbox mailbox = (Mailbox) item.payload;
            if (item.code != 0) {
                EventLog log = EventLog.getInstance();
                log.clearSubtype(103, mailbox.id);
                log = EventLog.getInstance();
                log.addTaggedEvent(103, mailbox.id, mailbox.name, AppStrings.statusMailboxError, DetailForm.lookupText(item.code), 1);
                return;
            }
            EventLog log = EventLog.getInstance();
            log.clearSubtype(103, mailbox.id);
        }
    }

    /**
     * Maps a failure code by row type. 1000 and 1002 become 503 on a type 2 row and 521 otherwise;
     * 1001 becomes 501 or 522 the same way; 2000 becomes 524 on any row. Other codes are kept. For
     * example, the contacts row failing with 1000 gets 521, which updateRow shows as not connected
     * while the client is connected.
     */
    private void applyFailure(MenuItem item, int code, String text) {
        byte type = item.type;
        switch (code) {
            case 1000:
                if (type == 2) {
                    code = 503;
                } else {
                    code = 521;
                }
                break;
            case 1001:
                if (type == 2) {
                    code = 501;
                } else {
                    code = 522;
                }
                break;
            case 1002:
                if (type == 2) {
                    code = 503;
                } else {
                    code = 521;
                }
                break;
            case 2000:
                code = 524;
                break;
        }
        item.assign(code, text);
        item.shownCount = -999;
        notifyItemAlert(item);
    }

    /**
     * Only the contacts row reacts to a connection event: it takes code 523 and its text is
     * rewritten on the next paint. Other rows are left alone.
     */
    private static void markDone(MenuItem item) {
        if (item.type == 3) {
            item.assign(523, null);
            item.shownCount = -999;
        }
    }

    /**
     * If Visto.config.revision has changed since lastConfigValue, the header is marked for
     * rewriting before the repaint.
     */
    private void redraw() {
        if (this.lastConfigValue != Visto.config.revision) {
            synchronized (this.stateLock) {
                this.needsRefresh = true;
            }
        }
        repaint();
        // Setting the shown screen again would close an open menu in MicroEmulator.
        if (Visto.myDisplay.getCurrent() != this) {
            Visto.myDisplay.setCurrent(this);
        }
    }

    /**
     * With no mailboxes, returns a single type 5 placeholder, flagged 403 when promptAddMailbox is
     * set. Otherwise kind 5 mailboxes become sorted type 2 rows, and the last kind 6 or 10 mailbox
     * becomes the type 1 row after them. For example, kinds 5, 6, 5 give [2, 2, 1].
     * The contacts (3) and calendar (4) rows close the list while their sync is on.
     */
    private MenuItem[] buildItems() {
        Mailbox mailboxSelected = null;
        MenuItem[] menu = null;
        int width = this.screenWidth - this.markerWidth - 4;
        MailboxRegistry manager = MailboxRegistry.getInstance();
        Vector vector = manager.getMailboxes();
        int size = vector.size();
        // count is an upper bound: every mailbox plus one row each for enabled contacts and
        // calendar sync.
        int count = size;
        count += (Visto.config.contactsSyncEnabled ? 1 : 0) + (Visto.config.calendarSyncEnabled ? 1 : 0);
        int n = 0;
        // With no mailboxes, the add placeholder needs a slot of its own.
        if (0 == size) {
            count++;
            menu = new MenuItem[count];
            menu[0] = new MenuItem((byte) 5, "", "", (byte) 0, null);
            n = 1;
            if (Visto.config.promptAddMailbox) {
                menu[0].code = 403;
            }
        } else {
            menu = new MenuItem[count];
            for (int k = 0; k < size; k++) {
                Mailbox mb = (Mailbox) vector.elementAt(k);
                // Mailboxes of any kind other than 5, 6 and 10 get no row.
                if (mb.kind == 6 || mb.kind == 10) {
                    mailboxSelected = mb;
                } else if (mb.kind == 5) {
                    menu[n] = new MenuItem((byte) 2, mb.name,
                            UiUtil.truncateText(largeFont, mb.name, width),
                            (byte) mb.icon, mb);
                    n++;
                }
            }
            // Only the kind 5 rows are sorted; the type 1 row is placed after the sort.
            sortItems(menu, n);
            if (null != mailboxSelected) {
                menu[n] = new MenuItem((byte) 1, mailboxSelected.name,
                        UiUtil.truncateText(largeFont, mailboxSelected.name, width),
                        (byte) mailboxSelected.icon, mailboxSelected);
                n++;
            }
        }
        // The contacts and calendar rows follow, on their channels 3 and 4, while their sync is on.
        if (Visto.config.contactsSyncEnabled) {
            menu[n++] = new MenuItem((byte) 3, AppStrings.contactsLabel, (byte) 3, null);
        }
        if (Visto.config.calendarSyncEnabled) {
            menu[n++] = new MenuItem((byte) 4, AppStrings.calendarLabel, (byte) 4, null);
        }
        // Only one kind 6 or 10 mailbox gets a row, so the array is cut to the rows made.
        if (n < count) {
            MenuItem[] all = menu;
            menu = new MenuItem[n];
            System.arraycopy(all, 0, menu, 0, n);
        }
        // Empties the Vector from getMailboxes once the rows hold their Mailbox references.
        vector.removeAllElements();
        return menu;
    }

    /**
     * Returns the first mailbox row (type 1 or 2) whose Mailbox has the given mailboxId, or null
     * if there is none.
     */
    private MenuItem findItemById(int id) {
        for (int i = 0; i < this.itemCount; i++) {
            MenuItem entry = this.items[i];
            Mailbox mailbox = (Mailbox) entry.payload;
            if ((entry.type == 1 || entry.type == 2) &&
                    mailbox.mailboxId == id) {
                return this.items[i];
            }
        }
        return null;
    }

    /**
     * Removes the list's main command set, including the base class's own settingsCommand, which
     * is a separate object from this class's settingsCommand. The sync, connect, disconnect and
     * locked commands are left to the caller.
     */
    private void removeAllCommands() {
        removeCommand(selectRowCommand);
        removeCommand(exitCommand);
        removeCommand(settingsCommand);
        removeCommand(tellAFriendCommand);
        removeCommand(aboutCommand);
        removeCommand(helpCommand);
        removeCommand(upgradeCommand);
        removeCommand(BaseListForm.settingsCommand);
    }

    /**
     * Sets the static refreshPending flag and repaints; the next unlocked updateCommands handles
     * the flag.
     */
    private synchronized void requestRefresh() {
        refreshPending = true;
        repaint();
    }

    /**
     * Sets rebuildAll so the next unlocked updateCommands rebuilds the command set whichever row
     * is selected.
     */
    private synchronized void requestFullRefresh() {
        rebuildAll = true;
        repaint();
    }

    /**
     * Brings the soft-key commands in line with the lock, the selected row and the account, making
     * all changes between freezeCommands and restoreCommands. While locked, only lockedCommand
     * stays. While unlocked, the base set is rebuilt when the selection moves between a status row
     * and any other row or when rebuildAll is set, and the optional commands are then added on
     * each pass; MIDP ignores addCommand for a command that is already present.
     */
    private synchronized void updateCommands() {
        freezeCommands();
        if (this.inputLocked) {
            removeAllCommands();
            removeCommand(syncCommand);
            removeCommand(connectCommand);
            removeCommand(disconnectCommand);
            addCommand(lockedCommand);
        } else {
            removeCommand(lockedCommand);
            int index = this.currentIndex;
            // Status rows occupy indexes itemOffset to itemOffset + statusEntries.length - 1. For
            // example, with two entries and itemOffset 1, indexes 1 and 2 are status rows, while
            // the header at 0 and rows from 3 up take this branch.
            if (this.statusEntries == null || index <= itemOffset - 1 ||
                    index >= this.statusEntries.length + itemOffset) {
                if (rebuildAll || this.hasStatusRows) {
                    removeAllCommands();
                    addCommand(selectRowCommand);
                    addCommand(exitCommand);
                    addCommand(helpCommand);
                    addCommand(aboutCommand);
                    this.hasStatusRows = false;
                }
            } else if (rebuildAll || !this.hasStatusRows) {
                removeAllCommands();
                addCommand(selectRowCommand);
                addCommand(exitCommand);
                addCommand(helpCommand);
                addCommand(aboutCommand);
                this.hasStatusRows = true;
            }
            if (refreshPending) {
                initCommands();
            }
            // Settings, tell-a-friend and upgrade depend on state that can change between paints,
            // so they are checked on every unlocked pass.
            if (SyncSettings.getInstance().isReady()) {
                addCommand(settingsCommand);
            }
            TellAFriend.getInstance();
            if (TellAFriend.isAvailable()) {
                addCommand(tellAFriendCommand);
            }
            AgreementController agCtrl = AgreementController.getInstance();
            if (agCtrl.paymentPlanEnabled && this.state != 7 &&
                    !agCtrl.connected && !agCtrl.pending) {
                addCommand(upgradeCommand);
            }
            // The flags are cleared only in the unlocked branch, so a pending rebuild waits until
            // the keypad is unlocked.
            rebuildAll = false;
            refreshPending = false;
        }
        restoreCommands();
    }

    /**
     * Prepares loginCommand, the listeners, the starting state and the item rows before the first
     * paint.
     */
    private void init() {
        initBase();
        AgreementController agCtrl = AgreementController.getInstance();
        if (agCtrl.paymentPlanEnabled) {
            loginCommand = new Command(AppStrings.agreementsLabel, Command.SCREEN, 3);
        } else {
            loginCommand = new Command(AppStrings.eulaLabel, Command.SCREEN, 3);
        }
        Image[] images = new Image[1];
        images[0] = UiUtil.loadImageById(27);
        setImages(images);
        SyncEngine.getInstance();
        // Every SyncEngine event arrives at handleSyncEvent, keyed by these Integer objects.
        SyncEngine.addListener(SyncEngine.eventStateChanged, this);
        SyncEngine.addListener(SyncEngine.eventChannelState, this);
        SyncEngine.addListener(SyncEngine.eventSyncResult, this);
        SyncEngine.addListener(SyncEngine.eventConnection, this);
        SyncEngine.addListener(SyncEngine.eventErrorState, this);
        SyncEngine.addListener(SyncEngine.eventMailboxAddFailed, this);
        SyncEngine.addListener(SyncEngine.eventSyncStart, this);
        SyncEngine.addListener(SyncEngine.eventRequestFailed, this);
        SyncEngine.addListener(SyncEngine.eventSent, this);
        SyncEngine.addListener(SyncEngine.eventWipe, this);
        if (Visto.config.isActivated()) {
            if (Visto.config.backgroundSync) {
                // Activated accounts start in 1 with backgroundSync and in 0 without. Unactivated
                // accounts start in 7.
                this.state = 1;
            } else {
                this.state = 0;
                this.timestamp = SyncSettings.getInstance().lastDisconnectTime;
            }
        } else {
            this.state = 7;
        }
        this.loaded = true;
        // Both refresh flags are set so the first updateCommands builds the full command set and
        // calls initCommands.
        requestRefresh();
        requestFullRefresh();
        setCommandListener(this);
        setTitle(AppStrings.statusLabel);
        // Status is the first tab: LEFT/RIGHT move to the mailbox tabs.
        enableTitleMode();
        // A non-forced load, so rows are built here only if none exist yet.
        loadItems(false);
        try {
            // The contacts and events stores are looked up under the root folder by kinds 8 and 9.
            // An AlertException leaves them null, and updateRow then uses a count of 0 for those
            // rows.
            Folder locator = Folder.getRoot();
            this.contactRegistry = (ContactRegistry) locator.findChildByKind(8);
            this.eventStore = (EventStore) locator.findChildByKind(9);
        } catch (AlertException ae) {
        }
        EventLog log = EventLog.getInstance();
        // Registers for EventLog types 100 and 103, the two types onEvent handles.
        log.setListener(100, this);
        log.setListener(103, this);
    }

    /**
     * A non-forced call loads only once. Each new item takes code and detail from an old item with
     * the same type, channel and payload reference, so error codes survive a reload.
     */
    private void loadItems(boolean force) {
        synchronized (this.itemsLock) {
            // A non-null headerRows marks that a load has already run.
            if (!force && null != this.headerRows) {
                return;
            }
            if (null == this.headerRows) {
                // The header array has itemOffset rows, and its single row uses icon 27 until
                // refreshRows sets the state icon.
                this.headerRows = new ListRow[itemOffset];
                this.headerRows[0] = new ListRow("", "", "");
                this.headerRows[0].icon = UiUtil.loadImageById(27);
            }
            MenuItem[] oldItems = this.items;
            this.items = buildItems();
            if (null != this.items) {
                this.itemCount = this.items.length;
            }
            if (0 != this.itemCount) {
                if (null != oldItems) {
                    int len = oldItems.length;
                    for (int i = 0; i < this.itemCount; i++) {
                        MenuItem current = this.items[i];
                        for (int j = 0; j < len; j++) {
                            MenuItem prev = oldItems[j];
                            // Contacts and calendar rows carry null payloads, so for them a
                            // matching type and channel are enough; a mailbox row matches only the
                            // same Mailbox object.
                            if (current.type == prev.type &&
                                    current.channel == prev.channel &&
                                    current.payload == prev.payload) {
                                current.code = prev.code;
                                current.detail = prev.detail;
                                break;
                            }
                        }
                    }
                }
                this.rowItems = new ListRow[this.itemCount];
                for (int i = 0; i < this.itemCount; i++) {
                    MenuItem current = this.items[i];
                    this.rowItems[i] = new ListRow(current.name, "", "");
                }
            }
            // Header and item rows go to the base list together; the next refreshRows puts the
            // status rows in front of the item rows.
            setItems(this.headerRows, this.rowItems, true, false);
            this.listDirty = true;
            // The old array's slots are nulled after the codes have been copied.
            if (null != oldItems) {
                for (int i = 0; i < oldItems.length; i++) {
                    oldItems[i] = null;
                }
            }
        }
    }

    /**
     * The about form is built once and reused. Its okCommand returns to the list, while the
     * patents, EULA and agreements screens lead back here.
     */
    private void showAbout() {
        if (this.aboutForm == null) {
            this.aboutForm = new Form(AppStrings.aboutLabel);
            this.aboutForm.setCommandListener(this);
            this.aboutForm.addCommand(okCommand);
            this.aboutForm.addCommand(patentsCommand);
            this.aboutForm.addCommand(loginCommand);
            Image image = UiUtil.loadImageById(18);
            UiUtil.appendImage(this.aboutForm, image, 771);
            UiUtil.appendText(this.aboutForm, AppStrings.productNameByVendor, 771, UiUtil.getFontMedium());
            StringBuffer label = new StringBuffer();
            label.append(AppStrings.productNamePrefix);
            label.append(AppStrings.versionPrefix);
            // The version line joins the product prefix, the version prefix and
            // Visto.config.clientVersion with no separators.
            label.append(Visto.config.clientVersion);
            UiUtil.appendText(this.aboutForm, label.toString(), 771, UiUtil.getFontMedium());
            Image image1 = UiUtil.loadImageById(19);
            UiUtil.appendImage(this.aboutForm, image1, 771);
            UiUtil.appendText(this.aboutForm, AppStrings.copyrightNotice, 515, UiUtil.getFontBold());
            UiUtil.appendText(this.aboutForm, AppStrings.rightsReservedNotice, 515, UiUtil.getFontBold());
            UiUtil.appendText(this.aboutForm, AppStrings.supportContactInfo, 515, UiUtil.getFontBold());
        }
        Visto.myDisplay.setCurrent(this.aboutForm);
    }

    /**
     * Opens the screen for a row. Mailbox rows open their "i" folder on the matching tab, contacts
     * and calendar rows depend on the import state, and add rows do nothing.
     */
    private void openItem(MenuItem item) {
        switch (item.type) {
            case 1:
            case 2:
                Mailbox mailbox = (Mailbox) item.payload;
                // Finds the tab key whose mailbox equals this one; when no tab holds it, -1 is
                // passed on as the tab.
                Enumeration tabKeys = Visto.TabMailboxMap.keys();
                int tab = -1;
                while (tabKeys.hasMoreElements()) {
                    Integer key = (Integer) tabKeys.nextElement();
                    if (Visto.TabMailboxMap.get(key).equals(mailbox)) {
                        tab = key.intValue();
                        break;
                    }
                }
                this.visto.currentTabItem = tab;
                MailboxScreen folderView = MailboxScreen.getInstance();
                folderView.setTabItem(tab);
                // currentTabItem and the MailboxScreen tab are set before the folder opens.
                this.visto.showMailFolder(mailbox, "i");
                return;
            case 3:
                // Type 3 refreshes ReplaceDataForm when contactsImportState is 1 and shows the call form
                // otherwise. Type 4 acts only when calendarImportState is 1.
                if (SyncSettings.getInstance().contactsImportState == 1) {
                    ReplaceDataForm.getInstance().refresh();
                    return;
                } else {
                    CallScreen.getInstance().showCallForm();
                    return;
                }
            case 4:
                if (SyncSettings.getInstance().calendarImportState == 1) {
                    ReplaceDataForm.getInstance().refresh();
                    return;
                }
                break;
            case 0:
                break;
            default:
                break;
        }
    }

    /**
     * Acts on a chosen item row. The item is read under itemsLock, and the lock is released before
     * any screen is shown. An add row without a code does nothing. When not connected, a non-add
     * row whose channel state is not 1 goes to confirmForm first. After that, a row with a code
     * triggers that code's action, a type 1 row whose Mailbox is in state 21 shows detail 504, and
     * the rest open through openItem.
     */
    private void selectItem(int index) {
        MenuItem item;
        int code;
        String hint;
        int addRow;
        boolean hasCode;
        int currentState;
        boolean isIdle;
        synchronized (this.itemsLock) {
            item = this.items[index];
            code = item.code;
            hint = item.detail;
            addRow = (item.type == 5 ? 1 : 0);
            this.selectedItem = item;
            hasCode = (code != 0);
        }
        if (addRow != 0 && !hasCode) {
            return;
        }
        synchronized (this.stateLock) {
            currentState = this.state;
        }
        isIdle = (SyncEngine.channels[item.channel].getState() == 1);
        // For example, in state 0, choosing a mailbox row with code 522 whose channel is not in
        // state 1 opens confirmForm; Continue there calls openItem directly and skips the detail
        // for 522.
        if (currentState != 3 && addRow == 0 && !isIdle) {
            // confirmForm is built on first use and reused.
            if (null == this.confirmForm) {
                this.confirmForm = new Form(AppStrings.connectionRequiredTitle);
                this.confirmForm.append(AppStrings.connectNowPrompt);
                this.confirmForm.addCommand(continueCommand);
                this.confirmForm.addCommand(retrySyncCommand);
                this.confirmForm.setCommandListener(this);
            }
            Visto.myDisplay.setCurrent(this.confirmForm);
            return;
        }
        if (hasCode) {
            // Code 403 adds a mailbox, 902 runs handleAction(2), and 903 refreshes ReplaceDataForm. Any
            // other code opens its detail with hint as <%P0%>.
            if (code == 403) {
                this.visto.mailboxManageMode = "Add";
                SyncManager.getInstance().handleAction(5);
            } else if (code == 902) {
                SyncManager.getInstance().handleAction(2);
            } else if (code == 903) {
                ReplaceDataForm.getInstance().refresh();
            } else {
                Hashtable params = null;
                if (null != hint) {
                    params = new Hashtable();
                    params.put("<%P0%>", hint);
                }
                DetailForm detail = new DetailForm(0, code, params);
                boolean retry = true;
                // Codes 371 and 531 open their detail with retry turned off; code 371 comes from a
                // failed mailbox add.
                if (code == 371 || code == 531) {
                    retry = false;
                }
                detail.retryEnabled = retry;
                Visto.myDisplay.setCurrent(detail);
            }
            return;
        }
        if (item.type == 1) {
            Mailbox mailbox;
            mailbox = (Mailbox) item.payload;
            // A mailbox in state 21, which updateRow shows as pending, is not opened; detail 504
            // is shown with retry off.
            if (mailbox.state == 21) {
                DetailForm detail;
                detail = new DetailForm(0, 504, null);
                detail.retryEnabled = false;
                Visto.myDisplay.setCurrent(detail);
            } else {
                openItem(item);
            }
        } else {
            openItem(item);
        }
    }

    /**
     * Opens the detail for the header row. States 4 and 5 lead to a screen chosen by the status
     * code or by roaming. Other states show an information form with text for that state, unless a
     * roaming prompt is waiting in state 0.
     */
    private void showStatusDetail() {
        DetailForm detail = null;
        String title = null;
        int currentState;
        int currentCode;
        synchronized (this.stateLock) {
            currentState = this.state;
            currentCode = this.statusCode;
        }
        if (currentState == 4 || currentState == 5) {
            // Roaming that is enabled and not yet accepted, with code 160, shows the roaming
            // prompt instead of the detail.
            if (Visto.config.roamingEnabled && Visto.config.roaming && !Visto.config.roamingAccepted && this.statusCode == 160) {
                RoamingPromptScreen.getInstance().showScreen();
                return;
            }
            // Code 161 sets pending and opens the confirm screen over the current one; 164 sets
            // connected and starts activation; any other code shows its DetailForm.
            if (currentCode == 161) {
                AgreementController agCtrl = AgreementController.getInstance();
                agCtrl.pending = true;
                agCtrl.showConfirm(Visto.myDisplay.getCurrent());
                return;
            } else if (currentCode == 164) {
                AgreementController agCtrl = AgreementController.getInstance();
                agCtrl.connected = true;
                agCtrl.startActivation();
                return;
            } else {
                detail = new DetailForm(0, currentCode);
                Visto.myDisplay.setCurrent(detail);
                return;
            }
        }
        String heading = AppStrings.statusInformationTitle;
        switch (currentState) {
            case 0:
                title = AppStrings.constantSyncDisconnectedText;
                break;
            case 1:
            case 2:
                title = AppStrings.constantSyncConnectingText;
                break;
            case 3:
                title = AppStrings.constantSyncConnectedText;
                break;
            case 6:
                title = AppStrings.constantSyncAwaitingReconnectText;
                break;
            case 7:
                title = AppStrings.activationRequiredSyncText;
                break;
        }
        // The roaming prompt for state 0 takes precedence over the information form.
        if (Visto.config.roamingEnabled && Visto.config.roaming && !Visto.config.roamingAccepted && currentState == 0) {
            RoamingPromptScreen.getInstance().showScreen();
            return;
        }
        // A state with no text, or an empty one, shows nothing.
        if (title != null && title.length() != 0) {
            detail = new DetailForm(4, heading, title);
            Visto.myDisplay.setCurrent(detail);
        }
    }

    /**
     * Unlike aboutForm and patentsForm, the help form is built anew each time it opens.
     */
    private void showHelp() {
        this.helpForm = new Form(AppStrings.helpTitle);
        this.helpForm.addCommand(okCommand);
        this.helpForm.setCommandListener(this);
        StringItem help = new StringItem("", AppStrings.helpMessage);
        // 769 combines MIDP's LAYOUT_LEFT, LAYOUT_NEWLINE_BEFORE and LAYOUT_NEWLINE_AFTER.
        help.setLayout(769);
        help.setFont(UiUtil.getFontMedium());
        this.helpForm.append(help);
        Visto.myDisplay.setCurrent(this.helpForm);
    }

    /**
     * Built on first use; its okCommand returns to aboutForm.
     */
    private void showPatents() {
        if (this.patentsForm == null) {
            this.patentsForm = new Form(AppStrings.patentsTitle);
            this.patentsForm.addCommand(okCommand);
            this.patentsForm.setCommandListener(this);
            UiUtil.appendText(this.patentsForm, AppStrings.patentsText, 769, UiUtil.getFontMedium());
        }
        Visto.myDisplay.setCurrent(this.patentsForm);
    }

    /**
     * Maps the list index to a row: after the header come statusEntries.length status events, then
     * the items. For example, with two status entries, index 4 gives index 3 and then
     * selectItem(1), the second item. It relies on statusEntries from the last refreshRows.
     */
    private void selectCurrentRow() {
        int base = super.currentIndex;
        // row 0 is the connection status header
        if (0 == base) {
            showStatusDetail();
        } else {
            int index = base - itemOffset;
            if (index < this.statusEntries.length) {
                // Status rows are handed to EventLog rather than handled by this screen.
                EventLog.dispatch(this.statusEntries[index]);
            } else {
                selectItem(index - this.statusEntries.length);
            }
        }
    }

    /**
     * Selection sort of the first count entries by lowerName in ascending String.compareTo order;
     * entries past count stay in place. For example, names c, a, b become a, c, b after the first
     * pass and a, b, c after the second. A row moves only when a strictly smaller name is found,
     * so on each pass the earlier of two equal names wins.
     */
    private static void sortItems(MenuItem[] menu, int count) {
        for (int i = 0; i < count - 1; i++) {
            MenuItem swap;
            int min = i;
            MenuItem minItem = menu[i];
            for (int j = i + 1; j < count; j++) {
                swap = menu[j];
                // lowerName must be non-null on every sorted item.
                if (swap.lowerName.compareTo(minItem.lowerName) < 0) {
                    min = j;
                    minItem = menu[j];
                }
            }
            if (min != i) {
                swap = menu[i];
                menu[i] = menu[min];
                menu[min] = swap;
            }
        }
    }

    /**
     * Recomputes the icon, label and second line of one item row. Each type has a normal and a
     * dimmed icon. While connected, a row with a code shows text for that code; otherwise the row
     * shows a count or a fixed text. Counts are compared with shownCount so the text is rewritten
     * only when the number changes, and the -999 set by the event handlers forces a rewrite.
     */
    private void updateRow(int index) {
        MenuItem item;
        String label;
        String text;
        Image image;
        byte type;
        boolean channelActive;
        int connected;
        int errorCode;
        boolean hasError;
        boolean dimmed;
        boolean updated = true;
        item = this.items[index];
        label = item.label;
        text = "";
        image = null;
        type = item.type;
        byte flags = item.channel;
        // Channel 0 counts as inactive, so rows on it are always dimmed.
        channelActive = (0 != flags ? SyncEngine.channels[flags].active : false);
        connected = (this.state == 3 ? 1 : 0);
        errorCode = item.code;
        hasError = (errorCode != 0);
        // rows are dimmed unless connected, active and free of errors
        dimmed = !(connected != 0 && channelActive && !hasError);
        switch (type) {
            case 1:
            case 2:
                if (dimmed) {
                    image = UiUtil.loadImageById(29);
                } else {
                    image = UiUtil.loadImageById(28);
                }
                break;
            case 3:
                if (dimmed) {
                    image = UiUtil.loadImageById(25);
                } else {
                    image = UiUtil.loadImageById(24);
                }
                break;
            case 4:
                if (dimmed) {
                    image = UiUtil.loadImageById(23);
                } else {
                    image = UiUtil.loadImageById(22);
                }
                break;
            case 5:
                if (dimmed) {
                    image = UiUtil.loadImageById(29);
                } else {
                    image = UiUtil.loadImageById(28);
                }
                break;
        }
        // Codes are shown only while connected; while not connected, a row with a code falls
        // through to its count.
        if (hasError && connected != 0) {
            // An add row flagged 403 replaces its label with the select prompt.
            if (item.type == 5 && errorCode == 403) {
                label = AppStrings.selectToAddLabel;
                text = AppStrings.noMailboxAccountsTitle;
            } else if (errorCode == 521) {
                text = AppStrings.notConnectedStatus;
            } else if (errorCode == 511 || errorCode == 512) {
                text = AppStrings.statusUpdatesUnavailable;
            } else if (errorCode == 902) {
                text = AppStrings.authRequiredTitle;
            } else if (errorCode == 903) {
                text = AppStrings.readyToInstallTitle;
            } else {
                text = AppStrings.statusMailboxError;
            }
        } else {
            int count;
            count = 0;
            switch (type) {
                case 1:
                case 2:
                    Mailbox mailbox;
                    mailbox = (Mailbox) item.payload;
                    // A pending mailbox shows the pending text and leaves shownCount as it was.
                    if (mailbox.state == 21) {
                        text = AppStrings.statusPending;
                    } else {
                        MailboxRegistry manager;
                        MailFolder folder;
                        manager = MailboxRegistry.getInstance();
                        folder = manager.findFolder(mailbox, "i");
                        if (null != folder) {
                            // refreshStatus runs at most once per item. If it throws
                            // AlertException, statusRefreshed stays false and the call is retried on the
                            // next paint.
                            if (!item.statusRefreshed) {
                                try {
                                    folder.refreshStatus();
                                    item.statusRefreshed = true;
                                } catch (AlertException alertException) {
                                }
                            }
                            // For example, 3 unread sets shownCount to 3 and shows "3" with the
                            // plural text; a later paint that still finds 3 leaves the text alone.
                            // Both -1 and 0 give the no-unread text.
                            count = folder.unreadCount;
                            if (count == item.shownCount) {
                                updated = false;
                            } else {
                                item.shownCount = count;
                                if (count == -1 || count == 0) {
                                    text = AppStrings.noUnreadMessages;
                                } else if (count == 1) {
                                    text = new StringBuffer().append(count).append(AppStrings.unreadMessageSingular).toString();
                                } else {
                                    text = new StringBuffer().append(count).append(AppStrings.unreadMessagesPlural).toString();
                                }
                            }
                        } else {
                            // With no inbox folder, the no-unread text is shown and shownCount is
                            // left as it was.
                            text = AppStrings.noUnreadMessages;
                        }
                    }
                    break;
                case 3:
                    // Types 3 and 4 read fixed channels 3 and 4 rather than the item's channel.
                    if (SyncEngine.channels[3].getState() == 1) {
                        text = AppStrings.readyToInstallTitle;
                    } else {
                        // Without a contact registry the count stays 0.
                        if (null != this.contactRegistry) {
                            count = this.contactRegistry.contactCount();
                        }
                        if (count == item.shownCount) {
                            updated = false;
                        } else {
                            item.shownCount = count;
                            // Here -1 gives empty text, while on mailbox rows -1 reads as no
                            // unread messages.
                            if (count == -1) {
                                text = "";
                            } else if (count == 0) {
                                text = AppStrings.noContacts;
                            } else if (count == 1) {
                                text = new StringBuffer().append(count).append(AppStrings.contactSingular).toString();
                            } else {
                                text = new StringBuffer().append(count).append(AppStrings.contactsPlural).toString();
                            }
                        }
                    }
                    break;
                case 4:
                    if (SyncEngine.channels[4].getState() == 1) {
                        text = AppStrings.readyToInstallTitle;
                    } else {
                        if (null != this.eventStore) {
                            count = this.eventStore.occurrenceCount;
                        }
                        if (count == item.shownCount) {
                            updated = false;
                        } else {
                            item.shownCount = count;
                            if (count == -1) {
                                text = "";
                            } else if (count == 0) {
                                text = AppStrings.noUpcomingEvents;
                            } else if (count == 1) {
                                text = new StringBuffer().append(count).append(AppStrings.upcomingEventSingular).toString();
                            } else {
                                text = new StringBuffer().append(count).append(AppStrings.upcomingEventsPlural).toString();
                            }
                        }
                    }
                    break;
                case 5:
                    // The add row always shows the add label and the select prompt.
                    label = AppStrings.addMailboxLabel;
                    text = AppStrings.selectToAddLabel;
                    break;
            }
        }
        // The icon and label are set on every call; only the second line depends on updated.
        this.rowItems[index].icon = image;
        this.rowItems[index].setValue(0, label);
        if (updated) {
            this.rowItems[index].setValue(1, text);
        }
    }

    /**
     * Brings the header and item rows up to date, then rebuilds the combined list with the status
     * rows. The header is rewritten only when needsRefresh is set, and every item row is
     * recomputed when either flag is set. The status entries are reread on every call, even when
     * nothing else changed.
     */
    private void refreshRows() {
        // The first paint may come before any state change, so the header text is built here once.
        if (!this.initialized) {
            updateStatusText();
            this.needsRefresh = true;
        }
        if (this.needsRefresh || this.listDirty) {
            synchronized (this.itemsLock) {
                if (this.needsRefresh) {
                    this.headerRows[0].icon = UiUtil.loadImageById(this.iconIndex);
                    StringBuffer buffer = new StringBuffer(32);
                    buffer.append(this.statusTitle);
                    this.headerRows[0].setValue(0, buffer.toString());
                    this.headerRows[0].setValue(1, this.statusText);
                }
                for (int i = 0; i < this.itemCount; i++) {
                    updateRow(i);
                }
            }
            // Both flags are cleared only after the rows are updated.
            this.needsRefresh = false;
            this.listDirty = false;
        }
        showStatusEntries();
    }

    /**
     * Status rows go in front of the item rows. selectCurrentRow and updateCommands both
     * assume this order. With two status entries and three items, the list holds 5 rows below the
     * header.
     */
    private void showStatusEntries() {
        EventLog log = EventLog.getInstance();
        // Reads the EventLog events of type 11 tagged "Status".
        this.statusEntries = log.getEvents(11, "Status");
        ListRow[] statusRows = EventLog.toListItems(this.statusEntries);
        // A null result from toListItems means there are no status rows.
        int statusCount = statusRows == null ? 0 : statusRows.length;
        ListRow[] combined = new ListRow[this.rowItems.length + statusCount];
        if (statusRows != null) {
            System.arraycopy(statusRows, 0, combined, 0, statusCount);
        }
        System.arraycopy(this.rowItems, 0, combined, statusCount,
                this.rowItems.length);
        // The combined array replaces the list contents on every call.
        setItems(this.headerRows, combined, true, false);
    }

    /**
     * Asks for a redraw only when this screen is current and no command is opening another screen.
     * During the first 5000 ms after an automatic client start, nothing is redrawn. skipMenu is
     * set so restoreScreen drops the request if the screen has become hidden.
     */
    private void refreshView() {
        if (this.visto.clientAutoStarted &&
                System.currentTimeMillis() - this.visto.startupTime < 5000L) {
            return;
        }
        Displayable current = Visto.myDisplay.getCurrent();
        if (current != this || this.inAction) {
            return;
        }
        this.skipMenu = true;
        restoreScreen();
    }

    /**
     * On channel state 1, rows of types 1, 3 and 4 with code 511 drop it so their counts show
     * again, while type 2 rows and code 512 keep theirs. Any other state changes nothing. For
     * example, the contacts row with 511 gets 0, and the next paint shows its contact count.
     */
    private void clearRetryFlags(int code) {
        if (this.items == null || this.items.length == 0) {
            return;
        }
        int length = this.items.length;
        for (int i = 0; i < length; i++) {
            MenuItem item = this.items[i];
            if (code == 1 && item.code == 511 &&
                    (item.type == 1 || item.type == 3 || item.type == 4)) {
                item.code = 0;
            }
        }
    }

    /**
     * selectedItem must be a mailbox row; its mailbox is fetched for editing, and displayable is
     * passed on to SyncManager.
     */
    public final void editMailbox(Displayable displayable) {
        Mailbox mailbox = (Mailbox) this.selectedItem.payload;
        this.visto.mailboxManageMode = "Edit";
        SyncManager.getInstance().fetchMailbox(mailbox.mailboxId, displayable);
    }

    /**
     * Event keys are compared by reference with SyncEngine's Integer objects, so only those exact
     * objects match; the type of payload depends on the key.
     */
    public final void handleSyncEvent(Object source, Object payload) {
        Integer key = (Integer) source;
        if (key == SyncEngine.eventStateChanged) {
            SyncEvent event = (SyncEvent) payload;
            // Only status 0 changes the screen state. event.state becomes the state and
            // event.code becomes the status code.
            if (0 == event.channel) {
                setState(event.state, event.code);
            }
        } else if (key == SyncEngine.eventChannelState) {
            // The payload is the channel state as an Integer; codes are cleared, then the rows are
            // recomputed.
            clearRetryFlags(((Integer) payload).intValue());
            setListDirty(true);
        } else if (key == SyncEngine.eventSyncResult ||
                   key == SyncEngine.eventConnection ||
                   key == SyncEngine.eventErrorState) {
            // These three keys carry an ItemList batch.
            applyUpdates(payload, key);
        } else if (key == SyncEngine.eventMailboxAddFailed) {
            NamedValue named = (NamedValue) payload;
            // Failed mailbox adds add a type 5 row carrying code 371. selectItem opens its detail with
            // retry disabled.
            MenuItem item = new MenuItem((byte) 5, named.name, (byte) 0, null);
            item.code = 371;
            upsertItem(item);
        } else if (key == SyncEngine.eventSyncStart) {
            // A sync start puts the add rows into the add flow.
            onAddMailbox();
        }
    }

    /**
     * Handles selections of this screen's EventLog entries. Type 100 is the status entry posted by
     * postStatusMessage and opens the status detail; a type 103 entry carries a mailbox id as its
     * subtype, as tagged by notifyItemAlert.
     */
    public final void onEvent(ActionEvent event) {
        if (event.type == 100) {
            showStatusDetail();
        } else if (event.type == 103) {
            int target = event.subtype;
            for (int i = 0; i < this.itemCount; i++) {
                MenuItem item = this.items[i];
                if (item.type == 1 || item.type == 2) {
                    Mailbox mailbox = (Mailbox) item.payload;
                    if (mailbox.id == target) {
                        // Code 902 runs handleAction(2) as in selectItem, and other codes open
                        // their DetailForm. The first matching mailbox row ends the search, and an
                        // unmatched id does nothing.
                        if (item.code == 902) {
                            SyncManager.getInstance().handleAction(2);
                        } else {
                            DetailForm detail = new DetailForm(0, item.code);
                            Visto.myDisplay.setCurrent(detail);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Confirms the '*' prompt: the lock flips, both refresh flags are set so updateCommands swaps
     * the whole command set, and the list comes back.
     */
    public final void onOk() {
        if (this.toggleRequested) {
            this.toggleRequested = false;
            this.inputLocked = !this.inputLocked;
            requestFullRefresh();
            requestRefresh();
            restoreScreen();
        }
    }

    /**
     * Cancelling leaves the lock as it was; redraw returns from the AlertForm to the list.
     */
    public final void onCancel() {
        if (this.toggleRequested) {
            this.toggleRequested = false;
        }
        redraw();
    }
}
