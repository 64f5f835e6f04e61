/*
 * Stand-in for JSR-75's javax.microedition.pim.Contact, which MicroEmulator does not ship: a
 * contact of the ContactList, with JSR-75's field and attribute numbers.
 */
package javax.microedition.pim;

/**
 * A class here, unlike JSR-75, where Contact is an interface; fields such as PHOTO are left out.
 */
public class Contact extends PIMItem
{
    public static final int ADDR = 100;
    public static final int BIRTHDAY = 101;
    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NOTE = 108;
    public static final int ORG = 109;
    public static final int REVISION = 114;
    public static final int TEL = 115;
    public static final int TITLE = 116;
    public static final int UID = 117;
    public static final int URL = 118;

    public static final int ATTR_FAX = 4;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_OTHER = 32;
    public static final int ATTR_PAGER = 64;
    public static final int ATTR_PREFERRED = 128;
    public static final int ATTR_WORK = 512;

    Contact(PIMList list)
    {
        super(list);
    }

    int uidField()
    {
        return UID;
    }
}
