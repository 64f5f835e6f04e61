package unnamed;

import java.util.Vector;

/**
 * Reads the common parts of the sync commands from an XmlReader standing on the command's start
 * tag (or, for parseFolderId, parseDataSourceStatus and parseRepeat, on the element's start tag).
 * Names on the wire: attributes CmdId/CmdRef, Id and Kind on every command; mailbox fields NAME,
 * EMAIL, SERVER, USERNAME, OPTIONS, TOKEN, ACTIVE, CHANNEL; channel status
 * &lt;cn&gt;&lt;CH Id Status/&gt;&lt;/cn&gt;; data source status &lt;DS Channel Id Status&gt;text&lt;/DS&gt;;
 * folder fields ParentId, Type, DisplayName, ServerId, Email, State.
 */
public final class SyncParser
{
    private SyncParser()
    {
    }

    /**
     * The command header, without moving the reader: name is CmdId (CmdRef for replies), id is Id
     * (-1 if absent) and kind is Kind (-1 if absent).
     */
    public static SyncHeader parseHeader(XmlReader reader)
    {
        String cmdId = null;
        String cmdRef = null;
        int id = -1;
        int kind = -1;
        for (int i = 0; i < reader.attributeCount; i++)
        {
            String attr = reader.getAttributeName(i);
            String value = reader.getAttributeValue(i);
            if ("CmdId".equals(attr))
            {
                cmdId = value;
            }
            else if ("CmdRef".equals(attr))
            {
                cmdRef = value;
            }
            else if ("Id".equals(attr))
            {
                id = Integer.parseInt(value.trim());
            }
            else if ("Kind".equals(attr))
            {
                kind = Integer.parseInt(value.trim());
            }
        }
        return new SyncHeader((byte) kind, id, 0, cmdId != null ? cmdId : cmdRef);
    }

    /**
     * The child elements of AddMailbox or UpdateMailbox, read up to its end tag.
     */
    public static MailboxFields parseMailboxFields(XmlReader reader) throws Exception
    {
        MailboxFields fields = new MailboxFields();
        int depth = reader.getDepth();
        while (reader.next() != 1 && !(reader.eventType == 3 && reader.getDepth() == depth))
        {
            if (reader.eventType != 2)
            {
                continue;
            }
            String tag = reader.name;
            String text = reader.getText();
            if (text == null)
            {
                continue;
            }
            if ("NAME".equals(tag))
            {
                fields.name = text;
            }
            else if ("EMAIL".equals(tag))
            {
                fields.address = text;
            }
            else if ("SERVER".equals(tag))
            {
                fields.host = text;
            }
            else if ("USERNAME".equals(tag))
            {
                fields.account = text;
            }
            else if ("OPTIONS".equals(tag))
            {
                fields.options = text;
            }
            else if ("TOKEN".equals(tag))
            {
                fields.token = text;
            }
            else if ("ACTIVE".equals(tag))
            {
                fields.active = text;
            }
            else if ("CHANNEL".equals(tag) && text.length() > 0)
            {
                fields.channel = Integer.parseInt(text.trim());
            }
        }
        return fields;
    }

    /**
     * The CH entries of a "cn" message.
     */
    public static ChannelStatus[] parseChannelStatus(XmlReader reader) throws Exception
    {
        Vector entries = new Vector();
        int depth = reader.getDepth();
        while (reader.next() != 1 && !(reader.eventType == 3 && reader.getDepth() == depth))
        {
            if (reader.eventType == 2 && "CH".equals(reader.name))
            {
                entries.addElement(new ChannelStatus(intAttribute(reader, "Id", -1),
                                                     intAttribute(reader, "Status", 0)));
            }
        }
        if (entries.size() == 0)
        {
            return null;
        }
        ChannelStatus[] result = new ChannelStatus[entries.size()];
        entries.copyInto(result);
        return result;
    }

    /**
     * The DS entries of a DataSourceStatus block; the DS text is the detail.
     */
    public static DataSourceStatus[] parseDataSourceStatus(XmlReader reader) throws Exception
    {
        Vector entries = new Vector();
        int depth = reader.getDepth();
        while (reader.next() != 1 && !(reader.eventType == 3 && reader.getDepth() == depth))
        {
            if (reader.eventType == 2 && "DS".equals(reader.name))
            {
                int channel = intAttribute(reader, "Channel", -1);
                int itemId = intAttribute(reader, "Id", -1);
                int status = intAttribute(reader, "Status", -1);
                entries.addElement(new DataSourceStatus(channel, itemId, status, reader.getText()));
            }
        }
        if (entries.size() == 0)
        {
            return null;
        }
        DataSourceStatus[] result = new DataSourceStatus[entries.size()];
        entries.copyInto(result);
        return result;
    }

    /**
     * The fields of an AddFolder or UpdateFolder command, read up to its end tag.
     */
    public static MailFolderMetadata parseItem(XmlReader reader) throws Exception
    {
        MailFolderMetadata meta = new MailFolderMetadata();
        int depth = reader.getDepth();
        while (reader.next() != 1 && !(reader.eventType == 3 && reader.getDepth() == depth))
        {
            if (reader.eventType != 2)
            {
                continue;
            }
            String tag = reader.name;
            String text = reader.getText();
            if (text == null)
            {
                continue;
            }
            if ("ParentId".equals(tag))
            {
                meta.parentId = Integer.parseInt(text.trim());
            }
            else if ("Type".equals(tag))
            {
                meta.type = text;
            }
            else if ("DisplayName".equals(tag))
            {
                meta.displayName = text;
            }
            else if ("ServerId".equals(tag))
            {
                meta.serverId = text;
            }
            else if ("Email".equals(tag))
            {
                meta.email = text;
            }
            else if ("State".equals(tag) && text.length() > 0)
            {
                meta.state = Integer.parseInt(text.trim());
            }
        }
        return meta;
    }

    /**
     * The number inside &lt;FolderId&gt;; the reader ends on its end tag.
     */
    public static int parseFolderId(XmlReader reader) throws Exception
    {
        return Integer.parseInt(reader.nextText().trim());
    }

    /**
     * The repeat rule of a calendar command, in the form CalendarSync writes it: Type attribute,
     * Until, Interval, and On with Day (weekday mask 1 = Sunday ... 64 = Saturday), Date, Pos and
     * Month. Wkst and Tzone are read over. The reader ends on &lt;/Repeat&gt;.
     */
    public static RepeatInfo parseRepeat(XmlReader reader) throws Exception
    {
        RepeatInfo repeat = new RepeatInfo();
        RepeatPattern pattern = new RepeatPattern();
        String type = reader.getAttributeValue(null, "Type");
        if (type != null)
        {
            repeat.type = type;
        }
        int depth = reader.getDepth();
        while (reader.next() != 1 && !(reader.eventType == 3 && reader.getDepth() == depth))
        {
            if (reader.eventType != 2)
            {
                continue;
            }
            String tag = reader.name;
            if ("Until".equals(tag))
            {
                repeat.until = Util.parseDateToMillis(reader.nextText().trim());
            }
            else if ("Interval".equals(tag))
            {
                repeat.interval = Integer.parseInt(reader.nextText().trim());
            }
            else if ("Day".equals(tag))
            {
                pattern.setWeekdayMask(Integer.parseInt(reader.nextText().trim()));
            }
            else if ("Date".equals(tag))
            {
                pattern.dayOfMonth = Integer.parseInt(reader.nextText().trim());
            }
            else if ("Pos".equals(tag))
            {
                pattern.setWeekOrdinal(Integer.parseInt(reader.nextText().trim()));
            }
            else if ("Month".equals(tag))
            {
                pattern.setMonthMask(Integer.parseInt(reader.nextText().trim()));
            }
        }
        repeat.setPattern(pattern);
        return repeat;
    }

    private static int intAttribute(XmlReader reader, String name, int absent)
    {
        String value = reader.getAttributeValue(null, name);
        if (value == null || value.length() == 0)
        {
            return absent;
        }
        return Integer.parseInt(value.trim());
    }
}
