/*
 * Stand-in for the vendor's HTTP servers, which cannot be had here: device provisioning (the JAD's
 * ProvisionServer), the payment-plan agreements and tariffs (ServiceWizardServer) and the client
 * upgrade check (UpgradeServer). It listens on 127.0.0.1 and works from the files in
 * <dataDir>/http/:
 *   accounts.txt   one account a line: UserName PIN FirstName LastName AccountType (read only)
 *   tariffs.txt    one tariff a line: id|billing|name|description[|hidden], billing free, trial or paid;
 *                  an optional line "learnMoreLink|<url>" (the stand-in serves /tariffs for it)
 *   pages.xml      the agreement pages (MainPage, Page, TermsOfUse, PrivacyAgreement, EULA, TandCs)
 *   provision.txt  Name:value lines sent to every activated device (Server, Port, AdminChannels,
 *                  and AltServer, AltPort: the server a roaming phone may switch to)
 *   upgrade.txt    Build:<newest build> and Url:<download link>
 *   devices.txt    written here: one activated device a line: TerminalId UserName DeviceId TariffId
 * Billing is not rebuilt: a paid tariff is always refused with Status 402, only a free or trial
 * tariff activates.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Listens on loopback on its own thread and gives each accepted connection a new thread, which
 * reads one request, picks a handler by path prefix (activation, agreements, tariff page, upgrade
 * check or a 404), writes one response and closes the socket. Every handler reads its files from
 * dir again on each request, so edits to them show on the next request without a restart.
 * Activation is the only handler that writes: it reads devices.txt, picks or reuses a terminal id
 * and rewrites the whole file. Because activate is synchronized on this instance, activations
 * arriving on different connections run one at a time. If the port cannot be bound, run logs the
 * error and the thread ends without serving anything.
 */
public class HttpSide extends Thread
{
    private File dir;
    private int port;

    public HttpSide(File dataDir, int port)
    {
        this.dir = new File(dataDir, "http");
        this.port = port;
        setName("HttpSide");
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
            System.err.println("HttpSide: cannot listen on port " + port + ": " + e);
            return;
        }
        System.out.println("HttpSide: listening on 127.0.0.1:" + port + ", data " + dir);
        while (true)
        {
            try
            {
                final Socket socket = server.accept();
                new Thread()
                {
                    public void run()
                    {
                        serve(socket);
                    }
                }.start();
            }
            catch (IOException e)
            {
                System.err.println("HttpSide: " + e);
            }
        }
    }

    /**
     * Reads one request (request line, headers, a Content-Length body) and answers it, then
     * closes the connection. Response header names are sent as written here, in lower case where
     * the client looks them up that way.
     */
    void serve(Socket socket)
    {
        try
        {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            int length = 0;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0)
            {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[length];
            int read = 0;
            while (read < length)
            {
                int n = in.read(body, read, length - read);
                if (n < 0)
                {
                    break;
                }
                read += n;
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? null : target.substring(q + 1);
            handle(socket.getOutputStream(), path, query, new String(body, 0, read, "UTF-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void handle(OutputStream out, String path, String query, String body) throws IOException
    {
        try
        {
            if (path.startsWith("/activate"))
            {
                String answer = activate(body);
                System.out.println("HttpSide: activate -> " + answer.substring(0, answer.indexOf('\r')));
                reply(out, 200, "text/plain; charset=utf-8", "", answer);
            }
            else if (path.startsWith("/agreements"))
            {
                reply(out, 200, "text/xml; charset=utf-8", "", agreements(param(query, "locale")));
            }
            else if (path.startsWith("/tariffs"))
            {
                reply(out, 200, "text/plain; charset=utf-8", "", tariffPage());
            }
            else if (path.startsWith("/upgrade"))
            {
                System.out.println("HttpSide: upgrade check, ClientVersion " + param(query, "ClientVersion"));
                upgrade(out, param(query, "ClientVersion"));
            }
            else
            {
                reply(out, 404, "text/plain; charset=utf-8", "", "Not found\r\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            reply(out, 500, "text/plain; charset=utf-8", "", "Server error\r\n");
        }
    }

    // ---------------------------------------------------------------- provisioning

    /**
     * Answers the client's Name:value lines. A request without a user name gets Status 424, one
     * without a PIN Status 420, a wrong PIN 401, an unknown user 404 and a paid tariff 402. On
     * success the fields the client stores come back and the device is kept in devices.txt.
     */
    synchronized String activate(String request) throws IOException
    {
        Hashtable in = new Hashtable();
        String[] lines = request.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
            {
                in.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        String action = value(in, "Action");
        String deviceId = value(in, "DeviceId");
        String userName = value(in, "Username");
        String pin = value(in, "PIN");
        String[] device = null;
        if (action.startsWith("upgrade,"))
        {
            device = findLine("devices.txt", 0, action.substring(8));
            if (device != null && userName.length() == 0)
            {
                userName = device[1];
            }
        }
        if (userName.length() == 0)
        {
            return "Status:424\r\n";
        }
        String[] account = findLine("accounts.txt", 0, userName);
        if (account == null || account.length < 5)
        {
            return "Status:404\r\n";
        }
        if (pin.length() == 0)
        {
            return "Status:420\r\n";
        }
        if (!pin.equals(account[1]))
        {
            return "Status:401\r\n";
        }
        String tariffId = value(in, "Tariff-ID");
        if (tariffId.length() > 0)
        {
            String[] tariff = findTariff(tariffId);
            if (tariff == null)
            {
                return "Status:404\r\n";
            }
            if (!"free".equalsIgnoreCase(tariff[1]) && !"trial".equalsIgnoreCase(tariff[1]))
            {
                return "Status:402\r\n";
            }
        }
        else if (device != null && device.length > 3)
        {
            tariffId = device[3];
        }

        String terminalId = device != null ? device[0] : newTerminalId();
        saveDevice(terminalId, userName, deviceId.length() > 0 ? deviceId : "unknown",
            tariffId.length() > 0 ? tariffId : "-");

        StringBuffer out = new StringBuffer();
        out.append("TerminalId:").append(terminalId).append("\r\n");
        String provision = readFile("provision.txt");
        String[] extra = provision == null ? new String[0] : provision.split("\r?\n");
        for (int i = 0; i < extra.length; i++)
        {
            String line = extra[i].trim();
            if (line.length() > 0 && !line.startsWith("#"))
            {
                out.append(line).append("\r\n");
            }
        }
        out.append("Username:").append(account[0]).append("\r\n");
        out.append("PIN:").append(account[1]).append("\r\n");
        out.append("FirstName:").append(account[2]).append("\r\n");
        out.append("LastName:").append(account[3]).append("\r\n");
        out.append("AccountType:").append(account[4]).append("\r\n");
        return out.toString();
    }

    private String newTerminalId() throws IOException
    {
        int next = 1000;
        String text = readFile("devices.txt");
        if (text != null)
        {
            String[] lines = text.split("\r?\n");
            for (int i = 0; i < lines.length; i++)
            {
                String[] f = lines[i].trim().split("\\s+");
                if (f[0].startsWith("T"))
                {
                    try
                    {
                        next = Math.max(next, Integer.parseInt(f[0].substring(1)) + 1);
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
            }
        }
        return "T" + next;
    }

    // Rewrites devices.txt with this device's line replaced or added.
    private void saveDevice(String terminalId, String userName, String deviceId, String tariffId)
        throws IOException
    {
        StringBuffer out = new StringBuffer();
        String text = readFile("devices.txt");
        if (text != null)
        {
            String[] lines = text.split("\r?\n");
            for (int i = 0; i < lines.length; i++)
            {
                String line = lines[i].trim();
                if (line.length() > 0 && !line.split("\\s+")[0].equals(terminalId))
                {
                    out.append(line).append('\n');
                }
            }
        }
        out.append(terminalId).append(' ').append(userName).append(' ').append(deviceId.replace(' ', ','))
            .append(' ').append(tariffId).append('\n');
        dir.mkdirs();
        FileOutputStream file = new FileOutputStream(new File(dir, "devices.txt"));
        try
        {
            file.write(out.toString().getBytes("UTF-8"));
        }
        finally
        {
            file.close();
        }
    }

    // ---------------------------------------------------------------- agreements

    /**
     * Builds the agreements document: the tariffs element from tariffs.txt, then the pages of
     * pages_<locale>.xml or pages.xml. Whitespace between tags is dropped.
     */
    String agreements(String locale) throws IOException
    {
        StringBuffer out = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><agreements>");
        Vector tariffs = readTariffs();
        String link = null;
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < tariffs.size(); i++)
        {
            String[] t = (String[]) tariffs.elementAt(i);
            if (t[0].equals("learnMoreLink"))
            {
                link = t[1];
                continue;
            }
            list.append("<tariff id=\"").append(xml(t[0])).append("\" name=\"").append(xml(t[2]))
                .append("\" description=\"").append(xml(t.length > 3 ? t[3] : "")).append("\" hidden=\"")
                .append(t.length > 4 && "hidden".equalsIgnoreCase(t[4]) ? "true" : "false").append("\"/>");
        }
        out.append("<tariffs");
        if (link != null)
        {
            out.append(" learnMoreLink=\"").append(xml(link)).append("\"");
        }
        out.append(">").append(list).append("</tariffs>");
        String pages = locale != null ? readFile("pages_" + locale + ".xml") : null;
        if (pages == null)
        {
            pages = readFile("pages.xml");
        }
        if (pages != null)
        {
            out.append(pages.replaceAll("<!--(?s:.*?)-->", "").replaceAll(">\\s+<", "><").trim());
        }
        out.append("</agreements>");
        return out.toString();
    }

    private Vector readTariffs() throws IOException
    {
        Vector tariffs = new Vector();
        String text = readFile("tariffs.txt");
        String[] lines = text == null ? new String[0] : text.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.length() > 0 && !line.startsWith("#"))
            {
                String[] f = line.split("\\|");
                for (int j = 0; j < f.length; j++)
                {
                    f[j] = f[j].trim();
                }
                if (f.length >= 2)
                {
                    tariffs.addElement(f);
                }
            }
        }
        return tariffs;
    }

    /** The page the tariffs' learn-more link opens: each visible tariff with its description. */
    private String tariffPage() throws IOException
    {
        StringBuffer out = new StringBuffer();
        Vector tariffs = readTariffs();
        for (int i = 0; i < tariffs.size(); i++)
        {
            String[] t = (String[]) tariffs.elementAt(i);
            if (t.length >= 3 && !(t.length > 4 && "hidden".equalsIgnoreCase(t[4])))
            {
                out.append(t[2]).append(": ").append(t.length > 3 ? t[3] : "").append("\r\n");
            }
        }
        return out.toString();
    }

    private String[] findTariff(String id) throws IOException
    {
        Vector tariffs = readTariffs();
        for (int i = 0; i < tariffs.size(); i++)
        {
            String[] t = (String[]) tariffs.elementAt(i);
            if (t.length >= 3 && t[0].equalsIgnoreCase(id))
            {
                return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- upgrade

    /**
     * Names the newer build in the x-client-upgrade (download link) and x-client-version headers
     * when upgrade.txt holds a build above the client's.
     */
    private void upgrade(OutputStream out, String clientVersion) throws IOException
    {
        Hashtable data = new Hashtable();
        String text = readFile("upgrade.txt");
        String[] lines = text == null ? new String[0] : text.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && !lines[i].startsWith("#"))
            {
                data.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        String build = (String) data.get("Build");
        String url = (String) data.get("Url");
        if (build != null && url != null && number(build) > number(clientVersion))
        {
            reply(out, 200, "text/plain; charset=utf-8",
                "x-client-upgrade: " + url + "\r\nx-client-version: " + build + "\r\n",
                "Build " + build + " is available.\r\n");
        }
        else
        {
            reply(out, 200, "text/plain; charset=utf-8", "", "No upgrade.\r\n");
        }
    }

    private static long number(String s)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    // ---------------------------------------------------------------- helpers

    private String[] findLine(String name, int column, String key) throws IOException
    {
        String text = readFile(name);
        if (text == null || key == null)
        {
            return null;
        }
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.length() > 0 && !line.startsWith("#"))
            {
                String[] f = line.split("\\s+");
                if (f.length > column && f[column].equals(key))
                {
                    return f;
                }
            }
        }
        return null;
    }

    private String readFile(String name) throws IOException
    {
        File f = new File(dir, name);
        if (!f.isFile())
        {
            return null;
        }
        InputStream in = new FileInputStream(f);
        try
        {
            return new String(readAll(in), "UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
        {
            if (c != '\r')
            {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0)
        {
            return null;
        }
        return new String(line.toByteArray(), "ISO-8859-1");
    }

    private static void reply(OutputStream out, int code, String type, String headers, String text)
        throws IOException
    {
        byte[] bytes = text.getBytes("UTF-8");
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Error")
            + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
            + "\r\nConnection: close\r\n" + headers + "\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
    }

    private static String value(Hashtable table, String name)
    {
        String v = (String) table.get(name);
        return v == null ? "" : v;
    }

    private static String param(String query, String name)
    {
        if (query == null)
        {
            return null;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if (eq > 0 && pairs[i].substring(0, eq).equals(name))
            {
                try
                {
                    return java.net.URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
                }
                catch (Exception e)
                {
                    return pairs[i].substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static String xml(String s)
    {
        return s.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
}
