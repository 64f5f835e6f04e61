package unnamed;

import com.zenratix.client.Visto;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of ListRow rows below the TitledCanvas header: optional header rows first, then the
 * items, with a cursor row (currentIndex counts the header rows too), an icon column and scroll
 * arrows. The list tells its CommandListener about the cursor through two commands that never
 * appear in the menu: openCommand on FIRE and selectCommand after the cursor has moved. In title
 * mode LEFT/RIGHT move between the tabs of TabBar.
 */
public abstract class BaseListForm extends TitledCanvas {
    /** fired on FIRE for the current row */
    public static final Command openCommand = new Command(AppStrings.selectLabel, Command.ITEM, 1);
    /** fired after the cursor has moved to another row */
    public static final Command selectCommand = new Command(AppStrings.selectLabel, Command.ITEM, 1);
    public static final Command connectCommand = new Command(AppStrings.connectLabel, Command.SCREEN, 7);
    public static final Command disconnectCommand = new Command(AppStrings.disconnectLabel, Command.SCREEN, 7);
    /** back to the Status screen */
    public static final Command homeCommand = new Command(AppStrings.statusLabel, Command.SCREEN, 6);
    public static final Command exitCommand = new Command(AppStrings.exitLabel, Command.EXIT, 12);
    /** the settings menu */
    public static final Command settingsCommand = new Command(AppStrings.settingsLabel, Command.SCREEN, 9);

    /** keypad lock shared by all lists; the screens toggle it with '*' */
    public static boolean inputLocked = false;

    /** index of the cursor row, header rows included; -1 when the list is empty */
    public int currentIndex = -1;
    /** row drawn at the top of the content area */
    private int topIndex = 0;
    private ListRow[] headerItems = new ListRow[0];
    private ListRow[] listItems = new ListRow[0];

    public int rowHeight;
    /** width of the text block of a row, right of the icon column */
    public int rowWidth;
    /** width of the icon column, 0 without icons */
    public int markerWidth;
    /** x offsets of the first and second icon inside the icon column */
    public int[] iconOffsets = new int[2];
    public boolean showIcons = false;
    /** the icon column takes the row background too */
    public boolean fillMarkerArea = true;
    /** rows wrap their second value and show their third on a line of its own */
    public boolean multiline = false;
    /** selectCommand also fires when the rows or the selection are set by code */
    public boolean autoSelect = false;
    /** UP on the first row goes to the last one and DOWN on the last to the first */
    public boolean wrapItems = false;
    /** set once the screen is leaving; commands are then ignored */
    public boolean exiting = false;
    /** set while a screen runs a task of its own; commands are then ignored */
    public boolean busy = false;
    /** set by a screen once its rows are built */
    public boolean loaded = false;
    /** the message a compose action of the screen starts from */
    public MailMessage sourceMessage;

    private CommandListener listener;
    private int iconWidth;
    private int iconHeight;
    /** sync state the Connect/Disconnect commands were last chosen for; -2 when not offered */
    private int commandState = -2;

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        this.listener = l;
    }

    /** starts the list empty, with no selection */
    public void initBase() {
        synchronized (this) {
            this.headerItems = new ListRow[0];
            this.listItems = new ListRow[0];
            this.currentIndex = -1;
            this.topIndex = 0;
            this.exiting = false;
            this.busy = false;
        }
        layoutRows();
    }

    /**
     * Offers Connect, Disconnect or both, as Visto.initiateConnectDisconnect allows for the
     * current sync state. The list keeps them up to date from then on while it is drawn.
     */
    public void initCommands() {
        Visto visto = Visto.getInstance();
        if (visto.initiateConnectDisconnect(true)) {
            addCommand(connectCommand);
        } else {
            removeCommand(connectCommand);
        }
        if (visto.initiateConnectDisconnect(false)) {
            addCommand(disconnectCommand);
        } else {
            removeCommand(disconnectCommand);
        }
        this.commandState = SyncEngine.getSyncState();
    }

    /** Exit and Settings; the inbox adds a Status command of its own */
    public void addDefaultCommands() {
        addCommand(exitCommand);
        addCommand(settingsCommand);
    }

    /**
     * Runs the commands the base list offers. Returns false for any other command, which the
     * screen then handles itself.
     */
    public boolean handleCommand(Command c) {
        Visto visto = Visto.getInstance();
        if (c == homeCommand) {
            visto.showStatus();
        } else if (c == exitCommand) {
            this.exiting = true;
            visto.destroyApp(true);
        } else if (c == settingsCommand) {
            new SettingsMenu().show();
        } else if (c == connectCommand) {
            visto.connect(this);
        } else if (c == disconnectCommand) {
            visto.disconnect(true, this);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sets the icon column from the icons the rows will carry (one or two per row): their size
     * gives the column width and the least row height.
     */
    public void setImages(Image[] images) {
        int w = 0;
        int h = 0;
        int count = 0;
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    count++;
                    if (images[i].getWidth() > w) {
                        w = images[i].getWidth();
                    }
                    if (images[i].getHeight() > h) {
                        h = images[i].getHeight();
                    }
                }
            }
        }
        this.iconWidth = w;
        this.iconHeight = h;
        this.showIcons = images != null && images.length > 0;
        this.iconOffsets = new int[] {1, w + 2};
        if (count < 2) {
            this.markerWidth = this.showIcons ? (w > 0 ? w + 2 : 0) : 0;
        } else {
            this.markerWidth = 2 * w + 3;
        }
        layoutRows();
        repaint();
    }

    public void setItems(ListRow[] items, boolean icons, boolean redraw) {
        setItems(null, items, icons, redraw);
    }

    /**
     * Header rows, which may be null, come before the items. A selection that is still inside the
     * list is kept; the first boolean shows the icon column, the second redraws at once.
     */
    public void setItems(ListRow[] header, ListRow[] items, boolean icons, boolean redraw) {
        int old;
        synchronized (this) {
            this.headerItems = header != null ? header : new ListRow[0];
            this.listItems = items != null ? items : new ListRow[0];
            old = this.currentIndex;
            int total = size();
            if (total == 0) {
                this.currentIndex = -1;
            } else if (this.currentIndex < 0) {
                this.currentIndex = 0;
            } else if (this.currentIndex >= total) {
                this.currentIndex = total - 1;
            }
            if (this.topIndex >= total) {
                this.topIndex = 0;
            }
        }
        this.showIcons = icons && this.markerWidth > 0;
        layoutRows();
        if (this.autoSelect && old != this.currentIndex) {
            fire(selectCommand);
        }
        if (redraw) {
            repaint();
        }
    }

    /** moves the cursor to row index, header rows included */
    public void selectIndex(int index) {
        int old = this.currentIndex;
        synchronized (this) {
            int total = size();
            if (index >= total) {
                index = total - 1;
            }
            if (index < 0 && total > 0) {
                index = 0;
            }
            this.currentIndex = index;
        }
        if (this.autoSelect && old != this.currentIndex) {
            fire(selectCommand);
        }
        repaint();
    }

    /** number of rows, header rows included */
    public int size() {
        return this.headerItems.length + this.listItems.length;
    }

    /** the row at index, header rows included, or null */
    public ListRow getItem(int index) {
        ListRow[] header = this.headerItems;
        ListRow[] items = this.listItems;
        if (index < 0) {
            return null;
        }
        if (index < header.length) {
            return header[index];
        }
        index -= header.length;
        return index < items.length ? items[index] : null;
    }

    private void layoutRows() {
        this.rowWidth = screenWidth - (this.showIcons ? this.markerWidth : 0);
        int lines = 1;
        for (int i = 0; i < size(); i++) {
            ListRow item = getItem(i);
            if (item != null) {
                int n = item.count;
                if (n > 2 && (!this.multiline || item.getValue(2) == null || item.getValue(2).length() == 0)) {
                    n = 2;
                }
                if (this.multiline && n > 1) {
                    n += secondLines(item).size() - 1;
                }
                if (n > lines) {
                    lines = n;
                }
            }
        }
        int h = UiUtil.getFontLarge().getHeight() + (lines - 1) * UiUtil.getFontMedium().getHeight() + 3;
        if (this.showIcons && this.iconHeight + 3 > h) {
            h = this.iconHeight + 3;
        }
        this.rowHeight = h;
    }

    /** the second value of a row wrapped to the row width, for multiline lists */
    private Vector secondLines(ListRow item) {
        Vector v = UiUtil.wrapText(item.getValue(1), this.rowWidth - 4);
        if (v == null || v.size() == 0) {
            v = new Vector();
            v.addElement(item.getValue(1) == null ? "" : item.getValue(1));
        }
        return v;
    }

    /** draws the rows; subclasses that override it call super */
    public void drawContent(Graphics g) {
        if (this.commandState != -2 && !inputLocked && this.commandState != SyncEngine.getSyncState()) {
            initCommands();
        }
        int top = getHeaderBottom();
        int bottom = screenHeight;
        g.setColor(16777215);
        g.fillRect(0, top, screenWidth, bottom - top);
        if (this.rowWidth == 0) {
            layoutRows();
        }
        int total = size();
        int visible = (bottom - top) / this.rowHeight;
        if (visible < 1) {
            visible = 1;
        }
        int cur = this.currentIndex;
        if (cur >= 0) {
            if (cur < this.topIndex) {
                this.topIndex = cur;
            } else if (cur >= this.topIndex + visible) {
                this.topIndex = cur - visible + 1;
            }
        }
        if (this.topIndex > 0 && this.topIndex + visible > total) {
            this.topIndex = Math.max(0, total - visible);
        }
        int y = top;
        for (int i = this.topIndex; i < total && y < bottom; i++) {
            ListRow item = getItem(i);
            if (item != null) {
                g.setClip(0, y, screenWidth, this.rowHeight);
                drawItem(g, item, 0, y, i, i == cur);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            y += this.rowHeight;
        }
        this.showUpArrow = this.topIndex > 0;
        this.showDownArrow = this.topIndex + visible < total;
    }

    /** draws one row at x,y; index counts the header rows */
    public void drawItem(Graphics g, ListRow item, int x, int y, int index, boolean selected) {
        g.setFont(item.flagged ? UiUtil.getFontLarge() : UiUtil.getFontMedium());
        Font font = g.getFont();
        int bg = backgroundColor(item, index);
        int lines = item.count;
        if (this.showIcons) {
            if (this.fillMarkerArea) {
                g.setColor(bg);
                g.fillRect(x, y, this.markerWidth, this.rowHeight - 1);
            }
            if (item.icon != null) {
                g.drawImage(item.icon, x + this.iconOffsets[0], y + 1, Graphics.TOP | Graphics.LEFT);
            }
            if (item.secondaryIcon != null) {
                g.drawImage(item.secondaryIcon, x + this.iconOffsets[1], y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        int tx = x + (this.showIcons ? this.markerWidth : 0);
        g.setColor(bg);
        g.fillRect(tx, y, this.rowWidth, this.rowHeight - 1);
        g.setColor(textColor(item, index));
        tx += 2;
        setLineStyle(g, 0);
        int ty = y + 1;
        if (lines > 0 && item.getValue(0) != null) {
            g.drawString(item.getValue(0), tx, ty, Graphics.TOP | Graphics.LEFT);
        }
        ty += font.getHeight();
        if (lines > 1 && item.getValue(1) != null) {
            setLineStyle(g, 1);
            if (this.multiline) {
                Vector wrapped = secondLines(item);
                for (int k = 0; k < wrapped.size(); k++) {
                    g.drawString((String) wrapped.elementAt(k), tx, ty, Graphics.TOP | Graphics.LEFT);
                    ty += g.getFont().getHeight();
                }
                ty -= g.getFont().getHeight();
            } else {
                g.drawString(item.getValue(1), tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (lines > 2) {
            String value = item.getValue(2);
            if (value != null && value.length() > 0) {
                setLineStyle(g, 2);
                if (this.multiline) {
                    g.drawString(value, tx, ty + g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    int right = tx - 2 + this.rowWidth - 2;
                    int vx = right - g.getFont().stringWidth(" " + value);
                    g.setColor(bg);
                    g.fillRect(vx, ty, right - vx + 2, g.getFont().getHeight());
                    g.setColor(textColor(item, index));
                    g.drawString(" " + value, right, ty, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    /** background of a row: the cursor row is highlighted */
    public int backgroundColor(ListRow item, int index) {
        return index == this.currentIndex ? 102 : 16777215;
    }

    public int textColor(ListRow item, int index) {
        return index == this.currentIndex ? 16777215 : 0;
    }

    /** font of line 0, 1 or 2 of a row; line 0 keeps the row font */
    public void setLineStyle(Graphics g, int line) {
        if (line != 0) {
            g.setFont(UiUtil.getFontSmall());
        }
    }

    public void showNotify() {
        super.showNotify();
        repaint();
    }

    public void keyPressed(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        switch (action) {
            case UP:
                move(-1);
                break;
            case DOWN:
                move(1);
                break;
            case FIRE:
                if (this.currentIndex >= 0) {
                    fire(openCommand);
                }
                break;
            case LEFT:
            case RIGHT:
                TabBar tabs = TabBar.getInstance();
                if (this.titleMode && tabs.listener != null) {
                    if (action == LEFT) {
                        tabs.listener.handleTabItemPrevious(this.tabId);
                    } else {
                        tabs.listener.handleTabItemNext(this.tabId);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void move(int step) {
        int total = size();
        if (total == 0) {
            return;
        }
        int next = this.currentIndex + step;
        if (next < 0) {
            next = this.wrapItems ? total - 1 : 0;
        } else if (next >= total) {
            next = this.wrapItems ? 0 : total - 1;
        }
        if (next != this.currentIndex) {
            this.currentIndex = next;
            repaint();
            fire(selectCommand);
        }
    }

    private void fire(Command c) {
        CommandListener l = this.listener;
        if (l != null) {
            l.commandAction(c, this);
        }
    }
}
