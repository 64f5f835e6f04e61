package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;

/**
 * The contact twin of EventStore (folder kind 8): keeps one Snapshot per phone contact, keyed by
 * the contact's UID, plus a pending list of detached snapshots whose records still await removal.
 * A snapshot holds the UID as uid, the contactChecksum result as checksum, the server or revision id
 * as id, the payload item id as payloadId and its own header record id as headerId.
 */
public final class ContactRegistry extends Folder {
    private Hashtable entries = null;
    private Vector pending = null;
    private volatile boolean loaded = false;

    public ContactRegistry() {
        this.kind = 8;
        this.classCode = 4;
    }

    /**
     * Loads the snapshots at most once until clear(). Every loaded entry starts with seen
     * false, which the sweep in runScheduledSync relies on.
     */
    public final synchronized void refresh() throws AlertException {
        if (this.loaded) {
            return;
        }
        this.loaded = true;
        if (this.entries == null) {
            this.entries = new Hashtable();
        }
        if (this.pending == null) {
            this.pending = new Vector();
        }
        int[] headerIds = this.getHeaderIds();
        for (int i = 0; headerIds != null && i < headerIds.length; ++i) {
            Snapshot snapshot = new Snapshot();
            snapshot.readFrom(this.getHeaderBytes(headerIds[i]));
            snapshot.headerId = headerIds[i];
            if (snapshot.uid.equals("")) {
                this.pending.addElement(snapshot);
            } else {
                snapshot.seen = false;
                this.entries.put(snapshot.uid, snapshot);
            }
        }
    }

    /**
     * Holds the scheduled scan off while the registry is being reset.
     */
    public final void beginUpdate() {
        SyncTimerTask.setSuspended(true);
    }

    public final void endUpdate() {
        SyncTimerTask.setSuspended(false);
    }

    /**
     * Forgets every tracked contact: both item stores and the tables. The phone's contacts stay.
     */
    public final synchronized void clear() throws AlertException {
        this.clearContents();
        this.deleteAllItems();
        if (this.entries != null) {
            this.entries.clear();
        }
        if (this.pending != null) {
            this.pending.removeAllElements();
        }
        this.loaded = false;
    }

    /**
     * The number of tracked contacts, for the Status row; -1 (a blank row) when it cannot be read.
     * Once loaded it is read without the registry's lock, which a scan holds while it waits for
     * the Status list; the Status rows are reloaded once a change is complete.
     */
    public final int contactCount() {
        try {
            if (!this.loaded) {
                this.refresh();
            }
            return this.entries.size();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the snapshot whose server or revision id is id, or null.
     */
    public final synchronized Snapshot findById(int id) throws AlertException {
        this.refresh();
        for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
            Snapshot snapshot = (Snapshot) e.nextElement();
            if (snapshot.id == id) {
                return snapshot;
            }
        }
        return null;
    }

    private Snapshot findByPayloadId(int payloadId) throws AlertException {
        this.refresh();
        for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
            Snapshot snapshot = (Snapshot) e.nextElement();
            if (snapshot.payloadId == payloadId) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * The record stored under the payload item payloadId, with the current values of its phone contact.
     */
    public final synchronized ContactRecord exportRecord(int payloadId) throws AlertException {
        ContactRecord record = new ContactRecord();
        record.setPayload(this.getItemBytes(payloadId));
        Snapshot snapshot = this.findByPayloadId(payloadId);
        record.id = snapshot.id;
        ContactManager manager = ContactManager.getInstance();
        try {
            manager.openContactList();
            manager.readFields(record, manager.findByUid(snapshot.uid));
        } finally {
            manager.closeContactList();
        }
        return record;
    }

    /**
     * A contact the user saved on the phone (from a mail): added to the phone's contacts, tracked
     * under a new revision id and, when send is set, sent to the server as an Add.
     */
    public final synchronized void addContact(ContactRecord record, boolean send) throws AlertException {
        record.id = SyncSettings.nextRevision();
        Snapshot snapshot = this.track(record);
        if (send) {
            try {
                dispatch(record, 0, snapshot);
            } catch (AlertException e) {
                this.forget(snapshot);
                throw e;
            }
        }
    }

    /**
     * A contact from the server (Add): added to the phone's contacts and tracked under its id.
     */
    public final synchronized void store(ContactRecord record) throws AlertException {
        this.track(record);
    }

    /**
     * Creates the phone contact and stores its payload and snapshot. On failure nothing is kept.
     */
    private Snapshot track(ContactRecord record) throws AlertException {
        this.refresh();
        ContactManager manager = ContactManager.getInstance();
        Snapshot snapshot = new Snapshot();
        try {
            manager.openContactList();
            String[] created = manager.createContact(record);
            snapshot.uid = created[0];
            snapshot.checksum = Integer.parseInt(created[1]);
            snapshot.id = record.id;
            try {
                snapshot.payloadId = this.addItem(record.getPayload());
                snapshot.headerId = this.addHeader(snapshot.toBytes());
            } catch (AlertException e) {
                manager.deleteContact(snapshot.uid);
                throw e;
            }
        } finally {
            manager.closeContactList();
        }
        Snapshot previous = (Snapshot) this.entries.put(snapshot.uid, snapshot);
        if (previous != null) {
            previous.uid = "";
            this.pending.addElement(previous);
            this.replaceHeader(previous.headerId, previous.toBytes());
        }
        StatusScreen.getInstance().reload();
        return snapshot;
    }

    /**
     * Drops the phone contact and both items of a snapshot that could not be announced.
     */
    private void forget(Snapshot snapshot) throws AlertException {
        ContactManager manager = ContactManager.getInstance();
        try {
            manager.openContactList();
            manager.deleteContact(snapshot.uid);
        } finally {
            manager.closeContactList();
        }
        this.deleteItem(snapshot.payloadId);
        this.deleteHeader(snapshot.headerId);
        this.entries.remove(snapshot.uid);
        StatusScreen.getInstance().reload();
    }

    /**
     * A server Update: the phone contact takes the record's values and the new checksum is kept.
     */
    public final synchronized void update(ContactRecord record) throws AlertException {
        Snapshot snapshot = this.findById(record.id);
        ContactManager manager = ContactManager.getInstance();
        try {
            manager.openContactList();
            snapshot.checksum = manager.updateContact(snapshot.uid, record);
        } finally {
            manager.closeContactList();
        }
        this.replaceHeader(snapshot.headerId, snapshot.toBytes());
        this.replaceItem(snapshot.payloadId, record.getPayload());
    }

    /**
     * A server Delete: the phone contact and the tracking go.
     */
    public final synchronized void delete(ContactRecord record) throws AlertException {
        Snapshot snapshot = this.findById(record.id);
        this.forget(snapshot);
    }

    /**
     * command carries the action (0 add, 1 update, 2 delete), payloadId the payload item id and
     * itemId the server or revision id, as EventStore's requests do, on channel 3.
     */
    private static void dispatch(ContactRecord record, int action, Snapshot snapshot) throws AlertException {
        SyncRequest state = new SyncRequest();
        state.command = action;
        state.payloadId = snapshot.payloadId;
        state.channel = 3;
        state.itemId = snapshot.id;
        RequestQueue.getInstance().enqueue(state);
        SyncEngine.deliverRequest(state, record);
    }

    /**
     * The scheduled scan: compares the phone's contacts with the snapshots as a mark and sweep and
     * sends an Add for each new contact, an Update for each changed one and a Delete for each one
     * gone. The sync timer stays suspended throughout.
     */
    public final synchronized void runScheduledSync() throws AlertException {
        SyncTimerTask.setSuspended(true);
        ContactManager manager = ContactManager.getInstance();
        try {
            this.refresh();
            manager.openContactList();
            Enumeration contacts = PimStore.contactItems();
            while (contacts.hasMoreElements()) {
                Contact contact = (Contact) contacts.nextElement();
                String uid = ContactManager.getUid(contact);
                Snapshot snapshot = (Snapshot) this.entries.get(uid);
                if (snapshot == null) {
                    this.insertContact(contact);
                } else {
                    snapshot.seen = true;
                    int checksum = manager.contactChecksum(contact);
                    if (checksum != snapshot.checksum) {
                        snapshot.checksum = checksum;
                        this.updateContact(contact, snapshot);
                    }
                }
            }

            // Remove the entries whose contacts were not seen
            Vector gone = new Vector();
            for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
                Snapshot snapshot = (Snapshot) e.nextElement();
                if (!snapshot.seen) {
                    gone.addElement(snapshot);
                } else {
                    snapshot.seen = false;
                }
            }
            for (int i = 0; i < gone.size(); i++) {
                this.removeEntry((Snapshot) gone.elementAt(i));
            }
            while (this.pending.size() > 0) {
                this.removeEntry((Snapshot) this.pending.elementAt(0));
                this.pending.removeElementAt(0);
            }
        } catch (Exception exception) {
            for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
                ((Snapshot) e.nextElement()).seen = false;
            }
            throw new AlertException(901, exception.getMessage());
        } finally {
            SyncTimerTask.setSuspended(false);
            manager.closeContactList();
        }
        StatusScreen.getInstance().reload();
    }

    private void insertContact(Contact contact) throws AlertException {
        ContactManager manager = ContactManager.getInstance();
        ContactRecord record = new ContactRecord();
        manager.readFields(record, contact);
        record.id = SyncSettings.nextRevision();

        Snapshot snapshot = new Snapshot();
        snapshot.uid = ContactManager.getUid(contact);
        snapshot.checksum = manager.contactChecksum(contact);
        snapshot.id = record.id;
        snapshot.payloadId = this.addItem(record.getPayload());
        snapshot.headerId = this.addHeader(snapshot.toBytes());
        this.entries.put(snapshot.uid, snapshot);
        try {
            dispatch(record, 0, snapshot);
        } catch (AlertException e) {
            this.deleteHeader(snapshot.headerId);
            this.deleteItem(snapshot.payloadId);
            this.entries.remove(snapshot.uid);
            throw e;
        }
    }

    private void updateContact(Contact contact, Snapshot snapshot) throws AlertException {
        ContactRecord record = new ContactRecord();
        ContactManager.getInstance().readFields(record, contact);
        record.id = snapshot.id;
        dispatch(record, 1, snapshot);
        this.replaceHeader(snapshot.headerId, snapshot.toBytes());
        this.replaceItem(snapshot.payloadId, record.getPayload());
    }

    private void removeEntry(Snapshot snapshot) throws AlertException {
        ContactRecord record = new ContactRecord();
        record.id = snapshot.id;
        dispatch(record, 2, snapshot);
        this.deleteItem(snapshot.payloadId);
        this.deleteHeader(snapshot.headerId);
        this.entries.remove(snapshot.uid);
    }
}
