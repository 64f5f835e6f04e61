/*
 * Part of the JSR-75 PIM stand-in (no JSR-75 counterpart): the committed items of one PIM list,
 * kept in memory and written to ~/.microemulator/pim/<name>.db after each change, next to
 * MicroEmulator's RMS files, so the phone's contacts and events persist between runs as RMS does.
 */
package javax.microedition.pim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class ItemFile
{
    private static final int MAGIC = 0x50494d31;
    private static Hashtable files = new Hashtable();

    private final File file;
    private final PIMList owner;
    private final Vector items = new Vector();
    private int lastUid = 0;

    private ItemFile(String name)
    {
        File dir = new File(System.getProperty("user.home"), ".microemulator" + File.separator + "pim");
        file = new File(dir, name + ".db");
        owner = "contacts".equals(name) ? (PIMList) new ContactList(this, PIM.READ_WRITE)
                                        : (PIMList) new EventList(this, PIM.READ_WRITE);
    }

    static synchronized ItemFile get(String name) throws PIMException
    {
        ItemFile f = (ItemFile) files.get(name);
        if (f == null) {
            f = new ItemFile(name);
            f.load();
            files.put(name, f);
        }
        return f;
    }

    synchronized Vector copies(PIMList list)
    {
        Vector v = new Vector();
        for (int i = 0; i < items.size(); i++) {
            v.addElement(((PIMItem) items.elementAt(i)).copyFor(list));
        }
        return v;
    }

    private int indexOf(String uid)
    {
        for (int i = 0; uid != null && i < items.size(); i++) {
            if (uid.equals(((PIMItem) items.elementAt(i)).getUid())) {
                return i;
            }
        }
        return -1;
    }

    synchronized void commit(PIMItem item) throws PIMException
    {
        String uid = item.getUid();
        if (uid == null) {
            uid = String.valueOf(++lastUid);
            item.addString(item.uidField(), PIMItem.ATTR_NONE, uid);
        }
        PIMItem stored = item.copyFor(owner);
        int index = indexOf(uid);
        if (index == -1) {
            items.addElement(stored);
        } else {
            items.setElementAt(stored, index);
        }
        save();
    }

    synchronized void remove(PIMItem item) throws PIMException
    {
        int index = indexOf(item.getUid());
        if (index != -1) {
            items.removeElementAt(index);
            save();
        }
    }

    private void load() throws PIMException
    {
        if (!file.exists()) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                if (in.readInt() != MAGIC) {
                    throw new PIMException("not a PIM file: " + file);
                }
                lastUid = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    PIMItem item = owner.newItem();
                    item.read(in);
                    items.addElement(item);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + file + ": " + e.getMessage());
        }
    }

    private void save() throws PIMException
    {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
            try {
                out.writeInt(MAGIC);
                out.writeInt(lastUid);
                out.writeInt(items.size());
                for (int i = 0; i < items.size(); i++) {
                    ((PIMItem) items.elementAt(i)).write(out);
                }
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new IOException("cannot replace " + file);
                }
            }
        } catch (IOException e) {
            throw new PIMException("cannot write " + file + ": " + e.getMessage());
        }
    }
}
