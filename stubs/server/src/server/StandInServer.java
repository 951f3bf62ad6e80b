// Stand-in for the app's backend (XddApp.SYSTEM_HOST): a small in-memory HTTP server for local runs and tests.
// This file holds startup, the route registry, request parsing, Basic-token auth and JSON replies.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Usage: java -cp out:gson.jar -Dserver.port=18080 -Dserver.data=stubs/server/data server.StandInServer
 *
 * Adding endpoints: write a class with a static register() that calls
 * StandInServer.route("GET", "/s/me/kids/:kidId", req -> ...), and call it from main() below.
 * A handler returns an object (sent as JSON with 200), a Reply (own status/body), or throws
 * ApiError (sent as {"error": CODE} with its status, the shape the app's ErrorBean reads); one that
 * writes bytes itself to req.exchange returns null and is sent nothing more.
 * Every path under /s/ needs "Authorization: Basic base64(userId:token)"; req.userId() is then set.
 * Handlers run one at a time (under LOCK), so in-memory state needs no further locking.
 */
public final class StandInServer {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public static final Object LOCK = new Object();
    public static final SecureRandom RANDOM = new SecureRandom();

    /** token -> userId, for every token ever issued (old tokens stay valid, like saved accounts in the app). */
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final List<Route> ROUTES = new ArrayList<>();
    private static Path dataDir;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("server.port", "18080"));
        dataDir = Paths.get(System.getProperty("server.data", "stubs/server/data")).toAbsolutePath().normalize();

        Accounts.register();
        PhotosAndMe.register();
        Ads.register();
        SystemFiles.register();
        ProtocolContent.register();
        ProtocolCore.register();
        Screens.register();
        Kids.register();
        Push.register();
        Discovery.register();
        Kindergartens.register();
        Toys.register();
        Chats.register();
        Recruitment.register();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        http.createContext("/", StandInServer::dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("[server] stand-in backend listening on http://127.0.0.1:" + port + "/ (data dir " + dataDir + ")");
    }

    // ---------------------------------------------------------------- routing

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.handler = handler;
            int n = 0;
            for (String p : parts) if (!p.startsWith(":")) n++;
            this.literals = n;
        }

        Map<String, String> match(String[] path) {
            if (path.length != parts.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith(":")) params.put(parts[i].substring(1), path[i]);
                else if (!parts[i].equals(path[i])) return null;
            }
            return params;
        }
    }

    /** Registers a handler; pattern segments starting with ":" are path parameters, e.g. "/s/class/:classID". */
    public static void route(String method, String pattern, Handler handler) {
        ROUTES.add(new Route(method.toUpperCase(Locale.ROOT), pattern, handler));
    }

    private static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    private static void dispatch(HttpExchange ex) {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String rawPath = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        int status = 500;
        try {
            Reply reply;
            try {
                reply = handle(ex, method, rawPath, query);
            } catch (ApiError e) {
                reply = e.toReply();
            } catch (Exception e) {
                e.printStackTrace();
                reply = new ApiError(500, "InternalError").toReply();
            }
            status = reply.status;
            // A handler that wrote its own answer (files, pictures, pages) gets no second one.
            if (ex.getResponseCode() == -1) send(ex, reply);
            else status = ex.getResponseCode();
        } catch (IOException e) {
            System.out.println("[server] could not send reply: " + e);
        } finally {
            System.out.println("[http] " + method + " " + rawPath + (query != null ? "?" + query : "") + " -> " + status);
            ex.close();
        }
    }

    private static Reply handle(HttpExchange ex, String method, String rawPath, String query) throws Exception {
        String[] rawParts = split(rawPath);
        String[] path = new String[rawParts.length];
        for (int i = 0; i < rawParts.length; i++) path[i] = URLDecoder.decode(rawParts[i], StandardCharsets.UTF_8);

        Route best = null;
        Map<String, String> bestParams = null;
        boolean pathKnown = false;
        for (Route r : ROUTES) {
            Map<String, String> m = r.match(path);
            if (m == null) continue;
            pathKnown = true;
            if (!r.method.equals(method)) continue;
            if (best == null || r.literals > best.literals) {
                best = r;
                bestParams = m;
            }
        }
        if (best == null) {
            throw pathKnown ? new ApiError(405, "MethodNotAllowed") : new ApiError(404, "NotFound");
        }

        Req req = new Req(ex, method, path, bestParams);
        if (query != null) parseForm(query, req.params);
        parseBody(req);
        if (path.length > 0 && path[0].equals("s")) {
            req.userId = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        }
        Object result;
        synchronized (LOCK) {
            result = best.handler.handle(req);
        }
        if (result instanceof Reply) return (Reply) result;
        return new Reply(200, result == null ? new JsonObject() : result);
    }

    // ---------------------------------------------------------------- auth

    /** Issues a fresh token for the user (sign-in and register do this). */
    public static String issueToken(String userId) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        String token = sb.toString();
        synchronized (TOKENS) {
            TOKENS.put(token, userId);
        }
        return token;
    }

    /** Checks "Basic base64(userId:token)" and returns the userId, or throws 401 {"error":"AuthFailed"}. */
    public static String authenticate(String header) throws ApiError {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new ApiError(401, "AuthFailed");
        }
        String decoded;
        try {
            decoded = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(401, "AuthFailed");
        }
        int colon = decoded.indexOf(':');
        if (colon <= 0) throw new ApiError(401, "AuthFailed");
        String userId = decoded.substring(0, colon);
        String token = decoded.substring(colon + 1);
        String owner;
        synchronized (TOKENS) {
            owner = TOKENS.get(token);
        }
        if (owner == null || !owner.equals(userId)) throw new ApiError(401, "AuthFailed");
        return userId;
    }

    // ---------------------------------------------------------------- requests

    /** One request: path params, merged query/form/JSON/multipart fields, and the signed-in user for /s/ paths. */
    public static final class Req {
        public final HttpExchange exchange;
        public final String method;
        public final String[] path;
        public final Map<String, String> pathParams;
        /** Query parameters, then body fields (form, multipart text parts, or top-level JSON values as text). */
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Multipart file parts by field name. */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        /** The body as JSON when it parsed as a JSON object, else null. */
        public JsonObject json;
        public byte[] body = new byte[0];
        String userId;

        Req(HttpExchange exchange, String method, String[] path, Map<String, String> pathParams) {
            this.exchange = exchange;
            this.method = method;
            this.path = path;
            this.pathParams = pathParams;
        }

        public String pathParam(String name) {
            return pathParams.get(name);
        }

        /** A field from the query or body, trimmed; null when absent or blank. */
        public String param(String name) {
            String v = params.get(name);
            if (v == null) return null;
            v = v.trim();
            return v.isEmpty() ? null : v;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The signed-in user's id (set for every /s/ path). */
        public String userId() {
            return userId;
        }
    }

    private static void parseBody(Req req) throws IOException {
        try (InputStream in = req.exchange.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            req.body = buf.toByteArray();
        }
        if (req.body.length == 0) return;
        String type = req.header("Content-Type");
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(req, req.exchange.getRequestHeaders().getFirst("Content-Type"));
            return;
        }
        String text = new String(req.body, StandardCharsets.UTF_8);
        String trimmed = text.trim();
        if (type.contains("json") || trimmed.startsWith("{")) {
            try {
                JsonElement el = JsonParser.parseString(trimmed);
                if (el.isJsonObject()) {
                    req.json = el.getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : req.json.entrySet()) {
                        JsonElement v = e.getValue();
                        if (v.isJsonNull()) continue;
                        req.params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
                return;
            } catch (RuntimeException notJson) {
                // fall through to form parsing
            }
        }
        if (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded") || text.contains("=")) {
            parseForm(text, req.params);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Minimal multipart/form-data reader: text parts go to params, parts with a filename to files. */
    private static void parseMultipart(Req req, String contentType) {
        int b = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (b < 0) return;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        for (String part : body.split(java.util.regex.Pattern.quote(delim))) {
            if (part.startsWith("--") || part.trim().isEmpty()) continue;
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = null;
            boolean isFile = false;
            for (String h : headers.split("\r\n")) {
                if (!h.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
                for (String attr : h.split(";")) {
                    attr = attr.trim();
                    if (attr.startsWith("name=")) name = attr.substring(5).replace("\"", "");
                    if (attr.startsWith("filename=")) isFile = true;
                }
            }
            if (name == null) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (isFile) req.files.put(name, bytes);
            else req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- replies

    /** A reply with an explicit status; body is serialized with GSON (a String is sent as is). */
    public static final class Reply {
        public final int status;
        public final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A refusal: sent as {"error": error, ...extra} with the given status (the app's ErrorBean shape). */
    public static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final String error;
        public final JsonObject extra = new JsonObject();

        public ApiError(int status, String error) {
            super(status + " " + error);
            this.status = status;
            this.error = error;
        }

        public ApiError with(String key, Object value) {
            extra.add(key, GSON.toJsonTree(value));
            return this;
        }

        Reply toReply() {
            JsonObject o = new JsonObject();
            o.addProperty("error", error);
            for (Map.Entry<String, JsonElement> e : extra.entrySet()) o.add(e.getKey(), e.getValue());
            return new Reply(status, o);
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        String text = reply.body instanceof String ? (String) reply.body : GSON.toJson(reply.body);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- data files

    /** A seed file from the data dir (-Dserver.data), for content the app only reads. */
    public static Path dataFile(String name) {
        return dataDir.resolve(name);
    }

    /** Reads a JSON seed file, or throws 500 InternalError (and says so on the console) when it is missing or broken. */
    /**
     * The SMS gateway's stand-in: each code goes to the console and, when the setting
     * "server.sms" names a file, is appended to that outbox as "mobile code".
     */
    public static synchronized void sms(String mobile, String code) {
        System.out.println("[sms] " + mobile + " code " + code);
        String outbox = System.getProperty("server.sms");
        if (outbox != null) {
            try {
                Files.write(Paths.get(outbox), (mobile + " " + code + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.out.println("[sms] outbox not written: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- helpers for the endpoint files

    /** A whole-number field, or the fallback when it is absent; 400 InvalidParameter when it is no number. */
    public static int intParam(Req req, String key, int def) throws ApiError {
        String v = req.param(key);
        if (v == null) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "InvalidParameter").with("field", key);
        }
    }

    public static long longParam(Req req, String key, long def) throws ApiError {
        String v = req.param(key);
        if (v == null) return def;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "InvalidParameter").with("field", key);
        }
    }

    /** A number given as text (blanks around it allowed); 400 InvalidParameter when it is no number. */
    public static long parseLong(String s) throws ApiError {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "InvalidParameter");
        }
    }

    /** {"data": value}, the envelope most of the app's parsers read. */
    public static JsonObject data(JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("data", value);
        return o;
    }

    /** A server-relative path ("files/pc/x.png") on the host the client used; full urls, "" and null stay. */
    public static String hostUrl(Req req, String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) return path;
        String host = req.header("Host");
        return "http://" + (host == null ? "127.0.0.1" : host) + "/" + path;
    }

    public static JsonElement readJsonData(String name) throws ApiError {
        Path p = dataFile(name);
        try {
            return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.out.println("[server] cannot read seed file " + p + ": " + e);
            throw new ApiError(500, "InternalError");
        }
    }

    private StandInServer() {
    }
}
