// Part of the stand-in for the app's HTTP server (the real one can't be had): the core.
// It listens on the host and port of base_url in src/main/res/values/strings.xml, keeps a route table keyed
// by path, merges query and form params, keeps the session cookie and writes JSON (fastjson) or file bytes.
// Route groups are the classes of this package whose names end in "Routes"; each has a
// `public static void register()` that calls StubServer.route(path, handler).
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** One route: computes the reply (a JSON-able object, or a {@link Binary}; null answers 404) for a request. */
    public interface Route {
        Object answer(Request req) throws Exception;
    }

    /** A file reply, sent with an exact Content-Length. */
    public static final class Binary {
        final byte[] bytes;
        final String contentType;
        final String fileName;

        public Binary(byte[] bytes, String contentType, String fileName) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }

    public static final String SESSION_COOKIE = "JSESSIONID";
    // System property under which the running HttpServer is kept, so that "once per JVM" also holds when
    // several class loaders (Robolectric sandboxes) load this class.
    private static final String RUNNING_KEY = "com.xu.ydjyapp.server.running";

    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>(); // cookie -> login name
    private static HttpServer server;

    private StubServer() { }

    /** Adds a route; a path ending in "/" also answers every path below it (e.g. "a/find/" for "a/find/5"). */
    public static void route(String path, Route route) {
        routes.put(normalise(path), route);
    }

    /** Starts the server once per JVM (for tests); later calls do nothing. */
    public static void ensureStarted() throws IOException {
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(RUNNING_KEY);
            if (server != null) {
                return;
            }
            if (running instanceof HttpServer) {
                // Started from another class loader: answer from this loader's routes and data from now on.
                server = (HttpServer) running;
                registerRoutes();
                server.removeContext("/");
                server.createContext("/", StubServer::serve);
                return;
            }
            start();
            System.getProperties().put(RUNNING_KEY, server);
        }
    }

    public static synchronized void start() throws IOException {
        registerRoutes();
        URI base = URI.create(baseUrl());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(base.getHost()), base.getPort()), 0);
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            System.getProperties().remove(RUNNING_KEY, server);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stub server on " + baseUrl() + " (" + routes.size() + " routes)");
    }

    /** The app's base_url setting, read from its strings.xml. */
    static String baseUrl() throws IOException {
        String xml = new String(Files.readAllBytes(new File(Data.projectDir(),
                "src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string name=\"base_url\">\\s*(.*?)\\s*</string>").matcher(xml);
        if (!m.find()) {
            throw new IOException("base_url not found in strings.xml");
        }
        return m.group(1);
    }

    // Finds every *Routes class of this package on the class path and calls its register().
    private static void registerRoutes() throws IOException {
        routes.clear();
        String pkg = StubServer.class.getPackage().getName();
        List<String> names = new ArrayList<>();
        Enumeration<URL> dirs = StubServer.class.getClassLoader().getResources(pkg.replace('.', '/'));
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            String[] files = "file".equals(url.getProtocol()) ? new File(URI.create(url.toString())).list() : null;
            for (String f : files == null ? new String[0] : files) {
                if (f.endsWith("Routes.class") && !names.contains(f)) {
                    names.add(f);
                }
            }
        }
        Collections.sort(names);
        for (String f : names) {
            String cls = pkg + "." + f.substring(0, f.length() - ".class".length());
            try {
                Class.forName(cls, true, StubServer.class.getClassLoader()).getMethod("register").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot register " + cls, e);
            }
        }
    }

    static String normalise(String path) {
        String p = path.replaceAll("/{2,}", "/");
        return p.startsWith("/") ? p.substring(1) : p;
    }

    private static Route find(String path) {
        Route r = routes.get(path);
        for (int i = path.lastIndexOf('/'); r == null && i >= 0; i = path.lastIndexOf('/', i - 1)) {
            r = routes.get(path.substring(0, i + 1));
        }
        return r;
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            Request req = new Request(ex);
            Route route = find(req.path);
            if (route == null) {
                send(ex, 404, "text/plain;charset=UTF-8", ("no route: " + req.path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object reply = route.answer(req);
            if (reply == null) {
                send(ex, 404, "text/plain;charset=UTF-8", ("not found: " + req.path).getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof Binary) {
                Binary b = (Binary) reply;
                ex.getResponseHeaders().set("Content-Disposition",
                        "attachment; filename*=UTF-8''" + URLEncoder.encode(b.fileName, "UTF-8").replace("+", "%20"));
                send(ex, 200, b.contentType, b.bytes);
            } else {
                send(ex, 200, "application/json;charset=UTF-8",
                        JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A datagrid {"total": filtered count, "rows": the requested page}; pageSize absent or 0 means all rows. */
    public static JSONObject datagrid(List<?> rows, Request req) {
        int size = req.intParam("pageSize", 0);
        int number = Math.max(req.intParam("pageNumber", 1), 1);
        List<?> page = rows;
        if (size > 0) {
            int from = (int) Math.min((long) (number - 1) * size, rows.size());
            page = rows.subList(from, Math.min(from + size, rows.size()));
        }
        JSONObject grid = new JSONObject(true);
        grid.put("total", rows.size());
        grid.put("rows", new ArrayList<>(page));
        return grid;
    }

    /** One request: normalised path, merged query and form params, session. */
    public static final class Request {
        public final String method;
        public final String path;
        private final Map<String, String> params = new HashMap<>();
        private final HttpExchange ex;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = normalise(ex.getRequestURI().getRawPath());
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                // percent-encoded ASCII (the JDK answers 400 itself to raw non-ASCII in the request line)
                parse(query.getBytes(StandardCharsets.ISO_8859_1));
            }
            parse(readAll(ex.getRequestBody()));
        }

        /** The value of a query or form param; an empty value counts as absent (null). */
        public String param(String key) {
            return params.get(key);
        }

        public int intParam(String key, int absent) {
            String v = param(key);
            return v == null ? absent : Integer.parseInt(v.trim());
        }

        /** The login name of the session's user, or null without a (valid) session cookie. */
        public String loginName() {
            String id = sessionId();
            return id == null ? null : sessions.get(id);
        }

        /** Starts a session for the user and sets its cookie on the reply. */
        public void login(String loginName) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sessions.put(id, loginName);
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
        }

        /** Ends the session and tells the client to drop its cookie. */
        public void logout() {
            String id = sessionId();
            if (id != null) {
                sessions.remove(id);
            }
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        }

        private String sessionId() {
            List<String> headers = ex.getRequestHeaders().get("Cookie");
            for (String header : headers == null ? Collections.<String>emptyList() : headers) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        // k=v&k=v, percent-decoded as UTF-8 ('+' is a space); raw UTF-8 bytes are taken as they are
        private void parse(byte[] raw) {
            for (String pair : new String(raw, StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!key.isEmpty() && !value.isEmpty()) {
                    params.put(key, value);
                }
            }
        }

        private static String decode(String s) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    out.write(c == '+' ? ' ' : c);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        private static boolean isHex(String s, int i) {
            return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
