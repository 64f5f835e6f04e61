package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling view of text lines below the TitledCanvas header, with a cursor row. Each string of
 * the given Vector takes one row, except the one at the wrap line (a message body), which is
 * wrapped to the screen width over as many rows as it needs; so the rows before it keep their
 * Vector index. The screen's listener gets cmdEdit on FIRE.
 */
public abstract class BaseScreen extends TitledCanvas {
    /** fired on FIRE for the current row */
    public static final Command cmdEdit = new Command(AppStrings.editLabel, Command.ITEM, 1);
    /** height an editor of this screen may take */
    public static int editorHeight = screenHeight;
    /** room the sync icon takes at the right of the header */
    public static int iconMargin = iconWidth;

    /** cursor row */
    public int currentIndex = 0;
    /** rows in the view */
    public int lineCount = 0;
    /** strings in the Vector */
    public int itemCount = 0;
    /** the rows the wrap line was wrapped to */
    public Vector cachedLines;
    public int backgroundColor = 16777215;
    /** non-null while the view scrolls (scroll arrows drawn) */
    public Object scrollIndicator;
    /** width the scroll arrows take in the header */
    public int indicatorWidth = iconSize + 4;
    /** label of the line being edited */
    public String caption;

    private Vector lines;
    private int wrapLine = -1;
    private int topRow = 0;
    private int pendingRow = -1;
    private CommandListener listener;

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        this.listener = l;
    }

    /**
     * Shows the strings of v, wrapping the one at wrapLine (-1 for none). With reset the view goes
     * back to the first row; otherwise the cursor stays where it was, within the new rows.
     */
    public void setLines(Vector v, int wrapLine, boolean reset) {
        synchronized (this) {
            this.lines = v;
            this.itemCount = v != null ? v.size() : 0;
            this.wrapLine = (wrapLine >= 0 && wrapLine < this.itemCount) ? wrapLine : -1;
            if (this.wrapLine >= 0) {
                Object text = v.elementAt(this.wrapLine);
                this.cachedLines = UiUtil.wrapText(text == null ? "" : text.toString(), screenWidth - 6);
                if (this.cachedLines.size() == 0) {
                    this.cachedLines.addElement("");
                }
                this.lineCount = this.itemCount - 1 + this.cachedLines.size();
            } else {
                this.cachedLines = null;
                this.lineCount = this.itemCount;
            }
            if (reset) {
                this.currentIndex = 0;
                this.topRow = 0;
                this.pendingRow = -1;
            } else if (this.currentIndex >= this.lineCount) {
                this.currentIndex = this.lineCount > 0 ? this.lineCount - 1 : 0;
            }
        }
        repaint();
    }

    /** moves the cursor to row; the next paint (or scrollToPending) brings it to the top */
    public void selectLine(int row) {
        if (row < 0) {
            row = 0;
        }
        if (row >= this.lineCount) {
            row = this.lineCount > 0 ? this.lineCount - 1 : 0;
        }
        this.currentIndex = row;
        this.pendingRow = row;
        repaint();
    }

    /** scrolls now to the row selectLine asked for */
    public void scrollToPending() {
        if (this.pendingRow >= 0) {
            int visible = visibleRows();
            int top = this.pendingRow;
            if (top > this.lineCount - visible) {
                top = this.lineCount - visible;
            }
            this.topRow = top < 0 ? 0 : top;
            this.pendingRow = -1;
        }
        repaint();
    }

    private int visibleRows() {
        int h = UiUtil.getFontMedium().getHeight() + 1;
        int rows = (screenHeight - getHeaderBottom()) / h;
        return rows < 1 ? 1 : rows;
    }

    /** text of a row */
    private String rowText(int row) {
        Vector v = this.lines;
        if (v == null) {
            return "";
        }
        Object o = null;
        // a screen may drop the wrapped rows (MessageViewScreen.reset) before its next setLines
        Vector cached = this.cachedLines;
        int bodyRows = cached != null ? cached.size() : 1;
        if (this.wrapLine < 0 || row < this.wrapLine) {
            if (row < v.size()) {
                o = v.elementAt(row);
            }
        } else if (row < this.wrapLine + bodyRows) {
            o = cached != null && row - this.wrapLine < cached.size() ? cached.elementAt(row - this.wrapLine) : null;
        } else {
            int i = row - bodyRows + 1;
            if (i < v.size()) {
                o = v.elementAt(i);
            }
        }
        return o == null ? "" : o.toString();
    }

    /** draws the rows; subclasses that override it call super */
    public void drawContent(Graphics g) {
        int top = getHeaderBottom();
        Font font = UiUtil.getFontMedium();
        int h = font.getHeight() + 1;
        int visible = visibleRows();
        g.setColor(this.backgroundColor);
        g.fillRect(0, top, screenWidth, screenHeight - top);
        if (this.pendingRow >= 0) {
            scrollToPending();
        }
        int cur = this.currentIndex;
        if (cur < this.topRow) {
            this.topRow = cur;
        } else if (cur >= this.topRow + visible) {
            this.topRow = cur - visible + 1;
        }
        g.setFont(font);
        int y = top;
        for (int row = this.topRow; row < this.lineCount && y < screenHeight; row++) {
            String text = UiUtil.truncateText(font, rowText(row), screenWidth - 4);
            if (row == cur) {
                g.setColor(102);
                g.fillRect(0, y, screenWidth, h);
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.drawString(text, 2, y, Graphics.TOP | Graphics.LEFT);
            y += h;
        }
        this.showUpArrow = this.topRow > 0;
        this.showDownArrow = this.topRow + visible < this.lineCount;
        this.scrollIndicator = (this.showUpArrow || this.showDownArrow) ? Boolean.TRUE : null;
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
                if (this.currentIndex > 0) {
                    this.currentIndex--;
                    repaint();
                }
                break;
            case DOWN:
                if (this.currentIndex < this.lineCount - 1) {
                    this.currentIndex++;
                    repaint();
                }
                break;
            case FIRE:
                CommandListener l = this.listener;
                if (l != null && this.lineCount > 0) {
                    l.commandAction(cmdEdit, this);
                }
                break;
            default:
                break;
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}
