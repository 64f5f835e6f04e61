/*
 * Stand-in for JSR-75's javax.microedition.pim.PIMList, which MicroEmulator does not ship: an open
 * view on one of the device's PIM lists. It answers which fields and attributes the list supports
 * and lists copies of the committed items (all of them, those matching a template item, or those
 * with a string value containing a text, ignoring case). The items live in an ItemFile.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public abstract class PIMList
{
    static final int STRING = 0;
    static final int STRING_ARRAY = 1;
    static final int DATE = 2;
    static final int INT = 3;

    final ItemFile file;
    final int mode;
    private boolean open = true;

    PIMList(ItemFile file, int mode)
    {
        this.file = file;
        this.mode = mode;
    }

    /** The value type of the field, or -1 when this list does not support it. */
    abstract int fieldType(int field);

    /** The attribute bits the field supports. */
    abstract int attributeBits(int field);

    /** A new, empty item of this list's kind. */
    abstract PIMItem newItem();

    public void close() throws PIMException
    {
        checkOpen();
        open = false;
    }

    void checkOpen() throws PIMException
    {
        if (!open) {
            throw new PIMException("list is closed");
        }
    }

    public Enumeration items() throws PIMException
    {
        return items((PIMItem) null);
    }

    /** Items holding, for each value of the template, an equal value (text: contained, any case). */
    public Enumeration items(PIMItem matching) throws PIMException
    {
        checkOpen();
        Vector all = file.copies(this);
        Vector found = new Vector();
        for (int i = 0; i < all.size(); i++) {
            PIMItem item = (PIMItem) all.elementAt(i);
            if (matching == null || item.matches(matching)) {
                found.addElement(item);
            }
        }
        return found.elements();
    }

    /** Items with a text value (also inside a text array) that contains matching, any case. */
    public Enumeration items(String matching) throws PIMException
    {
        checkOpen();
        Vector all = file.copies(this);
        Vector found = new Vector();
        for (int i = 0; i < all.size(); i++) {
            PIMItem item = (PIMItem) all.elementAt(i);
            if (item.containsText(matching.toLowerCase())) {
                found.addElement(item);
            }
        }
        return found.elements();
    }

    public boolean isSupportedField(int field)
    {
        return fieldType(field) != -1;
    }

    public int[] getSupportedAttributes(int field)
    {
        int bits = attributeBits(field);
        Vector v = new Vector();
        for (int bit = 1; bit != 0 && bit <= bits; bit <<= 1) {
            if ((bits & bit) != 0) {
                v.addElement(new Integer(bit));
            }
        }
        int[] result = new int[v.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return result;
    }

    /** True when every bit of attribute is supported, so combinations such as WORK|FAX are too. */
    public boolean isSupportedAttribute(int field, int attribute)
    {
        int bits = attributeBits(field);
        return bits != 0 && (attribute & bits) == attribute;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement)
    {
        return arrayElement >= 0 && arrayElement < stringArraySize(stringArrayField);
    }

    /** -1 (no limit) for the fields with attributes (TEL, EMAIL, ADDR, URL), else 1. */
    public int maxValues(int field)
    {
        if (!isSupportedField(field)) {
            return 0;
        }
        return attributeBits(field) != 0 ? -1 : 1;
    }

    public abstract int stringArraySize(int stringArrayField);
}
