// Stand-in for the app's back end, the vendor's API and the realtime service, which cannot be had
// here: one small working replacement (in-memory, seeded from stubs/server/seed.json), for tests and
// for trying the app by hand. No part of the app.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the stand-in on free ports of 127.0.0.1: an HTTP server (the app's back end, the vendor's
 * API under /201507, /pusher/auth, avatar images and the customer side under /widget) and a Pusher
 * protocol 7 WebSocket server (/app/{key}). Tests call {@link #start()} and {@link #stop()} and read
 * state through the few accessors below; {@link #main} runs it alone.
 */
public final class StandInServer {
    private final Realtime realtime;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Vendor vendor;
    private volatile boolean logRequests;

    /** Starts a fresh stand-in (state seeded anew) on free ports. */
    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server did not start", e);
        }
    }

    private StandInServer() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile().toPath()), StandardCharsets.UTF_8));
        JSONObject rt = seed.getJSONObject("realtime");
        realtime = new Realtime(rt.getString("app_key"), rt.getString("secret"));
        realtime.startAndWait();
        // Both servers bind to a free port on loopback, chosen anew at each start, so unlike the
        // hosted back end and the hosted Pusher service they can be reached only from this
        // machine, and only at the addresses that httpBase() and realtimeBase() report for this
        // run.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store = new Store(seed, httpBase(), realtime);
        vendor = new Vendor(seed.getJSONObject("vendor"), httpBase(), store.startedAt);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** For example http://127.0.0.1:PORT: the value of -Dmessenger.server. */
    public String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** For example ws://127.0.0.1:PORT: the value of -Dmessenger.realtime. */
    public String realtimeBase() {
        return "ws://127.0.0.1:" + realtime.getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            realtime.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- state, for tests

    /** Whether a team member was marked online (PUT /inbox/users/{id}). */
    public boolean isUserOnline(String userId) {
        return store.isUserOnline(userId);
    }

    /** A conversation as GET /inbox/conversations/{id} gives it, or null. */
    public JSONObject conversation(String id) throws JSONException {
        return store.conversationById(id);
    }

    /** Every stored row of a conversation, oldest first: its root message, messages and event rows; or null. */
    public JSONArray messages(String conversationId) throws JSONException {
        return store.allMessages(conversationId);
    }

    /** A subscriber of the vendor's API by uid (with href, contacts, properties, anon_ids), or null. */
    public JSONObject vendorSubscriber(String uid) throws JSONException {
        return vendor.subscriberByUid(uid);
    }

    /** Every activity the vendor's API received, in order (event, properties, subscriber, received_at). */
    public JSONArray vendorActivities() throws JSONException {
        return vendor.activities();
    }

    /** Every visitor the vendor's API knows (anon_id, device_info, uid once identified). */
    public JSONArray vendorVisitors() throws JSONException {
        return vendor.visitors();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        server.logRequests = true;
        String base = server.httpBase();
        System.out.println("Stand-in server (app back end, vendor API, realtime) is running.");
        System.out.println("  HTTP:     " + base);
        System.out.println("  Realtime: " + server.realtimeBase() + "  (Pusher protocol 7, key demo-pusher-key)");
        System.out.println("Point the app at it with:");
        System.out.println("  -Dmessenger.server=" + base + " -Dmessenger.realtime=" + server.realtimeBase());
        System.out.println("Demo sign-in: " + server.store.demoSignIn());
        System.out.println("Customer side, for example:");
        System.out.println("  curl -X POST " + base + "/widget/conversations -d '{\"subscriber\":{\"id\":\"502\"},\"content\":\"Hello!\"}'");
        System.out.println("  curl -X POST " + base + "/widget/conversations/1004/messages -d '{\"content\":\"Any news?\"}'");
        System.out.println("Stop with Ctrl-C.");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    /** One parsed request. */
    private static final class Request {
        final String method, path;
        final HttpExchange exchange;
        final Map<String, String> query;
        final String body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JSONObject json() throws JSONException {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        /** The groups of the pattern when method and path match, else null. */
        String[] match(String method, String regex) {
            if (!this.method.equals(method)) {
                return null;
            }
            Matcher m = Pattern.compile(regex).matcher(path);
            if (!m.matches()) {
                return null;
            }
            String[] groups = new String[m.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = m.group(i + 1);
            }
            return groups;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Request r = new Request(exchange);
            Object answer = route(r);
            code = creates(r) ? 201 : 200;
            if (answer instanceof byte[]) {
                type = "image/png";
                out = (byte[]) answer;
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Store.Fail f) {
            code = f.code;
            out = error(f.getMessage());
        } catch (JSONException e) {
            code = 400;
            out = error("Malformed JSON: " + e.getMessage());
        } catch (Exception e) {
            code = 500;
            out = error(String.valueOf(e));
        }
        if (logRequests) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(Request r) throws Exception {
        String[] p;
        if ((p = r.match("GET", "/avatars/([A-Za-z0-9_.-]+)\\.png")) != null) {
            return png(p[0]);
        }
        if (r.is("POST", "/201507/signin")) {
            return store.signIn(r.json());
        }
        if (r.path.startsWith("/201507/")) {
            return vendor(r, vendor.app(r.header("Authorization")));
        }
        if (r.path.startsWith("/widget/")) {
            return widget(r);
        }
        // The app's back end: every call carries the signed-in user's X-User-Email and X-User-Token.
        Store.User u = store.user(r.header("X-User-Email"), r.header("X-User-Token"));
        if (r.is("POST", "/pusher/auth")) {
            Map<String, String> form = parseForm(r.body);
            return store.pusherAuth(u, form.get("socket_id"), form.get("channel_name"));
        }
        if (r.is("GET", "/inbox/users/me")) {
            return store.userDetails(u);
        }
        if (r.is("GET", "/inbox/users")) {
            return store.team(u);
        }
        if ((p = r.match("PUT", "/inbox/users/([^/]+)")) != null) {
            return store.setOnline(u, p[0], r.json());
        }
        if (r.is("GET", "/inbox/conversations/count")) {
            return store.counts(u);
        }
        if (r.is("GET", "/inbox/conversations")) {
            return store.conversations(u, r.query.get("conversation_type"), r.query.get("last_key"));
        }
        if (r.is("GET", "/inbox/conversations/user_conversations")) {
            return store.conversations(u, u.id, r.query.get("last_key"));
        }
        if ((p = r.match("GET", "/inbox/conversations/([^/]+)")) != null) {
            return store.conversation(u, p[0]);
        }
        if ((p = r.match("GET", "/inbox/conversations/([^/]+)/messages")) != null) {
            return store.messages(u, p[0], r.query.get("last_key"));
        }
        if ((p = r.match("POST", "/inbox/conversations/([^/]+)/messages")) != null) {
            return store.postTeamMessage(u, p[0], r.json());
        }
        if ((p = r.match("POST", "/inbox/conversations/([^/]+)/messages/mark_as_read")) != null) {
            return store.markAsRead(u, p[0], r.json());
        }
        if ((p = r.match("POST", "/inbox/conversations/([^/]+)/typing_indicator")) != null) {
            return store.teamTyping(u, p[0], r.json());
        }
        if ((p = r.match("POST", "/inbox/conversations/([^/]+)/resolve")) != null) {
            return store.resolve(u, p[0], r.json());
        }
        if ((p = r.match("POST", "/inbox/conversations/([^/]+)/assign")) != null) {
            return store.assign(u, p[0], r.json());
        }
        if ((p = r.match("POST", "/inbox/conversations/([^/]+)/unassign")) != null) {
            return store.unassign(u, p[0], r.json());
        }
        if (r.is("GET", "/leads")) {
            return store.lead(u, r.query.get("lead_key"));
        }
        if ((p = r.match("GET", "/visitors/([^/]+)")) != null) {
            return store.visitor(u, p[0]);
        }
        if ((p = r.match("GET", "/subscribers/([^/]+)/properties")) != null) {
            return store.subscriberProfile(u, p[0]);
        }
        throw new Store.Fail(404, "No route for " + r.method + " " + r.path);
    }

    /** The customer side: what the site's widget would send. */
    private Object widget(Request r) throws Exception {
        String[] p;
        if (r.is("POST", "/widget/conversations")) {
            return store.startConversation(r.json());
        }
        if ((p = r.match("GET", "/widget/conversations/([^/]+)")) != null) {
            return store.widgetConversation(p[0]);
        }
        if ((p = r.match("POST", "/widget/conversations/([^/]+)/messages")) != null) {
            return store.customerMessage(p[0], r.json());
        }
        if ((p = r.match("POST", "/widget/conversations/([^/]+)/typing")) != null) {
            return store.customerTyping(p[0], r.json());
        }
        if ((p = r.match("POST", "/widget/conversations/([^/]+)/read")) != null) {
            return store.customerRead(p[0], r.json());
        }
        if ((p = r.match("POST", "/widget/conversations/([^/]+)/email")) != null) {
            return store.customerEmail(p[0], r.json());
        }
        throw new Store.Fail(404, "No route for " + r.method + " " + r.path);
    }

    /** The vendor's API under /201507 (Basic auth already checked). */
    private Object vendor(Request r, Vendor.App app) throws Exception {
        String path = r.path.substring("/201507".length());
        String[] p;
        if (r.method.equals("GET") && path.equals("/accounts/sdk_config")) {
            return vendor.sdkConfig(app);
        }
        if (r.method.equals("POST") && path.equals("/subscribers/identify")) {
            return vendor.identify(app, r.json());
        }
        if (r.method.equals("GET") && path.equals("/subscribers.json")) {
            return vendor.find(app, r.query.get("uid"));
        }
        if (r.method.equals("POST") && path.equals("/subscribers.json")) {
            return vendor.create(app, r.json());
        }
        if ((p = r.match("PUT", "/201507/subscribers/(\\d+)")) != null) {
            return vendor.update(app, Long.parseLong(p[0]), r.json());
        }
        if ((p = r.match("POST", "/201507/subscribers/(\\d+)/subscriber_contacts")) != null) {
            return vendor.addContact(app, Long.parseLong(p[0]), r.json());
        }
        if ((p = r.match("DELETE", "/201507/subscribers/(\\d+)/subscriber_contacts/(\\d+)")) != null) {
            return vendor.removeContact(app, Long.parseLong(p[0]), Long.parseLong(p[1]));
        }
        if (r.method.equals("POST") && path.equals("/accounts/identify_visitor")) {
            return vendor.identifyVisitor(app, r.json());
        }
        if (r.method.equals("POST") && path.equals("/visitors/register")) {
            return vendor.registerVisitor(app, r.json());
        }
        if (r.method.equals("POST") && path.equals("/activities.json")) {
            return vendor.track(app, r.json());
        }
        throw new Store.Fail(404, "No route for " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- helpers

    /** The calls that create a record answer 201. */
    private static boolean creates(Request r) {
        return r.method.equals("POST") && r.path.matches(
                "/widget/conversations|/201507/(subscribers\\.json|subscribers/\\d+/subscriber_contacts|visitors/register|activities\\.json)");
    }

    private static byte[] error(String message) {
        try {
            JSONObject e = new JSONObject();
            e.put("error", message);
            return e.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException x) {
            return new byte[0];
        }
    }

    private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A 16x16 PNG of one colour picked from the name. */
    static byte[] png(String name) throws IOException {
        int size = 16;
        int hash = name.hashCode();
        byte r = (byte) (64 + (hash & 0x7f)), g = (byte) (64 + ((hash >> 8) & 0x7f)), b = (byte) (64 + ((hash >> 16) & 0x7f));
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = r;
                raw[i++] = g;
                raw[i++] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            z.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(png, data.length);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** seed.json: -Dstandin.seed, else stubs/server/seed.json below the working directory or above the classes. */
    private static File seedFile() {
        String given = System.getProperty("standin.seed");
        if (given != null) {
            return new File(given);
        }
        File here = new File("stubs/server/seed.json");
        if (here.isFile()) {
            return here;
        }
        try {
            File dir = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/server/seed.json");
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        } catch (Exception e) {
            // fall through
        }
        throw new IllegalStateException("stubs/server/seed.json not found; run from the project directory or set -Dstandin.seed");
    }
}
