/*
 * Stand-in portal (not the real resident website): the resident website's part of the app's web
 * session, over HTTPS on 127.0.0.1 (the JDK's HttpsServer) with a self-signed certificate for
 * 127.0.0.1 that the JDK's keytool makes at the first start in a JVM. CafeSessionGrabber signs in
 * here: the login page hands out a form value, the login handler checks the password against the
 * portal's users and sets the session cookie, the resident selector lists the user's leases at the
 * website's property, and the resident's home page selects one. A resident with no stored password
 * opens the JWT address (ResPortalUrl) instead. The chat configuration (ChatIQURL) names the chat page.
 *
 * The app builds the website's addresses from the host alone, so it calls https://127.0.0.1 on
 * port 443: a run routes that address to this listener through the proxy below and trusts the
 * certificate (settings(): https.proxyHost/Port, http.nonProxyHosts, javax.net.ssl.trustStore).
 *
 * Tables: website (propertyId; PortalName, PortalLoginURL, ResPortalUrl, EnableChatIQ, ChatIQURL:
 * fields that the sign-in reply gives each lease at the property, "{token}" a new JWT token;
 * webChat: the chat page), webSession (id = session cookie, form, userId, liui, profileId) and
 * webToken (token, userId, profileId).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalWebsite {

    /** The address the app calls (its code drops any port). */
    private static final String HOST = "127.0.0.1:443";
    private static final char[] PASSWORD = "portal".toCharArray();
    /** The key store (loaded) and the trust store's file: one certificate a JVM, whose trust store is read once. */
    private static KeyStore keys;
    private static Path trust;

    private final Portal portal;
    private final ServerSocket proxy;
    private HttpsServer server;

    PortalWebsite(Portal portal) throws IOException {
        this.portal = portal;
        try {
            certificate();
        } catch (Exception e) {
            throw new IOException("the website's certificate", e);
        }
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::route);
    }

    /**
     * The listener's port; it starts at the first connection, on the JVM's TLS of that time (Robolectric puts
     * its Conscrypt first only when the tests run, and the JDK's TLS fails once Conscrypt is first).
     */
    private synchronized int listener() throws Exception {
        if (proxy.isClosed())
            throw new IOException("the portal has stopped");
        if (server == null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::serve);
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** The settings of a run that reaches the website: the route to it and the trust in its certificate. */
    public Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("https.proxyHost", "127.0.0.1");
        s.put("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        s.put("http.nonProxyHosts", "");
        s.put("javax.net.ssl.trustStore", trust.toString());
        s.put("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        return s;
    }

    synchronized void stop() {
        if (server != null)
            server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
            // closed already
        }
    }

    /** Adds the fields of the property's website to a lease's sign-in reply. */
    static void flags(Portal p, Row user, Row lease, Map<String, String> flags) {
        Row site = p.find("website", "propertyId", lease.s("propertyId"));
        if (site != null)
            site.forEach((k, v) -> {
                if (Character.isUpperCase(k.charAt(0)))
                    flags.put(k, v.contains("{token}") ? v.replace("{token}", p.insert("webToken", new Row().set("token", id())
                            .set("userId", user.s("id")).set("profileId", lease.s("id"))).s("token")) : v);
            });
    }

    // ---- the website -------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String type = "text/html; charset=utf-8";
        try {
            List<String[]> fields = new ArrayList<>();
            Portal.parse(ex.getRequestURI().getRawQuery(), fields);
            try (InputStream in = ex.getRequestBody()) {
                Portal.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), fields);
            }
            Req r = new Req(portal, ex.getRequestMethod(), ex.getRequestURI().getPath(), fields);
            String path = r.path.toLowerCase(Locale.ROOT);
            Row session = path.equals("/chatiq/config.aspx") ? null : session(ex);
            String[] parts = path.split("/");
            Row site = portal.find("website", "PortalName", parts.length > 3 ? parts[2] : r.get("portalname"));
            if (path.endsWith("/residentcafehandler.ashx")) {
                body = login(ex, r, session);
            } else if (path.equals("/chatiq/config.aspx")) {
                site = portal.find("website", "propertyId", r.get("propertyId"));
                boolean chat = site != null && !site.s("webChat").isEmpty();
                status = chat ? 200 : 404;
                type = "application/json";
                body = chat ? "{\"PROPERTY_NAME\":\"" + name(site) + "\",\"WEBCHAT_URL\":\"" + site.s("webChat") + "\"}" : "{}";
            } else if (site == null) {
                status = 404;
                body = "not found";
            } else if (path.endsWith("/userlogin.aspx")) {
                body = loginPage(site, session);
            } else if (path.equals("/residentcafeloadcontent.ashx") && decodeName(r.get("content")).equals("ResProfileSelector")
                    && !session.s("userId").isEmpty()) {
                StringBuilder b = new StringBuilder();
                List<Row> leases = leases(session.s("userId"), site);
                for (int i = 0; i < leases.size(); i++)
                    b.append("<button id=\"SelectResidentButton").append(i).append("\" onclick=\"$('#content').load('/residentservices/")
                            .append(site.s("PortalName")).append("/home.aspx?resident=").append(leases.get(i).s("id"))
                            .append("')\">Unit ").append(leases.get(i).s("unit")).append("</button>");
                body = b.toString();
            } else if (path.endsWith("/home.aspx") && leases(session.s("userId"), site).contains(portal.find("profile", "id", r.get("resident")))) {
                session.set("profileId", r.get("resident"));
                body = home(site, session);
            } else if (path.endsWith("/jwtlogin.aspx") && portal.find("webToken", "token", r.get("token")) != null) {
                Row t = portal.find("webToken", "token", r.get("token"));
                signedIn(ex, session.set("userId", t.s("userId")).set("profileId", t.s("profileId")));
                body = home(site, session);
            } else if (path.endsWith("/chat.aspx")) {
                Row chatter = r.has("liui") ? portal.find("webSession", "liui", r.get("liui")) : null;
                Row u = chatter == null ? null : portal.find("user", "id", chatter.s("userId"));
                body = page(site, "Chat", u == null ? "<p>Sign in to the resident website to chat.</p>"
                        : "<p>Chat with the office of " + name(site) + ", " + Xml.escape(u.s("firstName") + " " + u.s("lastName")) + ".</p>");
            } else {
                // not signed in, or not this resident's: the sign-in page
                status = path.endsWith("/jwtlogin.aspx") ? 403 : 200;
                body = loginPage(site, session);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e);
        }
        Portal.reply(ex, status, type, body);
    }

    /** The session of the cookie, or a new one (its cookie set). */
    private Row session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                Row s = kv[0].equals("ASP.NET_SessionId") && kv.length == 2 ? portal.find("webSession", "id", kv[1]) : null;
                if (s != null)
                    return s;
            }
        Row s = portal.insert("webSession", new Row().set("id", id()));
        ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + s.s("id") + "; path=/; secure; HttpOnly");
        return s;
    }

    /** The session now belongs to its user: a new login id (the chat reads it). */
    private static void signedIn(HttpExchange ex, Row session) {
        session.set("liui", id());
        ex.getResponseHeaders().add("Set-Cookie", "liui=" + session.s("liui") + "; path=/; secure");
    }

    /** The sign-in page; its form value is good for one post of this session. */
    private String loginPage(Row site, Row session) {
        session.set("form", "WVNJL" + id() + "%3d");
        return page(site, "Sign in", "<form method='post' action='/ResidentCafeHandler.ashx'>"
                + "<input type='hidden' name='formName' value='" + session.s("form") + "'/>"
                + "<input type='hidden' name='PortalNameInput' value='" + site.s("PortalName") + "'/>"
                + "<input name='Username'/><input type='password' name='Password'/><button>Sign in</button></form>");
    }

    /** The login handler: the form of the session's sign-in page, the password of a user with a lease at the website. */
    private String login(HttpExchange ex, Req r, Row session) {
        String form = session.s("form");
        session.set("form", null);
        if (!decodeName(r.get("myFormName")).equals("login") || form.isEmpty() || !form.equals(r.get("formName")))
            return "Invalid Form";
        Row site = portal.find("website", "PortalName", r.get("PortalNameInput").trim());
        Row u = portal.find("user", "username", r.get("Username").trim());
        if (site == null || u == null || r.get("Password").isEmpty() || !u.s("password").equals(r.get("Password"))
                || leases(u.s("id"), site).isEmpty())
            return "Invalid Login";
        signedIn(ex, session.set("userId", u.s("id")).set("profileId", null));
        String next = leases(u.s("id"), site).stream().allMatch(l -> l.b("IsStudentGuarantor")) ? "profile.aspx" : "multiloginwrapper.aspx";
        return "/residentservices/" + site.s("PortalName") + "/" + next;
    }

    private String home(Row site, Row session) {
        Row lease = portal.find("profile", "id", session.s("profileId"));
        Row u = portal.find("user", "id", session.s("userId"));
        return page(site, "Home", "<a href='home.aspx'>Home</a> <a href='payments.aspx'>Payments</a>"
                + "<p>" + Xml.escape(u.s("firstName") + " " + u.s("lastName")) + ", unit " + lease.s("unit") + "</p>");
    }

    /** The user's leases at the website's property, in the order of the sign-in reply. */
    private List<Row> leases(String userId, Row site) {
        List<Row> out = new ArrayList<>();
        for (Row l : portal.where("profile", "userId", userId))
            if (!userId.isEmpty() && l.s("propertyId").equals(site.s("propertyId")))
                out.add(l);
        return out;
    }

    private String name(Row site) {
        Row pr = portal.find("property", "id", site.s("propertyId"));
        return pr == null ? "" : Xml.escape(pr.s("name"));
    }

    private String page(Row site, String title, String body) {
        return "<html><head><title>" + name(site) + " - " + title + "</title></head><body>" + body + "</body></html>";
    }

    /** A form or content name: URL-encoded base64 before a "-" ("bG9naW4%3d-..." is "login"). */
    private static String decodeName(String v) {
        try {
            return new String(Base64.getDecoder().decode(URLDecoder.decode(v.split("-")[0], StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- the route and the certificate -------------------------------------------------------

    /** The run's HTTPS proxy: a CONNECT to the website's address is joined to the listener; others are refused. */
    private void route() {
        while (!proxy.isClosed()) {
            try {
                Socket c = proxy.accept();
                daemon(() -> tunnel(c));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket c) {
        try (c) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0)
                    return;
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT " + HOST + " ")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), listener())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                daemon(() -> {
                    try {
                        in.transferTo(s.getOutputStream());
                        s.shutdownOutput();
                    } catch (IOException ignored) {
                        // the other side closed
                    }
                });
                s.getInputStream().transferTo(out);
            }
        } catch (Exception ignored) {
            // the other side closed
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "website");
        t.setDaemon(true);
        t.start();
    }

    /** Makes the key store (keytool) and a trust store of its certificate, once a JVM. */
    private static synchronized void certificate() throws Exception {
        if (keys == null) {
            Path dir = Files.createTempDirectory("portal-website");
            Path k = dir.resolve("website.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", k.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "website", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(k)) {
                ks.load(in, PASSWORD);
            }
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("website", ks.getCertificate("website"));
            Path t = dir.resolve("trust.p12");
            try (OutputStream out = Files.newOutputStream(t)) {
                ts.store(out, PASSWORD);
            }
            for (Path f : new Path[]{dir, k, t})
                f.toFile().deleteOnExit();
            keys = ks;
            trust = t;
        }
    }
}
