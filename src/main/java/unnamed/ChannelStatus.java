package unnamed;

/**
 * One entry of a "cn" message: the status row code (0, 1000, 2000, ...) of a wake channel.
 */
public final class ChannelStatus
{
    public int channel;
    public int status;

    public ChannelStatus(int channel, int status)
    {
        this.channel = channel;
        this.status = status;
    }
}
