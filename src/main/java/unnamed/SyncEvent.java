package unnamed;

/**
 * A state change of one sync channel, sent by SyncEngine under eventStateChanged.
 */
public final class SyncEvent {
    /** channel id; 0 is the connection itself */
    public int channel;
    /** new state of the channel */
    public int state;
    /** status code that goes with the state */
    public int code;

    public SyncEvent(int channel, int state, int code) {
        this.channel = channel;
        this.state = state;
        this.code = code;
    }
}
