// Stand-in for the app's backend servers: the API host (the Retrofit RetrofitInterface endpoints and
// the old IkaraApi ones), the upload host (songappweb/FileUpload*), the store and search hosts and
// the few graph.facebook.com / graph.accountkit.com calls the app makes. A small HTTP server on
// 127.0.0.1 answering from the in-memory Store; it also serves GET /files/<name>, and S3's PutObject
// (PUT /<bucket>/<key>, the old uploader's) with GET of the object stored.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class BackendServer {
    private static final Pattern API = Pattern.compile("^/v\\d+\\.([A-Za-z0-9]+)$");
    /** Old IkaraApi calls that read the body through GZIPInputStream when they sent Accept-Encoding: gzip. */
    private static final List<String> OLD_GZIP = Arrays.asList("POST /v7.TopRecordings", "POST /v7.TopSongs",
            "POST /v4.GetLyric", "POST /v4.SearchSongs", "POST /v7.SearchRecordings");
    /** Old IkaraApi calls whose callers (SongPlayTask, VocalDownloadTask, RecordingPageLoader) read a recording's online file as vocalUrl. */
    private static final List<String> OLD_VOCAL_URL = Arrays.asList("POST /v7.GetRecording", "POST /v7.GetRecordings");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Endpoints endpoints;
    private final File filesDir;
    private final File seedFiles;
    private final String url;
    private final AtomicInteger uploads = new AtomicInteger();

    private BackendServer(int port, File seedJson, File filesDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(seedJson, url);
        endpoints = new Endpoints(store);
        this.filesDir = filesDir;
        this.seedFiles = new File(seedJson.getAbsoluteFile().getParentFile(), "files");
        filesDir.mkdirs();
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static BackendServer start(int port, File seedJson, File filesDir) throws IOException {
        BackendServer server = new BackendServer(port, seedJson, filesDir);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:port" */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8777;
        File seed = new File(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        File files = new File(args.length > 2 ? args[2] : "target/backend-files");
        BackendServer server = start(port, seed, files);
        System.out.println("Backend stand-in at " + server.url());
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            Matcher api = API.matcher(path);
            Matcher graph = Pattern.compile("^/([^/]+)/(permissions|picture)$").matcher(path);

            if (path.startsWith("/files/") && method.equals("GET")) {
                serveFile(ex, path.substring(7));
            } else if (path.endsWith("/FileUpload") || path.endsWith("/FileUploadForMp4")) {
                upload(ex, type, body);
            } else if (method.equals("PUT")) {
                // S3's PutObject, path style (/bucket/key): kept under s3/ and served there
                if (String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING"))
                    body = unchunk(body);
                File object = new File(filesDir, "s3" + path);
                object.getParentFile().mkdirs();
                Files.write(object.toPath(), body);
                send(ex, 200, "text/plain", new byte[0]);
            } else if (method.equals("GET") && new File(filesDir, "s3" + path).isFile()) {
                send(ex, 200, contentType(path), Files.readAllBytes(new File(filesDir, "s3" + path).toPath()));
            } else if (api.matches()) {
                callApi(ex, method + " " + path, api.group(1), params);
            } else if (path.equals("/index.php")) {
                send(ex, 200, "application/json", productsFromStore(params).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/suggest")) {
                sendJson(ex, 200, endpoints.suggest(params.get("q"), params.get("size")));
            } else if (path.equals("/v1.2/access_token")) {
                JsonObject token = endpoints.accountKitToken(params.get("code"));
                sendJson(ex, token == null ? 400 : 200, token == null ? graphError("Invalid code") : token);
            } else if (graph.matches() && graph.group(2).equals("permissions")) {
                JsonObject u = store.user(graph.group(1));
                if (u != null && endpoints.userForToken(params.get("access_token"), false) == u)
                    sendJson(ex, 200, JsonParser.parseString(
                            "{\"data\":[{\"permission\":\"public_profile\",\"status\":\"granted\"}]}"));
                else
                    sendJson(ex, 400, graphError("Invalid OAuth access token."));
            } else if (graph.matches()) {
                JsonObject u = store.user(graph.group(1));
                String image = Store.str(u, "profileImageLink");
                if (image == null || image.contains("/picture")) {
                    sendJson(ex, 404, error("no picture"));
                } else {
                    ex.getResponseHeaders().set("Location", image);
                    send(ex, 302, "text/plain", new byte[0]);
                }
            } else if (path.startsWith("/recording/")) {
                send(ex, 200, "text/html; charset=utf-8",
                        endpoints.recordingPage(path.substring(11)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ads1.html")) {
                // No ad page: FavoriteFragment treats an empty answer as "no ads".
                send(ex, 200, "text/html", new byte[0]);
            } else {
                sendJson(ex, 404, error("Unknown endpoint " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void callApi(HttpExchange ex, String route, String name, Map<String, String> params) throws IOException {
        JsonObject request;
        if (params.containsKey("parameters")) {
            request = decode(params.get("parameters"));
            if (request == null) {
                sendJson(ex, 400, error("Bad signature"));
                return;
            }
        } else {
            // LinkWithFacebookAccount sends plain form fields.
            request = new JsonObject();
            for (Map.Entry<String, String> p : params.entrySet())
                request.addProperty(p.getKey(), p.getValue());
        }
        JsonElement answer;
        synchronized (store) {
            answer = endpoints.call(name, request);
        }
        if (answer == null) {
            sendJson(ex, 404, error("Unknown endpoint " + name));
            return;
        }
        if (OLD_VOCAL_URL.contains(route) && answer.isJsonObject()) {
            JsonObject o = answer.getAsJsonObject();
            JsonArray recordings = o.has("recordings") ? o.getAsJsonArray("recordings") : new JsonArray();
            if (o.has("recording") && o.get("recording").isJsonObject())
                recordings.add(o.get("recording"));
            for (JsonElement r : recordings)
                if (r.getAsJsonObject().has("onlineMp3Recording"))
                    r.getAsJsonObject().add("vocalUrl", r.getAsJsonObject().get("onlineMp3Recording"));
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (OLD_GZIP.contains(route) && accept != null && accept.contains("gzip")) {
            // No Content-Encoding header: DefaultHttpClient hands the raw gzip bytes to the caller.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(bytes);
            }
            bytes = out.toByteArray();
        }
        send(ex, 200, "application/json; charset=utf-8", bytes);
    }

    /** parameters = hex(utf-8 json) + "-" + digit signature of the hex, as SignatureGenerator makes it. */
    static JsonObject decode(String parameters) {
        int dash = parameters.lastIndexOf('-');
        if (dash < 0)
            return null;
        String hex = parameters.substring(0, dash);
        if (!digitSignature(hex).equals(parameters.substring(dash + 1)) || hex.length() % 2 != 0)
            return null;
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            JsonElement json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The digits of the input in reverse order before the seed 3564, cut to 15, plus 142363. */
    static String digitSignature(String input) {
        StringBuilder result = new StringBuilder("3564");
        for (int i = 0; i < input.length(); i++)
            if (input.charAt(i) >= '0' && input.charAt(i) <= '9')
                result.insert(0, input.charAt(i));
        String digits = result.length() > 15 ? result.substring(0, 15) : result.toString();
        return String.valueOf(Long.parseLong(digits) + 142363);
    }

    // ---- files and uploads ----

    private void serveFile(HttpExchange ex, String rawName) throws IOException {
        String name = URLDecoder.decode(rawName, "UTF-8");
        File file = new File(filesDir, name);
        if (!file.isFile())
            file = new File(seedFiles, name);
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            sendJson(ex, 404, error("No file " + name));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    /** Multipart upload of the part "uploadedfile": stores it and answers its URL as plain text. */
    private void upload(HttpExchange ex, String type, byte[] body) throws IOException {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, "text/plain", "ERROR: not multipart".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String boundary = type.substring(b + 9).replace("\"", "");
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, marker, 0);
        while (pos >= 0) {
            int headersStart = pos + marker.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("name=\"uploadedfile\"") && m.find()) {
                String name = "up" + System.currentTimeMillis() + "-" + uploads.incrementAndGet() + "-"
                        + m.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(new File(filesDir, name).toPath(),
                        Arrays.copyOfRange(body, headersEnd + 4, next));
                send(ex, 200, "text/plain", (url + "/files/" + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            pos = next + 2;
        }
        send(ex, 400, "text/plain", "ERROR: no uploadedfile part".getBytes(StandardCharsets.UTF_8));
    }

    /** The data of an aws-chunked body: chunks of "hex-size;chunk-signature=...\r\n" + data + "\r\n", the last empty. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0, eol, size; (eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos)) > 0; pos = eol + 4 + size) {
            size = Integer.parseInt(new String(body, pos, eol - pos, StandardCharsets.ISO_8859_1).split(";")[0], 16);
            out.write(body, eol + 2, size);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** The shop's product list: {"response": "<IkaraStoreResponse as JSON text>"}, as DiscoverFragment reads it. */
    private String productsFromStore(Map<String, String> params) {
        JsonArray products = new JsonArray();
        int limit = 20;
        try {
            limit = Integer.parseInt(params.get("limit"));
        } catch (NumberFormatException ignore) {
        }
        synchronized (store) {
            if ("module/apimodule/product_featured".equals(params.get("route")))
                for (JsonObject item : store.storeItems)
                    if (products.size() < limit)
                        products.add(item);
        }
        JsonObject inner = new JsonObject();
        inner.add("products", products);
        JsonObject out = new JsonObject();
        out.addProperty("response", GSON.toJson(inner));
        return GSON.toJson(out);
    }

    // ---- plumbing ----

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ERROR");
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject graphError(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "OAuthException");
        e.addProperty("code", 190);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
