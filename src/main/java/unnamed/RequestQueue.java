package unnamed;

import java.util.Vector;

/**
 * The queue of outgoing requests (sends, flag changes, deletes, body and attachment fetches,
 * calendar and contact changes). A request stays here from enqueue until the server's Ack
 * completes it, so it can be sent again after a reconnect. flags is the slot, size the request id.
 */
public final class RequestQueue
{
    private static RequestQueue instance;
    private Vector requests = new Vector();
    private int lastId = 0;

    private RequestQueue()
    {
    }

    public static synchronized RequestQueue getInstance()
    {
        if (instance == null)
        {
            instance = new RequestQueue();
        }
        return instance;
    }

    /**
     * Gives the request a new id in size and keeps it until complete or remove.
     */
    public final synchronized void enqueue(StateRecord request)
    {
        request.size = ++lastId;
        request.timestamp = System.currentTimeMillis();
        requests.addElement(request);
    }

    /**
     * The requests on the given slot and on the slots tied to the given wake channel, oldest
     * first.
     */
    public final synchronized Vector getPending(byte channel)
    {
        Vector pending = new Vector();
        for (int i = 0; i < requests.size(); i++)
        {
            StateRecord request = (StateRecord) requests.elementAt(i);
            if (request.flags == channel
                    || (request.flags >= 0 && request.flags < SyncEngine.channels.length
                        && SyncEngine.channels[request.flags] != null
                        && SyncEngine.channels[request.flags].wakeChannel == channel))
            {
                pending.addElement(request);
            }
        }
        return pending;
    }

    public final synchronized void remove(StateRecord request)
    {
        requests.removeElement(request);
    }

    public final synchronized StateRecord findById(int id)
    {
        for (int i = 0; i < requests.size(); i++)
        {
            StateRecord request = (StateRecord) requests.elementAt(i);
            if (request.size == id)
            {
                return request;
            }
        }
        return null;
    }

    /**
     * Drops the request with the given id once the server has answered it.
     */
    public final synchronized void complete(int id)
    {
        StateRecord request = findById(id);
        if (request != null)
        {
            requests.removeElement(request);
        }
    }
}
