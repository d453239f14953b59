/* Stand-in for the SDK's ad server, for the tests and the example only; never shipped. */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's ad server, on 127.0.0.1 (JDK HttpServer).
 * - GET /getinfo?app_id=X and GET /info?app_id=X answer the configuration of X: the value of key X
 *   in the configuration JSON file, where the text {server} becomes this server's base address.
 *   An app id the file lacks gets 400.
 * - GET /content/NAME answers the file NAME of the content folder.
 * - Any other request (events, beacons, tracking, records) answers 200, or 500 at a path it is
 *   told to fail.
 * Every request is printed with its body.
 */
public final class AdServer {
    private final HttpServer server;
    private final JSONObject config;
    private final File contentDir;
    private final Map<String, Integer> statuses = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> failing = new HashSet<>();
    private final Map<String, List<String>> bodies = new HashMap<>();

    private AdServer(String configJson, File contentDir, int port) throws IOException {
        try {
            this.config = new JSONObject(configJson);
        } catch (JSONException e) {
            throw new IOException("configuration is not a JSON object: " + e.getMessage(), e);
        }
        this.contentDir = contentDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free port. */
    public static AdServer start(String configJson, File contentDir) throws IOException {
        return new AdServer(configJson, contentDir, 0);
    }

    public static AdServer start(File configFile, File contentDir) throws IOException {
        return start(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8), contentDir);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on, answer this status (with no body) to path ("/getinfo" or "/info") for the app id. */
    public synchronized void setStatus(String path, String appId, int status) {
        statuses.put(path + "?" + appId, status);
    }

    /** From now on, answer 500 to the requests to path when fail is true, 200 again when false. */
    public synchronized void setFailing(String path, boolean fail) {
        if (fail) {
            failing.add(path);
        } else {
            failing.remove(path);
        }
    }

    /** The bodies of the requests to path so far, in order. */
    public synchronized List<String> getBodies(String path) {
        return new ArrayList<>(bodies.getOrDefault(path, Collections.emptyList()));
    }

    /** Every request so far, as "METHOD path?query". */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String request = exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "");
        String body = readBody(exchange);
        requests.add(request);
        boolean fail;
        synchronized (this) {
            bodies.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
            fail = failing.contains(path);
        }
        System.out.println("[AdServer] " + request + (body.isEmpty() ? "" : " body: " + body));
        try {
            if (path.equals("/getinfo") || path.equals("/info")) {
                String appId = param(query, "app_id");
                Integer status;
                synchronized (this) {
                    status = statuses.get(path + "?" + appId);
                }
                if (status != null) {
                    answer(exchange, status, new byte[0]);
                } else if (appId != null && config.has(appId)) {
                    String text = config.opt(appId).toString().replace("{server}", getBaseUrl());
                    answer(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(exchange, 400, "{\"result\":\"error\",\"values\":{\"message\":\"unknown app id\"}}".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/content/")) {
                File file = new File(contentDir, path.substring("/content/".length()));
                if (file.isFile() && file.getCanonicalPath().startsWith(contentDir.getCanonicalPath())) {
                    answer(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    answer(exchange, 404, new byte[0]);
                }
            } else {
                answer(exchange, fail ? 500 : 200, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** java stubs.server.AdServer CONFIG_JSON CONTENT_FOLDER: runs until stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: AdServer CONFIG_JSON CONTENT_FOLDER");
            System.exit(2);
        }
        AdServer server = start(new File(args[0]), new File(args[1]));
        System.out.println("[AdServer] serving " + args[0] + " and " + args[1] + " at " + server.getBaseUrl());
    }
}
