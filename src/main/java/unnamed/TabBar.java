package unnamed;

import com.zenratix.client.Visto;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The strip of tabs above the title in title mode: the Status tab and one tab per mailbox.
 * LEFT/RIGHT on a list in title mode go to the listener's handleTabItemPrevious/Next.
 */
public final class TabBar {
    private static TabBar instance;
    /** receives tab moves */
    public Visto listener;
    private Vector ids = new Vector();
    private Vector images = new Vector();

    private TabBar() {
    }

    public static synchronized TabBar getInstance() {
        if (instance == null) {
            instance = new TabBar();
        }
        return instance;
    }

    public int count() {
        return ids.size();
    }

    public void addTab(int id, int imageId) {
        ids.addElement(new Integer(id));
        images.addElement(new Integer(imageId));
    }

    public void removeLastTab() {
        if (ids.size() > 0) {
            ids.removeElementAt(ids.size() - 1);
            images.removeElementAt(images.size() - 1);
        }
    }

    /** height of the strip, 0 while there are no tabs */
    public int getBarHeight() {
        if (ids.size() == 0) {
            return 0;
        }
        int h = UiUtil.getFontSmall().getHeight();
        for (int i = 0; i < images.size(); i++) {
            Image img = UiUtil.loadImageById(((Integer) images.elementAt(i)).intValue());
            if (img != null && img.getHeight() > h) {
                h = img.getHeight();
            }
        }
        return h + 4;
    }

    /** draws every tab from x,y and highlights the one whose id is selectedId */
    public void drawTab(Graphics g, int x, int y, int selectedId) {
        int n = ids.size();
        if (n == 0) {
            return;
        }
        int h = getBarHeight();
        int w = TitledCanvas.screenWidth / n;
        if (w > h + 8) {
            w = h + 8;
        }
        for (int i = 0; i < n; i++) {
            int tx = x + i * w;
            int id = ((Integer) ids.elementAt(i)).intValue();
            if (id == selectedId) {
                g.setColor(102);
                g.fillRect(tx, y, w, h);
            } else {
                g.setColor(13421772);
                g.drawRect(tx, y, w - 1, h - 1);
            }
            Image img = UiUtil.loadImageById(((Integer) images.elementAt(i)).intValue());
            if (img != null) {
                g.drawImage(img, tx + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.setFont(UiUtil.getFontSmall());
                g.setColor(id == selectedId ? 16777215 : 0);
                g.drawString(id == Visto.TABITEM_ID_STATUS ? "S" : String.valueOf(id), tx + w / 2, y + 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
