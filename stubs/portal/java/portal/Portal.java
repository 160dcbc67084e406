/*
 * Stand-in portal: a small local HTTP server that stands in for the resident web service
 * (POST /mobileresidentws.aspx with a requestType, answered in XML). Not the real service.
 * Its state lives in memory, seeded from data.txt beside this folder; each part of the app has
 * its handlers in a Portal<Part>.java file of its own, registered below.
 *
 * Run alone:  java -cp target/test-classes portal.Portal [port]
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public final class Portal {

    public static final String SERVICE_PATH = "/mobileresidentws.aspx";

    /** Answers one requestType with an XML document. */
    public interface Handler {
        String handle(Req r) throws Exception;
    }

    /** An error answer: <Error> message and <ErrorCode> code, as WebServiceUtil reads them. */
    public static final class Fail extends RuntimeException {
        public final int code;

        public Fail(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    /** The resident website's part, over HTTPS (PortalWebsite). */
    public final PortalWebsite website;
    private final Map<String, Handler> handlers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Handler> pages = new TreeMap<>();
    private final Map<String, List<Row>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final AtomicLong ids = new AtomicLong(1000);

    /** Mail and text messages "sent" by the portal: rows with to, subject, body. */
    public final List<Row> outbox = Collections.synchronizedList(new ArrayList<>());
    /** Every request received, in order: rows with requestType and the form fields. */
    public final List<Req> log = Collections.synchronizedList(new ArrayList<>());

    /** How long an access token is valid, in ms (system property portal.tokenLifetime; a test may shorten it). */
    public volatile long tokenLifetime = Long.getLong("portal.tokenLifetime", 30 * 60 * 1000L);

    /** Finds the signed-in user of a request; the account part may replace it. */
    public Function<Req, Row> authenticator = Portal::passwordOrToken;

    private Portal(int port, Path data) throws IOException {
        load(data);
        PortalFrame.register(this);
        PortalAccount.register(this);
        PortalPayments.register(this);
        PortalPayAccounts.register(this);
        PortalAutopay.register(this);
        PortalCheckScan.register(this);
        PortalRequests.register(this);
        PortalInspections.register(this);
        PortalParking.register(this);
        PortalConcierge.register(this);
        PortalReservations.register(this);
        PortalSmartHome.register(this);
        PortalCommunity.register(this);
        PortalProfile.register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        website = new PortalWebsite(this);
    }

    /** Starts a portal on 127.0.0.1 (port 0: a free one), seeded from the data file. */
    public static Portal start(int port) {
        try {
            return new Portal(port, dataFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        Portal p = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in portal at " + p.url());
        System.out.println("Resident website at https://127.0.0.1 for a run with " + p.website.settings());
    }

    private static Path dataFile() {
        String set = System.getProperty("portal.data", "");
        if (!set.isEmpty())
            return Paths.get(set);
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path p = dir.resolve("stubs/portal/data.txt");
            if (Files.exists(p))
                return p;
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/portal/data.txt not found");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The service URL the app is pointed at (system property rentcafe.portal.url). */
    public String url() {
        return base() + SERVICE_PATH;
    }

    /** http://127.0.0.1:PORT, for local pages. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        website.stop();
    }

    /** Registers the handler of a requestType (names ignore case). */
    public void on(String requestType, Handler h) {
        handlers.put(requestType, h);
    }

    /** Registers a plain local page (GET or POST) at the path; the handler answers HTML. */
    public void page(String path, Handler h) {
        pages.put(path, h);
    }

    // ---- state -------------------------------------------------------------------------------

    /** The live rows of a table (created empty when new). */
    public synchronized List<Row> table(String name) {
        return tables.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** The first row whose field equals the value (ignoring case), or null. */
    public Row find(String table, String field, Object value) {
        List<Row> rows = table(table);
        synchronized (rows) {
            for (Row r : rows)
                if (r.s(field).equalsIgnoreCase(String.valueOf(value)))
                    return r;
        }
        return null;
    }

    /** Every row whose field equals the value (ignoring case). */
    public List<Row> where(String table, String field, Object value) {
        List<Row> out = new ArrayList<>();
        List<Row> rows = table(table);
        synchronized (rows) {
            for (Row r : rows)
                if (r.s(field).equalsIgnoreCase(String.valueOf(value)))
                    out.add(r);
        }
        return out;
    }

    /** Adds the row, giving it a new numeric "id" when it has none; returns it. */
    public Row insert(String table, Row row) {
        if (row.s("id").isEmpty())
            row.set("id", nextId());
        table(table).add(row);
        return row;
    }

    /** A new numeric id, unique across tables. */
    public long nextId() {
        return ids.incrementAndGet();
    }

    /** "Sends" a mail or text: it stays in the outbox. */
    public Row send(String to, String subject, String body) {
        Row m = new Row().set("to", to).set("subject", subject).set("body", body);
        outbox.add(m);
        return m;
    }

    /** The newest outbox message to that address, or null. */
    public Row lastSentTo(String to) {
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--)
                if (outbox.get(i).s("to").equalsIgnoreCase(to))
                    return outbox.get(i);
        }
        return null;
    }

    private static Row passwordOrToken(Req r) {
        Portal p = r.portal;
        if (r.has("accessToken")) {
            Row t = p.find("token", "token", r.get("accessToken"));
            return t == null ? null : p.find("user", "id", t.s("userId"));
        }
        Row u = p.find("user", "username", r.get("username"));
        if (u != null && r.has("password") && u.s("password").equals(r.get("password")))
            return u;
        return null;
    }

    /** Seed format: one row a line, "table | field=value | field=value"; '#' starts a comment line. */
    private void load(Path data) throws IOException {
        long max = ids.get();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#"))
                continue;
            String[] parts = t.split("\\|");
            Row row = new Row();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0)
                    row.set(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            table(parts[0].trim()).add(row);
            try {
                max = Math.max(max, Long.parseLong(row.s("id")));
            } catch (NumberFormatException ignored) {
                // a non-numeric id takes no part in the counter
            }
        }
        ids.set(max);
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        String body;
        String contentType = "text/xml; charset=utf-8";
        int status = 200;
        try {
            List<String[]> fields = new ArrayList<>();
            parse(ex.getRequestURI().getRawQuery(), fields);
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), fields);
            }
            String path = ex.getRequestURI().getPath();
            Req r = new Req(this, ex.getRequestMethod(), path, fields);
            log.add(r);
            if (path.equalsIgnoreCase(SERVICE_PATH)) {
                Handler h = handlers.get(r.type);
                Row token = r.has("accessToken") ? find("token", "token", r.get("accessToken")) : null;
                if (token != null && token.l("issued") > 0 && System.currentTimeMillis() - token.l("issued") > tokenLifetime) {
                    // a token it issued, past its lifetime: the code alone, on which the app gets a new token and sends the request again
                    body = Xml.root("Result").add("ErrorCode", 701).toString();
                } else if (h == null) {
                    body = Xml.error("Unknown requestType " + r.type, 500);
                } else {
                    try {
                        body = h.handle(r);
                    } catch (Fail f) {
                        body = Xml.error(f.getMessage(), f.code);
                    }
                }
            } else if (pages.containsKey(path)) {
                contentType = "text/html; charset=utf-8";
                body = pages.get(path).handle(r);
            } else {
                status = 404;
                body = "not found";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e);
        }
        reply(ex, status, contentType, body);
    }

    /** Writes a whole reply: its status, content type and body. */
    static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void parse(String raw, List<String[]> into) {
        if (raw == null || raw.isEmpty())
            return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.add(new String[]{decode(k), decode(v)});
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
