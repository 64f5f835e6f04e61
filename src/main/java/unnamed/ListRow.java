package unnamed;

import javax.microedition.lcdui.Image;

/**
 * List items.
 */
public final class ListRow
{
    private String[] values = new String[3];
    public int count = 0;
    public Image icon;
    public Image secondaryIcon;
    public int extra = 0;   // an integer value that can be used for different task
    public int type = 0;
    public boolean flagged = false; // generic handling flag
    public int key = -1;    // generic identification key

    /**
     * Creates a new item with the specified strings.
     *
     * @param value1 the first string.
     * @param value2 the second string.
     * @param value3 the third string.
     */
    public ListRow(String value1, String value2, String value3)
    {
        this(value1, value2, value3, null, null, 0, 0, -1);
    }

    /**
     * Creates a new item with the specified strings.
     *
     * @param value1 the first string.
     * @param value2 the second string.
     * @param value3 the third string.
     * @param icon the icon.
     */
    public ListRow(String value1, String value2, String value3, Image icon)
    {
        this(value1, value2, value3, icon, null, 0, 0, -1);
    }

    /**
     * Creates a new item with the specified strings.
     *
     * @param value1 the first string.
     * @param value2 the second string.
     * @param value3 the third string.
     * @param icon the icon.
     * @param key a generic identification key.
     */
    public ListRow(String value1, String value2, String value3, Image icon, int key)
    {
        this(value1, value2, value3, icon, null, 0, 0, key);
    }

    // internal constructor
    private ListRow(String value1, String value2, String value3, Image icon, Image icon2,
        int type, int extra, int key)
    {
        if (null != value1)
        {
            this.values[this.count] = value1;
            this.count++;
            if (null != value2)
            {
                this.values[this.count] = value2;
                this.count++;
                if (null != value3)
                {
                    this.values[this.count] = value3;
                    this.count++;
                }
            }
        }
        this.icon = icon;
        this.secondaryIcon = icon2;
        this.type = type;
        this.extra = extra;
        this.key = key;
    }

    /**
     * Returns the value of the specified string field.
     *
     * @param key a value between 0 and 2.
     * @return the string value.
     */
    public final String getValue(int key)
    {
        return this.values[key];
    }

    /**
     * Sets the value of the specified string field.
     *
     * @param key a value between 0 and 2.
     * @param value the string value.
     */
    public final void setValue(int key, String value)
    {
        this.values[key] = value;
    }
}
