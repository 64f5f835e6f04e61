package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A mailbox (account) under the root folder. kind is the entry type: 5 ISP, 6 primary or
 * corporate, 10 premium. Its MailFolder children hold the mail. The record is Folder's layout
 * followed by the mailbox fields.
 */
public class Mailbox extends Folder {

	/** the server's mailbox id; Folder.id is the local tree id */
	public int mailboxId;
	/** the mailbox's own address */
	public String emailAddress = "";
	public String host = "";
	public String account = "";
	public String options = "";
	/** the mail channel of the mailbox (2 primary, 6 ISP), -1 for none */
	public int channel = -1;
	/** setup state: 0 ready, 21 pending, 22, 41 password needed */
	public int state;
	public String token = "";
	private String password = "";
	/** PID of the ISP, naming its icon */
	public String imageName = "";
	public int icon;
	public boolean syncsContacts;
	public boolean syncsCalendar;

	public Mailbox() {
		classCode = 2;
	}

	public Mailbox(int mailboxId, int type, String name) {
		super(type, mailboxId, name);
		classCode = 2;
		this.mailboxId = mailboxId;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	/**
	 * Rewrites the record and tells the listeners.
	 */
	public final void persist() throws AlertException {
		save();
	}

	public synchronized byte[] serialize() {
		byte[] head = super.serialize();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bos);
		try {
			ds.write(head);
			ds.writeInt(mailboxId);
			ds.writeUTF(emailAddress);
			ds.writeUTF(host);
			ds.writeUTF(account);
			ds.writeUTF(options);
			ds.writeInt(channel);
			ds.writeInt(state);
			ds.writeUTF(token);
			ds.writeUTF(password);
			ds.writeUTF(imageName);
			ds.writeInt(icon);
			ds.writeBoolean(syncsContacts);
			ds.writeBoolean(syncsCalendar);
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
			mailboxId = ds.readInt();
			emailAddress = ds.readUTF();
			host = ds.readUTF();
			account = ds.readUTF();
			options = ds.readUTF();
			channel = ds.readInt();
			state = ds.readInt();
			token = ds.readUTF();
			password = ds.readUTF();
			imageName = ds.readUTF();
			icon = ds.readInt();
			syncsContacts = ds.readBoolean();
			syncsCalendar = ds.readBoolean();
			used = ai.length - ds.available();
		} catch (Exception e) {
		}
		return used;
	}
}
