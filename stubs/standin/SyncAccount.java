/*
 * Part of the sync server stand-in (see SyncSide): the data of one account, kept as plain files
 * under <dataDir>/sync/<UserName>/:
 *   mailboxes/<mailboxId>/mailbox.txt   Name:, Email:, Server:, Username:, Fullname:, Channel: (1 the
 *                                        account's own mailbox, 5 an Internet mailbox), Partner:,
 *                                        Terms: (when accepted), Pending: yes (a corporate mailbox
 *                                        awaiting its desktop setup), Token: and Password: (a
 *                                        premium mailbox, whose password the phone must give)
 *   removed/<mailboxId>-<time>/          a removed mailbox; its id is not given out again
 *   mailboxes/<mailboxId>/folders.txt   one server folder a line: <folderId> <type> <display name>
 *   mailboxes/<mailboxId>/mail/<id>.txt one mail: "Name: value" header lines (From, To, Cc, Subject,
 *                                        Date, Folder, Read, Replied, Forwarded, Importance,
 *                                        Attachment...; a meeting request has MeetingRequest: yes,
 *                                        StartDate: and EndDate: in the form of Date:, Location:),
 *                                        a blank line, then the body; attachment files lie in
 *                                        mail/<id>/
 *   mailboxes/<mailboxId>/sent/         what the phone sent, in the same form; a meeting response
 *                                        has MeetingResponse: accept, reject or tentative
 *   contacts/<id>.xml, events/<id>.xml  one contact or event: the inner XML of its Add command
 *   devices/<terminalId>.txt            written here: what each phone holds, one key a line
 *   wipe.txt                            a terminal id (or *) whose phone is to be wiped; renamed to
 *                                        wipe.done once the phone acknowledged the wipe
 *   errorstate.txt                      optional lines "<slot> <mailboxId|-1> <status> <text>"
 *                                        sent to the phone as an ErrorState
 *   wrong_service.txt                   the next login is answered wrong_service (the phone roams,
 *                                        see AltServer in http/provision.txt); renamed to
 *                                        wrong_service.done then
 * Ids of mail, folders and mailboxes are numbers unique within the account.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SyncAccount
{
    /** All file access of all sessions goes through this lock. */
    public static final Object LOCK = new Object();

    public String user;
    public File dir;

    public SyncAccount(File syncDir, String user) throws IOException
    {
        this.user = user;
        this.dir = new File(syncDir, user);
        if (!new File(dir, "mailboxes").isDirectory())
        {
            // a new account gets its own mailbox with an empty inbox
            File box = new File(new File(dir, "mailboxes"), "501");
            box.mkdirs();
            writeFile(new File(box, "mailbox.txt"), ("Name:Mail\nEmail:" + user + "@example.com\nServer:mail.example.com\nUsername:"
                                                      + user + "\nFullname:" + user + "\nChannel:1\n").getBytes("UTF-8"));
            writeFile(new File(box, "folders.txt"), ("" + newFolderId() + " i Inbox\n").getBytes("UTF-8"));
        }
    }

    // ---- mailboxes and folders ----

    public Vector mailboxIds()
    {
        return numbers(new File(dir, "mailboxes"), "");
    }

    public File mailboxDir(int id)
    {
        return new File(new File(dir, "mailboxes"), "" + id);
    }

    public Hashtable mailbox(int id) throws IOException
    {
        File f = new File(mailboxDir(id), "mailbox.txt");
        if (!f.isFile())
        {
            return null;
        }
        return headers(readText(f));
    }

    public void writeMailbox(int id, Hashtable fields) throws IOException
    {
        File box = mailboxDir(id);
        box.mkdirs();
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = fields.keys(); e.hasMoreElements();)
        {
            String k = (String) e.nextElement();
            sb.append(k).append(':').append(fields.get(k)).append('\n');
        }
        writeFile(new File(box, "mailbox.txt"), sb.toString().getBytes("UTF-8"));
    }

    /** The mail channel of a mailbox: slot 2 for the account's own (wake channel 1), else 6. */
    public int slotOf(int mailboxId) throws IOException
    {
        Hashtable box = mailbox(mailboxId);
        return box != null && "1".equals(box.get("Channel")) ? 2 : 6;
    }

    /** Folders of a mailbox as String[] {id, type, name}. */
    public Vector folders(int mailboxId) throws IOException
    {
        Vector result = new Vector();
        File f = new File(mailboxDir(mailboxId), "folders.txt");
        if (!f.isFile())
        {
            return result;
        }
        String[] lines = split(readText(f), '\n');
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#"))
            {
                continue;
            }
            int a = line.indexOf(' ');
            int b = a < 0 ? -1 : line.indexOf(' ', a + 1);
            if (a < 0)
            {
                continue;
            }
            String type = b < 0 ? line.substring(a + 1) : line.substring(a + 1, b);
            String name = b < 0 ? type : line.substring(b + 1);
            result.addElement(new String[] {line.substring(0, a), type, name});
        }
        return result;
    }

    public int newFolderId()
    {
        int max = 9000;
        Vector boxes = mailboxIds();
        for (int i = 0; i < boxes.size(); i++)
        {
            try
            {
                Vector f = folders(((Integer) boxes.elementAt(i)).intValue());
                for (int j = 0; j < f.size(); j++)
                {
                    max = Math.max(max, Integer.parseInt(((String[]) f.elementAt(j))[0]));
                }
            }
            catch (Exception e)
            {
            }
        }
        return max + 1;
    }

    public int newMailboxId()
    {
        int max = 500;
        Vector boxes = mailboxIds();
        for (int i = 0; i < boxes.size(); i++)
        {
            max = Math.max(max, ((Integer) boxes.elementAt(i)).intValue());
        }
        // nor is the id of a removed mailbox ("<id>-<time>" in removed/) given out again
        String[] removed = new File(dir, "removed").list();
        for (int i = 0; removed != null && i < removed.length; i++)
        {
            try
            {
                max = Math.max(max, Integer.parseInt(removed[i].substring(0, removed[i].indexOf('-'))));
            }
            catch (RuntimeException e)
            {
            }
        }
        return max + 1;
    }

    // ---- mail ----

    public Vector mailIds(int mailboxId)
    {
        return numbers(new File(mailboxDir(mailboxId), "mail"), ".txt");
    }

    /** The mailbox holding a mail, or -1. */
    public int mailboxOfMail(int mailId)
    {
        Vector boxes = mailboxIds();
        for (int i = 0; i < boxes.size(); i++)
        {
            int box = ((Integer) boxes.elementAt(i)).intValue();
            if (mailFile(box, mailId).isFile())
            {
                return box;
            }
        }
        return -1;
    }

    public File mailFile(int mailboxId, int mailId)
    {
        return new File(new File(mailboxDir(mailboxId), "mail"), mailId + ".txt");
    }

    public File attachmentDir(int mailboxId, int mailId)
    {
        return new File(new File(mailboxDir(mailboxId), "mail"), "" + mailId);
    }

    public int newMailId()
    {
        int max = 100;
        Vector boxes = mailboxIds();
        for (int i = 0; i < boxes.size(); i++)
        {
            Vector ids = mailIds(((Integer) boxes.elementAt(i)).intValue());
            for (int j = 0; j < ids.size(); j++)
            {
                max = Math.max(max, ((Integer) ids.elementAt(j)).intValue());
            }
        }
        return max + 1;
    }

    /** A mail file as {headers (Hashtable, Attachment lines in a Vector under "Attachment"), body}. */
    public static Object[] readMail(File f) throws IOException
    {
        String text = readText(f);
        int cut = text.indexOf("\n\n");
        String head = cut < 0 ? text : text.substring(0, cut);
        String body = cut < 0 ? "" : text.substring(cut + 2);
        Hashtable h = new Hashtable();
        Vector attachments = new Vector();
        String[] lines = split(head, '\n');
        for (int i = 0; i < lines.length; i++)
        {
            int colon = lines[i].indexOf(':');
            if (colon <= 0)
            {
                continue;
            }
            String name = lines[i].substring(0, colon).trim();
            String value = lines[i].substring(colon + 1).trim();
            if ("Attachment".equals(name))
            {
                attachments.addElement(value);
            }
            else
            {
                h.put(name, value);
            }
        }
        h.put("Attachment", attachments);
        return new Object[] {h, body};
    }

    public static void writeMail(File f, Hashtable h, String body) throws IOException
    {
        String[] order = {"From", "To", "Cc", "Bcc", "Subject", "Date", "Folder", "Read", "Replied", "Forwarded", "Importance",
                          "MeetingRequest", "StartDate", "EndDate", "Location", "MeetingResponse"};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < order.length; i++)
        {
            if (h.get(order[i]) != null)
            {
                sb.append(order[i]).append(": ").append(h.get(order[i])).append('\n');
            }
        }
        Vector attachments = (Vector) h.get("Attachment");
        for (int i = 0; attachments != null && i < attachments.size(); i++)
        {
            sb.append("Attachment: ").append(attachments.elementAt(i)).append('\n');
        }
        sb.append('\n').append(body);
        f.getParentFile().mkdirs();
        writeFile(f, sb.toString().getBytes("UTF-8"));
    }

    // ---- contacts and events ----

    public File pimDir(String kind)
    {
        return new File(dir, kind);
    }

    public Vector pimIds(String kind)
    {
        return numbers(pimDir(kind), ".xml");
    }

    // ---- what a phone holds ----

    public Hashtable device(String terminalId) throws IOException
    {
        Hashtable keys = new Hashtable();
        File f = deviceFile(terminalId);
        if (f.isFile())
        {
            String[] lines = split(readText(f), '\n');
            for (int i = 0; i < lines.length; i++)
            {
                if (lines[i].trim().length() > 0)
                {
                    keys.put(lines[i].trim(), "");
                }
            }
        }
        return keys;
    }

    public void saveDevice(String terminalId, Hashtable keys) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = keys.keys(); e.hasMoreElements();)
        {
            sb.append(e.nextElement()).append('\n');
        }
        File f = deviceFile(terminalId);
        f.getParentFile().mkdirs();
        writeFile(f, sb.toString().getBytes("UTF-8"));
    }

    public File deviceFile(String terminalId)
    {
        return new File(new File(dir, "devices"), safeName(terminalId) + ".txt");
    }

    // ---- remote wipe ----

    public boolean wipeOrdered(String terminalId) throws IOException
    {
        File f = new File(dir, "wipe.txt");
        if (!f.isFile())
        {
            return false;
        }
        String target = readText(f).trim();
        return "*".equals(target) || "".equals(target) || target.equals(terminalId);
    }

    /** Whether this login is to be answered wrong_service; the order holds for one login. */
    public boolean wrongServiceOrdered()
    {
        File f = new File(dir, "wrong_service.txt");
        return f.isFile() && f.renameTo(new File(dir, "wrong_service.done"));
    }

    /** The phone erased its data: the order is kept as done and the phone's holdings forgotten. */
    public void wipeDone(String terminalId) throws IOException
    {
        File f = new File(dir, "wipe.txt");
        if (f.isFile())
        {
            File done = new File(dir, "wipe.done");
            String log = (done.isFile() ? readText(done) : "") + terminalId + " " + new java.util.Date() + "\n";
            writeFile(done, log.getBytes("UTF-8"));
            f.delete();
        }
        deviceFile(terminalId).delete();
    }

    // ---- files ----

    public static Vector numbers(File folder, String suffix)
    {
        Vector result = new Vector();
        String[] names = folder.list();
        for (int i = 0; names != null && i < names.length; i++)
        {
            String n = names[i];
            if (!n.endsWith(suffix) || (suffix.length() == 0 && !new File(folder, n).isDirectory()))
            {
                continue;
            }
            try
            {
                Integer id = new Integer(n.substring(0, n.length() - suffix.length()));
                int at = 0;
                while (at < result.size() && ((Integer) result.elementAt(at)).intValue() < id.intValue())
                {
                    at++;
                }
                result.insertElementAt(id, at);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return result;
    }

    public static Hashtable headers(String text)
    {
        Hashtable h = new Hashtable();
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++)
        {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && !lines[i].startsWith("#"))
            {
                h.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return h;
    }

    public static String[] split(String text, char c)
    {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++)
        {
            if (i == text.length() || text.charAt(i) == c)
            {
                String part = text.substring(start, i);
                if (part.endsWith("\r"))
                {
                    part = part.substring(0, part.length() - 1);
                }
                parts.addElement(part);
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String safeName(String name)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_' ? c : '_');
        }
        if (sb.length() == 0 || sb.charAt(0) == '.')
        {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    public static String readText(File f) throws IOException
    {
        return new String(readFile(f), "UTF-8");
    }

    public static byte[] readFile(File f) throws IOException
    {
        InputStream in = new FileInputStream(f);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    public static void writeFile(File f, byte[] data) throws IOException
    {
        OutputStream out = new FileOutputStream(f);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }
}
