package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Handles the sync commands received from the server and builds the commands that are
 * sent to it.
 */
public final class SyncHandler
{
    private static SyncHandler instance;
    /**
     * Both are read once, when the class is loaded.
     */
    private static MessageStore store = MessageStore.getInstance();
    private static SyncSettings settings = Visto.getInstance().config;

    // transient variables
    private int itemId;
    /**
     * These fields carry per-command state from processCommand to the helpers it calls, so one
     * command must finish before the next one starts.
     */
    private String syncKey;
    private ByteArrayInputStream input;

    private MailboxRegistry folderStore;

    private SyncHandler()
    {
        folderStore = MailboxRegistry.getInstance();
    }

    /**
     ************************************************************************************
     * Singleton accessor
     *************************************************************************************
     */
    public static SyncHandler getInstance()
    {
        if (instance == null)
            instance = new SyncHandler();
        return instance;
    }

    /**
     ************************************************************************************
     * Processes a command received from the server. The command XML starts at offset 4
     * and may be followed by a 0x00 byte and binary data (body text or attachment bytes).
     *
     * @param channel channel the command was received on
     * @param data    the command, optionally followed by binary data
     *************************************************************************************
     */
    public final void processCommand(final byte channel, final byte[] data)
    {
        int errorCode = 200;
        String verb = null;

        try
        {
            // This is cleared first, so a failure before the marker is parsed acknowledges with a
            // null key rather than the key of the previous command.
            syncKey = null;
            byte rawData[] = null;

            int commandLength = data.length;
            // The XML begins at offset 4 and ends at the first 0x00 byte from there on; everything
            // after that byte is binary data. For 20 bytes with a zero at index 12, the XML is
            // bytes 4 to 11 and rawData holds the 7 bytes 13 to 19. Without a zero byte, rawData
            // stays null and the XML runs to the end.
            for (int i = 4; i < data.length; i++)
            {
                if (data[i] == (byte) 0x00)
                {
                    commandLength = i;
                    // binary data following the separator byte
                    rawData = new byte[data.length - i - 1];
                    System.arraycopy(data, i + 1, rawData, 0, rawData.length);
                    break;
                }
            }

            // setup input streams
            input = new ByteArrayInputStream(data, 4, commandLength - 4);
            XmlReader reader = new XmlReader();
            reader.setInput(input, "UTF-8");

            // The helpers continue from the current token of the reader. They must run after
            // parseSync has consumed the marker.
            reader.next();  // advances to first tag
            verb = reader.name;

            // extract sync key and item id
            SyncHeader marker = SyncParser.parseHeader(reader);
            syncKey = marker.name;
            itemId = marker.id;

            // look up the item being handled
            MailMessage item = store.findItem(channel, itemId);

            if ("Add".equals(verb))
            {
                // Add needs an unknown item id and answers 401 otherwise. Update needs a known one
                // and answers 402 otherwise. Delete of an unknown id answers 201.
                if (null == item)
                    errorCode = addItem(channel, rawData, reader);
                else
                    errorCode = 401;
            }
            else if ("Update".equals(verb))
            {
                if (null != item)
                    errorCode = updateItem(channel, item, reader);
                else
                    errorCode = 402;
            }
            else if ("Delete".equals(verb))
            {
                if (null != item)
                    errorCode = deleteItem(channel, item);
                else
                    errorCode = 201;
            }
            else if ("Ack".equals(verb))
            {
                // The status of the Ack is handled against the request id returned here.
                int requestId = SyncEngine.replyReceived(syncKey, false);
                handleStatus(channel, parseResponseCode(reader), requestId);
            }
            else if ("Deliver".equals(verb))
            {
                // A failing Deliver is ignored, so completeRequest still runs for this sync key.
                try
                {
                    // append the delivered body or attachment chunk to the item
                    deliverItem(channel, rawData, reader);
                }
                catch (Exception e)
                {
                    String s = "Exception in Deliver " + e.getMessage();
                }
                SyncEngine.completeRequest(syncKey);
            }
            else if ("AddFolder".equals(verb))
            {
                // add the specified folder
                errorCode = addFolder(channel, reader);
            }
            else if ("UpdateFolder".equals(verb))
            {
                // update the specified folder
                errorCode = updateFolder(channel, reader);
            }
            else if ("DeleteFolder".equals(verb))
            {
                // delete the specified folder
                errorCode = deleteFolder(channel);
            }

            // after processing a command, reset the itemId
            this.input = null;
            itemId = -1;
        }
        catch (Exception e)
        {
            // Any failure while handling the command is reported as 500, including a malformed
            // number in the XML.
            errorCode = 500;
        }

        // Ack and Deliver are never answered. Every other verb is acknowledged with errorCode,
        // including an unknown verb or a command that failed before its verb was read.
        if (!"Ack".equals(verb) && !"Deliver".equals(verb))
            SyncEngine.sendAck(channel, syncKey, errorCode);
    }

    private void handleStatus(final byte channel, final int status, final int requestId)
         throws Exception
    {
        // 415 returns before the request record is looked up, so the request is neither completed
        // nor retried here.
        if (status == 415)
        {
            // status 415 clears the channel flag
            SyncEngine.setChannelActive(channel, false);
            return;
        }

        SyncRequest r = RequestQueue.getInstance().findById(requestId);
        // The request id is kept in requestId and copied into item.requestId before the item is saved.
        r.requestId = requestId;

        boolean complete = true;

        // For send records, channel holds the channel and itemId the item id, as in
        // buildCommand.
        MailMessage item = store.findItem(r.channel, r.itemId);

        // 200 and 202 are success. A failed send of a new item (sourceId -1) is saved and returns
        // without completing the request. On 405 that send restarts from the first chunk and is
        // delivered again.
        if (status != 200 && status != 202)
        {
            if (r.command == 0 && item.sourceId == -1)
            {
                if (status == 405)
                {
                    // restart sending from the beginning
                    item.attachmentIndex = 0;
                    item.sendingAttachments = false;
                    item.chunkCount = 0;
                    item.attachmentOffset = 0;
                }
                MailFolder folder = folderStore.findFolderByKey(channel, item.folderId);
                item.requestId = r.requestId;
                store.saveItem(folder, item);
                if (status == 405)
                {
                    SyncEngine.deliverRequest(r, item);
                }

                return;
            }
            // Other failures are passed on, and the request is then completed below.
            SyncEngine.handleRequestError(status, r);
        }
        else if (r.command == 0)
        {
            // chunkCount becomes the C value of the next Send; 0 means the header chunk.
            item.chunkCount++;
            // Once the header-and-body chunk is acknowledged, sending switches to attachments. It
            // starts at the index equal to the number of enabled attachments, so with 2 of 3
            // enabled it starts at index 2. buildSendCommand lists the enabled attachments of a
            // forward as OldAttachment instead of sending their bytes.
            if (!item.sendingAttachments)
            {
                item.sendingAttachments = true;
                item.attachmentOffset = 0;
                item.attachmentIndex = 0;
                for (int i = 0; i < item.attachmentCount; i++)
                {
                    if (item.attachments[i].enabled)
                        item.attachmentIndex++;
                }
            }
            else
            {
                RecordEntry attachment = item.attachments[item.attachmentIndex];
                // size holds the attachment size in bytes. Each acknowledged chunk advances
                // the offset by 10240. Once the chunk just sent reaches the end, the next
                // attachment starts at offset 0. For 25000 bytes the offsets are 0, 10240 and
                // 20480, and at 20480 the sum 30720 passes the size.
                if (item.attachmentOffset + 10240 >= attachment.size)
                {
                    item.attachmentIndex++;
                    item.attachmentOffset = 0;
                }
                else
                    item.attachmentOffset += 10240;
            }
            // While attachments remain, the same request is delivered again for the next chunk and
            // stays open.
            if (item.attachmentIndex < item.attachmentCount)
            {
                // go to next chunk/attachment
                complete = false;
                MailFolder folder = folderStore.findFolderByKey(channel, item.folderId);
                item.requestId = r.requestId;
                store.saveItem(folder, item);
                SyncEngine.deliverRequest(r, item);
            }
            else
            {
                // all parts sent
                MailFolder folder = folderStore.findFolderByKey(channel, item.folderId);
                store.saveItem(folder, item);
                // Once every part is acknowledged, items from a folder of type "o" are handed to
                // finishSend together with the "s" folder of the mailbox.
                if (folder.type.equals("o"))
                {
                    // item sent from an outbox folder
                    Mailbox mailbox = (Mailbox) folder.owner;
                    MailFolder sentFolder = folderStore.findFolder(mailbox, "s");
                    store.finishSend(item, mailbox, folder, sentFolder);
                }
            }
        }

        if (complete)
        {
            try
            {
                RequestQueue.getInstance().complete(requestId);
                // buildSendCommand sets ackId when a send needs more than one chunk. Clearing it
                // lets queued commands go out. Failures here are ignored.
                if (SyncEngine.channels[channel].ackId != 0)
                {
                    SyncEngine.channels[r.channel].ackId = 0;
                    SyncEngine.sendQueued(channel);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // reader tokens: 1 end of document, 2 start tag, 3 end tag, 4 text
    private static int parseResponseCode(XmlReader reader)
        throws Exception
    {
        int token;
        String currentTag = null;
        String currentText = null;

        // Returns the integer text of the first Code element. Returns -1 when the enclosing Ack
        // closes first or the document ends. A non-numeric code throws.
        for (token = reader.eventType; token != 1; token = reader.next())
        {
            if (token == 2)
            {
                currentTag = reader.name;
                currentText = "";
            }
            else if (token == 3)
            {
                // Only an end tag matching the last start tag closes a leaf element; any other end
                // tag belongs to a container.
                if (currentTag.equals(reader.name))
                {
                    if ("Code".equals(currentTag))
                    {
                        return Integer.parseInt(currentText);
                    }
                }
                else
                {
                    if ("Ack".equals(reader.name))
                        return -1;
                }
            }
            else if (token == 4)
            {
                currentText = reader.getText();
            }
        }

        return -1;
    }

    private int addFolder(final byte channel, final XmlReader reader)
        throws Exception
    {
        int errorCode = 0;
        MailFolderMetadata meta = SyncParser.parseItem(reader);

        errorCode = folderStore.addFolder(itemId, channel, meta.parentId, meta.type,
                    meta.displayName, meta.serverId, meta.email);
        return errorCode;
    }

    private int updateFolder(final byte channel, final XmlReader reader)
        throws Exception
    {
        int errorCode = 0;
        MailFolderMetadata meta = SyncParser.parseItem(reader);

        errorCode = folderStore.updateFolder(itemId, channel, meta.type, meta.serverId, meta.email, meta.state);
        return errorCode;
    }

    private int deleteFolder(final byte channel)
        throws Exception
    {
        int errorCode = 0;

        errorCode = folderStore.removeFolder(itemId, channel);
        return errorCode;
    }

    private int addItem(final byte channel, final byte[] data, final XmlReader reader)
        throws Exception
    {
        int token;
        String currentTag = null;
        String currentText = null;

        int errorCode = 0;
        MailFolder folder = null;
        MailMessage item = new MailMessage();
        // itemId comes from the sync marker of this command.
        item.id = itemId;

        String names = "";
        String addresses = "";
        String name = "";
        String address = "";
        Vector attachments = null;
        RecordEntry a = null;

        String verb = null;
        for (token = reader.eventType; token != 1; token = reader.next())
        {
            if (token == 2)
            {
                currentTag = reader.name;
                currentText = "";
                if ("FolderId".equals(currentTag))
                {
                    // An unknown folder aborts the Add at once with 422, and the rest of the
                    // command is not parsed.
                    item.folderId = SyncParser.parseFolderId(reader);
                    folder = folderStore.findFolderByKey(channel, item.folderId);
                    if (null == folder)
                        return 422; // item's folder not found
                }
                else if ("Body".equals(currentTag))
                {
                    for (int i = 0, n = reader.attributeCount; i < n; i++)
                    {
                        if ("Size".equals(reader.getAttributeName(i)))
                        {
                            item.bodySize = Integer.parseInt(reader.getAttributeValue(i));
                        }
                        if ("Length".equals(reader.getAttributeName(i)))
                        {
                            // bodyLength is replaced below by the length of the received body
                            // text.
                            item.bodyLength = Integer.parseInt(reader.getAttributeValue(i));
                        }
                    }
                }
                else if ("Attachment".equals(currentTag))
                {
                    a = new RecordEntry();
                    for (int i = 0, n = reader.attributeCount; i < n; i++)
                    {
                        if ("Id".equals(reader.getAttributeName(i)))
                        {
                            // Id becomes id and Size becomes size, the attachment size in bytes.
                            a.id = Integer.parseInt(reader.getAttributeValue(i));
                        }
                        if ("Name".equals(reader.getAttributeName(i)))
                        {
                            a.name = reader.getAttributeValue(i);
                        }
                        if ("Size".equals(reader.getAttributeName(i)))
                        {
                            a.size = Integer.parseInt(reader.getAttributeValue(i));
                        }
                    }
                    if (null == attachments)
                        attachments = new Vector();
                    attachments.addElement(a);
                }
                else if ("To".equals(currentTag))
                {
                    for (int i = 0, n = reader.attributeCount; i < n; i++)
                    {
                        if ("Omitted".equals(reader.getAttributeName(i)))
                            item.toOmitted = true;
                    }
                }
                else if ("Cc".equals(currentTag))
                {
                    for (int i = 0, n = reader.attributeCount; i < n; i++)
                    {
                        if ("Omitted".equals(reader.getAttributeName(i)))
                            item.ccOmitted = true;
                    }
                }
            }
            else if (token == 3)
            {
                verb = reader.name;
                if ("Add".equals(verb))
                    break;
                // The end of From, To or Cc closes a list: the joined names and addresses are
                // stored and the accumulators reset.
                if ("From".equals(verb))
                {
                    item.fromNames = names;
                    item.fromAddresses = addresses;
                    names = "";
                    addresses = "";
                }
                else if ("To".equals(verb))
                {
                    item.toNames = names;
                    item.toAddresses = addresses;
                    names = "";
                    addresses = "";
                }
                else if ("Cc".equals(verb))
                {
                    item.ccNames = names;
                    item.ccAddresses = addresses;
                    names = "";
                    addresses = "";
                    for (int i = 0, n = reader.attributeCount; i < n; i++)
                    {
                        if ("Omitted".equals(reader.getAttributeName(i)))
                            item.ccOmitted = true;
                    }
                }
                else if ("EmailAddress".equals(verb))
                {
                    // use the address when no display name was given
                    if ("".equals(name))
                        name = address;
                    // Entries are joined with ", ". An address a@x without a name followed by b@y
                    // named Bob gives names "a@x, Bob" and addresses "a@x, b@y".
                    if ("".equals(names) && "".equals(addresses))
                    {
                        names = name;
                        addresses = address;
                    }
                    else
                    {
                        names = names + ", " + name;
                        addresses = addresses + ", " + address;
                    }

                    name = "";
                    address = "";
                }
                else if ("Name".equals(verb))
                {
                    name = currentText;
                }
                else if ("BaseAddress".equals(verb))
                {
                    address = currentText;
                }
                else if ("Subject".equals(verb))
                {
                    item.subject = currentText;
                }
                else if ("Importance".equals(verb))
                {
                    // Only h and l change importance, to 1 and 2; any other value leaves the
                    // default.
                    if ("h".equals(currentText))
                        item.importance = 1;
                    else if ("l".equals(currentText))
                        item.importance = 2;
                }
                else if ("Read".equals(verb))
                {
                    // Flag bits are 1 read, 2 forwarded and 4 replied-to; updateItem and
                    // buildUpdateCommand use the same values.
                    item.setFlag((byte) 1, "true".equals(currentText));
                }
                else if ("Replied-To".equals(verb))
                {
                    item.setFlag((byte) 4, "true".equals(currentText));
                }
                else if ("Forwarded".equals(verb))
                {
                    item.setFlag((byte) 2, "true".equals(currentText));
                }
                else if ("Date".equals(verb))
                    item.date = Util.parseDateToMillis(currentText.trim());
                else if ("MeetingRequest".equals(verb))
                {
                    item.type = 2;
                }
                else if ("StartDate".equals(verb))
                {
                    item.startDate = Util.parseDateToMillis(currentText.trim());
                }
                else if ("EndDate".equals(verb))
                {
                    item.endDate = Util.parseDateToMillis(currentText.trim());
                }
                else if ("Location".equals(verb))
                    item.location = currentText;
            }
            else if (token == 4)
                currentText += reader.getText();
        }

        // body text follows the command
        if (null != data)
        {
            item.body = new String(data, "UTF-8");
        }
        item.bodyLength = item.body.length();

        if (null == folder)
        {
            errorCode = 422; // item's folder not found
        }
        else
        {
            // attachment metadata
            if (null != attachments)
            {
                // attachmentsSize is the sum of all attachment sizes; attachments of 1000 and 2500
                // bytes give 3500.
                item.attachments = new RecordEntry[attachments.size()];
                item.attachmentCount = attachments.size();
                item.attachmentsSize = 0;

                for (int i = 0; i < attachments.size(); i++)
                {
                    item.attachments[i] = (RecordEntry) attachments.elementAt(i);
                    item.attachmentsSize += item.attachments[i].size;
                }
            }

            MailboxScreen.getInstance().onMessageSelected(folder);
            errorCode = store.insertItem(folder, item, false);
            // Both alerts are raised only for unread items. The notification depends on
            // notificationIconEnabled and the beep on newMailAlert.
            if (SyncSettings.getInstance().notificationIconEnabled && !item.hasFlag((byte) 1))
            {
                NotificationIcon.getInstance().notifyNewMail(folder.id);
            }
            if (settings.newMailAlert && !item.hasFlag((byte) 1))
            {
                Visto.getInstance().playBeep();
            }
        }

        return errorCode;
    }

    private int updateItem(final byte channel, final MailMessage item, final XmlReader reader)
        throws Exception
    {
        int token;
        String currentTag = null;
        String currentText = null;

        int errorCode = 0;
        if (null == item)
            return 402; // item not found

        String verb = null;
        for (token = reader.eventType; token != 1; token = reader.next())
        {
            if (token == 2)
            {
                currentTag = reader.name;
                currentText = "";
            }
            else if (token == 3)
            {
                verb = reader.name;
                // Only leaf elements closing the last opened tag are applied. The loop ends at the
                // Update end tag.
                if (currentTag.equals(verb))
                {
                    if ("Read".equals(currentTag))
                    {
                        // Read counts as true for any text but "false", including empty text,
                        // while Replied-To and Forwarded need exactly "true". The read flag is
                        // written only when it changes.
                        boolean read = !"false".equals(currentText);
                        if (item.hasFlag((byte) 1) ^ read)
                            item.setFlag((byte) 1, read);
                    }
                    else if ("Replied-To".equals(currentTag))
                    {
                        item.setFlag((byte) 4, "true".equals(currentText));
                    }
                    else if ("Forwarded".equals(currentTag))
                    {
                        item.setFlag((byte) 2, "true".equals(currentText));
                    }
                }
                else if ("Update".equals(verb))
                    break;
            }
            else if (token == 4)
            {
                currentText += reader.getText();
            }
        }

        MailFolder folder = folderStore.findFolderByKey(channel, item.folderId);
        if (null == folder)
            errorCode = 422; // item's folder not found
        else
            errorCode = store.updateItem(folder, item, false);

        return errorCode;
    }

    private int deleteItem(final byte channel, final MailMessage item)
         throws Exception
    {
        int errorCode = 0;
        if (null == item)
        {
            errorCode = 201; // item not found
        }
        else
        {
            MailFolder folder = folderStore.findFolderByKey(channel, item.folderId);
            // A known item whose folder is missing answers 500 here, not 422 as in Add and Update.
            if (null == folder)
                 errorCode = 500;
            else
                 errorCode = store.deleteItem(folder, item, false, false);
        }

        return errorCode;
    }

    /**
     * Handles a Deliver command, which carries a chunk of a message body or of an
     * attachment in the binary data following the command.
     */
    private MailMessage deliverItem(final int channel, final byte[] data, final XmlReader reader)
         throws Exception
    {
        int token;
        String currentTag = null;

        boolean partialText = false;
        boolean partialAttachment = false;
        int tstart = 0;

        int aid = 0;
        int alength = 0;
        int offset = 0;

        // The folder and the item are both looked up by the itemId of the marker.
        MailFolder f = store.findFolder(channel, itemId);
        MailMessage item = store.findItem(channel, itemId);

        String verb = null;
        for (token = reader.eventType; token != 1; token = reader.next())
        {
            if (token == 2)
            {
                currentTag = reader.name;
                if ("Body".equals(currentTag))
                {
                    partialText = true;
                    for (int i = 0, n = reader.attributeCount; i < n; i++)
                    {
                        // Size and Length are discarded, but they must still be integers or the
                        // command fails.
                        if ("Size".equals(reader.getAttributeName(i)))
                            Integer.parseInt(reader.getAttributeValue(i));
                        else if ("Length".equals(reader.getAttributeName(i)))
                            Integer.parseInt(reader.getAttributeValue(i));
                        else if ("Start".equals(reader.getAttributeName(i)))
                            tstart = Integer.parseInt(reader.getAttributeValue(i));
                    }
                }
                else if ("Attachment".equals(currentTag))
                {
                    partialAttachment = true;
                    for (int i = 0, n = reader.attributeCount; i < n; i++)
                    {
                        String currentAttr = reader.getAttributeName(i);
                        String currentValue = reader.getAttributeValue(i);
                        if ("Id".equals(currentAttr))
                            aid = Integer.parseInt(currentValue);
                        else if ("Size".equals(currentAttr))
                            Integer.parseInt(currentValue);
                        else if ("Start".equals(currentAttr))
                            offset = Integer.parseInt(currentValue);
                        else if ("Offset".equals(currentAttr))
                            Integer.parseInt(currentValue);
                        else if ("Length".equals(currentAttr))
                            alength = Integer.parseInt(currentValue);
                    }
                }
            }
            else if (token == 3)
            {
                verb = reader.name;
                if ("Deliver".equals(verb))
                    break;
            }
        }

        if (partialText)
        {
            // A body chunk is accepted only when Start equals the current body length in
            // characters. A repeated or out-of-order chunk is dropped and null is returned without
            // saving. With 4096 characters stored, only Start="4096" is appended.
            if (item.bodyLength != tstart)
                return null; // chunk doesn't continue the body

            if (null != data)
                item.body += new String(data, "UTF-8");

            item.bodyLength = item.body.length();
            // Any accepted chunk clears bodyPending.
            item.bodyPending = false;
            store.saveItem(f, item);
        }
        else if (partialAttachment)
        {
            RecordEntry a = item.findAttachment(aid);
            // received counts the bytes received through the end of this chunk; Start 10240 with
            // Length 10240 gives 20480.
            a.received = offset + alength;

            // first chunk: the file is created in the attachment directory
            if (a.url == null || a.url.length() == 0)
            {
                // state stays 0 until a chunk has been stored, then becomes 1 while partial and 2
                // when complete. writeBytes therefore gets true for every chunk after the first
                // stored one.
                boolean mode = (a.state == 0);
                a.url =
                    FileUtil.writeBytes(FileUtil.attachmentDir + attachmentFileName(a.name), !mode,
                                        offset, data, 0, data.length);
            }
            else
            {
                boolean mode = (a.state == 0);
                a.url = FileUtil.writeBytes(a.url, !mode, offset, data, 0, data.length);
            }

            // update item status
            if (a.url != null)
            {
                // This is reached only when writeBytes returned a path; otherwise nothing is
                // updated or saved.
                item.refreshSizes();
                // The attachment is complete when the bytes received reach its size. fetching 0
                // then stops further fetching.
                if (a.received >= a.size)
                {
                    a.state = 2;
                    a.fetching = 0;
                }
                else
                    a.state = 1;

                store.saveItem(f, item);
                Visto.getInstance().notifyAttachmentStatusChanged();
            }
            // fetching 1: keep fetching the attachment
            if (a.fetching == 1)
            {
                MessageStore.getInstance().fetchAttachmentNow(f, item, a.id);
            }
        }

        return item;
    }

    /**
     * Returns the last path segment of an attachment name, so that the file is created
     * directly in the attachment directory.
     */
    private static String attachmentFileName(final String name)
    {
        if (name == null)
            return null;

        // Everything up to the last '/' or '\\' is dropped, so "a/b\\c.txt" becomes "c.txt".
        // Empty, "." and ".." are rejected with IllegalArgumentException.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1);
        if (base.length() == 0 || ".".equals(base) || "..".equals(base))
            throw new IllegalArgumentException("Invalid attachment name");
        return base;
    }

    /**
     ************************************************************************************
     * Builds the command document for the specified state record.
     *
     * @param state the command to send
     * @param extra the item of the command, or null to look it up
     * @param cmdId the command id
     * @return a command document, or null
     **************************************************************************************
     */
    public final byte[] buildCommand(SyncRequest state, Object extra, String cmdId)
    {
        MailMessage item = (MailMessage) extra;

        try
        {
            // command selects the command: 0 send, 1 update, 2 delete, 3 orphan, 4 body request and
            // 5 attachment request. Any other command returns null.
            switch (state.command)
            {
                case 0:
                    if (null == item)
                        item = store.findItem(state.channel, state.itemId);
                    return buildSendCommand(cmdId, item, state.channel);

                case 1:
                    if (null == item)
                        item = store.findItem(state.channel, state.itemId);
                    return buildUpdateCommand(cmdId, item);

                case 2:
                    return buildDeleteCommand(cmdId, state.itemId);

                case 3:
                    return buildOrphanCommand(cmdId, state.itemId);

                case 4:
                    return buildBodyRequest(cmdId, state.itemId, state.channel);

                case 5:
                    return buildAttachmentRequest(cmdId, state);
            }
        }
        catch (AlertException e)
        {
            // do nothing, for now
        }

        return null;
    }

    /**
     ************************************************************************************
     * Returns true if every address in the specified list is found (substring matched)
     * in the specified address string or is the mailbox's own address.
     *
     * @param unspecified list of addresses
     * @param webList     address string to search
     * @param mailbox     the mailbox of the item
     * @return true if the list contains only known addresses, false if at least one
     *         address is new
     **************************************************************************************
     */
    private static boolean allAddressesKnown(String unspecified, final String webList,
                                              final Mailbox mailbox)
    {
        boolean isOpaque = unspecified.length() == 0;

        String addresses[] = Util.splitToArray(unspecified);
        for (int i = 0; i < addresses.length; i++)
        {
            // Matching is by substring, so an address contained in a longer entry of webList
            // counts as known.
            if (webList.indexOf(addresses[i]) == -1 &&
                !addresses[i].equals(mailbox.emailAddress))
                return false;
        }

        return true;
    }

    /**
     * Returns all addresses in the specified address string that are not found (substring)
     * in the specified address list.
     *
     * @param webList      address string to search
     * @param ourAddresses addresses to check
     * @return the addresses not found
     */
    private static String[] addressesNotIn(final String webList, final String ourAddresses)
    {
        String[] addresses = Util.splitToArray(ourAddresses);
        Vector uniques = new Vector(20);
        for (int i = 0; i < addresses.length; i++)
        {
            // Matching is by substring, as in allAddressesKnown.
            if (webList.indexOf(addresses[i]) == -1)
                uniques.addElement(addresses[i]);
        }

        String[] returned = new String[uniques.size()];
        for (int i = 0; i < returned.length; i++)
            returned[i] = (String) uniques.elementAt(i);

        return returned;
    }

    /**
     ************************************************************************************
     * Builds a send command for the item. The first chunk carries the headers and the
     * body; later chunks carry the attachments, at most 10240 bytes each. The binary data
     * follows the XML after a 0x00 byte.
     *
     * @param cmdId   the command id
     * @param item    the item to send
     * @param channel channel of the item
     * @return the send command in the form of a byte array (for http transfer)
     **************************************************************************************
     */
    private byte[] buildSendCommand(final String cmdId, final MailMessage item, final byte channel)
     {
        byte[] data = null;
        if (item == null)
            return null;

        MailFolder folder = folderStore.findFolderByKey(channel, item.folderId);
        Mailbox mailbox = (Mailbox) folder.owner;
        String body = "";

        StringBuffer buf = new StringBuffer(512);
        buf.append(SyncEngine.versionPrefix);
        buf.append("<Send CmdId=\"").append(cmdId).append("\" C=\"" + item.chunkCount);
        buf.append("\" Id=\"").append(item.id).append("\">");

        // Only chunk 0 carries the reference, recipients, subject and body.
        if (item.chunkCount == 0)
        {
            int attachedCount = 0;
            if (item.sourceId != -1)
            {
                buf.append("<Sid Type=\"");
                if ('f' == item.responseType)
                    buf.append("forward");
                else
                    buf.append("reply");
                buf.append("\">").append(item.sourceId).append("</Sid>");

                if (item.isMeetingResponse())
                {
                    // valid codes are accept, reject, and tentative
                    String response = "";
                    if (item.responseType == 'a')
                        response = "accept";
                    else if (item.responseType  == 'e')
                        response = "reject";
                    else if (item.responseType  == 't')
                        response = "tentative";
                    buf.append("<MeetingResponse SendResponse=\"true\">").append(response).append("</MeetingResponse>");
                }
                else
                {
                    if ('f' == item.responseType)
                    {
                        buf.append("<OldBody/>");
                        for (int i = 0; i < item.attachmentCount; i++)
                        {
                            if (item.attachments[i].enabled)
                            {
                                attachedCount++;
                                buf.append("<OldAttachment Id=\"").append(item.attachments[i].id).append("\"/>");
                            }
                        }
                    }
                    else
                        buf.append("<OldBody/>");
                }
            }

            // more chunks follow when attachments remain to be sent
            if (item.attachmentCount != 0 &&
                                ((item.responseType != 'f') || (attachedCount != item.attachmentCount)))
            {
                // This is reached when attachments must be uploaded. Otherwise Final marks this
                // first chunk as the last, which happens when there are no attachments or when a
                // forward references all of its attachments. ackId keeps the first item that
                // started a multi-chunk send on the channel.
                if (SyncEngine.channels[channel].ackId == 0)
                    SyncEngine.channels[channel].ackId = item.id;
            }
            else
                buf.append("<Final/>");

            if (!item.isMeetingResponse())
            {
                buf.append("<MailboxId>");
                buf.append(mailbox.mailboxId);
                buf.append("</MailboxId>");

                String[] unlisted = null;

                // Here allAddressesKnown checks originalTo against toAddresses. When recipients
                // were omitted and none of the original ones were removed, OldTo keeps the
                // original list and only the added addresses are sent. Otherwise the full list is
                // sent.
                if (item.toOmitted &&
                               allAddressesKnown(item.originalTo, item.toAddresses, mailbox))
                {
                    buf.append("<OldTo />");
                    if ((unlisted = addressesNotIn(item.originalTo, item.toAddresses)).length > 0)
                    {
                        buf.append("<To>");
                        appendAddresses(buf, unlisted);
                        buf.append("</To>");
                    }
                }
                else
                {
                    buf.append("<To>");
                    appendAddresses(buf, Util.splitToArray(item.toAddresses));
                    buf.append("</To>");
                }
                if (item.ccOmitted &&
                               allAddressesKnown(item.originalCc, item.ccAddresses, mailbox))
                {
                    buf.append("<OldCc />");
                    if ((unlisted = addressesNotIn(item.originalCc, item.ccAddresses)).length > 0)
                    {
                        buf.append("<Cc>");
                        appendAddresses(buf, unlisted);
                        buf.append("</Cc>");
                    }
                }
                else if ("".equals(item.ccAddresses))
                    buf.append("<Cc />");
                else
                {
                    buf.append("<Cc>");
                    appendAddresses(buf, Util.splitToArray(item.ccAddresses));
                    buf.append("</Cc>");
                }

                // An empty Bcc list, like an empty Cc list, is sent as an empty element; To has no
                // such case.
                if ("".equals(item.bccAddresses))
                {
                    buf.append("<Bcc />");
                }
                else
                {
                    buf.append("<Bcc>");
                    appendAddresses(buf, Util.splitToArray(item.bccAddresses));
                    buf.append("</Bcc>");
                }
            }

           // Only high importance is sent.
           if (item.importance == 1)
                buf.append("<Importance>h</Importance>");

            buf.append("<Subject>").append(escapeXml(item.subject)).append("</Subject>");

            // When signatureEnabled is set, the text of settings.signature is appended after a blank line. If
            // signatureNewOnly is also set, it is appended only to items with sourceId -1.
            body = item.body;

            // append the signature, if enabled
            if (settings.signatureEnabled && (!settings.signatureNewOnly
                ||
                (settings.signatureNewOnly && item.sourceId == -1)))
            {
                StringBuffer sbody = new StringBuffer(512);
                sbody.append(item.body);
                sbody.append("\r\n");
                sbody.append("\r\n");
                sbody.append(settings.signature);
                body = sbody.toString();
            }
        }

        byte body1[] = null;

        try
        {
            if (!item.sendingAttachments)
            {
                byte bodyData[] = body.getBytes("UTF-8");

                int bodyLength = bodyData.length;
                // Size counts characters and Length counts UTF-8 bytes; a body "é" gives Size 1
                // and Length 2.
                buf.append("<Body Size=\"").append(body.length());
                buf.append("\" Start=\"0\" Offset=\"0\" ");
                buf.append("Length=\"").append(bodyLength).append("\" />");
                buf.append("</Send>");

                body1 = buf.toString().getBytes("UTF-8");
                // The layout is the XML, one 0x00 byte, then the body bytes, the same split
                // processCommand applies to incoming commands.
                data = new byte[body1.length + 1 + bodyLength];
                System.arraycopy(body1, 0, data, 0, body1.length);
                data[body1.length] = 0; // separator byte
                System.arraycopy(bodyData, 0, data, body1.length + 1, bodyLength);
            }
            else
            {
                RecordEntry attachment = null;
                int asize = 0;
                attachment = item.attachments[item.attachmentIndex];
                // asize is the rest of the attachment, capped at 10240. Final is added only when
                // this chunk fits and belongs to the last attachment. For 25000 bytes at offset
                // 20480, asize is 4520.
                asize = attachment.size - item.attachmentOffset;

                // send at most 10240 bytes per chunk
                if (asize > 10240)
                    asize = 10240;
                else if (item.attachmentIndex + 1 == item.attachmentCount)
                {
                    buf.append("<Final/>");
                }
                // Id here is the attachment index, while OldAttachment uses the attachment's id.
                buf.append("<Attachment Id=\"").append(item.attachmentIndex);
                buf.append("\" Size=\"").append(attachment.size);
                buf.append("\" Name=\"").append(escapeXml(attachment.name));
                buf.append("\" Length=\"").append(asize);
                buf.append("\" Offset=\"0");
                buf.append("\" Start=\"").append(item.attachmentOffset).append("\"/>");
                buf.append("</Send>");

                byte xmlData[] = buf.toString().getBytes("UTF-8");

                int xmlLength = xmlData.length;
                byte attachmentData[] = FileUtil.readBytes(attachment.url, item.attachmentOffset, asize);
                int bodyLength = attachmentData.length;
                data = new byte[xmlLength + 1 + bodyLength];
                System.arraycopy(xmlData, 0, data, 0, xmlLength);
                data[xmlLength] = 0; // separator byte is 0x00
                System.arraycopy(attachmentData, 0, data, xmlLength + 1, asize);
                System.gc();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    /**
     ************************************************************************************
     * Appends an EmailAddress element with a BaseAddress for each entry in the specified
     * array.
     *
     * @param buf    buffer to append to
     * @param emails list of addresses to add
     **************************************************************************************
     */
    private static void appendAddresses(final StringBuffer buf, final String emails[])
    {
        for (int i = 0; i < emails.length; i++)
        {
            buf.append("<EmailAddress><BaseAddress>");
            buf.append(escapeXml(emails[i]));
            buf.append("</BaseAddress></EmailAddress>");
        }
    }

    /**
     * Escapes the characters that have a special meaning in XML text and attributes.
     */
    static String escapeXml(final String text)
    {
        if (text == null)
            return null;

        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Single quotes are kept, since every attribute built here uses double quotes. A null
            // text returns null, which StringBuffer.append writes as "null".
            if (c == '&')
                escaped.append("&amp;");
            else if (c == '<')
                escaped.append("&lt;");
            else if (c == '>')
                escaped.append("&gt;");
            else if (c == '"')
                escaped.append("&quot;");
            else
                escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     ************************************************************************************
     * Builds and returns an update command for the given item.
     *
     * @param cmdId the command id
     * @param item  the item to update
     * @return the update command in the form of a byte array (for http transfer)
     **************************************************************************************
     */
    private static byte[] buildUpdateCommand(final String cmdId, final MailMessage item)
    {
        byte[] data = null;
        if (item == null)
            return null;

        StringBuffer buf = new StringBuffer(128);
        buf.append(SyncEngine.versionPrefix);
        buf.append("<Update CmdId=\"").append(cmdId);
        buf.append("\" Id=\"").append(item.id).append("\">");

        // The booleans are appended as true or false, the values updateItem reads.
        buf.append("<Read>").append(item.hasFlag((byte) 1)).append("</Read>");
        buf.append("<Replied-To>").append(item.hasFlag((byte) 4)).append("</Replied-To>");
        buf.append("<Forwarded>").append(item.hasFlag((byte) 2)).append("</Forwarded>");
        buf.append("</Update>");
        try
        {
            data = buf.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        return data;
    }

    /**
     ************************************************************************************
     * Builds a delete command for the item with the specified id.
     *
     * @param cmdId  the command id
     * @param itemId the item to delete
     * @return the delete command in the form of a byte array (for http transfer)
     **************************************************************************************
     */
    private static byte[] buildDeleteCommand(final String cmdId, final int itemId)
    {
        byte[] data = null;
        StringBuffer buf = new StringBuffer(64);
        buf.append(SyncEngine.versionPrefix);
        buf.append("<Delete CmdId=\"").append(cmdId);
        buf.append("\" Id=\"").append(itemId).append("\" />");
        try
        {
            data = buf.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        return data;
    }

    /**
     ************************************************************************************
     * Builds and returns an orphan command for the item with the specified id.
     *
     * @param cmdId  the command id
     * @param itemId the item id
     * @return the orphan command in the form of a byte array (for http transfer)
     **************************************************************************************
     */
    private static byte[] buildOrphanCommand(final String cmdId, final int itemId)
    {
        byte[] data = null;
        StringBuffer buf = new StringBuffer(64);
        buf.append(SyncEngine.versionPrefix);
        buf.append("<Orphan CmdId=\"").append(cmdId);
        buf.append("\" Id=\"").append(itemId).append("\" />");
        try
        {
            data = buf.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        return data;
    }

    /**
     ***********************************************************************************
     * Builds a request for the next chunk of an item's body.
     *
     * @param cmdId   the command id
     * @param itemId  item id to load
     * @param channel channel of the item
     * @return a document representing a command to send, or null
     * @throws AlertException AlertException
     ************************************************************************************
     */
    private static byte[] buildBodyRequest(final String cmdId, final int itemId, final int channel)
          throws AlertException
    {
        byte[] data = null;
        MailMessage item = null;

        item = MessageStore.findItem(channel, itemId);

        // Bodies of 53247 characters or more are not requested further, and null is returned.
        // Otherwise 4096 more are requested from the current length; 8192 stored gives
        // Start="8192".
        if (item != null && item.bodyLength < 53247)
        {
            StringBuffer buf = new StringBuffer(128);
            buf.append(SyncEngine.versionPrefix);
            buf.append("<Request CmdId=\"").append(cmdId);
            buf.append("\" Id=\"").append(itemId).append("\">");
            buf.append("<Body Size=\"").append(4096).append("\" ");
            buf.append(" Start=\"").append(item.bodyLength).append("\"/>");
            buf.append("</Request>");

            try
            {
                data = buf.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }

        return data;
    }

    private static byte[] buildAttachmentRequest(final String cmdId, final SyncRequest r)
             throws AlertException
    {
        byte[] data = null;
        MailMessage item = null;
        int itemId = r.itemId;
        int channel = r.channel;
        int attachmentId = r.attachmentId;

        item = MessageStore.findItem(channel, itemId);

        if (item == null)
            return null;

        RecordEntry a = item.findAttachment(attachmentId);
        // endIndex holds the attachment id. The missing bytes are requested from received on, at
        // most 10240 at a time; size 25000 with 20480 received asks for 4520 starting at 20480.
        int size = a.size - a.received;

        if (size > 10240)
            size = 10240;

        StringBuffer buf = new StringBuffer(128);
        buf.append(SyncEngine.versionPrefix);
        buf.append("<Request CmdId=\"").append(cmdId);
        buf.append("\" Id=\"").append(item.id).append("\">");

        buf.append("<Attachment Id=\"").append(r.attachmentId).append("\" ");
        buf.append(" Size=\"").append(size).append("\"");
        buf.append(" Start=\"").append(a.received).append("\"/>");
        buf.append("</Request>");

        try
        {
            data = buf.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return data;
    }
}
