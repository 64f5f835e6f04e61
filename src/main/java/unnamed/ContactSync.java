package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * The contact twin of CalendarSync, on channel 3: applies the server's contact commands to the
 * contact registry and builds the commands that send the phone's contact changes.
 *
 * On the wire (after the 4 prefix bytes), in the calendar's envelope:
 * <pre>
 * &lt;Add CmdId="c" Id="n"&gt;&lt;GivenName&gt;Ann&lt;/GivenName&gt;&lt;LastName&gt;Lee&lt;/LastName&gt;&lt;Email1&gt;ann@example.com&lt;/Email1&gt;&lt;Tel16&gt;+155512345&lt;/Tel16&gt;&lt;Birthday&gt;1980-05-01T00:00:00Z&lt;/Birthday&gt;&lt;/Add&gt;
 * &lt;Update CmdId="c" Id="n"&gt;...&lt;/Update&gt;   &lt;Delete CmdId="c" Id="n" /&gt;   &lt;Orphan CmdId="c" Id="n" /&gt;
 * &lt;Ack CmdRef="c"&gt;&lt;Code&gt;200&lt;/Code&gt;&lt;/Ack&gt;
 * </pre>
 * One element per ContactRecord text field, named after it with the first letter upper-cased
 * (ContactRecord.FIELD_NAMES), plus Birthday as a date. The phone sends every non-empty field in
 * each Add and Update, so an Update carries the whole contact. The Acks are those of the calendar:
 * 200, 201 (Add for a known Id, Delete for an unknown one), 401 (Update for an unknown Id), 415
 * (contacts busy; an Ack with 415 turns channel 3 off) and 500.
 */
public final class ContactSync {

    private static ContactSync instance = null;

    private ContactSync() {
    }

    public static ContactSync getInstance() {
        if (instance == null) {
            instance = new ContactSync();
        }
        return instance;
    }

    private static ContactRegistry registry() throws AlertException {
        return (ContactRegistry) Folder.getRoot().findChildByKind(8);
    }

    /**
     * Applies one contact command. Never throws; every command but an Ack is acknowledged on
     * channel 3.
     */
    public void processMessage(byte[] message) {
        int statusCode = 200;
        String verb = null;
        String cmdId = null;
        try {
            XmlReader reader = new XmlReader();
            reader.setInput(new InputStreamReader(new ByteArrayInputStream(message, 4, message.length - 4), "UTF-8"));
            reader.next();
            verb = reader.name;
            SyncHeader header = SyncParser.parseHeader(reader);
            cmdId = header.name;
            ContactRegistry registry = registry();
            Snapshot existing = registry.findById(header.id);

            if ("Add".equals(verb)) {
                if (existing != null) {
                    statusCode = 201;
                } else {
                    ContactRecord record = new ContactRecord();
                    record.id = header.id;
                    readContact(record, reader);
                    registry.store(record);
                }
            } else if ("Update".equals(verb)) {
                if (existing == null) {
                    statusCode = 401;
                } else {
                    ContactRecord record = registry.exportRecord(existing.payloadId);
                    readContact(record, reader);
                    registry.update(record);
                }
            } else if ("Delete".equals(verb)) {
                if (existing != null) {
                    ContactRecord record = new ContactRecord();
                    record.id = header.id;
                    registry.delete(record);
                } else {
                    statusCode = 201;
                }
            } else if ("Ack".equals(verb)) {
                SyncEngine.completeRequest(cmdId);
                if (readCode(reader) == 415) {
                    SyncEngine.setChannelActive((byte) 3, false);
                }
            }
            PimStore.contactsBusy = false;
        } catch (AlertException ae) {
            // The contact list could not be opened (904): busy, retried when the app comes back.
            if (ae.errorCode == 904) {
                statusCode = 415;
                PimStore.contactsBusy = true;
            } else {
                statusCode = 500;
            }
        } catch (Exception e) {
            statusCode = 500;
        }
        if (!"Ack".equals(verb)) {
            SyncEngine.sendAck((byte) 3, cmdId, statusCode);
        }
    }

    /**
     * Reads the field elements up to the end of the Add or Update into the record.
     */
    private static void readContact(ContactRecord record, XmlReader reader) throws Exception {
        String tag = null;
        int code = reader.eventType;
        while (code != 1) {
            if (code == 2) {
                tag = reader.name;
            } else if (code == 4 && tag != null) {
                String value = reader.getText();
                if ("Birthday".equals(tag)) {
                    record.birthday = Util.parseDateToMillis(value.trim());
                } else {
                    for (int i = 0; i < ContactRecord.FIELD_NAMES.length; i++) {
                        if (tag.equals(elementName(i))) {
                            record.set(i, value);
                            break;
                        }
                    }
                }
            } else if (code == 3) {
                if ("Add".equals(reader.name) || "Update".equals(reader.name)) {
                    break;
                }
                tag = null;
            }
            code = reader.next();
        }
    }

    private static int readCode(XmlReader reader) throws Exception {
        String tag = null;
        int code = reader.eventType;
        while (code != 1) {
            if (code == 2) {
                tag = reader.name;
            } else if (code == 4 && "Code".equals(tag)) {
                return Integer.parseInt(reader.getText().trim());
            } else if (code == 3) {
                tag = null;
            }
            code = reader.next();
        }
        return -1;
    }

    private static String elementName(int i) {
        String field = ContactRecord.FIELD_NAMES[i];
        return Character.toUpperCase(field.charAt(0)) + field.substring(1);
    }

    /**
     * Builds an Add, Update, Delete or Orphan (record.command 0 to 3) for the request; null when
     * the contact cannot be read.
     */
    public byte[] buildCommand(SyncRequest record, Object item, String id) {
        ContactRecord contact = (ContactRecord) item;
        try {
            switch (record.command) {
            case 0:
            case 1:
                if (contact == null) {
                    contact = registry().exportRecord(record.payloadId);
                }
                return buildContactXml(id, record.command == 0 ? "Add" : "Update", contact);
            case 2:
                return toBytes("<Delete CmdId=\"" + id + "\" Id=\"" + record.itemId + "\" />");
            case 3:
                return toBytes("<Orphan CmdId=\"" + id + "\" Id=\"" + record.itemId + "\" />");
            default:
                break;
            }
        } catch (AlertException ae) {
        }
        return null;
    }

    private static byte[] buildContactXml(String id, String type, ContactRecord contact) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('<').append(type).append(" CmdId=\"").append(id);
        buffer.append("\" Id=\"").append(contact.id).append("\">");
        for (int i = 0; i < ContactRecord.FIELD_NAMES.length; i++) {
            String value = contact.get(i);
            if (value != null && value.length() > 0) {
                String element = elementName(i);
                buffer.append('<').append(element).append('>');
                buffer.append(CalendarSync.escapeXml(value));
                buffer.append("</").append(element).append('>');
            }
        }
        if (contact.birthday != -1) {
            buffer.append("<Birthday>").append(Util.toIsoString(new Date(contact.birthday))).append("</Birthday>");
        }
        buffer.append("</").append(type).append('>');
        return toBytes(buffer.toString());
    }

    private static byte[] toBytes(String xml) {
        try {
            return new StringBuffer().append(SyncEngine.versionPrefix).append(xml).toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
