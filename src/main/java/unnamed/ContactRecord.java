package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One contact as ContactManager moves it between the phone's contact list and the sync protocol:
 * the name parts (NAME slots 0 lastName, 1 givenName, 2 additionalName, 3 familyName, 4
 * suffixName), e-mails, web addresses, phone numbers by attribute sum (tel16 mobile, tel512 work,
 * tel8 home, tel4 fax, tel64 pager, tel0 other, and the pairs), three postal addresses (parts 1 to
 * 5: street, locality, region, postal code, country) and the birthday (-1 for none). The overflow
 * flags mark values the phone had no room for. id is the server or revision id.
 */
public final class ContactRecord {

    public int id;
    public String givenName = "";
    public String lastName = "";
    public String familyName = "";
    public String additionalName = "";
    public String suffixName = "";
    public String displayName = "";
    public String org = "";
    public String title = "";
    public String note = "";
    public String email1 = "";
    public String email2 = "";
    public String email3 = "";
    public String url1 = "";
    public String url2 = "";
    public String url3 = "";
    public String tel0 = "";
    public String tel4 = "";
    public String tel8 = "";
    public String tel12 = "";
    public String tel16 = "";
    public String tel24 = "";
    public String tel40 = "";
    public String tel64 = "";
    public String tel512 = "";
    public String tel516 = "";
    public String tel528 = "";
    public String tel544 = "";
    public String workAddr1 = "";
    public String workAddr2 = "";
    public String workAddr3 = "";
    public String workAddr4 = "";
    public String workAddr5 = "";
    public String homeAddr1 = "";
    public String homeAddr2 = "";
    public String homeAddr3 = "";
    public String homeAddr4 = "";
    public String homeAddr5 = "";
    public String busAddr1 = "";
    public String busAddr2 = "";
    public String busAddr3 = "";
    public String busAddr4 = "";
    public String busAddr5 = "";
    public long birthday = -1;

    public boolean email1Overflow;
    public boolean email2Overflow;
    public boolean email3Overflow;
    public boolean url1Overflow;
    public boolean url2Overflow;
    public boolean url3Overflow;
    public boolean tel0Overflow;
    public boolean tel4Overflow;
    public boolean tel8Overflow;
    public boolean tel12Overflow;
    public boolean tel16Overflow;
    public boolean tel24Overflow;
    public boolean tel40Overflow;
    public boolean tel64Overflow;
    public boolean tel512Overflow;
    public boolean tel516Overflow;
    public boolean tel528Overflow;
    public boolean tel544Overflow;
    public boolean workAddrOverflow;
    public boolean homeAddrOverflow;
    public boolean busAddrOverflow;

    /**
     * The names of the text fields, in the order of get and set. ContactSync puts each one on the
     * wire as an element named after it with the first letter upper-cased (GivenName, Tel16, ...).
     */
    public static final String[] FIELD_NAMES = {
        "givenName", "lastName", "familyName", "additionalName", "suffixName", "displayName",
        "org", "title", "note", "email1", "email2", "email3",
        "url1", "url2", "url3", "tel0", "tel4", "tel8",
        "tel12", "tel16", "tel24", "tel40", "tel64", "tel512",
        "tel516", "tel528", "tel544", "workAddr1", "workAddr2", "workAddr3",
        "workAddr4", "workAddr5", "homeAddr1", "homeAddr2", "homeAddr3", "homeAddr4",
        "homeAddr5", "busAddr1", "busAddr2", "busAddr3", "busAddr4", "busAddr5",
    };

    /**
     * A record worth comparing: it has a name or an e-mail address.
     */
    public boolean isValid() {
        return givenName.length() > 0 || lastName.length() > 0 || displayName.length() > 0
            || email1.length() > 0 || email2.length() > 0 || email3.length() > 0;
    }

    /**
     * The text field at index i of FIELD_NAMES.
     */
    public String get(int i) {
        switch (i) {
        case 0: return givenName;
        case 1: return lastName;
        case 2: return familyName;
        case 3: return additionalName;
        case 4: return suffixName;
        case 5: return displayName;
        case 6: return org;
        case 7: return title;
        case 8: return note;
        case 9: return email1;
        case 10: return email2;
        case 11: return email3;
        case 12: return url1;
        case 13: return url2;
        case 14: return url3;
        case 15: return tel0;
        case 16: return tel4;
        case 17: return tel8;
        case 18: return tel12;
        case 19: return tel16;
        case 20: return tel24;
        case 21: return tel40;
        case 22: return tel64;
        case 23: return tel512;
        case 24: return tel516;
        case 25: return tel528;
        case 26: return tel544;
        case 27: return workAddr1;
        case 28: return workAddr2;
        case 29: return workAddr3;
        case 30: return workAddr4;
        case 31: return workAddr5;
        case 32: return homeAddr1;
        case 33: return homeAddr2;
        case 34: return homeAddr3;
        case 35: return homeAddr4;
        case 36: return homeAddr5;
        case 37: return busAddr1;
        case 38: return busAddr2;
        case 39: return busAddr3;
        case 40: return busAddr4;
        case 41: return busAddr5;
        default: return null;
        }
    }

    /**
     * Sets the text field at index i of FIELD_NAMES; null is kept as "".
     */
    public void set(int i, String value) {
        if (value == null) {
            value = "";
        }
        switch (i) {
        case 0: givenName = value; break;
        case 1: lastName = value; break;
        case 2: familyName = value; break;
        case 3: additionalName = value; break;
        case 4: suffixName = value; break;
        case 5: displayName = value; break;
        case 6: org = value; break;
        case 7: title = value; break;
        case 8: note = value; break;
        case 9: email1 = value; break;
        case 10: email2 = value; break;
        case 11: email3 = value; break;
        case 12: url1 = value; break;
        case 13: url2 = value; break;
        case 14: url3 = value; break;
        case 15: tel0 = value; break;
        case 16: tel4 = value; break;
        case 17: tel8 = value; break;
        case 18: tel12 = value; break;
        case 19: tel16 = value; break;
        case 20: tel24 = value; break;
        case 21: tel40 = value; break;
        case 22: tel64 = value; break;
        case 23: tel512 = value; break;
        case 24: tel516 = value; break;
        case 25: tel528 = value; break;
        case 26: tel544 = value; break;
        case 27: workAddr1 = value; break;
        case 28: workAddr2 = value; break;
        case 29: workAddr3 = value; break;
        case 30: workAddr4 = value; break;
        case 31: workAddr5 = value; break;
        case 32: homeAddr1 = value; break;
        case 33: homeAddr2 = value; break;
        case 34: homeAddr3 = value; break;
        case 35: homeAddr4 = value; break;
        case 36: homeAddr5 = value; break;
        case 37: busAddr1 = value; break;
        case 38: busAddr2 = value; break;
        case 39: busAddr3 = value; break;
        case 40: busAddr4 = value; break;
        case 41: busAddr5 = value; break;
        default: break;
        }
    }

    /**
     * Every field but id, which ContactRegistry keeps in the contact's snapshot.
     */
    public byte[] getPayload() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeLong(birthday);
            out.writeInt(FIELD_NAMES.length);
            for (int i = 0; i < FIELD_NAMES.length; i++) {
                out.writeUTF(get(i));
            }
            out.flush();
        } catch (IOException e) {
        }
        return buffer.toByteArray();
    }

    /**
     * Reads what getPayload wrote. On a read error, the fields read so far are kept.
     */
    public void setPayload(byte[] payload) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            birthday = in.readLong();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                set(i, in.readUTF());
            }
        } catch (IOException e) {
        }
    }
}
