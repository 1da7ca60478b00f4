/*
 * STAND-IN for the maker's four servers (app, update, contact and user server), which can't be had
 * here. One HTTP server on a port of this machine serves the paths of Value's four URLs and does
 * the real work from its data folder: it compares versions and serves a newer virus database
 * (zipped) or app package, keeps accounts and stores uploaded contact files by account.
 * The licence part (register 19, daily check 16, user info 15) always refuses: the user is
 * expired. The billing part (card recharge 2) answers unpaid; only a test's own call to
 * markCardPaid may mark a card as paid. Files (database, app package, stored contacts) are
 * fetched with GET only, as from a web server.
 *
 * Run on its own: java stubs/server/standin/StandInServer.java PORT DATADIR
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StandInServer {
    public static final String APP_PATH = "/BOSS_CS_AV_ANDROID/app.htm";
    public static final String UPDATE_PATH = "/BOSS_USServlet";
    public static final String CONTACT_PATH = "/BOSS_ComCon/app.htm";
    public static final String USER_PATH = "/uc/service/http";

    private static final byte[] KEY = "JallaRen.AV.1.0".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;
    private final File data;
    private final Set<String> paidCards = new HashSet<String>();
    private final Map<String, Long> received = new HashMap<String, Long>();

    public StandInServer(int port, File dataDir) throws IOException {
        data = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests only: the billing part then answers this card as paid. */
    public synchronized void markCardPaid(String serial) {
        paidCards.add(serial);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on http://127.0.0.1:" + s.port());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            byte[] out;
            if ((path.startsWith("/files/") || path.startsWith("/contacts/download/"))
                    && !ex.getRequestMethod().equals("GET")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            if (path.equals(APP_PATH)) {
                out = encode(app(fields(decode(body)), host));
            } else if (path.equals(UPDATE_PATH)) {
                out = encode(update(fields(decode(body)), host));
            } else if (path.equals(CONTACT_PATH)) {
                out = encode(contact(fields(decode(body)), host));
            } else if (path.equals(USER_PATH)) {
                out = user(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/db/")) {
                out = zipNewestDb();
            } else if (path.startsWith("/files/app/")) {
                out = Files.readAllBytes(new File(data, "app/" + new File(path).getName()).toPath());
            } else if (path.startsWith("/contacts/upload/")) {
                out = encode(uploadPacket(new File(path).getName(), ex.getRequestHeaders().getFirst("Range"), body));
            } else if (path.startsWith("/contacts/download/")) {
                out = downloadRange(new File(path).getName(), ex.getRequestHeaders().getFirst("Range"));
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (IOException | RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // ---- app server: the licence part refuses, the database update and billing work
    private String app(Map<String, String> req, String host) throws IOException {
        String command = req.getOrDefault("Command", "");
        Map<String, String> r = new LinkedHashMap<String, String>();
        switch (command) {
        case "19":
        case "15":
            expired(r);
            return response(command, r, "The licence server refuses: the user is expired.");
        case "16":
            expired(r);
            r.put("IsNeedUpdate", newer(newestDb(), req.get("ClientVersion")) ? "Y" : "N");
            return response(command, r, null);
        case "11": {
            String newest = newestDb();
            if (!newer(newest, req.get("VirusVersion"))) {
                return response(command, r, "The virus database is up to date.");
            }
            String name = "eus-" + newest + ".zip";
            r.put("DownloadUrl", host + "/files/db/" + name);
            r.put("AVDBName", name);
            r.put("AVDBSize", String.valueOf(zipNewestDb().length));
            r.put("AVDBVersion", newest);
            return response(command, r, null);
        }
        case "2":
            if (paidCards.contains(req.getOrDefault("SerialNumber", ""))) {
                Calendar until = Calendar.getInstance();
                until.add(Calendar.YEAR, 1);
                r.put("PaymentResult", "1");
                r.put("UserType", "2");
                r.put("IsExpired", "N");
                r.put("ExpiredTime", new SimpleDateFormat("yyyy-MM-dd").format(until.getTime()));
                return response(command, r, null);
            }
            r.put("PaymentResult", "0");
            return response(command, r, "The card is not paid.");
        default:
            return response("-1", r, "Unknown or malformed request.");
        }
    }

    private static void expired(Map<String, String> r) {
        r.put("UserType", "1");
        r.put("IsExpired", "Y");
    }

    // ---- update server: a newer app package in data/app (<version>.apk, forced with <version>.forced)
    private String update(Map<String, String> req, String host) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        if (!"6".equals(req.get("Command"))) {
            return response("-1", r, "Unknown or malformed request.");
        }
        String newest = newest(new File(data, "app"), ".apk");
        if (!newer(newest, req.get("ClientVersion"))) {
            return response("6", r, "Your version is up to date.");
        }
        File apk = new File(data, "app/" + newest + ".apk");
        r.put("AppUpdateNecessary", new File(data, "app/" + newest + ".forced").exists() ? "11" : "10");
        r.put("AppUpdateFileLength", String.valueOf(apk.length()));
        r.put("AppUpdateFileName", "antivirus-" + newest + ".apk");
        r.put("AppUpdateSrc", host + "/files/app/" + apk.getName());
        return response("6", r, null);
    }

    // ---- contact server: 901 upload, 902 download, 909 error
    private String contact(Map<String, String> req, String host) throws IOException {
        Map<String, String> r = new LinkedHashMap<String, String>();
        String command = req.getOrDefault("Command", "");
        String user = req.getOrDefault("Username", "");
        if (!command.equals("901") && !command.equals("902")) {
            return response("909", r, "Unknown or malformed request.");
        }
        String[] account = accounts().getProperty(user, "").split(",", 2);
        if (!account[0].equals(sha1(req.getOrDefault("Password", "")))) {
            return response("909", r, "Wrong user name or password.");
        }
        if (command.equals("901")) {
            r.put("UploadUrl", host + "/contacts/upload/" + user);
            return response("901", r, null);
        }
        File vcf = new File(data, "contacts/" + user + ".vcf");
        if (!vcf.exists()) {
            return response("909", r, "No contacts are stored for this account.");
        }
        r.put("DownloadUrl", host + "/contacts/download/" + user);
        r.put("VCardFileLength", String.valueOf(vcf.length()));
        return response("902", r, null);
    }

    /** Stores one packet ("Range: bytes start-end/total") at its offset. */
    private String uploadPacket(String user, String range, byte[] body) throws IOException {
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range == null ? "" : range);
        Map<String, String> r = new LinkedHashMap<String, String>();
        if (!m.find() || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != body.length) {
            r.put("PacketStatus", "0");
            r.put("TotalStatus", "0");
            return response("903", r, null);
        }
        long start = Long.parseLong(m.group(1));
        long total = Long.parseLong(m.group(3));
        File dir = new File(data, "contacts");
        dir.mkdirs();
        File part = new File(dir, user + ".part");
        if (start == 0) {
            part.delete();
            received.put(user, 0L);
        }
        RandomAccessFile f = new RandomAccessFile(part, "rw");
        try {
            f.seek(start);
            f.write(body);
        } finally {
            f.close();
        }
        long got = received.getOrDefault(user, 0L) + body.length;
        received.put(user, got);
        boolean done = got >= total;
        if (done) {
            Files.move(part.toPath(), new File(dir, user + ".vcf").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        r.put("PacketStatus", "1");
        r.put("TotalStatus", done ? "1" : "0");
        return response("903", r, null);
    }

    /** The stored file's bytes a..b of "Range: bytes=a-b". */
    private byte[] downloadRange(String user, String range) throws IOException {
        byte[] all = Files.readAllBytes(new File(data, "contacts/" + user + ".vcf").toPath());
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range == null ? "" : range);
        if (!m.find()) {
            return all;
        }
        int from = Integer.parseInt(m.group(1));
        int to = Math.min(Integer.parseInt(m.group(2)), all.length - 1);
        byte[] out = new byte[Math.max(0, to - from + 1)];
        System.arraycopy(all, from, out, 0, out.length);
        return out;
    }

    // ---- user server (plain XML): accounts are "name=sha1,email" in accounts.properties
    private String user(String xml) throws IOException {
        Map<String, String> p = fields(xml);
        String command = p.getOrDefault("Command", "");
        String name = p.getOrDefault("username", "");
        Properties accounts = accounts();
        String[] account = accounts.containsKey(name) ? accounts.getProperty(name).split(",", 2) : null;
        String error = null;
        String email = null;
        switch (command) {
        case "1":
            if (account != null) {
                error = "USERNAME_REPEAT";
            } else {
                accounts.setProperty(name, p.getOrDefault("password", "") + "," + p.getOrDefault("email", ""));
            }
            break;
        case "2":
            error = account == null ? "USERNAME_NOT_EXIST"
                    : !account[0].equals(sha1(p.getOrDefault("password", ""))) ? "PASSWORD_ERROR" : null;
            email = error == null ? account[1] : null;
            break;
        case "3":
            error = account == null ? "USERNAME_NOT_EXIST"
                    : !account[0].equals(sha1(p.getOrDefault("password", ""))) ? "ORIGINAL_PASSWORD_ERROR" : null;
            if (error == null) {
                accounts.setProperty(name, sha1(p.getOrDefault("newPassword", "")) + "," + account[1]);
            }
            break;
        case "4":
            error = account == null ? "USERNAME_NOT_EXIST" : null;
            email = error == null ? account[1] : null;
            break;
        case "5":
            error = account != null ? "USERNAME_REPEAT" : null;
            break;
        default:
            error = "SYSTEM_ERROR";
            break;
        }
        FileOutputStream out = new FileOutputStream(new File(data, "accounts.properties"));
        try {
            accounts.store(out, "stand-in user server accounts");
        } finally {
            out.close();
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n");
        sb.append("\t<Command>").append(command).append("</Command>\n");
        sb.append("\t<Result>").append(error == null ? "0" : "1").append("</Result>\n");
        if (error != null) {
            sb.append("\t<ErrorCode>").append(error).append("</ErrorCode>\n");
        }
        if (email != null) {
            sb.append("\t<Email>").append(email).append("</Email>\n");
        }
        return sb.append("</Response>").toString();
    }

    private Properties accounts() throws IOException {
        Properties accounts = new Properties();
        File f = new File(data, "accounts.properties");
        if (f.exists()) {
            InputStream in = new FileInputStream(f);
            try {
                accounts.load(in);
            } finally {
                in.close();
            }
        }
        return accounts;
    }

    // ---- helpers
    private String newestDb() {
        return newest(new File(data, "virusdb"), ".db");
    }

    private byte[] zipNewestDb() throws IOException {
        String newest = newestDb();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(newest + ".db"));
        zip.write(Files.readAllBytes(new File(data, "virusdb/" + newest + ".db").toPath()));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** The highest version among the folder's "<version><suffix>" files, or "" when none. */
    private static String newest(File dir, String suffix) {
        String best = "";
        String[] names = dir.list();
        for (String n : names == null ? new String[0] : names) {
            if (n.endsWith(suffix)) {
                String v = n.substring(0, n.length() - suffix.length());
                if (newer(v, best)) {
                    best = v;
                }
            }
        }
        return best;
    }

    /** Versions are digit strings of the same form (yyyyMMddNN): compared as numbers. */
    private static boolean newer(String candidate, String current) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        try {
            return current == null || current.trim().isEmpty()
                    || Long.parseLong(candidate) > Long.parseLong(current.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String response(String command, Map<String, String> values, String message) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n");
        sb.append("\t<Protocol>1.0.0</Protocol>\n\t<Command>").append(command).append("</Command>\n");
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append('\t').append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append(">\n");
        }
        if (message != null) {
            sb.append("\t<MessageCount>1</MessageCount>\n\t<Message1>").append(escape(message)).append("</Message1>\n");
        }
        return sb.append("</Response>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The text of each element that holds only text (entities decoded, CDATA read as text), first
     * occurrence wins; a Property is keyed by its name attribute. Empty when the XML is malformed.
     */
    private static Map<String, String> fields(String xml) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        try {
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                if (e.getElementsByTagName("*").getLength() == 0) {
                    String key = e.getTagName().equals("Property") ? e.getAttribute("name") : e.getTagName();
                    map.putIfAbsent(key, e.getTextContent().trim());
                }
            }
        } catch (SAXException e) {
            map.clear();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** The body encoding of the app's Security class: XOR with a repeating key (symmetric). */
    private static byte[] xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % KEY.length];
        }
        return data;
    }

    private static String decode(byte[] body) {
        return new String(xor(body), StandardCharsets.UTF_8);
    }

    private static byte[] encode(String text) {
        return xor(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
