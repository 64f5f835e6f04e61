/*
 * Stand-in for the vendor's push sync server, which cannot be had here: the TCP endpoint the phone
 * keeps open to receive mail, contacts and events and to hand back its own changes. It listens on
 * 127.0.0.1 and speaks the client's protocol:
 *   frames   byte 4, slot 0-7, frame size with the 8-byte header (big-endian int), 2 entry id bytes;
 *            slots 1-7 carry 4 prefix bytes before their XML, and mail commands may add a 0x00 byte
 *            and binary data (body text or attachment bytes) after the XML
 *   slot 0   Auth / Auth-Result (user, terminal id and PIN checked against what activation
 *            recorded in <dataDir>/http/; wrong_service once when ordered, see SyncAccount), hb
 *            heartbeats, cn channel status, wipe / wipeAck
 *   slot 5,1 WakeUp / WakeUpAck / CX / CXA handshake (the CXA's LimInbox keeps only that many of
 *            a mailbox's newest mails on the phone); on 5 the account's mailboxes (AddMailbox,
 *            UpdateMailbox, DeleteMailbox), the mailbox requests SETMB, MD and GETMB (ACK, MBA), and
 *            ErrorState from <dataDir>/sync/<user>/errorstate.txt; partner and Internet mailbox
 *            logins are checked against <dataDir>/sync/isp/<partner id or mail domain>.txt
 *            ("Name:", "Domain:", "Server:", "Terms: yes" when its terms must be accepted, and
 *            "Login: <login> <password>" lines, where a partner also takes <login>@<Domain>); a
 *            premium mailbox (Token:) asks for its password (AXR, AX) on channel 1
 *   slot 2,6 mail of the account's own mailbox (2) and of Internet mailboxes (6): AddFolder, Add,
 *            Update (a changed Read: line), Delete, Deliver (body and attachment chunks), meeting
 *            requests; the phone's Send (with attachment chunks, or a meeting response), Update (read
 *            flags), Delete, Orphan and Request
 *   slot 3,4 contacts and events: Add, Update, Delete both ways, Orphan and Ack
 * No cipher is offered and none is expected. The data lives in files, see SyncAccount; mail put
 * into a mailbox folder while a phone is connected is pushed to it within seconds, and mail the
 * phone sends to one of the account's own addresses arrives in that mailbox.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncSide extends Thread
{
    /** Seconds between heartbeats; the phone drops the line after this plus one minute of silence. */
    static final int HEARTBEAT = 60;
    /** Largest frame the phone accepts. */
    static final int MAX_FRAME = 21384;
    static final int BODY_CHUNK = 4096;
    static final int ATTACHMENT_CHUNK = 10240;

    File dataDir;
    File syncDir;
    private int port;

    public SyncSide(File dataDir, int port)
    {
        this.dataDir = dataDir;
        this.syncDir = new File(dataDir, "sync");
        this.port = port;
        setName("SyncSide");
    }

    public void run()
    {
        ServerSocket server;
        try
        {
            server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        }
        catch (IOException e)
        {
            System.err.println("SyncSide: cannot listen on port " + port + ": " + e);
            return;
        }
        System.out.println("SyncSide: listening on 127.0.0.1:" + port + ", data " + syncDir);
        while (true)
        {
            try
            {
                Socket socket = server.accept();
                new Session(socket).start();
            }
            catch (IOException e)
            {
                System.err.println("SyncSide: " + e);
            }
        }
    }

    /**
     * Checks a login against the activation records: the user and PIN in http/accounts.txt and,
     * when http/devices.txt exists, the terminal id issued to that user. Returns the Auth-Result
     * result.
     */
    String checkLogin(String user, String terminalId, String pin) throws IOException
    {
        String[] account = findLine(new File(new File(dataDir, "http"), "accounts.txt"), 0, user);
        if (account == null || account.length < 2 || !account[1].equals(pin))
        {
            return "auth_failure";
        }
        File devices = new File(new File(dataDir, "http"), "devices.txt");
        if (devices.isFile())
        {
            String[] device = findLine(devices, 0, terminalId);
            if (device == null)
            {
                return "unknown_terminal";
            }
            if (device.length < 2 || !device[1].equals(user))
            {
                return "auth_failure";
            }
        }
        return "success";
    }

    /** What the stand-in knows of a partner (by its PID) or of an Internet mail domain or server. */
    File ispFile(String key)
    {
        File dir = new File(syncDir, "isp");
        File f = new File(dir, SyncAccount.safeName(key.toLowerCase()) + ".txt");
        String[] names = dir.list();
        for (int i = 0; !f.isFile() && names != null && i < names.length; i++)
        {
            try
            {
                if (key.equalsIgnoreCase(value(SyncAccount.headers(SyncAccount.readText(new File(dir, names[i]))), "Server")))
                {
                    f = new File(dir, names[i]);
                }
            }
            catch (IOException e)
            {
            }
        }
        return f;
    }

    /** True when the ISP file has a "Login: <login> <password>" line for these two. */
    static boolean loginMatches(File isp, String login, String password) throws IOException
    {
        String[] lines = SyncAccount.split(SyncAccount.readText(isp), '\n');
        for (int i = 0; i < lines.length; i++)
        {
            String[] p = lines[i].trim().split("\\s+");
            if (p.length == 3 && p[0].equals("Login:") && p[1].equalsIgnoreCase(login.trim()) && p[2].equals(password))
            {
                return true;
            }
        }
        return false;
    }

    private static String[] findLine(File f, int column, String value) throws IOException
    {
        if (!f.isFile() || value == null)
        {
            return null;
        }
        String[] lines = SyncAccount.split(SyncAccount.readText(f), '\n');
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#"))
            {
                continue;
            }
            String[] fields = line.split("\\s+");
            if (fields.length > column && fields[column].equals(value))
            {
                return fields;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    /** One phone connection. */
    class Session extends Thread
    {
        private Socket socket;
        private OutputStream out;
        private SyncAccount account;
        private String terminalId;
        /** keys of what the phone holds: mailbox:<id>, folder:<slot>:<id>, mail:<slot>:<id>, contacts:<id>, events:<id> */
        private Hashtable holds = new Hashtable();
        /** our CmdId -> {action, key} awaiting the phone's Ack */
        private Hashtable awaiting = new Hashtable();
        /** keys the phone refused in this session, not offered again until it reconnects */
        private Hashtable refused = new Hashtable();
        /** the Read state of each mail the phone holds as it last had it: mail:<slot>:<id> -> "true"/"false" */
        private Hashtable readSent = new Hashtable();
        /** the file text of each contact and event the phone holds as it last had it: contacts:<id>, events:<id> -> text */
        private Hashtable pimSent = new Hashtable();
        /** the phone's mail being sent, by its local item id: {headers, body, attachments (Hashtable name -> bytes), names (Vector)} */
        private Hashtable sends = new Hashtable();
        private boolean[] ready = new boolean[8];
        private boolean contactsOn;
        /** The phone's message limit per mailbox (LimInbox of its CXA on slot 1); 0 is none. */
        private int inboxLimit;
        private boolean calendarOn;
        private boolean wipeSent;
        private volatile boolean open = true;
        private int nextCmd = 1000;

        Session(Socket socket)
        {
            this.socket = socket;
            setName("SyncSide session");
        }

        public void run()
        {
            try
            {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (open)
                {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    int size = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                    if (header[0] != 4 || header[1] < 0 || header[1] > 7 || size < 8)
                    {
                        System.err.println("SyncSide: bad frame, closing");
                        break;
                    }
                    byte[] payload = new byte[size - 8];
                    in.readFully(payload);
                    synchronized (SyncAccount.LOCK)
                    {
                        handle(header[1], payload);
                    }
                }
            }
            catch (IOException e)
            {
                // the phone went away
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            close();
        }

        void close()
        {
            open = false;
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }

        private void handle(int slot, byte[] payload) throws Exception
        {
            int xmlStart = slot == 0 ? 0 : 4;
            int xmlEnd = payload.length;
            byte[] data = null;
            if (slot == 2 || slot == 6)
            {
                for (int i = xmlStart; i < payload.length; i++)
                {
                    if (payload[i] == 0)
                    {
                        xmlEnd = i;
                        data = new byte[payload.length - i - 1];
                        System.arraycopy(payload, i + 1, data, 0, data.length);
                        break;
                    }
                }
            }
            if (xmlEnd <= xmlStart)
            {
                return;
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(payload, xmlStart, xmlEnd - xmlStart)).getDocumentElement();
            String verb = root.getTagName();
            if (slot == 0)
            {
                if ("Auth".equals(verb))
                {
                    login(root);
                }
                else if ("wipeAck".equals(verb) && account != null)
                {
                    account.wipeDone(terminalId);
                    holds.clear();
                    System.out.println("SyncSide: " + account.user + " / " + terminalId + " wiped");
                }
                return;
            }
            if (account == null)
            {
                // nothing but a login is taken before the phone has logged in
                return;
            }
            if (slot == 1 || slot == 5)
            {
                channel(slot, verb, root);
            }
            else if (slot == 2 || slot == 6)
            {
                mail(slot, verb, root, data);
            }
            else if (slot == 3 || slot == 4)
            {
                pim(slot, verb, root);
            }
            push();
        }

        // ---- login, heartbeat and channel handshake ----

        private void login(Element root) throws Exception
        {
            String credentials = text(child(root, "credentials"));
            byte[] plain = java.util.Base64.getMimeDecoder().decode(credentials);
            String[] parts = new String(plain, "UTF-8").split("\0", -1);
            String user = parts.length > 0 ? parts[0] : "";
            String tid = parts.length > 1 ? parts[1] : "";
            String pin = parts.length > 2 ? parts[2] : "";
            String result = checkLogin(user, tid, pin);
            SyncAccount logged = null;
            if ("success".equals(result))
            {
                logged = new SyncAccount(syncDir, SyncAccount.safeName(user));
                if (logged.wipeOrdered(tid))
                {
                    result = "wipe";
                }
                else if (logged.wrongServiceOrdered())
                {
                    result = "wrong_service";
                }
            }
            System.out.println("SyncSide: login " + user + " / " + tid + ": " + result);
            if (logged != null)
            {
                account = logged;
                terminalId = tid;
                holds = account.device(tid);
                wipeSent = "wipe".equals(result);
            }
            send(0, "<Auth-Result result=\"" + result + "\"/>", null);
            if (!"success".equals(result) && !"wipe".equals(result))
            {
                close();
                return;
            }
            startHeartbeat();
        }

        private void startHeartbeat()
        {
            new Thread("SyncSide heartbeat")
            {
                public void run()
                {
                    int tick = 0;
                    while (open)
                    {
                        try
                        {
                            if (tick % HEARTBEAT == 0)
                            {
                                send(0, "<hb next=\"" + HEARTBEAT + "\"/>", null);
                            }
                            if (tick % 5 == 0)
                            {
                                synchronized (SyncAccount.LOCK)
                                {
                                    push();
                                }
                            }
                            Thread.sleep(1000);
                            tick++;
                        }
                        catch (Exception e)
                        {
                            close();
                        }
                    }
                }
            }.start();
        }

        private void channel(int slot, String verb, Element root) throws Exception
        {
            if ("WakeUp".equals(verb))
            {
                send(slot, "<WakeUpAck CmdRef=\"" + esc(root.getAttribute("CmdId")) + "\"><Code>200</Code></WakeUpAck>", null);
                StringBuffer sc = new StringBuffer("<SC><EMAIL/>");
                if (slot == 1)
                {
                    sc.append("<CONTACTS COUNT=\"").append(account.pimIds("contacts").size()).append("\"/>");
                    sc.append("<CALENDAR COUNT=\"").append(account.pimIds("events").size()).append("\"/>");
                }
                if (account.mailboxIds().size() > 0)
                {
                    sc.append("<CLIENT>exists</CLIENT>");
                }
                sc.append("</SC>");
                if (slot == 1 && premiumHeld() != -1)
                {
                    // a premium mailbox on the phone: it must answer with the mailbox password (AX)
                    sc.append("<AXR/>");
                }
                send(slot, "<CX CmdId=\"" + (nextCmd++) + "\">" + sc + "</CX>", null);
            }
            else if ("CXA".equals(verb))
            {
                ready[slot] = true;
                if (slot == 1)
                {
                    ready[2] = true;
                    Element tc = child(root, "TC");
                    contactsOn = tc != null && child(tc, "Contacts") != null;
                    calendarOn = tc != null && child(tc, "Calendar") != null;
                    try
                    {
                        inboxLimit = Integer.parseInt(text(child(tc, "LimInbox")).trim());
                    }
                    catch (NumberFormatException e)
                    {
                        inboxLimit = 0;
                    }
                    ready[3] = contactsOn;
                    ready[4] = calendarOn;
                }
                else
                {
                    ready[6] = true;
                }
                send(0, "<cn><CH Id=\"" + slot + "\" Status=\"0\"/></cn>", null);
                if (slot == 5)
                {
                    sendErrorState();
                }
            }
            else if ("AX".equals(verb))
            {
                // the password of the account's premium mailbox, which the phone asks the user for
                Hashtable premium = account.mailbox(premiumHeld());
                boolean right = premium == null || value(premium, "Password").equals(text(child(child(root, "RESP"), "APARAM")));
                send(slot, "<AXA CmdRef=\"" + esc(root.getAttribute("CmdId")) + "\"><CODE>" + (right ? 200 : 411) + "</CODE></AXA>", null);
            }
            else if ("Ack".equals(verb))
            {
                acknowledged(root);
            }
            else if (slot == 5 && ("SETMB".equals(verb) || "MD".equals(verb) || "GETMB".equals(verb)))
            {
                manageMailbox(verb, root);
            }
        }

        /** The premium mailbox (one with a Token) that the phone holds, or -1. */
        private int premiumHeld() throws IOException
        {
            Vector ids = account.mailboxIds();
            for (int i = 0; i < ids.size(); i++)
            {
                int id = ((Integer) ids.elementAt(i)).intValue();
                if (value(account.mailbox(id), "Token").length() > 0 && holds.containsKey("mailbox:" + id))
                {
                    return id;
                }
            }
            return -1;
        }

        private void sendErrorState() throws Exception
        {
            File f = new File(account.dir, "errorstate.txt");
            if (!f.isFile())
            {
                return;
            }
            StringBuffer sb = new StringBuffer("<ErrorState><DataSourceStatus>");
            String[] lines = SyncAccount.split(SyncAccount.readText(f), '\n');
            for (int i = 0; i < lines.length; i++)
            {
                String[] p = lines[i].trim().split("\\s+", 4);
                if (p.length >= 3 && !p[0].startsWith("#"))
                {
                    sb.append("<DS Channel=\"").append(esc(p[0])).append("\" Id=\"").append(esc(p[1]))
                      .append("\" Status=\"").append(esc(p[2])).append("\">").append(p.length > 3 ? esc(p[3]) : "").append("</DS>");
                }
            }
            sb.append("</DataSourceStatus></ErrorState>");
            send(5, sb.toString(), null);
        }

        // ---- mailbox requests on slot 5 ----

        private void manageMailbox(String verb, Element root) throws Exception
        {
            String cmd = root.getAttribute("CmdId");
            String idText = text(child(root, "ID"));
            int id = idText.length() > 0 ? Integer.parseInt(idText.trim()) : -1;
            Hashtable box = id != -1 ? account.mailbox(id) : null;
            if ("GETMB".equals(verb))
            {
                if (box == null)
                {
                    send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>404</Code></ACK>", null);
                    return;
                }
                StringBuffer sb = new StringBuffer("<MBA CmdRef=\"" + esc(cmd) + "\" code=\"200\">");
                sb.append("<ID>").append(id).append("</ID>");
                sb.append("<NAME>").append(esc(value(box, "Name"))).append("</NAME>");
                sb.append("<EMAIL>").append(esc(value(box, "Email"))).append("</EMAIL>");
                if (box.get("Partner") != null)
                {
                    sb.append("<PARTNER>").append(esc(value(box, "Partner"))).append("</PARTNER>");
                }
                if ("1".equals(box.get("Channel")))
                {
                    sb.append("<APPS><CONTACTS>a</CONTACTS><CALENDAR>a</CALENDAR></APPS>");
                }
                sb.append("<PARAM Name=\"Username\">").append(esc(value(box, "Username"))).append("</PARAM>");
                sb.append("<PARAM Name=\"Server\">").append(esc(value(box, "Server"))).append("</PARAM>");
                sb.append("<PARAM Name=\"Fullname\">").append(esc(value(box, "Fullname"))).append("</PARAM>");
                sb.append("</MBA>");
                send(5, sb.toString(), null);
            }
            else if ("MD".equals(verb))
            {
                if (box == null)
                {
                    send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>404</Code></ACK>", null);
                    return;
                }
                forget(id);
                File removed = new File(new File(account.dir, "removed"), id + "-" + System.currentTimeMillis());
                removed.getParentFile().mkdirs();
                account.mailboxDir(id).renameTo(removed);
                String c = "" + (nextCmd++);
                awaiting.put(c, new String[] {"remove", "mailbox:" + id});
                send(5, "<DeleteMailbox CmdId=\"" + c + "\" Id=\"" + id + "\"/>", null);
            }
            else
            {
                // SETMB: an edit when it names a mailbox, else a new mailbox
                if (id != -1 && box == null)
                {
                    send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>404</Code></ACK>", null);
                    return;
                }
                boolean added = box == null;
                if (added)
                {
                    box = new Hashtable();
                    id = account.newMailboxId();
                    box.put("Channel", "5");
                }
                String corp = text(child(root, "CORP"));
                String partner = text(child(root, "PARTNER"));
                NodeList params = root.getElementsByTagName("PARAM");
                String first = params.getLength() > 0 ? text((Element) params.item(0)) : "";
                String second = params.getLength() > 1 ? text((Element) params.item(1)) : "";
                if (corp.length() > 0)
                {
                    Vector ids = account.mailboxIds();
                    for (int i = 0; added && i < ids.size(); i++)
                    {
                        int other = ((Integer) ids.elementAt(i)).intValue();
                        Hashtable o = account.mailbox(other);
                        if (o != null && "1".equals(o.get("Channel")))
                        {
                            if (!"yes".equals(o.get("Pending")))
                            {
                                // one mailbox of the account's own (corporate or premium) per account
                                send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>403</Code></ACK>", null);
                                return;
                            }
                            // the setup instructions are sent again, to the address now given
                            o.put("Email", corp);
                            account.writeMailbox(other, o);
                            send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>201</Code></ACK>", null);
                            return;
                        }
                    }
                    box.put("Channel", "1");
                    box.put("Email", corp);
                    box.put("Name", corp);
                    box.put("Username", corp.indexOf('@') > 0 ? corp.substring(0, corp.indexOf('@')) : corp);
                    box.put("Server", corp.indexOf('@') > 0 ? corp.substring(corp.indexOf('@') + 1) : "");
                    if (added)
                    {
                        // set up from the user's desktop after the instructions mail: pending till then
                        box.put("Pending", "yes");
                    }
                }
                else if (partner.length() > 0)
                {
                    // a partner mailbox: the ISP list names its two fields (login, password)
                    File isp = ispFile(partner);
                    Hashtable terms = isp.isFile() ? SyncAccount.headers(SyncAccount.readText(isp)) : new Hashtable();
                    // the mailbox's own address (login@Domain) is its login too
                    String login = first.replaceFirst("(?i)@\\Q" + value(terms, "Domain") + "\\E$", "");
                    int code = !isp.isFile() ? 413 : !loginMatches(isp, login, second) ? 420 : 0;
                    if (code == 0 && "yes".equals(terms.get("Terms")) && box.get("Terms") == null)
                    {
                        if (child(root, "ACTOU") == null)
                        {
                            // the partner's terms of use have to be accepted first
                            send(5, "<MBA CmdRef=\"" + esc(cmd) + "\" code=\"427\"><NAME>" + esc(value(terms, "Name")) + "</NAME><PARTNER>"
                                 + esc(partner) + "</PARTNER></MBA>", null);
                            return;
                        }
                        box.put("Terms", "accepted " + isoDate(System.currentTimeMillis()));
                    }
                    if (code != 0)
                    {
                        send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>" + code + "</Code></ACK>", null);
                        return;
                    }
                    box.put("Partner", partner);
                    box.put("Name", value(terms, "Name").length() > 0 ? value(terms, "Name") : partner);
                    box.put("Email", first.indexOf('@') > 0 ? first : first + "@" + value(terms, "Domain"));
                    box.put("Username", login);
                    box.put("Server", value(terms, "Server"));
                }
                else
                {
                    // a custom mailbox: login and password checked with the mail server of its domain
                    String login = text(child(root, "EMAIL"));
                    String password = "";
                    String server = "";
                    for (int i = 0; i < params.getLength(); i++)
                    {
                        Element p = (Element) params.item(i);
                        String n = p.getAttribute("name");
                        if ("Password".equals(n))
                        {
                            password = text(p);
                        }
                        else if ("Server".equals(n))
                        {
                            server = text(p).trim();
                        }
                        if ("Username".equals(n) || "Server".equals(n) || "Fullname".equals(n) || "Type".equals(n))
                        {
                            box.put(n, text(p));
                        }
                    }
                    String address = value(box, "Username").indexOf('@') > 0 ? value(box, "Username") : login;
                    File isp = ispFile(server.length() > 0 ? server : address.substring(address.indexOf('@') + 1));
                    if (added || password.length() > 0)
                    {
                        int code = !isp.isFile() ? (server.length() > 0 ? 412 : 501) : !loginMatches(isp, login, password) ? 411 : 0;
                        if (code != 0)
                        {
                            send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>" + code + "</Code></ACK>", null);
                            return;
                        }
                    }
                    if (added)
                    {
                        box.put("Email", address);
                        box.put("Username", login);
                        box.put("Server", value(SyncAccount.headers(SyncAccount.readText(isp)), "Server"));
                    }
                    else if (child(root, "EMAIL") != null)
                    {
                        box.put("Email", login);
                    }
                }
                if (child(root, "NAME") != null)
                {
                    box.put("Name", text(child(root, "NAME")));
                }
                if (box.get("Name") == null)
                {
                    box.put("Name", value(box, "Email"));
                }
                if (value(box, "Email").length() == 0)
                {
                    send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>405</Code></ACK>", null);
                    return;
                }
                Vector ids = account.mailboxIds();
                for (int i = 0; added && i < ids.size(); i++)
                {
                    if (value(box, "Email").equalsIgnoreCase(value(account.mailbox(((Integer) ids.elementAt(i)).intValue()), "Email")))
                    {
                        // this address has a mailbox already
                        send(5, "<ACK CmdRef=\"" + esc(cmd) + "\"><Code>410</Code></ACK>", null);
                        return;
                    }
                }
                account.writeMailbox(id, box);
                if (added)
                {
                    if (box.get("Pending") == null)
                    {
                        File folders = new File(account.mailboxDir(id), "folders.txt");
                        SyncAccount.writeFile(folders, (account.newFolderId() + " i Inbox\n").getBytes("UTF-8"));
                    }
                    System.out.println("SyncSide: mailbox " + id + " added for " + account.user);
                }
                else
                {
                    String c = "" + (nextCmd++);
                    awaiting.put(c, new String[] {"update", "mailbox:" + id});
                    send(5, "<UpdateMailbox CmdId=\"" + c + "\" Id=\"" + id + "\">" + mailboxFields(id, box) + "</UpdateMailbox>", null);
                }
            }
        }

        private String mailboxFields(int id, Hashtable box)
        {
            return "<NAME>" + esc(value(box, "Name")) + "</NAME><EMAIL>" + esc(value(box, "Email")) + "</EMAIL><SERVER>"
                + esc(value(box, "Server")) + "</SERVER><USERNAME>" + esc(value(box, "Username")) + "</USERNAME><CHANNEL>"
                + esc(value(box, "Channel")) + "</CHANNEL>" + (box.get("Token") != null ? "<TOKEN>" + esc(value(box, "Token")) + "</TOKEN>" : "")
                + "<ACTIVE>true</ACTIVE>";
        }

        // ---- what goes to the phone ----

        /** Offers the phone whatever it does not hold yet, and takes back what is gone here. */
        void push() throws Exception
        {
            if (account == null || !open)
            {
                return;
            }
            if (!wipeSent && account.wipeOrdered(terminalId))
            {
                wipeSent = true;
                send(0, "<wipe/>", null);
                return;
            }
            if (wipeSent)
            {
                return;
            }
            Vector boxes = account.mailboxIds();
            Hashtable present = new Hashtable();
            for (int b = 0; b < boxes.size(); b++)
            {
                int box = ((Integer) boxes.elementAt(b)).intValue();
                Hashtable fields = account.mailbox(box);
                if (fields == null)
                {
                    continue;
                }
                present.put("mailbox:" + box, "");
                if (ready[5] && offer("mailbox:" + box))
                {
                    command(5, "add", "mailbox:" + box, "<AddMailbox CmdId=\"%\" Id=\"" + box + "\"" + ("yes".equals(fields.get("Pending")) ? " Kind=\"0\"" : "")
                            + ">" + mailboxFields(box, fields) + "</AddMailbox>", null);
                }
                int slot = account.slotOf(box);
                if (!ready[slot] || !holds.containsKey("mailbox:" + box))
                {
                    continue;
                }
                Vector folders = account.folders(box);
                for (int i = 0; i < folders.size(); i++)
                {
                    String[] f = (String[]) folders.elementAt(i);
                    String key = "folder:" + slot + ":" + f[0];
                    present.put(key, "");
                    if (offer(key))
                    {
                        command(slot, "add", key, "<AddFolder CmdId=\"%\" Id=\"" + f[0] + "\"><ParentId>" + box + "</ParentId><Type>" + esc(f[1])
                                + "</Type><DisplayName>" + esc(f[2]) + "</DisplayName><ServerId>" + f[0] + "</ServerId><Email>"
                                + esc(value(fields, "Email")) + "</Email><State>0</State></AddFolder>", null);
                    }
                }
                Vector mails = account.mailIds(box);
                // only the newest mails within the phone's limit are kept on the phone
                for (int i = inboxLimit > 0 ? Math.max(0, mails.size() - inboxLimit) : 0; i < mails.size(); i++)
                {
                    int id = ((Integer) mails.elementAt(i)).intValue();
                    String key = "mail:" + slot + ":" + id;
                    present.put(key, "");
                    if (offer(key))
                    {
                        addMail(slot, key, box, id);
                    }
                    else if (holds.containsKey(key) && !awaiting(key))
                    {
                        pushRead(slot, key, box, id);
                    }
                }
            }
            String[] kinds = {"contacts", "events"};
            for (int k = 0; k < 2; k++)
            {
                if (!ready[3 + k])
                {
                    continue;
                }
                Vector ids = account.pimIds(kinds[k]);
                for (int i = 0; i < ids.size(); i++)
                {
                    String key = kinds[k] + ":" + ids.elementAt(i);
                    present.put(key, "");
                    String inner = SyncAccount.readText(new File(account.pimDir(kinds[k]), ids.elementAt(i) + ".xml")).trim();
                    if (offer(key))
                    {
                        pimSent.put(key, inner);
                        command(3 + k, "add", key, "<Add CmdId=\"%\" Id=\"" + ids.elementAt(i) + "\">" + inner + "</Add>", null);
                    }
                    else if (holds.containsKey(key) && !awaiting(key) && !refused.containsKey(key))
                    {
                        // the file of an item the phone holds changed here: an Update
                        Object had = pimSent.put(key, inner);
                        if (had != null && !had.equals(inner))
                        {
                            command(3 + k, "update", key, "<Update CmdId=\"%\" Id=\"" + ids.elementAt(i) + "\">" + inner + "</Update>", null);
                        }
                    }
                }
            }
            // removed here since the phone got it: the phone removes it too
            for (Enumeration e = holds.keys(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();
                if (present.containsKey(key) || awaiting(key) || refused.containsKey(key))
                {
                    continue;
                }
                String[] p = SyncAccount.split(key, ':');
                if (p[0].equals("mail") && ready[Integer.parseInt(p[1])])
                {
                    command(Integer.parseInt(p[1]), "remove", key, "<Delete CmdId=\"%\" Id=\"" + p[2] + "\"/>", null);
                }
                else if ((p[0].equals("contacts") && ready[3]) || (p[0].equals("events") && ready[4]))
                {
                    command(p[0].equals("contacts") ? 3 : 4, "remove", key, "<Delete CmdId=\"%\" Id=\"" + p[1] + "\"/>", null);
                }
            }
        }

        private boolean offer(String key)
        {
            return !holds.containsKey(key) && !refused.containsKey(key) && !awaiting(key);
        }

        private boolean awaiting(String key)
        {
            for (Enumeration e = awaiting.elements(); e.hasMoreElements();)
            {
                if (key.equals(((String[]) e.nextElement())[1]))
                {
                    return true;
                }
            }
            return false;
        }

        /** Sends a command whose CmdId ("%" in xml) is new, and waits for its Ack. */
        private void command(int slot, String action, String key, String xml, byte[] data) throws IOException
        {
            String c = "" + (nextCmd++);
            awaiting.put(c, new String[] {action, key});
            int at = xml.indexOf('%');
            send(slot, xml.substring(0, at) + c + xml.substring(at + 1), data);
        }

        /** Sends an Update when the Read line of a mail the phone holds was changed here. */
        private void pushRead(int slot, String key, int box, int id) throws Exception
        {
            Hashtable h = (Hashtable) SyncAccount.readMail(account.mailFile(box, id))[0];
            String read = "" + "true".equals(h.get("Read"));
            Object had = readSent.put(key, read);
            if (had != null && !had.equals(read))
            {
                command(slot, "update", key, "<Update CmdId=\"%\" Id=\"" + id + "\"><Read>" + read + "</Read><Replied-To>"
                        + "true".equals(h.get("Replied")) + "</Replied-To><Forwarded>" + "true".equals(h.get("Forwarded"))
                        + "</Forwarded></Update>", null);
            }
        }

        private void addMail(int slot, String key, int box, int id) throws Exception
        {
            Object[] mail = SyncAccount.readMail(account.mailFile(box, id));
            Hashtable h = (Hashtable) mail[0];
            readSent.put(key, "" + "true".equals(h.get("Read")));
            String body = (String) mail[1];
            String first = body.length() > BODY_CHUNK ? body.substring(0, BODY_CHUNK) : body;
            StringBuffer sb = new StringBuffer("<Add CmdId=\"%\" Id=\"" + id + "\">");
            String folder = value(h, "Folder");
            if (folder.length() == 0)
            {
                Vector folders = account.folders(box);
                folder = folders.size() > 0 ? ((String[]) folders.elementAt(0))[0] : "0";
            }
            sb.append("<FolderId>").append(esc(folder)).append("</FolderId>");
            sb.append("<From>").append(addresses(value(h, "From"))).append("</From>");
            sb.append("<To>").append(addresses(value(h, "To"))).append("</To>");
            sb.append("<Cc>").append(addresses(value(h, "Cc"))).append("</Cc>");
            sb.append("<Subject>").append(esc(value(h, "Subject"))).append("</Subject>");
            String date = value(h, "Date");
            sb.append("<Date>").append(esc(date.length() > 0 ? date : isoDate(account.mailFile(box, id).lastModified()))).append("</Date>");
            String importance = value(h, "Importance");
            if (importance.length() > 0)
            {
                sb.append("<Importance>").append(esc(importance)).append("</Importance>");
            }
            sb.append("<Read>").append("true".equals(h.get("Read"))).append("</Read>");
            sb.append("<Replied-To>").append("true".equals(h.get("Replied"))).append("</Replied-To>");
            sb.append("<Forwarded>").append("true".equals(h.get("Forwarded"))).append("</Forwarded>");
            if ("yes".equals(h.get("MeetingRequest")))
            {
                sb.append("<MeetingRequest/><StartDate>").append(esc(value(h, "StartDate"))).append("</StartDate><EndDate>")
                  .append(esc(value(h, "EndDate"))).append("</EndDate><Location>").append(esc(value(h, "Location"))).append("</Location>");
            }
            sb.append("<Body Size=\"").append(body.length()).append("\" Length=\"").append(first.length()).append("\"/>");
            Vector attachments = (Vector) h.get("Attachment");
            for (int i = 0; i < attachments.size(); i++)
            {
                String name = (String) attachments.elementAt(i);
                File f = new File(account.attachmentDir(box, id), name);
                sb.append("<Attachment Id=\"").append(i + 1).append("\" Name=\"").append(esc(name)).append("\" Size=\"")
                  .append(f.length()).append("\"/>");
            }
            sb.append("</Add>");
            command(slot, "add", key, sb.toString(), first.getBytes("UTF-8"));
        }

        /** "Name <a@b>, c@d" as EmailAddress elements. */
        private String addresses(String list)
        {
            StringBuffer sb = new StringBuffer();
            String[] entries = list.split(",");
            for (int i = 0; i < entries.length; i++)
            {
                String entry = entries[i].trim();
                if (entry.length() == 0)
                {
                    continue;
                }
                String name = "";
                String address = entry;
                int lt = entry.indexOf('<');
                if (lt >= 0 && entry.indexOf('>', lt) > lt)
                {
                    name = entry.substring(0, lt).trim();
                    address = entry.substring(lt + 1, entry.indexOf('>', lt)).trim();
                }
                sb.append("<EmailAddress><Name>").append(esc(name)).append("</Name><BaseAddress>").append(esc(address))
                  .append("</BaseAddress></EmailAddress>");
            }
            return sb.toString();
        }

        /** The phone's Ack of one of our commands. */
        private void acknowledged(Element root) throws IOException
        {
            String[] what = (String[]) awaiting.remove(root.getAttribute("CmdRef"));
            if (what == null)
            {
                return;
            }
            int code = -1;
            try
            {
                code = Integer.parseInt(text(child(root, "Code")).trim());
            }
            catch (NumberFormatException e)
            {
            }
            boolean done = code == 200 || code == 201 || code == 203 || code == 401;
            if ("add".equals(what[0]) || "update".equals(what[0]))
            {
                if (done)
                {
                    holds.put(what[1], "");
                }
                else
                {
                    refused.put(what[1], "");
                    System.out.println("SyncSide: " + what[1] + " refused with " + code);
                }
            }
            else if ("remove".equals(what[0]))
            {
                holds.remove(what[1]);
            }
            account.saveDevice(terminalId, holds);
        }

        /** Forgets the folders and mail of a mailbox the phone is told to remove with it. */
        private void forget(int box) throws IOException
        {
            int slot = account.slotOf(box);
            Vector folders = account.folders(box);
            for (int i = 0; i < folders.size(); i++)
            {
                holds.remove("folder:" + slot + ":" + ((String[]) folders.elementAt(i))[0]);
            }
            Vector mails = account.mailIds(box);
            for (int i = 0; i < mails.size(); i++)
            {
                holds.remove("mail:" + slot + ":" + mails.elementAt(i));
            }
            account.saveDevice(terminalId, holds);
        }

        // ---- mail from the phone ----

        private void mail(int slot, String verb, Element root, byte[] data) throws Exception
        {
            String cmd = root.getAttribute("CmdId");
            String idText = root.getAttribute("Id");
            int id = idText.length() > 0 ? Integer.parseInt(idText.trim()) : -1;
            if ("Ack".equals(verb))
            {
                acknowledged(root);
                return;
            }
            if ("Send".equals(verb))
            {
                receiveSend(slot, cmd, id, root, data);
                return;
            }
            int box = account.mailboxOfMail(id);
            String key = "mail:" + slot + ":" + id;
            int code = 200;
            if ("Update".equals(verb))
            {
                if (box == -1)
                {
                    code = 404;
                }
                else
                {
                    File f = account.mailFile(box, id);
                    Object[] m = SyncAccount.readMail(f);
                    Hashtable h = (Hashtable) m[0];
                    h.put("Read", "" + "true".equals(text(child(root, "Read"))));
                    h.put("Replied", "" + "true".equals(text(child(root, "Replied-To"))));
                    h.put("Forwarded", "" + "true".equals(text(child(root, "Forwarded"))));
                    SyncAccount.writeMail(f, h, (String) m[1]);
                    readSent.put(key, h.get("Read"));
                }
            }
            else if ("Delete".equals(verb))
            {
                if (box != -1)
                {
                    File trash = new File(account.mailboxDir(box), "deleted");
                    trash.mkdirs();
                    account.mailFile(box, id).renameTo(new File(trash, id + ".txt"));
                    account.attachmentDir(box, id).renameTo(new File(trash, "" + id));
                }
                holds.remove(key);
                account.saveDevice(terminalId, holds);
            }
            else if ("Orphan".equals(verb))
            {
                // the phone dropped its copy; the mail stays here and is not offered again
                refused.put(key, "");
            }
            else if ("Request".equals(verb))
            {
                deliver(slot, cmd, box, id, root);
                return;
            }
            else
            {
                code = 500;
            }
            send(slot, "<Ack CmdRef=\"" + esc(cmd) + "\"><Code>" + code + "</Code></Ack>", null);
        }

        /** Answers a Request with the next chunk of a body or an attachment. */
        private void deliver(int slot, String cmd, int box, int id, Element root) throws Exception
        {
            if (box == -1)
            {
                send(slot, "<Ack CmdRef=\"" + esc(cmd) + "\"><Code>404</Code></Ack>", null);
                return;
            }
            Object[] m = SyncAccount.readMail(account.mailFile(box, id));
            Element body = child(root, "Body");
            Element attachment = child(root, "Attachment");
            if (body != null)
            {
                String text = (String) m[1];
                int start = Math.min(intAttribute(body, "Start", 0), text.length());
                int size = Math.min(intAttribute(body, "Size", BODY_CHUNK), BODY_CHUNK);
                String chunk = text.substring(start, Math.min(text.length(), start + size));
                send(slot, "<Deliver CmdRef=\"" + esc(cmd) + "\" Id=\"" + id + "\"><Body Start=\"" + start + "\" Size=\"" + text.length()
                     + "\" Length=\"" + chunk.length() + "\"/></Deliver>", chunk.getBytes("UTF-8"));
            }
            else if (attachment != null)
            {
                int index = intAttribute(attachment, "Id", 0);
                Vector names = (Vector) ((Hashtable) m[0]).get("Attachment");
                if (index < 1 || index > names.size())
                {
                    send(slot, "<Ack CmdRef=\"" + esc(cmd) + "\"><Code>404</Code></Ack>", null);
                    return;
                }
                File f = new File(account.attachmentDir(box, id), (String) names.elementAt(index - 1));
                int start = intAttribute(attachment, "Start", 0);
                int size = Math.min(intAttribute(attachment, "Size", ATTACHMENT_CHUNK), ATTACHMENT_CHUNK);
                byte[] bytes = new byte[(int) Math.max(0, Math.min(size, f.length() - start))];
                RandomAccessFile file = new RandomAccessFile(f, "r");
                try
                {
                    file.seek(start);
                    file.readFully(bytes);
                }
                finally
                {
                    file.close();
                }
                send(slot, "<Deliver CmdRef=\"" + esc(cmd) + "\" Id=\"" + id + "\"><Attachment Id=\"" + index + "\" Start=\"" + start
                     + "\" Length=\"" + bytes.length + "\" Size=\"" + f.length() + "\"/></Deliver>", bytes);
            }
        }

        /** One chunk of a mail the phone sends: the header and body first, then attachment chunks. */
        private void receiveSend(int slot, String cmd, int id, Element root, byte[] data) throws Exception
        {
            Object[] send = (Object[]) sends.get(new Integer(id));
            Element attachment = child(root, "Attachment");
            if (attachment == null)
            {
                Hashtable h = new Hashtable();
                h.put("From", "");
                h.put("To", recipients(child(root, "To")));
                h.put("Cc", recipients(child(root, "Cc")));
                h.put("Bcc", recipients(child(root, "Bcc")));
                h.put("Subject", text(child(root, "Subject")));
                h.put("Date", isoDate(System.currentTimeMillis()));
                if ("h".equals(text(child(root, "Importance"))))
                {
                    h.put("Importance", "h");
                }
                String body = data != null ? new String(data, "UTF-8") : "";
                Vector names = new Vector();
                Hashtable files = new Hashtable();
                Element sid = child(root, "Sid");
                int box = -1;
                if (sid != null)
                {
                    // a reply or forward: the original's body and kept attachments come from here
                    int source = Integer.parseInt(text(sid).trim());
                    int sourceBox = account.mailboxOfMail(source);
                    if (sourceBox != -1)
                    {
                        Object[] original = SyncAccount.readMail(account.mailFile(sourceBox, source));
                        Hashtable oh = (Hashtable) original[0];
                        if (child(root, "MeetingResponse") != null)
                        {
                            // a meeting response names no recipient and no mailbox: it answers the
                            // request's organizer from the request's mailbox
                            h.put("MeetingResponse", text(child(root, "MeetingResponse")));
                            h.put("To", value(oh, "From"));
                            box = sourceBox;
                        }
                        if (child(root, "OldBody") != null)
                        {
                            body = body + "\r\n\r\n----- Original message -----\r\nFrom: " + value(oh, "From") + "\r\nSubject: "
                                + value(oh, "Subject") + "\r\n\r\n" + original[1];
                        }
                        NodeList old = root.getElementsByTagName("OldAttachment");
                        Vector oldNames = (Vector) oh.get("Attachment");
                        for (int i = 0; i < old.getLength(); i++)
                        {
                            int k = intAttribute((Element) old.item(i), "Id", 0);
                            if (k >= 1 && k <= oldNames.size())
                            {
                                String name = (String) oldNames.elementAt(k - 1);
                                names.addElement(name);
                                files.put(name, SyncAccount.readFile(new File(account.attachmentDir(sourceBox, source), name)));
                            }
                        }
                    }
                }
                try
                {
                    box = Integer.parseInt(text(child(root, "MailboxId")).trim());
                }
                catch (NumberFormatException e)
                {
                }
                send = new Object[] {h, body, files, names, new Integer(box)};
                sends.put(new Integer(id), send);
            }
            else if (send != null)
            {
                Hashtable files = (Hashtable) send[2];
                Vector names = (Vector) send[3];
                String name = attachment.getAttribute("Name");
                int start = intAttribute(attachment, "Start", 0);
                byte[] had = (byte[]) files.get(name);
                if (had == null)
                {
                    had = new byte[0];
                    names.addElement(name);
                }
                byte[] chunk = data != null ? data : new byte[0];
                byte[] now = new byte[Math.max(had.length, start + chunk.length)];
                System.arraycopy(had, 0, now, 0, had.length);
                System.arraycopy(chunk, 0, now, start, chunk.length);
                files.put(name, now);
            }
            if (send != null && child(root, "Final") != null)
            {
                sends.remove(new Integer(id));
                sent(send);
            }
            send(slot, "<Ack CmdRef=\"" + esc(cmd) + "\"><Code>" + (send != null ? 200 : 405) + "</Code></Ack>", null);
        }

        /** Files a sent mail, and hands it to any recipient mailbox of this account. */
        private void sent(Object[] send) throws Exception
        {
            Hashtable h = (Hashtable) send[0];
            String body = (String) send[1];
            Hashtable files = (Hashtable) send[2];
            Vector names = (Vector) send[3];
            int box = ((Integer) send[4]).intValue();
            if (account.mailbox(box) == null)
            {
                box = ((Integer) account.mailboxIds().elementAt(0)).intValue();
            }
            Hashtable from = account.mailbox(box);
            h.put("From", value(from, "Fullname").length() > 0 ? value(from, "Fullname") + " <" + value(from, "Email") + ">" : value(from, "Email"));
            h.put("Attachment", names);
            File sentDir = new File(account.mailboxDir(box), "sent");
            int n = SyncAccount.numbers(sentDir, ".txt").size() + 1;
            while (new File(sentDir, n + ".txt").exists())
            {
                n++;
            }
            store(new File(sentDir, n + ".txt"), new File(sentDir, "" + n), h, body, files, names);
            System.out.println("SyncSide: " + account.user + " sent \"" + value(h, "Subject") + "\" to " + value(h, "To"));
            String all = (value(h, "To") + "," + value(h, "Cc") + "," + value(h, "Bcc")).toLowerCase();
            Vector boxes = account.mailboxIds();
            for (int i = 0; i < boxes.size(); i++)
            {
                int target = ((Integer) boxes.elementAt(i)).intValue();
                Hashtable t = account.mailbox(target);
                String email = value(t, "Email").toLowerCase();
                Vector folders = account.folders(target);
                if (email.length() == 0 || folders.size() == 0 || all.indexOf(email) < 0)
                {
                    continue;
                }
                Hashtable copy = (Hashtable) h.clone();
                copy.put("Folder", ((String[]) folders.elementAt(0))[0]);
                copy.put("Read", "false");
                copy.remove("Bcc");
                int id = account.newMailId();
                store(account.mailFile(target, id), account.attachmentDir(target, id), copy, body, files, names);
            }
        }

        private void store(File mail, File attachmentDir, Hashtable h, String body, Hashtable files, Vector names) throws IOException
        {
            if (names.size() > 0)
            {
                attachmentDir.mkdirs();
                for (int i = 0; i < names.size(); i++)
                {
                    String name = (String) names.elementAt(i);
                    SyncAccount.writeFile(new File(attachmentDir, SyncAccount.safeName(name)), (byte[]) files.get(name));
                    names.setElementAt(SyncAccount.safeName(name), i);
                }
            }
            SyncAccount.writeMail(mail, h, body);
        }

        private String recipients(Element list)
        {
            StringBuffer sb = new StringBuffer();
            if (list == null)
            {
                return "";
            }
            NodeList addresses = list.getElementsByTagName("BaseAddress");
            for (int i = 0; i < addresses.getLength(); i++)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(text((Element) addresses.item(i)).trim());
            }
            return sb.toString();
        }

        // ---- contacts and events ----

        private void pim(int slot, String verb, Element root) throws Exception
        {
            String kind = slot == 3 ? "contacts" : "events";
            if ("Ack".equals(verb))
            {
                acknowledged(root);
                return;
            }
            String cmd = root.getAttribute("CmdId");
            String idText = root.getAttribute("Id").trim();
            int code = 200;
            File f = new File(account.pimDir(kind), SyncAccount.safeName(idText) + ".xml");
            String key = kind + ":" + idText;
            if ("Add".equals(verb) || "Update".equals(verb))
            {
                if ("Update".equals(verb) && !f.isFile())
                {
                    code = 401;
                }
                else
                {
                    f.getParentFile().mkdirs();
                    SyncAccount.writeFile(f, innerXml(root).getBytes("UTF-8"));
                    pimSent.remove(key);
                    holds.put(key, "");
                    account.saveDevice(terminalId, holds);
                }
            }
            else if ("Delete".equals(verb))
            {
                if (!f.delete())
                {
                    code = 201;
                }
                holds.remove(key);
                account.saveDevice(terminalId, holds);
            }
            else if ("Orphan".equals(verb))
            {
                refused.put(key, "");
            }
            else
            {
                code = 500;
            }
            send(slot, "<Ack CmdRef=\"" + esc(cmd) + "\"><Code>" + code + "</Code></Ack>", null);
        }

        // ---- frames ----

        /** Writes one frame; slots 1-7 get the 4 prefix bytes, and data follows a 0x00 byte. */
        void send(int slot, String xml, byte[] data) throws IOException
        {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            if (slot != 0)
            {
                payload.write(new byte[] {3, 7, 0, 0});
            }
            payload.write(xml.getBytes("UTF-8"));
            if (data != null)
            {
                payload.write(0);
                payload.write(data);
            }
            int size = payload.size() + 8;
            if (size > MAX_FRAME)
            {
                System.err.println("SyncSide: frame of " + size + " bytes not sent");
                return;
            }
            byte[] frame = new byte[size];
            frame[0] = 4;
            frame[1] = (byte) slot;
            frame[2] = (byte) (size >> 24);
            frame[3] = (byte) (size >> 16);
            frame[4] = (byte) (size >> 8);
            frame[5] = (byte) size;
            System.arraycopy(payload.toByteArray(), 0, frame, 8, size - 8);
            synchronized (this)
            {
                out.write(frame);
                out.flush();
            }
        }
    }

    // ---- XML helpers ----

    static Element child(Element parent, String name)
    {
        if (parent == null)
        {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(((Element) n).getTagName()))
            {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element e)
    {
        return e == null ? "" : e.getTextContent();
    }

    static int intAttribute(Element e, String name, int absent)
    {
        String v = e.getAttribute(name).trim();
        try
        {
            return v.length() == 0 ? absent : Integer.parseInt(v);
        }
        catch (NumberFormatException ex)
        {
            return absent;
        }
    }

    static String value(Hashtable h, String key)
    {
        Object v = h == null ? null : h.get(key);
        return v == null ? "" : v.toString();
    }

    /** The serialized children of an element, as kept in a contact or event file. */
    static String innerXml(Element root) throws Exception
    {
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringBuffer sb = new StringBuffer();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            java.io.StringWriter w = new java.io.StringWriter();
            t.transform(new javax.xml.transform.dom.DOMSource(n), new javax.xml.transform.stream.StreamResult(w));
            sb.append(w.toString());
        }
        return sb.toString();
    }

    static String esc(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '&')
            {
                sb.append("&amp;");
            }
            else if (c == '<')
            {
                sb.append("&lt;");
            }
            else if (c == '>')
            {
                sb.append("&gt;");
            }
            else if (c == '"')
            {
                sb.append("&quot;");
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String isoDate(long time)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }
}
