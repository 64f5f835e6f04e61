package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A mail folder under a Mailbox. storeIndex is its key: the server folder id for server folders,
 * a nextRevision value for the local "o", "s" and "d" folders. Each message is one record in the
 * item store (flag false) and one MessageHeader in the second store (flag true); the header's
 * messageId is the item id and its messageRecordId the message record id.
 */
public class MailFolder extends Folder {

	/** folder letter: "i" inbox, "o" outbox, "s" sent, "d" drafts, "u" other */
	public String type = "";
	/** the owning mailbox's server id */
	public int mailboxId;
	/** the mail channel, 0 when taken from the mailbox's inbox */
	public int channel;
	public String serverId = "";
	public String email = "";
	public int state;
	public int unreadCount;
	public Mailbox owner;

	/** item id to {message record id, header record id}, built on first use */
	private Hashtable index = null;

	public MailFolder() {
		classCode = 3;
	}

	public MailFolder(int storeIndex, String name) {
		super(Folder.MAIL_FOLDER, storeIndex, name);
		classCode = 3;
	}

	private synchronized Hashtable index() throws AlertException {
		if (index == null) {
			Hashtable h = new Hashtable();
			int n = 0;
			int[] ids = getHeaderIds();
			for (int i = 0; ids != null && i < ids.length; i++) {
				MessageHeader r = new MessageHeader(ids[i], getHeaderBytes(ids[i]));
				h.put(new Integer(r.messageId), new int[] { r.messageRecordId, ids[i] });
				if (!r.hasFlag((byte) 1))
					n++;
			}
			index = h;
			unreadCount = n;
		}
		return index;
	}

	public final boolean contains(int itemId) throws AlertException {
		return index().containsKey(new Integer(itemId));
	}

	/**
	 * Returns the headers, newest first.
	 */
	public final synchronized Vector loadMessages() throws AlertException {
		Vector v = new Vector();
		int n = 0;
		int[] ids = getHeaderIds();
		for (int i = 0; ids != null && i < ids.length; i++) {
			MessageHeader r = new MessageHeader(ids[i], getHeaderBytes(ids[i]));
			if (!r.hasFlag((byte) 1))
				n++;
			int j = 0;
			while (j < v.size() && ((MessageHeader) v.elementAt(j)).timestamp >= r.timestamp)
				j++;
			v.insertElementAt(r, j);
		}
		unreadCount = n;
		return v;
	}

	public final synchronized MailMessage findMessageById(int itemId) throws AlertException {
		int[] ids = (int[]) index().get(new Integer(itemId));
		if (ids == null)
			return null;
		return MailMessage.fromBytes(getItemBytes(ids[0]));
	}

	/**
	 * Writes the message and its header without telling the listeners. Returns true when the
	 * message was new to this folder.
	 */
	final synchronized boolean putMessage(MailMessage m) throws AlertException {
		m.folderId = storeIndex;
		byte[] data = m.toBytes();
		MessageHeader header = m.toHeader();
		int[] ids = (int[]) index().get(new Integer(m.id));
		if (ids != null) {
			store.writeRecord(kind, storeIndex, ids[0], false, data);
			header.messageRecordId = ids[0];
			replaceHeader(ids[1], header.toBytes());
			refreshStatus();
			return false;
		}
		int rec = store.addRecord(kind, storeIndex, false, data);
		header.messageRecordId = rec;
		int hdr = store.addRecord(kind, storeIndex, true, header.toBytes());
		index.put(new Integer(m.id), new int[] { rec, hdr });
		refreshStatus();
		return true;
	}

	/**
	 * Removes the message and its header without telling the listeners.
	 */
	final synchronized boolean removeMessage(int itemId) throws AlertException {
		int[] ids = (int[]) index().remove(new Integer(itemId));
		if (ids == null)
			return false;
		store.deleteRecord(kind, storeIndex, ids[0], false);
		deleteHeader(ids[1]);
		refreshStatus();
		return true;
	}

	/**
	 * Takes the message out of this folder, as when a draft moves to another mailbox.
	 */
	public final void detachMessage(int itemId) throws AlertException {
		if (removeMessage(itemId))
			notifyItemDeleted(itemId);
	}

	/**
	 * Recounts the unread messages.
	 */
	public final synchronized void refreshStatus() throws AlertException {
		int n = 0;
		int[] ids = getHeaderIds();
		for (int i = 0; ids != null && i < ids.length; i++) {
			MessageHeader r = new MessageHeader(ids[i], getHeaderBytes(ids[i]));
			if (!r.hasFlag((byte) 1))
				n++;
		}
		unreadCount = n;
	}

	/**
	 * Item ids of the messages held.
	 */
	final synchronized Vector itemIds() throws AlertException {
		Vector v = new Vector();
		for (Enumeration e = index().keys(); e.hasMoreElements();)
			v.addElement(e.nextElement());
		return v;
	}

	public synchronized byte[] serialize() {
		byte[] head = super.serialize();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bos);
		try {
			ds.write(head);
			ds.writeUTF(type);
			ds.writeInt(mailboxId);
			ds.writeInt(channel);
			ds.writeUTF(serverId);
			ds.writeUTF(email);
			ds.writeInt(state);
			ds.flush();
		} catch (Exception e) {
			return null;
		}
		return bos.toByteArray();
	}

	public int deserialize(byte[] ai) {
		int used = super.deserialize(ai);
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(ai, used, ai.length - used));
		try {
			type = ds.readUTF();
			mailboxId = ds.readInt();
			channel = ds.readInt();
			serverId = ds.readUTF();
			email = ds.readUTF();
			state = ds.readInt();
			used = ai.length - ds.available();
		} catch (Exception e) {
		}
		return used;
	}
}
