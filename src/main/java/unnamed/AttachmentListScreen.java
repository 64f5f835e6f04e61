/*
 * Lists a message's attachments and runs the action chosen for the selected entry. In mode 1 each
 * row shows name, type and size, and the only actions are removing an entry and going back. In
 * mode 2 the message is first reloaded from MessageStore, each row shows download status and
 * received/total size, and updateCommands rebuilds the menu from the selected entry's fetching and
 * state fields. Each action changes the shared message object, writes it through
 * MessageStore.saveItem where needed, and calls rebuildItems to redraw and re-show the list.
 * Confirmations and errors use AlertForm with this screen as listener, so onOk and onCancel return
 * control here. Saving to a folder goes through PathBrowser to onPathSelected.
 */
package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * List of the entries of a message, with commands to open,
 * download, save and remove them.
 */
public final class AttachmentListScreen
    extends BaseListForm
    implements CommandListener, AlertListener, PathListener
{

    /**
     * Set by the constructor. Value 1 gives the removable list, value 2 the download view, and
     * rebuildItems, commandAction and updateCommands all branch on it.
     */
    private int mode = 1;

    /**
     * commandAction keys on these instances, not their labels: removeAttachmentCommand removes,
     * downloadCommand downloads, cancelDownloadCommand cancels a download, viewCommand views,
     * deleteCopyCommand deletes the downloaded copy, exportCommand copies to a folder. The last
     * argument orders the menu.
     */
    static private final Command closeCommand = new Command(AppStrings.backLabel, Command.BACK, 1);
    static private final Command downloadCommand = new Command(AppStrings.downloadAltLabel, Command.SCREEN, 1);
    static private final Command cancelDownloadCommand = new Command(AppStrings.cancelAltLabel, Command.SCREEN, 2);
    static private final Command viewCommand = new Command(AppStrings.viewAltLabel, Command.SCREEN, 3);
    static private final Command exportCommand = new Command(AppStrings.saveAltLabel, Command.SCREEN, 4);
    static private final Command deleteCopyCommand = new Command(AppStrings.deleteAltLabel, Command.SCREEN, 5);
    static private final Command removeAttachmentCommand = new Command(AppStrings.removeLabel, Command.SCREEN, 6);

    private Visto visto = null;
    private MailMessage message = null;

    private MailFolder folder = null;

    /**
     * folder and message are the store coordinates that persist, reload and the download calls
     * pass to MessageStore.
     */
    public AttachmentListScreen(MailFolder folder, MailMessage message, int mode) {
        super();
        this.folder = folder;
        this.visto = Visto.getInstance();
        this.message = message;
        this.mode = mode;
        Image[] icons = new Image[1];
        icons[0] = UiUtil.loadImageById(44);
        setImages(icons);
        // Only mode 2 replaces message from the store here.
        reload();
        setCommandListener(this);
        super.loaded = true;
    }

    /**
     * Draws one row: an optional icon column, then a filled text block holding either one line, or
     * two lines with an optional third value right-aligned over the end of the second. Flagged
     * rows use the large font.
     */
    public final void drawItem(Graphics g, ListRow item, int x, int y, int index, boolean selected)
    {
        int rw = rowWidth;
        // Selected rows get a block 4 pixels narrower than the others.
        if (selected) rw -= 4;

        if (item.flagged) g.setFont(UiUtil.getFontLarge());
        else g.setFont(UiUtil.getFontMedium());

        Font font = g.getFont();
        int bg = backgroundColor(item, index);

        int lines = item.count;

        if (showIcons) {
            if (fillMarkerArea) {
                g.setColor(bg);
                g.fillRect(x, y, markerWidth, rowHeight-1);
            }

            int iconY = 0;
            // Multi-line rows set their icons one pixel lower than single-line rows.
            if (lines > 1) iconY = y + 2;
            else iconY = y + 1;

            if (null != item.icon) {
                g.drawImage(item.icon, x + iconOffsets[0], iconY, Graphics.TOP | Graphics.LEFT);
            }

            if (null != item.secondaryIcon) {
                g.drawImage(item.secondaryIcon, x + iconOffsets[1], iconY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // list item block
        g.setColor(bg);
        int textX = x + markerWidth;
        g.fillRect(textX, y, rw, rowHeight-1);
        g.setColor(textColor(item, index));

        int valueX = 0;
        setLineStyle(g, 0);

        /** one line */
        if (lines <= 1) {
            textX += 2;
            g.drawString(item.getValue(0), textX, y, Graphics.TOP | Graphics.LEFT);

        /** 2-3 lines */
        } else {
            textX += 2;
            g.drawString(
                item.getValue(0), textX,
                y+1,
                Graphics.TOP | Graphics.LEFT
            );

            // The second line starts one font height below the row top, so a row must be at least
            // two font heights tall to show it.
            int secondLineY = y + font.getHeight();

            setLineStyle(g, 1);
            g.drawString(
                item.getValue(1), textX,
                secondLineY+1,
                Graphics.TOP | Graphics.LEFT
            );

            if (lines == 3) {
                String value = item.getValue(2);
                if (null != value && value.length() > 0) {
                    // The right-aligned value needs a cleared strip that starts 5 pixels before
                    // its text width. For example, rw 200 and a value 40 pixels wide give valueX
                    // 155, and the text is anchored at x 198.
                    valueX = rw - (font.stringWidth(value) + 5);
                    // clear
                    g.setColor(backgroundColor(item, index));
                    g.fillRect(valueX, secondLineY, rw, font.getHeight());
                    // draw
                    g.setColor(textColor(item, index));
                    setLineStyle(g, 2);
                    // The leading space keeps the value from running into second-line text that
                    // reaches the cleared strip.
                    g.drawString(" " + value, rw - 2, secondLineY + 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
            secondLineY += font.getHeight();
        }
    }

    // stores the message

    private void persist() {
        // Writes the current message through the store. Failures are only printed, so the in-memory
        // change stays even when it was not stored.
        try {
            MessageStore store = MessageStore.getInstance();
            store.saveItem(folder, message);
        } catch (AlertException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * On failure the previous message object is kept.
     */
    public final void reload() {
        try {
            if (mode == 2) {
                message = MessageStore.loadMessage(folder, message.id);
            }
        } catch (AlertException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows are rebuilt from message.attachments on every call, so each action that changes an
     * entry calls this method afterwards to refresh the list and menu.
     */
    public final void rebuildItems() {
        setTitle(AppStrings.attachmentsTitle);
        // One row per attachment. Only modes 1 and 2 fill the rows.
        ListRow[] items = new ListRow[message.attachmentCount];
        StringBuffer t = new StringBuffer();
        StringBuffer b = new StringBuffer();
        ListRow item = null;

        if (mode == 1) {
            for (int i=0; i < message.attachmentCount; i++) {
                RecordEntry entry = message.attachments[i];
                b.setLength(0);
                b.append(Util.formatSize(entry.size, false));
                items[i] = new ListRow(entry.name, MediaTypes.getTypeName(entry.name), b.toString(), null);
                items[i].icon = MediaTypes.getIcon(MediaTypes.getMediaType(entry.name));
            }
        } else if (mode == 2) {
            for (int i=0; i < message.attachmentCount; i++) {
                RecordEntry entry = message.attachments[i];
                t.setLength(0);
                // An entry with fetching 1 shows as downloading whatever its state is.
                // Otherwise state 1 is partial, 2 is complete and anything else is not downloaded.
                if (entry.fetching == 1) {
                    t.append(AppStrings.downloadingLabel);
                } else {
                    switch(entry.state) {
                        case 1: t.append(AppStrings.partialLabel); break;
                        case 2: t.append(AppStrings.completeLabel); break;
                        default: t.append(AppStrings.notDownloadedLabel);break;
                    }
                }
                b.setLength(0);
                // For example, received 512 and size 2048 give the text "received/size" with each
                // side passed through Util.formatSize.
                b.append(Util.formatSize(entry.received, false)).append("/").append(Util.formatSize(entry.size, false));
                items[i] = new ListRow(entry.name, t.toString(), b.toString());
                items[i].icon = MediaTypes.getIcon(MediaTypes.getMediaType(entry.name));
            }
        }
        // setItems receives null rather than an empty array when there are no attachments.
        if (items.length == 0) items = null;
        setItems(items, true, true);
        // Every rebuild moves the selection back to the first row.
        selectIndex(0);
        // The menu follows the selected entry's state.
        updateCommands();
        repaint();
        // The rebuild also makes this screen current, which is how the alert and action paths
        // return to the list.
        Visto.myDisplay.setCurrent(this);
    }

    /**
     * Branches are tested in order, so openCommand runs the first branch whose condition fits. In
     * mode 1 it removes the entry. In mode 2 it cancels when the entry is fetching and not
     * complete, downloads when it is neither complete nor fetching, and views when it is complete.
     */
    public final void commandAction(Command c, Displayable disp) {
        // Selection changes only refresh the menu for the newly selected entry.
        if (c == selectCommand) updateCommands();
        else {
            // selectedEntry indexes attachments with currentIndex, so every action below acts on
            // the row selected at the time of the command.
            RecordEntry entry = selectedEntry();
            if (c == closeCommand) {
                // Back refreshes the screen that opened this list: MailEntryScreen in mode 1, or
                // the message view in mode 2.
                if (mode == 1) {
                    MailEntryScreen.getInstance().reloadView();
                } else if (mode == 2) {
                    MessageViewScreen.getInstance().reloadMessage(MessageViewScreen.getInstance().folder, message.id);
                    MessageViewScreen.getInstance().refresh();
                }
            } else if (
                c == removeAttachmentCommand
                ||  mode == 1 && c == BaseListForm.openCommand ) {
                // Removing the last attachment leaves the list and goes back to MailEntryScreen;
                // otherwise the shorter list is rebuilt.
                message.removeAttachment(currentIndex);
                if (message.attachmentCount == 0) {
                    MailEntryScreen.getInstance().reloadView();
                } else {
                    rebuildItems();
                }
            } else if (c == deleteCopyCommand) {
               // The downloaded copy is deleted in memory first, then the message is saved so the
               // store matches it.
               message.deleteDownloadedCopy(currentIndex);
               persist();
               rebuildItems();
            } else if (
                c == cancelDownloadCommand
                ||  mode == 2 && entry.fetching == 1 && entry.state != 2 && c == BaseListForm.openCommand ) {
               // Clearing fetching makes the entry show its state-based status again.
               entry.fetching = 0;
               persist();
               rebuildItems();
            } else if (
                c == downloadCommand
                || mode == 2 && entry.state != 2 && entry.fetching == 0 && c == BaseListForm.openCommand ) {

                // Only never-downloaded entries ask first; OK on the alert reaches onOk, which
                // starts the download. Partial entries resume without asking.
                if (entry.fetching == 0 && entry.state == 0) {
                    // The prompt text is a newline, the confirm title, a blank line, then the
                    // entry name followed by its formatted size in parentheses.
                    StringBuffer mBuf = new StringBuffer();
                    mBuf.append("\n");
                    mBuf.append(AppStrings.confirmDownloadTitle);
                    mBuf.append("\n\n");
                    mBuf.append(entry.name);
                    mBuf.append("(");
                    mBuf.append(Util.formatSize(entry.size, false));
                    mBuf.append(")");
                    new AlertForm(AppStrings.downloadAttachmentTitle, mBuf.toString(), AppStrings.downloadLabel, AppStrings.cancelLabel, this).show();
                } else {
                    try {
                        // fetching is set and saved before the fetch call, so the rebuilt row
                        // shows downloading. If the store throws, the flag goes back to 0 in
                        // memory.
                        entry.fetching = 1;
                        MessageStore store = MessageStore.getInstance();
                        store.saveItem(folder, message);
                        store.fetchAttachmentNow(folder, message, entry.id);
                    } catch (AlertException ex) {
                        entry.fetching = 0;
                        ex.printStackTrace();
                    }
                    rebuildItems();
                }
            } else if (c == viewCommand || (null != entry && entry.state == 2 && c == BaseListForm.openCommand)) {
                // The viewer depends on the file type derived from the name. Images open in
                // PathImageCanvas, audio and video open in VideoPlayerForm, and any other type
                // gets an error alert.
                if (MediaTypes.matchesType(entry.name, MediaTypes.TYPE_IMAGE)) {
                    PathImageCanvas canvas = new PathImageCanvas(entry.url, null, false);
                    canvas.show();
                } else if (MediaTypes.matchesType(entry.name, MediaTypes.TYPE_AUDIO) || MediaTypes.matchesType(entry.name, MediaTypes.TYPE_VIDEO)) {
                    VideoPlayerForm player = new VideoPlayerForm(entry.url, null, false);
                    player.show();
                } else {
                    // OK on this alert reaches onOk, which for a complete entry only rebuilds
                    // and shows the list.
                    new AlertForm(AppStrings.openErrorTitle, AppStrings.unsupportedFileMessage + " " + entry.name, AppStrings.okLabel, null, this).show();
                }
            } else if (c == exportCommand) {
               // The chosen folder comes back through onPathSelected.
               PathBrowser browser = new PathBrowser(this, MediaTypes.TYPE_FOLDER, true);
               browser.show();
            }
        }
    }

    /**
     * The menu is cleared and then rebuilt from scratch. For example, in mode 2 an entry with
     * fetching 0 and state 1 gets download and back, fetching 1 with state 1 gets cancel and back,
     * and state 2 gets view, delete, save and back, with view left out for TYPE_OTHER files.
     */
    private void updateCommands() {
        removeAllCommands();
        if (mode == 1) {
            if (message.attachmentCount > 0) addCommand(removeAttachmentCommand);
            else removeCommand(removeAttachmentCommand);
        } else {
            // With no selection or no attachments the menu stays empty, and even the back command
            // is left out.
            if (currentIndex < 0 || message.attachmentCount == 0) {
                removeAllCommands();
                return;
            }
            RecordEntry entry = selectedEntry();
            if (entry.fetching == 1 || entry.state == 2) removeCommand(downloadCommand);
            else addCommand(downloadCommand);
            if (entry.fetching == 1 && entry.state != 2) addCommand(cancelDownloadCommand);
            else removeCommand(cancelDownloadCommand);
            if (entry.state == 2) {
                if (!MediaTypes.matchesType(entry.name, MediaTypes.TYPE_OTHER)) addCommand(viewCommand);
                addCommand(deleteCopyCommand);
                addCommand(exportCommand);
            } else {
                removeCommand(viewCommand);
                removeCommand(deleteCopyCommand);
                removeCommand(exportCommand);
            }
        }
        addCommand(closeCommand);
    }

    /**
     * Requires selectedIndex in 0..attachmentCount-1.
     */
    private RecordEntry selectedEntry() {
        return message.attachments[currentIndex];
    }

    /**
     * Each of the seven commands is removed. LCDUI ignores removeCommand for a command that is not
     * on the screen, so this is safe to call in any menu state.
     */
    private void removeAllCommands() {
        removeCommand(downloadCommand);
        removeCommand(viewCommand);
        removeCommand(deleteCopyCommand);
        removeCommand(exportCommand);
        removeCommand(cancelDownloadCommand);
        removeCommand(closeCommand);
        removeCommand(removeAttachmentCommand);
    }

    /**
     * Reached from both the download confirmation and the unsupported-file alert. An entry that is
     * not complete starts downloading the same way as the resume path; a complete one only gets
     * the list rebuilt.
     */
    public final void onOk() {
        RecordEntry entry = selectedEntry();
        if (entry.state != 2) {
            try {
                entry.fetching = 1;
                MessageStore store = MessageStore.getInstance();
                store.saveItem(folder, message);
                store.fetchAttachmentNow(folder, message, entry.id);
            } catch (AlertException ex) {
                entry.fetching = 0;
                ex.printStackTrace();
            }
        }
        rebuildItems();
        Visto.myDisplay.setCurrent(this);
    }

    /**
     * Cancel leaves every entry unchanged and just returns to the list.
     */
    public final void onCancel() {
        Visto.myDisplay.setCurrent(this);
    }

    /**
     * A null or empty path means no folder was chosen, so the list is shown again and nothing is
     * copied.
     */
    public final void onPathSelected(String exportPath) {
        if (exportPath == null ||  exportPath.equals("")) {
            Visto.myDisplay.setCurrent(this);
            return;
        }
        // The entry is captured before the thread starts, so a later change of selection does not
        // change which file is copied.
        final RecordEntry selected  = message.attachments[currentIndex];
        // The copy runs off the event thread. A form with a running indefinite gauge is shown
        // while FileUtil.copyFile works, and the list screen comes back once it returns.
        new Thread() {
            private final RecordEntry entry = selected;
            private final String path = exportPath;
            private final Displayable screen = AttachmentListScreen.this;
            public final void run() {
                Form form = new Form(AppStrings.fileSavingMessage);
                Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                gauge.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER);
                StringBuffer mBuf = new StringBuffer();
                mBuf.append("Saving ").append(entry.name).append(" to ").append(path);
                form.append(mBuf.toString());
                form.append(gauge);
                form.append(AppStrings.pleaseWaitAltMessage);
                Visto.getInstance();
                Visto.myDisplay.setCurrent(form);
                FileUtil.copyFile(entry.name, entry.url, path);
                Visto.getInstance();
                Visto.myDisplay.setCurrent(screen);
            }
        }.start();
    }
}
