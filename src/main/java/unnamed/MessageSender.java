package unnamed;

import java.util.Hashtable;

/**
 * The outbound path: writes each message as a frame through SocketClient and remembers, for the
 * messages that await a reply, which request a command id belongs to.
 */
public final class MessageSender
{
    private static MessageSender instance;
    /** CmdId -> request id (Integer) of the messages awaiting a reply in this session */
    private static Hashtable awaiting = new Hashtable();

    private MessageSender()
    {
    }

    public static synchronized MessageSender getInstance()
    {
        if (instance == null)
        {
            instance = new MessageSender();
        }
        return instance;
    }

    /**
     * Sends payload on the slot. requestId is the queued request the message carries (-1 for
     * none); attachmentId and itemId are kept with it only by the request itself. When the frame is
     * written and attached is given, attached is posted to the engine's listeners.
     */
    public final void sendMessage(byte frameVersion, byte channel, int entryId, byte[] payload,
                                   int requestId, int attachmentId, int itemId, String cmdId,
                                   boolean awaitReply, Object attached)
    {
        if (awaitReply && cmdId != null)
        {
            awaiting.put(cmdId, new Integer(requestId));
        }
        boolean sent = SocketClient.getInstance().send(frameVersion, channel, entryId, payload);
        if (!sent && awaitReply && cmdId != null)
        {
            awaiting.remove(cmdId);
        }
        if (sent && attached != null)
        {
            SyncEngine.postSent(attached);
        }
    }

    /**
     * The server answered the message with the given command id: returns the request id it
     * carried (-1 if unknown) and, when complete is set, completes that request.
     */
    public static int replyReceived(String cmdRef, boolean complete)
    {
        if (cmdRef == null)
        {
            return -1;
        }
        Integer id = (Integer) awaiting.remove(cmdRef);
        if (id == null)
        {
            return -1;
        }
        if (complete && id.intValue() != -1)
        {
            RequestQueue.getInstance().complete(id.intValue());
        }
        return id.intValue();
    }

    /**
     * Forgets the command ids of the last session; their replies can no longer come.
     */
    public static void clearAwaitedReplies()
    {
        awaiting.clear();
    }
}
