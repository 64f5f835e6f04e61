package unnamed;

import com.zenratix.client.Visto;

/**
 * The two steps of a sync session that SyncEngine.run takes: open the socket to the sync server
 * and authenticate, then read frames until the peer closes the connection.
 */
public final class SyncSession
{
    private SyncSession()
    {
    }

    /**
     * Connects to the configured server and port, then sends the Auth command.
     */
    public static void open() throws Exception
    {
        SocketClient.getInstance().connect(Visto.config.server, Visto.config.port);
        SyncEngine.sendAuth();
    }

    /**
     * Receives and dispatches frames until the connection ends.
     */
    public static void receive() throws Exception
    {
        SocketClient.getInstance().receive();
    }
}
