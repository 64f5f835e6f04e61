package unnamed;

/**
 * A server reply status with the request it answers, sent by SyncEngine under eventRequestFailed.
 */
public final class Response {
    public int status;
    public Object payload;

    public Response(int status, Object payload) {
        this.status = status;
        this.payload = payload;
    }
}
