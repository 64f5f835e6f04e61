/*
 * Keeps a tree of folders stored as records in a DataStore, and gives each folder its own item and
 * header records, addressed by kind and storeIndex. All folders share one static list and one
 * root. load() fills them once: it either reads every folder record and rebuilds parent links from
 * the stored child ids, or, on first use, creates the root, system, history and quick_message
 * folders. Adding a child rewrites the parent and root records, because the root record carries
 * the next-id counter. Changes are reported to registered Visto listeners, and the class code
 * written first in each record selects the subclass to rebuild.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Folder {
	
	/**
	 * Null until load() runs; the item and folder methods all go through it, so getRoot or
	 * getSystemFolder must be called first.
	 */
	public static DataStore store = null;
	private static Folder rootFolder = null;
	/**
	 * Holds every loaded or added folder; findById and findChildByKind search it from start to
	 * end.
	 */
	private static Vector folders = null;
	/**
	 * Next folder id to hand out; it is persisted only in the root record, so ids keep increasing
	 * across reloads.
	 */
	private static int nextId;
	public int id;
	public int kind;
	public String name = "";
	public int storeId;
	public int storeIndex;
	public int flags;
	public Folder parent;
	/**
	 * Integer ids of the direct children in the order they were added; null until the first child
	 * is added or a record is read.
	 */
	public Vector childIds;
	public Vector contents;
	public Vector listeners;
	public boolean listed;
	/**
	 * Set on a folder that is being removed, so that deleting its children does not rewrite its
	 * record.
	 */
	private boolean deleting = false;
	/**
	 * Written as the first int of every record and read back through createOfType; 1 gives a plain
	 * Folder.
	 */
	public int classCode = 1;
	private static boolean loaded = false;

	public Folder() {
		listeners = new Vector(3);
		
	}

	private Folder(int kind, String name) {
		listeners = new Vector(3);
		this.kind = kind;
		this.name = name;
		
	}

	public Folder(int kind, int storeIndex, String name) {
		listeners = new Vector(3);
		this.kind = kind;
		this.name = name;
		this.storeIndex = storeIndex;
		
	}
	
	// loads the folder tree from the store, creating the default folders on first use
	private synchronized static void load() throws AlertException
	{
		Folder folder = null;
		// The flag is set before any work is done, so a load that throws part way is not retried
		// by later calls.
		if (loaded)
			return;
		loaded = true;

		if (folders == null)
			folders = new Vector();
		
		store = DataStore.getInstance();
		// get the stored folder record ids
		int[] folderIds;
		// Folder records are the non-header records under kind 0, index 0, kept apart from each
		// folder's own items.
		if ((folderIds = store.getRecordIds(0, 0, false)) == null ||
				folderIds.length == 0)
		{	
			// nothing stored yet, so create the default folders
			createRoot();
			folders.addElement(rootFolder);

			//default system folders
			Folder systemFolder = new Folder(Folder.SYSTEM_FOLDER, "system");
			// The root must exist and be stored before addChild runs, because addChild rewrites
			// the root record.
			rootFolder.addChild(systemFolder);

			// systemFolder already has its id and storeId from the previous addChild, so rewriting
			// its record here is valid.
			systemFolder.addChild(new Folder(Folder.HISTORY_FOLDER, "history"));
			systemFolder.addChild(new Folder(Folder.MAIL_FOLDER, "quick_message"));

			return;
		}

		int size = folderIds.length;
		for (int i = 0; i < size; i++) {
			byte[] data = store.readRecord(0, 0, false, folderIds[i]);
			int classCode;
			try {
				// The first int of each record picks the class through createOfType; a throw
				// skips the record.
				folder = createOfType(classCode = readClassCode(data));
			} catch (Exception e) {
				folder = null;
			}
			if (folder != null) {
				// The record restores id, kind and child ids; storeId is the record's key in the
				// store and is not part of the data.
				folder.deserialize(data);
				folder.storeId = folderIds[i];
				if (folder.kind == ROOT_FOLDER)
					rootFolder = folder;
				folders.addElement(folder);
			}
		}
		//build parent/child links
		size = folders.size();
		// Links are built in a second pass, because a child's record may be read before its
		// parent's. A stored child id with no loaded folder is skipped, and that child's parent
		// stays unset.
		for (int i = 0; i < size; i++) {
			Folder parentFolder = (Folder) folders.elementAt(i);
			for (int j = 0; j < parentFolder.childCount(); j++) {
				Folder child;
				if ((child = findById(((Integer) parentFolder.childIds
						.elementAt(j)).intValue())) == null)
					continue;
				child.parent = parentFolder;
			}
		}

	}
	/**
	 * Returns null if load threw before a root was set, or if no record has kind ROOT_FOLDER.
	 */
	public static synchronized Folder getRoot() {
		try {
			load();
		} catch (Exception e) {
			// loading errors are ignored
		}
		return rootFolder;
	}
	public static synchronized Folder getSystemFolder() throws AlertException
	{   
		try {
			load();
		} catch (Exception e) {
			// loading errors are ignored
		}
		// Returns the first folder of kind SYSTEM_FOLDER in list order, wherever it sits in the
		// tree.
		if (folders != null) {
			int size = folders.size();
			for (int i = 0; i < size; i++) {
				Folder folder;
				if ((folder = (Folder) folders.elementAt(i)).kind == Folder.SYSTEM_FOLDER) {
					return folder;
				}
			}
		}
		return null;
		
	}
	private static void createRoot() throws AlertException {
		rootFolder = new Folder(Folder.ROOT_FOLDER, "root");
		// The root takes its id before it is serialized, so its record holds the advanced counter:
		// with nextId at 0, the root gets id 0 and stores nextId 1.
		rootFolder.id = allocateId();
		byte[] data = rootFolder.serialize();
		rootFolder.storeId = store.addRecord(0, 0, false, data);
	}
	/**
	 * Gives the child a fresh id and stores its record, then appends the id to this folder's
	 * childIds. This folder's record and the root record are rewritten so that the link and the
	 * new counter both persist; when this folder is the root, its record is written twice.
	 * Listeners are notified after the lock is released.
	 */
	public final void addChild(Folder folder) throws AlertException {
		synchronized (this) {
			folder.parent = this;	
			folder.id = allocateId();
			byte[] data = folder.serialize();
			folder.storeId = store.addRecord(0, 0, false, data);
			folders.addElement(folder);

			if (childIds == null)
				childIds = new Vector();
			childIds.addElement(new Integer(folder.id));

			byte[] parentData = serialize();
			store.writeRecord(0, 0, storeId, false, parentData);
			byte[] rootData = rootFolder.serialize();
			store.writeRecord(0, 0, rootFolder.storeId, false, rootData); 
		}
		notifyFolderAdded(folder.id);
	}
	public final void deleteChildById(int id) throws AlertException {
		deleteChild(findById(id));
	}
	
	/**
	 * Deletes the folder's items and headers, then its subtree, then removes its id from the
	 * parent and deletes its own record. The folder is marked deleting first, so the nested
	 * deleteChild calls for its children skip rewriting it.
	 */
	public final void deleteChild(Folder folder) throws AlertException {
		folder.deleting = true;

		folder.deleteAllItems();
		folder.clearContents();

		int childCount = folder.childCount();
		// The nested calls leave this childIds unchanged, because each child's parent is marked
		// deleting, so the indexes stay valid through the loop.
		for (int i = 0; i < childCount; i++) {
			deleteChildById(((Integer) folder.childIds.elementAt(i))
					.intValue());
		}

		Folder parentFolder;
		// Precondition: folder.parent is set. The parent's record is rewritten only when the
		// parent itself is not being deleted.
		if (!(parentFolder = folder.parent).deleting) {
			// Only the first matching id is removed.
			for (int i = 0; i < parentFolder.childCount(); i++) {
				int childId;
				if ((childId = ((Integer) parentFolder.childIds.elementAt(i)).intValue()) != folder.id)
					continue;
				parentFolder.childIds.removeElementAt(i);
				break;
			}

			parentFolder.save();
		}

		store.deleteRecord(0, 0, folder.storeId, false);
		folders.removeElement(folder);

		// The listeners notified are those of the folder deleteChild was called on, not those of
		// the removed folder.
		notifyFolderDeleted(folder.id);

	}
	/**
	 * Rewrites this folder's record at storeId; the parent's listeners are told, not this folder's
	 * own listeners.
	 */
	public final void save() throws AlertException {
		byte[] data = serialize();
		store.writeRecord(0, 0, storeId, false, data);
		
		if (null != this.parent) { 
			this.parent.notifyFolderChanged(this.id);
		}
	}
	public final int childCount() {
		if (childIds == null)
			return 0;
		else
			return childIds.size();
	}
	/**
	 * Returns the folder only if id is among this folder's child ids; otherwise returns null.
	 */
	public final Folder getChildById(int id) throws AlertException {
		int i = childCount();
		for (int j = 0; j < i; j++) {
			Folder folder = findById(((Integer) childIds.elementAt(j))
					.intValue());
			if (folder != null && folder.id == id)
				return folder;
		}

		return null;
	}
	/**
	 * Matches on the parent reference set by load or addChild, not on childIds, and returns the
	 * first child of that kind in list order.
	 */
	public final Folder findChildByKind(int kind) throws AlertException {
		if (folders != null) {
			int size = folders.size();
			for (int i = 0; i < size; i++) {
				Folder folder;
				if ((folder = (Folder) folders.elementAt(i)).parent == this
						&& folder.kind == kind)
					return folder;
			}
		}
		return null;
	}
	
	/**
	 * Hook for subclasses to load their contents; does nothing here.
	 * @throws AlertException 
	 */
	
	public void refresh() 
		throws AlertException 
	{

	}
	/**
	 * polymorphic populating of contents vector
	 * @throws AlertException 
	 */
	public Vector getContents()
		throws AlertException 
	{
		// A subclass fills contents in refresh(); for a plain Folder, contents is returned as it
		// is and may be null.
		refresh();
		return contents;
	}
	public final int getItemCount() {

		int j = 0;
		try {
			// Returns 0 when the store throws.
			j = store.getRecordCount(kind, storeIndex);
		} catch (AlertException e) {
		}
		return j;
	}
	public final int[] getHeaderIds()
		throws AlertException 
	{
		// Headers and items share kind and storeIndex and differ only in the boolean flag passed
		// to the store.
		return store.getRecordIds(kind, storeIndex, true);
	}
	public final int[] getItemIds()
		throws AlertException 
	{
		return store.getRecordIds(kind, storeIndex, false);
	}
	/**
	 * Listeners get index -1 here; addHeader notifies nobody.
	 */
	public final int addItem(byte[] data)
		throws AlertException 
	{
		int i = store.addRecord(kind, storeIndex, false, data);
		notifyItemAdded(i, -1);
		return i;
	}
	public final int addHeader(byte[] data) throws AlertException {
		refresh();
		return store.addRecord(kind, storeIndex, true, data);
	}
	public final byte[] getItemBytes(int id) throws AlertException {

		return store.readRecord(kind, storeIndex, false, id);
	}
	public final byte[] getHeaderBytes(int id) 
		throws AlertException 
	{
		return store.readRecord(kind, storeIndex, true, id);
	}
	public final void deleteItem(int id) 
		throws AlertException 
	{
		store.deleteRecord(kind, storeIndex, id, false);
		notifyItemDeleted(id);
	}
	public final void deleteAllItems()
		throws AlertException 
	{
		// Unlike deleteItem, this notifies no listener.
		store.deleteAllRecords(kind, storeIndex, false);
	}
	public final void deleteHeader(int id) 
		throws AlertException 
	{

		store.deleteRecord(kind, storeIndex, id, true);
	}
	public final void clearContents() throws AlertException {

		// listed is reset only when a contents list exists.
		store.deleteAllRecords(kind, storeIndex, true);
		if (contents != null) {
			contents.removeAllElements();
			listed = false;
		}

	}
	public final void replaceItem(int id, byte[] data)
		throws AlertException 
	{
		store.writeRecord(kind, storeIndex, id, false, data);
		notifyItemChanged(id);
	}
	public final void replaceHeader(int id, byte[] data)
		throws AlertException 
	{
		store.writeRecord(kind, storeIndex, id, true, data);
	}
	/**
	 * Adding a listener twice has no effect; the notify methods read the list without taking this
	 * lock.
	 */
	public final void addListener(Visto mb) {

		synchronized (listeners) {
			if (!listeners.contains(mb))
				listeners.addElement(mb);
		}
	}

	/*
	 * Shutdown resources
	 */
	public static void shutdown() {

		DataStore.closeAll();
	}

	private static int allocateId() {

		// Post-increment: with the counter at 5, this returns 5 and leaves 6 for the next folder.
		return nextId++;
	}
	/**
	 * Layout: classCode, id, kind, storeIndex, name as UTF, child count, child ids, flags, then
	 * nextId for the root only. A folder named "abc" with 2 children takes 16+5+4+8+4 = 37 bytes.
	 * Returns null if writing fails.
	 */
	public synchronized byte[] serialize() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(
				buffer);
		byte[] bytes = null;
		try {
			out.writeInt(classCode);
			out.writeInt(id);
			out.writeInt(kind);
			out.writeInt(storeIndex);
			out.writeUTF(name);
			int i = childCount();
			out.writeInt(i);

			for (int j = 0; j < i; j++) {
				out.writeInt(((Integer) childIds.elementAt(j))
						.intValue());
			}

			out.writeInt(flags);
			// Only the root appends the counter, so a root named "root" with one child takes
			// 16+6+4+4+4+4 = 38 bytes.
			if (kind == Folder.ROOT_FOLDER)
				out.writeInt(nextId);
	
			out.flush();
			bytes = buffer.toByteArray();

		} catch (Exception e) {	}
			
		return bytes;
	}
	/**
	 * Reads the serialize layout and discards the leading classCode. Returns the bytes consumed, 37
	 * in the example above, or 0 on a short or bad record, which leaves fields partly set.
	 */
	public int deserialize(byte[] data) {

		ByteArrayInputStream input = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(
				input);
		int i = 0;
		try {
			in.readInt();
			id = in.readInt();
			kind = in.readInt();
			storeIndex = in.readInt();
			name = in.readUTF();
			int childCount = in.readInt();
			// childIds is replaced even when the stored count is 0, so any previous list is
			// discarded.
			childIds = new Vector();
			for (int k = 0; k < childCount; k++)
				childIds.addElement(new Integer(in.readInt()));

			flags = in.readInt();
			if (kind == Folder.ROOT_FOLDER)
				nextId = in.readInt();
			// The bytes consumed are the total length minus the bytes still unread, so trailing
			// bytes are not counted.
			i = data.length - in.available();
		} catch (Exception e) {
			
		}
		return i;
	}
	/**
	 * Unknown codes give null, which load() treats as a record to skip.
	 */
	public static Folder createOfType(int classCode) {

		Folder folder;
		switch (classCode) {
		case 1:
			folder = new Folder();
			break;
		case 2:
			folder = new Mailbox();
			break;
		case 3:
			folder = new MailFolder();
			break;
		case 4:
			folder = new ContactRegistry();
			break;
		case 5:
			folder = new EventStore();
			break;
		default:
			folder = null;
			break;
		}

		return folder;
	}
	// lookup a folder by id
	private static Folder findById(int id) {

		if (folders != null) {
			int j = folders.size();
			for (int i = 0; i < j; i++) {
				Folder folder;
				if ((folder = (Folder) folders.elementAt(i)).id == id)
					return folder;
			}

		}
		return null;
	}
	/**
	 * Reads the first four bytes as a big-endian int; a record shorter than that throws, and
	 * load() catches it.
	 */
	private static int readClassCode(byte[] data) throws Exception {

		ByteArrayInputStream input = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(
				input);
		return in.readInt();
	}
	/**
	 * Kind values for the folder tree; load and serialize handle ROOT_FOLDER in a special way.
	 */
	public static final int ROOT_FOLDER = 1;
	public static final int SYSTEM_FOLDER = 2;
	public static final int MAIL_FOLDER = 3;
	public static final int HISTORY_FOLDER = 4;

	/*
	 * run through all listeners and notify them
	 */
	private void notifyFolderChanged(int id) {
		// Listeners are called on the caller's thread, in the order they registered.
		for (int i = 0; i < listeners.size(); i++) {
			Visto listener = (Visto) listeners.elementAt(i);
			listener.folderChanged(this, id);
		}

	}
	private void notifyFolderAdded(int id) {

		for (int i = 0; i < listeners.size(); i++) {
			Visto listener = (Visto) listeners.elementAt(i);
			listener.folderAdded(this, id);
		}

	}
	private void notifyFolderDeleted(int id) {

		for (int i = 0; i < listeners.size(); i++) {
			Visto listener = (Visto) listeners.elementAt(i);
			listener.folderDeleted(this, id);
		}

	}
	public void notifyItemChanged(int id) {

		for (int i = 0; i < listeners.size(); i++) {
			Visto listener = (Visto) listeners.elementAt(i);
			listener.itemChanged(this, id);
		}

	}
	public final void notifyItemAdded(int id, int index) {

		for (int i = 0; i < listeners.size(); i++) {
			Visto listener = (Visto) listeners.elementAt(i);
			listener.itemAdded(this, id, index);
		}

	}
	public void notifyItemDeleted(int id) {

		for (int i = 0; i < listeners.size(); i++) {
			Visto listener = (Visto) listeners.elementAt(i);
			listener.itemDeleted(this, id);
		}

	}

}
