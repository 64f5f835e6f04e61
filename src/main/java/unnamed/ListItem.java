/*
 * Holds one list row: id, title, icon names with flags deciding whether they load, label and
 * parameter strings, state flags, and an ordered Vector of name/value attributes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ListItem {
    public int id;
    public String title;
    public boolean hasIcon = false;
    public boolean hasSelectedIcon = false;
    public String domain;
    public String iconName;
    public String selectedIconName;
    public String pid;
    public String textLabel;
    public String textParam;
    public String secretLabel;
    public String secretParam;
    public boolean selected = false;
    public boolean disabled = false;
    public boolean checked = false;
    public boolean visible = false;
    public boolean enabled = false;
    public Vector attributes;

    public ListItem(int id) {
        this.id = id;
        this.attributes = new Vector();
    }

    /**
     * Returns null whenever hasIcon is false, even if iconName is set; otherwise asks UiUtil for
     * the image by iconName on every call.
     */
    public final Image getIcon() {
        return this.hasIcon ? UiUtil.loadImageNamed(this.iconName) : null;
    }

    public final Image getSelectedIcon() {
        return this.hasSelectedIcon ? UiUtil.loadImageNamed(this.selectedIconName) : null;
    }

    /**
     * Appends an attribute with the given name and a null value after earlier ones.
     */
    public final void addName(final String text) {
        ListItem.Attribute attribute = new ListItem.Attribute() {
            {
                this.name = text;
                this.value = null;
            }
        };
        this.attributes.addElement(attribute);
    }

    public final void addAttribute(final String attrName,
                                   final String attrValue) {
        ListItem.Attribute attribute = new ListItem.Attribute() {
            {
                this.name = attrName;
                this.value = attrValue;
            }
        };
        this.attributes.addElement(attribute);
    }

    /**
     * Inner, non-static class, so each attribute is an anonymous subclass whose initializer sets
     * name and value.
     */
    class Attribute {
        public String name;
        public String value;
    }
}
