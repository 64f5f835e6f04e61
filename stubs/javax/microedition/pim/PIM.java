/*
 * Stand-in for JSR-75's javax.microedition.pim.PIM, which MicroEmulator does not ship: the entry
 * point that opens the device's contact and event lists. The lists keep their items in memory and
 * in files under ~/.microemulator/pim/, so they persist between runs as RMS does (see ItemFile).
 */
package javax.microedition.pim;

public abstract class PIM
{
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;

    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM()
    {
    }

    public static synchronized PIM getInstance()
    {
        if (instance == null) {
            instance = new PIM() { };
        }
        return instance;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException
    {
        if (mode < READ_ONLY || mode > READ_WRITE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        if (pimListType == CONTACT_LIST) {
            return new ContactList(ItemFile.get("contacts"), mode);
        }
        if (pimListType == EVENT_LIST) {
            return new EventList(ItemFile.get("events"), mode);
        }
        throw new PIMException("list type " + pimListType + " is not available");
    }
}
