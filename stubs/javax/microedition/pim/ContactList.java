/*
 * Stand-in for JSR-75's javax.microedition.pim.ContactList, which MicroEmulator does not ship: the
 * device's contacts, with the fields ADDR (7 parts), BIRTHDAY, EMAIL, FORMATTED_NAME, NAME
 * (5 parts), NOTE, ORG, REVISION, TEL, TITLE, UID and URL.
 */
package javax.microedition.pim;

public class ContactList extends PIMList
{
    private static final int PLACES = Contact.ATTR_HOME | Contact.ATTR_WORK;
    private static final int PHONES = Contact.ATTR_FAX | Contact.ATTR_HOME | Contact.ATTR_MOBILE
        | Contact.ATTR_OTHER | Contact.ATTR_PAGER | Contact.ATTR_PREFERRED | Contact.ATTR_WORK;

    ContactList(ItemFile file, int mode)
    {
        super(file, mode);
    }

    int fieldType(int field)
    {
        switch (field) {
        case Contact.ADDR:
        case Contact.NAME:
            return STRING_ARRAY;
        case Contact.BIRTHDAY:
        case Contact.REVISION:
            return DATE;
        case Contact.EMAIL:
        case Contact.FORMATTED_NAME:
        case Contact.NOTE:
        case Contact.ORG:
        case Contact.TEL:
        case Contact.TITLE:
        case Contact.UID:
        case Contact.URL:
            return STRING;
        default:
            return -1;
        }
    }

    int attributeBits(int field)
    {
        switch (field) {
        case Contact.ADDR:
        case Contact.EMAIL:
        case Contact.URL:
            return PLACES;
        case Contact.TEL:
            return PHONES;
        default:
            return 0;
        }
    }

    PIMItem newItem()
    {
        return new Contact(this);
    }

    public int stringArraySize(int stringArrayField)
    {
        if (stringArrayField == Contact.NAME) {
            return 5;
        }
        if (stringArrayField == Contact.ADDR) {
            return 7;
        }
        throw new IllegalArgumentException("not a string array field: " + stringArrayField);
    }

    public Contact createContact()
    {
        return new Contact(this);
    }

    /** Removes the committed contact with the same UID; one never committed is left alone. */
    public void removeContact(Contact contact) throws PIMException
    {
        checkOpen();
        file.remove(contact);
    }
}
