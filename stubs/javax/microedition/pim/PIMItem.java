/*
 * Stand-in for JSR-75's javax.microedition.pim.PIMItem, which MicroEmulator does not ship: one
 * contact or event, a set of fields each holding values with attribute bits. Changes reach the
 * list (and its file) on commit(), which gives a new item its UID.
 */
package javax.microedition.pim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Unlike JSR-75, where PIMItem is an interface, this stub is an abstract class with no getFields,
 * removeValue, getPIMList or isModified, no binary or boolean values and no categories, so code
 * that calls those does not compile against it.
 */
public abstract class PIMItem
{
    public static final int ATTR_NONE = 0;

    final PIMList list;
    /** Integer field -> Vector of Object[] { Integer attributes, value }. */
    private Hashtable fields = new Hashtable();

    PIMItem(PIMList list)
    {
        this.list = list;
    }

    /** The UID field of this kind of item. */
    abstract int uidField();

    String getUid()
    {
        return countValues(uidField()) > 0 ? getString(uidField(), 0) : null;
    }

    private Vector values(int field, int type)
    {
        int have = list.fieldType(field);
        if (have == -1) {
            throw new UnsupportedFieldException("field " + field);
        }
        if (type != -1 && have != type) {
            throw new IllegalArgumentException("field " + field + " has another type");
        }
        Integer key = new Integer(field);
        Vector v = (Vector) fields.get(key);
        if (v == null) {
            v = new Vector();
            fields.put(key, v);
        }
        return v;
    }

    private Object value(int field, int index, int type)
    {
        return ((Object[]) values(field, type).elementAt(index))[1];
    }

    /**
     * No FieldFullException is raised here: a field takes any number of values, even where
     * PIMList.maxValues gives 1, whereas JSR-75's add methods throw FieldFullException once a
     * field already holds its maximum number of values.
     */
    private void add(int field, int attributes, int type, Object value)
    {
        if (value == null) {
            throw new NullPointerException("value");
        }
        values(field, type).addElement(new Object[] {
            new Integer(attributes & list.attributeBits(field)), value });
    }

    private void set(int field, int index, int attributes, int type, Object value)
    {
        if (value == null) {
            throw new NullPointerException("value");
        }
        values(field, type).setElementAt(new Object[] {
            new Integer(attributes & list.attributeBits(field)), value }, index);
    }

    public int countValues(int field)
    {
        return values(field, -1).size();
    }

    public int getAttributes(int field, int index)
    {
        return ((Integer) ((Object[]) values(field, -1).elementAt(index))[0]).intValue();
    }

    public String getString(int field, int index)
    {
        return (String) value(field, index, PIMList.STRING);
    }

    public String[] getStringArray(int field, int index)
    {
        String[] stored = (String[]) value(field, index, PIMList.STRING_ARRAY);
        String[] copy = new String[stored.length];
        System.arraycopy(stored, 0, copy, 0, stored.length);
        return copy;
    }

    public long getDate(int field, int index)
    {
        return ((Long) value(field, index, PIMList.DATE)).longValue();
    }

    public int getInt(int field, int index)
    {
        return ((Integer) value(field, index, PIMList.INT)).intValue();
    }

    public void addString(int field, int attributes, String value)
    {
        add(field, attributes, PIMList.STRING, value);
    }

    public void addStringArray(int field, int attributes, String[] value)
    {
        add(field, attributes, PIMList.STRING_ARRAY, checkedArray(field, value));
    }

    public void addDate(int field, int attributes, long value)
    {
        add(field, attributes, PIMList.DATE, new Long(value));
    }

    public void addInt(int field, int attributes, int value)
    {
        add(field, attributes, PIMList.INT, new Integer(value));
    }

    public void setString(int field, int index, int attributes, String value)
    {
        set(field, index, attributes, PIMList.STRING, value);
    }

    public void setStringArray(int field, int index, int attributes, String[] value)
    {
        set(field, index, attributes, PIMList.STRING_ARRAY, checkedArray(field, value));
    }

    public void setDate(int field, int index, int attributes, long value)
    {
        set(field, index, attributes, PIMList.DATE, new Long(value));
    }

    public void setInt(int field, int index, int attributes, int value)
    {
        set(field, index, attributes, PIMList.INT, new Integer(value));
    }

    private String[] checkedArray(int field, String[] value)
    {
        if (value.length != list.stringArraySize(field)) {
            throw new IllegalArgumentException("array of field " + field + " must have "
                + list.stringArraySize(field) + " elements");
        }
        String[] copy = new String[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }

    /** Stores this item in its list; a new item gets its UID here. */
    public void commit() throws PIMException
    {
        if (list.mode == PIM.READ_ONLY) {
            throw new SecurityException("list is read-only");
        }
        // Unlike JSR-75, which throws PIMException when the item's list is closed, this stub does
        // not call list.checkOpen(), so an item of a closed list is still written to the file.
        list.file.commit(this);
    }

    /** Each template value must have a counterpart here: equal, or for text contained in any case. */
    boolean matches(PIMItem template)
    {
        for (Enumeration e = template.fields.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            Vector wanted = (Vector) template.fields.get(key);
            Vector have = (Vector) fields.get(key);
            for (int i = 0; i < wanted.size(); i++) {
                Object w = ((Object[]) wanted.elementAt(i))[1];
                boolean found = false;
                for (int j = 0; have != null && j < have.size() && !found; j++) {
                    found = valueMatches(((Object[]) have.elementAt(j))[1], w);
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean valueMatches(Object have, Object wanted)
    {
        if (wanted instanceof String) {
            return ((String) have).toLowerCase().indexOf(((String) wanted).toLowerCase()) != -1;
        }
        if (wanted instanceof String[]) {
            String[] h = (String[]) have;
            String[] w = (String[]) wanted;
            for (int i = 0; i < w.length; i++) {
                if (w[i] != null && (i >= h.length || !valueMatches(h[i] == null ? "" : h[i], w[i]))) {
                    return false;
                }
            }
            return true;
        }
        return have.equals(wanted);
    }

    /** True when a text value, or an element of a text array, contains lower (lower case). */
    boolean containsText(String lower)
    {
        for (Enumeration e = fields.elements(); e.hasMoreElements(); ) {
            Vector v = (Vector) e.nextElement();
            for (int i = 0; i < v.size(); i++) {
                Object value = ((Object[]) v.elementAt(i))[1];
                if (value instanceof String && ((String) value).toLowerCase().indexOf(lower) != -1) {
                    return true;
                }
                if (value instanceof String[]) {
                    String[] parts = (String[]) value;
                    for (int k = 0; k < parts.length; k++) {
                        if (parts[k] != null && parts[k].toLowerCase().indexOf(lower) != -1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** A copy of this item's values, bound to the given list. */
    PIMItem copyFor(PIMList target)
    {
        PIMItem copy = target.newItem();
        for (Enumeration e = fields.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            Vector v = (Vector) fields.get(key);
            Vector c = new Vector();
            for (int i = 0; i < v.size(); i++) {
                Object[] pair = (Object[]) v.elementAt(i);
                Object value = pair[1];
                if (value instanceof String[]) {
                    value = ((String[]) value).clone();
                }
                c.addElement(new Object[] { pair[0], value });
            }
            copy.fields.put(key, c);
        }
        return copy;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeInt(fields.size());
        for (Enumeration e = fields.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            Vector v = (Vector) fields.get(key);
            out.writeInt(key.intValue());
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                Object[] pair = (Object[]) v.elementAt(i);
                out.writeInt(((Integer) pair[0]).intValue());
                Object value = pair[1];
                if (value instanceof String) {
                    out.writeByte(PIMList.STRING);
                    out.writeUTF((String) value);
                } else if (value instanceof String[]) {
                    String[] parts = (String[]) value;
                    out.writeByte(PIMList.STRING_ARRAY);
                    out.writeInt(parts.length);
                    for (int k = 0; k < parts.length; k++) {
                        out.writeBoolean(parts[k] != null);
                        if (parts[k] != null) {
                            out.writeUTF(parts[k]);
                        }
                    }
                } else if (value instanceof Long) {
                    out.writeByte(PIMList.DATE);
                    out.writeLong(((Long) value).longValue());
                } else {
                    out.writeByte(PIMList.INT);
                    out.writeInt(((Integer) value).intValue());
                }
            }
        }
    }

    void read(DataInputStream in) throws IOException
    {
        int fieldCount = in.readInt();
        for (int f = 0; f < fieldCount; f++) {
            Integer key = new Integer(in.readInt());
            int count = in.readInt();
            Vector v = new Vector();
            for (int i = 0; i < count; i++) {
                Integer attributes = new Integer(in.readInt());
                Object value;
                int type = in.readByte();
                if (type == PIMList.STRING) {
                    value = in.readUTF();
                } else if (type == PIMList.STRING_ARRAY) {
                    String[] parts = new String[in.readInt()];
                    for (int k = 0; k < parts.length; k++) {
                        parts[k] = in.readBoolean() ? in.readUTF() : null;
                    }
                    value = parts;
                } else if (type == PIMList.DATE) {
                    value = new Long(in.readLong());
                } else {
                    value = new Integer(in.readInt());
                }
                v.addElement(new Object[] { attributes, value });
            }
            fields.put(key, v);
        }
    }
}
