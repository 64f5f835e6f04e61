package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Event;

/**
 * Keeps one Snapshot per PIM event, keyed by the event's uid, plus a pending list of snapshots
 * with an empty uid whose records still await removal. Each snapshot ties its event to two
 * stored items: payloadId holds the payload item id and headerId the snapshot's header record id.
 */
public final class EventStore extends Folder {
    private Hashtable entries = null;
    private Vector pending = null;
    public int occurrenceCount = 0;

    public EventStore() {
        this.kind = 9;
        this.classCode = 5;
    }

    /**
     * Loads at most once until invalidate(); later calls return at once. Every loaded entry starts
     * with seen false, which the sweep in runScheduledSync relies on.
     */
    public final synchronized void refresh() throws AlertException {
        if (this.listed) {
            return;
        } else {
            this.listed = true;
            if (this.entries == null) {
                this.entries = new Hashtable();
            }

            if (this.pending == null) {
                this.pending = new Vector();
            }

            int[] headerIds = this.getHeaderIds();
            int count = 0;
            if (headerIds != null) {
                count = headerIds.length;
            }

            for (int i = 0; i < count; ++i) {
                Snapshot snapshot = new Snapshot();
                snapshot.readFrom(this.getHeaderBytes(headerIds[i]));
                snapshot.headerId = headerIds[i];
                // An empty uid marks a snapshot detached from its event (see store), so it goes
                // to pending for runScheduledSync to remove. With duplicate uids, the later item
                // replaces the earlier one in entries.
                if (snapshot.uid.equals("")) {
                    this.pending.addElement(snapshot);
                } else {
                    snapshot.seen = false;
                    this.entries.put(snapshot.uid, snapshot);
                }
            }

        }
    }

    /**
     * entries and pending are cleared. The next call reloads both from the stored items.
     */
    public final void invalidate() {
        if (this.entries != null) {
            this.entries.clear();
        }

        if (this.pending != null) {
            this.pending.removeAllElements();
        }

        this.listed = false;
    }

    /**
     * Holds the scheduled scan off while the store is being reset.
     */
    public final void beginUpdate() {
        SyncTimerTask.setSuspended(true);
    }

    public final void endUpdate() {
        SyncTimerTask.setSuspended(false);
    }

    /**
     * Forgets every tracked event, as ContactRegistry.clear does: both item stores, the table and
     * the pending list. The phone's events stay.
     */
    public final synchronized void clear() throws AlertException {
        this.clearContents();
        this.deleteAllItems();
        this.invalidate();
        if (this.pending != null) {
            this.pending.removeAllElements();
        }
    }

    /**
     * Linear scan matching the revision id held in id; returns null when none matches.
     */
    public final Snapshot findById(int id) throws AlertException {
        this.refresh();
        Enumeration enumeration = this.entries.elements();

        Snapshot snapshot;
        do {
            if (!enumeration.hasMoreElements()) {
                return null;
            }

            snapshot = (Snapshot) enumeration.nextElement();
        } while (snapshot.id != id);

        return snapshot;
    }

    /**
     * Finds the snapshot whose payload item id equals payloadId; returns null when none does.
     */
    private Snapshot findByPayloadId(int payloadId) throws AlertException {
        this.refresh();
        Enumeration enumeration = this.entries.elements();

        Snapshot snapshot;
        do {
            if (!enumeration.hasMoreElements()) {
                return null;
            }

            snapshot = (Snapshot) enumeration.nextElement();
        } while (snapshot.payloadId != payloadId);

        return snapshot;
    }

    /**
     * payloadId is the payload item id, so the snapshot is found by its payloadId field.
     */
    public final synchronized EventData exportRecord(int payloadId) throws AlertException {
        EventData data = new EventData();
        data.setPayload(this.getItemBytes(payloadId));
        Snapshot snapshot = this.findByPayloadId(payloadId);
        data.id = snapshot.id;

        // Read the fields of the matching PIM event
        PimEventHelper helper = PimEventHelper.getInstance();
        try {
            helper.openEventList();
            Event event = helper.findEvent(snapshot.uid);
            helper.readFields(data, event);
        } finally {
            helper.closeEventList();
        }

        return data;
    }

    public final synchronized void store(EventData data) throws AlertException {
        PimEventHelper helper = PimEventHelper.getInstance();
        helper.openEventList();

        String[] createResult;
        try {
            createResult = helper.createEvent(data);
        } catch (AlertException e) {
            helper.closeEventList();
            throw e;
        }

        // Index 0 is a success flag, 1 the new event's uid, 2 its checksum and 3 an amount added
        // to occurrenceCount.
        if ("false".equalsIgnoreCase(createResult[0])) {
            helper.closeEventList();
            throw new AlertException(901);
        }

        Snapshot snapshot = new Snapshot();
        snapshot.id = data.id;
        snapshot.uid = createResult[1];
        snapshot.checksum = Integer.parseInt(createResult[2]);
        this.occurrenceCount += Integer.parseInt(createResult[3]);

        // Each later failure undoes the earlier steps: it deletes the created PIM event and ends
        // the helper session before rethrowing.
        try {
            this.refresh();
            snapshot.payloadId = this.addItem(data.getPayload());
        } catch (AlertException e) {
            // Roll back the created PIM event
            helper.deleteEvent(snapshot.uid);
            helper.closeEventList();
            throw e;
        }

        Snapshot previous = null;
        try {
            // A previous entry with the same uid is displaced. It is detached by clearing its
            // uid and queued in pending, so runScheduledSync removes its records.
            previous = (Snapshot) this.entries.put(snapshot.uid, snapshot);
            snapshot.headerId = this.addHeader(snapshot.toBytes());
        } catch (AlertException e) {
            // Roll back the created PIM event
            helper.deleteEvent(snapshot.uid);
            helper.closeEventList();
            this.entries.remove(snapshot.uid);
            if (previous != null) {
                this.entries.put(snapshot.uid, previous);
            }
            this.deleteItem(snapshot.payloadId);
            throw e;
        }

        if (previous != null) {
            previous.uid = "";
            this.pending.addElement(previous);

            try {
                this.replaceHeader(previous.headerId, previous.toBytes());
            } catch (AlertException e) {
                this.pending.removeElement(previous);
                // Roll back the created PIM event
                helper.deleteEvent(snapshot.uid);
                helper.closeEventList();
                this.deleteItem(snapshot.payloadId);
                this.entries.remove(snapshot.uid);
                this.deleteHeader(snapshot.headerId);
                throw e;
            }
        }

        helper.closeEventList();
    }

    /**
     * Tracks an event found on the device with a fresh revision id. It stores the payload item,
     * then the snapshot item, then announces the event as action 0. If the dispatch fails, both
     * items and the entry are dropped.
     */
    private void insertEvent(Event event) throws AlertException {
        PimEventHelper helper = PimEventHelper.getInstance();

        EventData data = new EventData();
        helper.readFields(data, event);
        data.id = SyncSettings.nextRevision();

        Snapshot snapshot = new Snapshot();
        snapshot.uid = PimEventHelper.getUid(event);
        snapshot.checksum = helper.eventChecksum(event);
        snapshot.id = data.id;
        snapshot.payloadId = this.addItem(data.getPayload());
        snapshot.headerId = this.addHeader(snapshot.toBytes());
        this.entries.put(snapshot.uid, snapshot);

        try {
            EventStore.dispatch(data, 0, snapshot);
        } catch (AlertException e) {
            this.deleteHeader(snapshot.headerId);
            this.deleteItem(snapshot.payloadId);
            this.entries.remove(snapshot.uid);
            throw e;
        }
    }

    /**
     * The event is written first; the snapshot with its new checksum and the payload are stored
     * only after that succeeds.
     */
    public final synchronized void update(EventData data) throws AlertException {
        Snapshot snapshot = this.findById(data.id);

        // Update the PIM event and keep its new checksum
        PimEventHelper helper = PimEventHelper.getInstance();
        try {
            helper.openEventList();
            snapshot.checksum = helper.updateEvent(snapshot.uid, data);
        } finally {
            helper.closeEventList();
        }

        this.replaceHeader(snapshot.headerId, snapshot.toBytes());
        this.replaceItem(snapshot.payloadId, data.getPayload());
    }

    /**
     * The caller has already set the new checksum on snapshot. It is saved only after the update
     * is dispatched.
     */
    private void updateEvent(Event event, Snapshot snapshot) throws AlertException {
        EventData data = new EventData();
        PimEventHelper helper = PimEventHelper.getInstance();
        helper.readFields(data, event);
        data.id = snapshot.id;

        dispatch(data, 1, snapshot);

        this.replaceHeader(snapshot.headerId, snapshot.toBytes());
    }

    public final synchronized void delete(EventData data) throws AlertException {
        this.refresh();
        Snapshot snapshot = this.findById(data.id);

        // Delete the PIM event
        PimEventHelper helper = PimEventHelper.getInstance();
        try {
            helper.openEventList();
            // The count returned by the delete is taken off occurrenceCount, which store raised when the
            // event was created.
            this.occurrenceCount -= helper.deleteEvent(snapshot.uid);
        } finally {
            helper.closeEventList();
        }

        this.deleteItem(snapshot.payloadId);
        this.deleteHeader(snapshot.headerId);
        this.entries.remove(snapshot.uid);
    }

    /**
     * Announces the deletion as action 2 before dropping both items and the entry.
     */
    private void removeEntry(Snapshot snapshot) throws AlertException {
        EventData data = new EventData();
        data.id = snapshot.id;

        dispatch(data, 2, snapshot);

        this.deleteItem(snapshot.payloadId);
        this.deleteHeader(snapshot.headerId);
        this.entries.remove(snapshot.uid);
    }

    /**
     * command carries the action (0 insert, 1 update, 2 delete, as the callers use it), payloadId the
     * payload item id, and itemId the revision id. The request is enqueued before it is
     * delivered.
     */
    private static void dispatch(EventData data, int action,
                                 Snapshot snapshot) throws AlertException {
        SyncRequest state = new SyncRequest();
        state.command = action;
        state.payloadId = snapshot.payloadId;
        state.channel = 4;
        state.itemId = snapshot.id;
        RequestQueue.getInstance().enqueue(state);
        SyncEngine.deliverRequest(state, data);
    }

    /**
     * Reconciles the stored entries with the device's events as a mark and sweep. The sync timer
     * stays suspended throughout.
     */
    public final synchronized void runScheduledSync() throws AlertException {
        SyncTimerTask.setSuspended(true);

        PimEventHelper helper = PimEventHelper.getInstance();

        try {
            this.refresh();
            helper.openEventList();

            int occurrences = 0;

            // Iterate over all events
            Enumeration events = PimEventHelper.eventItems();
            while (events.hasMoreElements()) {
                Event event = (Event) events.nextElement();
                String uid = PimEventHelper.getUid(event);

                occurrences += helper.countOccurrences(event);

                if (!this.entries.containsKey(uid)) {
                    System.out.println("------------------- Does not contain uid " + uid);
                    this.insertEvent(event);
                } else {
                    Snapshot snapshot = (Snapshot) this.entries.get(uid);

                    // Events lacking a START or END value are deleted
                    if (event.countValues(Event.START) == 0
                            || event.countValues(Event.END) == 0) {
                        helper.deleteEvent(uid);
                    } else {
                        snapshot.seen = true;
                        int checksum = helper.eventChecksum(event);

                        if (checksum != snapshot.checksum) {
                            snapshot.checksum = checksum;
                            this.updateEvent(event, snapshot);
                        }
                    }
                }
            }

            // occurrenceCount becomes the total occurrence count of all listed events, replacing the
            // adjustments made by store and delete.
            this.occurrenceCount = occurrences;

            // Remove entries whose events were not seen
            for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
                Snapshot snapshot = (Snapshot) e.nextElement();
                if (!snapshot.seen) {
                    this.removeEntry(snapshot);
                } else {
                    snapshot.seen = false;
                }
            }

            // And finally delete untracked pending events
            int pendingSize = this.pending.size();

            // The count is fixed before the loop and element 0 is taken each time, since each pass
            // shrinks the vector.
            for (int i = 0; i < pendingSize; ++i) {
                this.removeEntry((Snapshot) this.pending.elementAt(0));
                this.pending.removeElementAt(0);
            }

        } catch (Exception exception) {
            // On any failure all marks are cleared so a later run does not keep marks from this
            // partial pass. The error is rethrown with code 901.
            for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
                Snapshot snapshot = (Snapshot) e.nextElement();
                snapshot.seen = false;
            }

            throw new AlertException(901, exception.getMessage());
        } finally {
            SyncTimerTask.setSuspended(false);
            helper.closeEventList();
        }

        // Reached only when the reconciliation succeeded.
        ConfigManager.recordLastPoll();
        StatusScreen.getInstance().reload();
    }
}
