package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The folder list of one mailbox: Inbox, Outbox, Sent, Drafts and any "u" folder, each with its
 * unread count. Selecting a row opens that folder in the MailboxScreen; Back returns to it.
 */
public final class FolderListScreen extends List implements CommandListener {

    private static FolderListScreen instance = null;

    /** Folder letters in row order, with the icon id of each (inbox.png .. trash.png). */
    private static final String[] folderTypes = {"i", "o", "s", "d", "u"};
    private static final int[] folderIcons = {12, 13, 14, 15, 16};

    private static final Command backCommand = new Command(AppStrings.backLabel, Command.BACK, 2);
    private static final Command openCommand = new Command(AppStrings.openLabel, Command.SCREEN, 1);

    private Mailbox mailbox = null;
    private MailMessage source = null;
    private MailFolder[] folders = new MailFolder[folderTypes.length];

    private FolderListScreen() {
        super(AppStrings.foldersLabel, List.IMPLICIT);
        this.addCommand(backCommand);
        this.setSelectCommand(openCommand);
        this.setCommandListener(this);
    }

    public static FolderListScreen getInstance() {
        if (instance == null) {
            instance = new FolderListScreen();
        }
        return instance;
    }

    /**
     * The account whose folders are listed on the next display().
     */
    public final void setMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;
    }

    /**
     * The message selected in the folder view when the list was opened.
     */
    public final void setSource(MailMessage source) {
        this.source = source;
    }

    /**
     * Rebuilds the rows from the account's folders, keeping the selected row, and shows the list.
     */
    public final void display() {
        int selected = this.getSelectedIndex();
        this.deleteAll();
        int rows = 0;
        if (this.mailbox != null) {
            this.setTitle(this.mailbox.name);
            MailboxRegistry registry = MailboxRegistry.getInstance();
            Font font = UiUtil.getFontMedium();
            for (int i = 0; i < folderTypes.length; ++i) {
                MailFolder folder = registry.findFolder(this.mailbox, folderTypes[i]);
                if (folder == null) {
                    continue;
                }
                StringBuffer text = new StringBuffer(folder.name);
                if (folder.unreadCount > 0) {
                    text.append(" (").append(folder.unreadCount).append(')');
                }
                Image icon = UiUtil.loadImageById(folderIcons[i]);
                this.append(text.toString(), icon);
                this.setFont(rows, font);
                this.folders[rows++] = folder;
            }
        }
        for (int i = rows; i < this.folders.length; ++i) {
            this.folders[i] = null;
        }
        if (selected >= 0 && selected < rows) {
            this.setSelectedIndex(selected, true);
        }
        Visto.myDisplay.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            Visto.myDisplay.setCurrent(MailboxScreen.getInstance());
            return;
        }
        if (command == openCommand || command == List.SELECT_COMMAND) {
            int index = this.getSelectedIndex();
            if (index < 0 || this.folders[index] == null) {
                return;
            }
            Visto.getInstance().showMailFolder(this.mailbox, this.folders[index], -1, -1);
        }
    }
}
