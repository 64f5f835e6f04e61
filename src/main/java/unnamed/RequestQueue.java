package unnamed;

import java.util.Vector;

/**
 * The queue of outgoing requests (sends, flag changes, deletes, body and attachment fetches,
 * calendar and contact changes). A request stays here from enqueue until the server's Ack
 * completes it, so it can be sent again after a reconnect.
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
     * Gives the request a new id in requestId and keeps it until complete or remove.
     */
    public final synchronized void enqueue(SyncRequest request)
    {
        request.requestId = ++lastId;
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
            SyncRequest request = (SyncRequest) requests.elementAt(i);
            if (request.channel == channel
                    || (request.channel >= 0 && request.channel < SyncEngine.channels.length
                        && SyncEngine.channels[request.channel] != null
                        && SyncEngine.channels[request.channel].wakeChannel == channel))
            {
                pending.addElement(request);
            }
        }
        return pending;
    }

    public final synchronized void remove(SyncRequest request)
    {
        requests.removeElement(request);
    }

    public final synchronized SyncRequest findById(int id)
    {
        for (int i = 0; i < requests.size(); i++)
        {
            SyncRequest request = (SyncRequest) requests.elementAt(i);
            if (request.requestId == id)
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
        SyncRequest request = findById(id);
        if (request != null)
        {
            requests.removeElement(request);
        }
    }
}
