package unnamed;

/**
 * Posted on SyncEngine.eventSyncStart when the server reports no mailbox for this account yet.
 */
public final class SyncStartEvent
{
    public SyncStartEvent()
    {
    }
}
