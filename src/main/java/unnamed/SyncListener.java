/*
 * Receives sync events as an untyped source and event payload.
 */
package unnamed;

public interface SyncListener {

    public abstract void handleSyncEvent(Object source, Object eventData);

}
