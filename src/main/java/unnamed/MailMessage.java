package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One mail message, kept as one record in the item store of its MailFolder, with a MessageHeader
 * beside it. Received items carry the server item id; local drafts and outbox items get an
 * id from SyncSettings.nextRevision.
 */
public final class MailMessage {

    /** item id, the key of the message in its channel */
    public int id;
    /** storeIndex of the MailFolder holding the message, -1 while it is in none */
    public int folderId = -1;
    /** id of the message replied to or forwarded, -1 for none */
    public int sourceId = -1;

    public String subject = "";
    public String body = "";
    public String location = "";
    public String fromNames = "";
    public String fromAddresses = "";
    public String toNames = "";
    public String toAddresses = "";
    public String ccNames = "";
    public String ccAddresses = "";
    public String bccNames = "";
    public String bccAddresses = "";
    public String originalTo = "";
    public String originalCc = "";
    public String originalSender = "";
    public long originalTime;
    public boolean toOmitted;
    public boolean ccOmitted;

    public long date;
    public long startDate;
    public long endDate;

    /** characters of the body held, and the size of the whole body */
    public int bodyLength;
    public int bodySize;
    /** true while a request for more of the body is open */
    public boolean bodyPending;

    public RecordEntry[] attachments = null;
    public int attachmentCount;
    public int attachmentsSize;
    public int downloadedSize;

    /** 'r', 'f', 'a', 'e' or 't' for a reply, forward or meeting response */
    public char responseType;
    /** 2 marks a meeting */
    public int type = 1;
    /** 1 high, 2 low */
    public int importance;
    /** 1 read, 2 forwarded, 4 replied */
    public byte flags;

    /** send state: the next chunk, attachment and offset, and the open request */
    public int chunkCount;
    public int attachmentIndex;
    public int attachmentOffset;
    public boolean sendingAttachments;
    public int requestId;

    public final boolean hasFlag(byte mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(byte mask, boolean on) {
        if (on)
            flags |= mask;
        else
            flags &= ~mask;
    }

    public final boolean isMeetingRequest() {
        return type == 2;
    }

    public final boolean isMeetingResponse() {
        return type == 2 && (responseType == 'a' || responseType == 'e' || responseType == 't');
    }

    public final RecordEntry findAttachment(int attachmentId) {
        for (int i = 0; i < attachmentCount; i++) {
            if (attachments[i].id == attachmentId)
                return attachments[i];
        }
        return null;
    }

    public final void addAttachment(RecordEntry entry) {
        RecordEntry[] grown = new RecordEntry[attachmentCount + 1];
        for (int i = 0; i < attachmentCount; i++)
            grown[i] = attachments[i];
        grown[attachmentCount] = entry;
        attachments = grown;
        attachmentCount++;
        refreshSizes();
    }

    public final void removeAttachment(int index) {
        RecordEntry[] shrunk = new RecordEntry[attachmentCount - 1];
        for (int i = 0, j = 0; i < attachmentCount; i++) {
            if (i != index)
                shrunk[j++] = attachments[i];
        }
        attachments = shrunk;
        attachmentCount--;
        refreshSizes();
    }

    /**
     * Deletes the downloaded copy of an attachment, so that it can be fetched again.
     */
    public final void deleteDownloadedCopy(int index) {
        RecordEntry entry = attachments[index];
        if (entry.url != null && entry.url.length() > 0)
            FileUtil.deleteRecursive(entry.url);
        entry.url = "";
        entry.received = 0;
        entry.state = 0;
        entry.fetching = 0;
        refreshSizes();
    }

    /**
     * Attachments are stored with the message, so they are already loaded.
     */
    public final void loadAttachments() {
        if (attachments == null)
            attachments = new RecordEntry[0];
    }

    /**
     * Recomputes the total and the received attachment sizes.
     */
    public final void refreshSizes() {
        attachmentsSize = 0;
        downloadedSize = 0;
        for (int i = 0; i < attachmentCount; i++) {
            attachmentsSize += attachments[i].size;
            downloadedSize += attachments[i].received;
        }
    }

    /**
     * The header the folder lists show; messageRecordId is set by the folder to the record id.
     */
    final MessageHeader toHeader() {
        MessageHeader r = new MessageHeader();
        r.messageId = id;
        r.bodySize = bodySize;
        r.timestamp = date;
        r.type = type;
        r.flags = flags;
        r.importance = importance;
        r.attachmentCount = attachmentCount;
        r.sender = fromNames.length() > 0 ? fromNames : fromAddresses;
        r.recipients = toNames.length() > 0 ? toNames : toAddresses;
        r.subject = subject;
        return r;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bos);
        try {
            ds.writeInt(id);
            ds.writeInt(folderId);
            ds.writeInt(sourceId);
            ds.writeUTF(subject);
            ds.writeUTF(location);
            ds.writeUTF(fromNames);
            ds.writeUTF(fromAddresses);
            ds.writeUTF(toNames);
            ds.writeUTF(toAddresses);
            ds.writeUTF(ccNames);
            ds.writeUTF(ccAddresses);
            ds.writeUTF(bccNames);
            ds.writeUTF(bccAddresses);
            ds.writeUTF(originalTo);
            ds.writeUTF(originalCc);
            ds.writeUTF(originalSender);
            ds.writeLong(originalTime);
            ds.writeBoolean(toOmitted);
            ds.writeBoolean(ccOmitted);
            ds.writeLong(date);
            ds.writeLong(startDate);
            ds.writeLong(endDate);
            ds.writeInt(bodySize);
            ds.writeBoolean(bodyPending);
            ds.writeChar(responseType);
            ds.writeInt(type);
            ds.writeInt(importance);
            ds.writeByte(flags);
            ds.writeInt(chunkCount);
            ds.writeInt(attachmentIndex);
            ds.writeInt(attachmentOffset);
            ds.writeBoolean(sendingAttachments);
            ds.writeInt(requestId);
            ds.writeInt(attachmentCount);
            for (int i = 0; i < attachmentCount; i++)
                attachments[i].write(ds);
            // the body goes last, as bytes, since it can pass the 65535 bytes of writeUTF
            byte[] text = body.getBytes("UTF-8");
            ds.writeInt(text.length);
            ds.write(text);
            ds.flush();
        } catch (Exception e) {
            return null;
        }
        return bos.toByteArray();
    }

    public static MailMessage fromBytes(byte[] data) {
        MailMessage m = new MailMessage();
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
        try {
            m.id = ds.readInt();
            m.folderId = ds.readInt();
            m.sourceId = ds.readInt();
            m.subject = ds.readUTF();
            m.location = ds.readUTF();
            m.fromNames = ds.readUTF();
            m.fromAddresses = ds.readUTF();
            m.toNames = ds.readUTF();
            m.toAddresses = ds.readUTF();
            m.ccNames = ds.readUTF();
            m.ccAddresses = ds.readUTF();
            m.bccNames = ds.readUTF();
            m.bccAddresses = ds.readUTF();
            m.originalTo = ds.readUTF();
            m.originalCc = ds.readUTF();
            m.originalSender = ds.readUTF();
            m.originalTime = ds.readLong();
            m.toOmitted = ds.readBoolean();
            m.ccOmitted = ds.readBoolean();
            m.date = ds.readLong();
            m.startDate = ds.readLong();
            m.endDate = ds.readLong();
            m.bodySize = ds.readInt();
            m.bodyPending = ds.readBoolean();
            m.responseType = ds.readChar();
            m.type = ds.readInt();
            m.importance = ds.readInt();
            m.flags = ds.readByte();
            m.chunkCount = ds.readInt();
            m.attachmentIndex = ds.readInt();
            m.attachmentOffset = ds.readInt();
            m.sendingAttachments = ds.readBoolean();
            m.requestId = ds.readInt();
            m.attachmentCount = ds.readInt();
            m.attachments = new RecordEntry[m.attachmentCount];
            for (int i = 0; i < m.attachmentCount; i++) {
                m.attachments[i] = new RecordEntry();
                m.attachments[i].read(ds);
            }
            byte[] text = new byte[ds.readInt()];
            ds.readFully(text);
            m.body = new String(text, "UTF-8");
        } catch (Exception e) {
        }
        m.bodyLength = m.body.length();
        m.refreshSizes();
        return m;
    }
}
