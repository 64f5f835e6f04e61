package unnamed;

/**
 * One entry of an ErrorState's DataSourceStatus block: a slot, the mailbox id it concerns (-1 for
 * every row of the slot), a status code (-1 is skipped) and the server's text.
 */
public final class DataSourceStatus
{
    public int channel;
    public int itemId;
    public int status;
    public String detail;

    public DataSourceStatus(int channel, int itemId, int status, String detail)
    {
        this.channel = channel;
        this.itemId = itemId;
        this.status = status;
        this.detail = detail;
    }
}
