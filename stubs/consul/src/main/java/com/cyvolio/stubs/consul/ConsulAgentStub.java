package com.cyvolio.stubs.consul;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A stand-in for the Consul agent, NOT the real Consul: no Consul agent is served on this machine.
 * It serves only what this project calls through consul-api 1.4.5, in memory on 127.0.0.1:
 * <ul>
 * <li>{@code PUT /v1/agent/service/register}: keeps the service (same ID replaces) and runs its
 * HTTP check at its interval: passing on 2xx, critical otherwise, critical until the first check.</li>
 * <li>{@code GET /v1/health/service/{name}[?passing]}: that name's services, only passing ones
 * when {@code passing} is asked.</li>
 * </ul>
 * Anything else answers 404. {@code main} starts it on {@code args[0]} (default 8500) and blocks.
 */
public class ConsulAgentStub {
    private static final String NODE = "consul-stub";
    private final Gson gson = new Gson();
    private final Map<String, Svc> services = new ConcurrentHashMap<>();
    private final AtomicLong index = new AtomicLong(1);
    private HttpServer server;
    private ScheduledExecutorService checker;

    private static final class Svc {
        String id, name, address, http;
        int port;
        List<String> tags = new ArrayList<>();
        long timeoutMs;
        volatile String status = "critical", output = "";
        ScheduledFuture<?> future;
    }

    /** Starts on 127.0.0.1 and the given port (0 = a free port); returns the bound port. */
    public synchronized int start(int port) throws IOException {
        checker = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "consul-stub-check");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (checker != null) checker.shutdownNow();
        services.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
            if ("PUT".equals(m) && p.equals("/v1/agent/service/register")) {
                register(JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
                send(ex, 200, "");
            } else if ("GET".equals(m) && p.startsWith("/v1/health/service/")) {
                String name = p.substring("/v1/health/service/".length()), q = ex.getRequestURI().getQuery();
                // Blocking-query parameters such as index and wait are ignored, so this always
                // answers at once, unlike Consul, which holds the request until its index passes
                // the one given.
                boolean passing = q != null && Arrays.stream(q.split("&")).anyMatch(s -> s.equals("passing") || s.equals("passing=")
                        || s.equals("passing=true") || s.equals("passing=1")); // consul-api sends passing=true/false
                List<Object> out = new ArrayList<>();
                for (Svc s : services.values())
                    if (s.name.equals(name) && (!passing || s.http == null || "passing".equals(s.status))) out.add(entry(s));
                send(ex, 200, gson.toJson(out));
            } else {
                send(ex, 404, "404 page not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, String.valueOf(e));
        }
    }

    private void register(JsonObject o) {
        Svc s = new Svc();
        s.name = str(o, "Name");
        s.id = o.has("ID") ? str(o, "ID") : s.name;
        s.address = o.has("Address") ? str(o, "Address") : "127.0.0.1";
        s.port = o.has("Port") ? o.get("Port").getAsInt() : 0;
        if (o.has("Tags")) for (JsonElement t : o.getAsJsonArray("Tags")) s.tags.add(t.getAsString());
        JsonObject c = o.has("Check") ? o.getAsJsonObject("Check") : null;
        long every = 0;
        // Only HTTP checks run; a TTL, TCP or script check is dropped, so that service counts as
        // passing here, where Consul would start it critical.
        if (c != null && c.has("HTTP")) {
            s.http = str(c, "HTTP");
            s.timeoutMs = c.has("Timeout") ? millis(str(c, "Timeout")) : 10000;
            every = c.has("Interval") ? millis(str(c, "Interval")) : 10000;
        }
        synchronized (services) {
            Svc old = services.put(s.id, s);
            if (old != null && old.future != null) old.future.cancel(false);
            if (s.http != null) s.future = checker.scheduleWithFixedDelay(() -> check(s), 0, every, TimeUnit.MILLISECONDS);
        }
        index.incrementAndGet();
    }

    private static void check(Svc s) {
        String status = "critical", output;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(s.http).openConnection();
            c.setConnectTimeout((int) s.timeoutMs);
            c.setReadTimeout((int) s.timeoutMs);
            int code = c.getResponseCode();
            c.disconnect();
            // Any non-2xx code is critical here, while Consul reports 429 as warning.
            if (code >= 200 && code < 300) status = "passing";
            output = "HTTP GET " + s.http + ": " + code;
        } catch (Exception e) {
            output = "HTTP GET " + s.http + ": " + e;
        }
        s.output = output;
        s.status = status;
    }

    private Map<String, Object> entry(Svc s) {
        List<Object> checks = new ArrayList<>();
        if (s.http != null)
            checks.add(map("Node", NODE, "CheckID", "service:" + s.id, "Name", "Service '" + s.name + "' check",
                    "Status", s.status, "Notes", "", "Output", s.output, "ServiceID", s.id, "ServiceName", s.name,
                    "ServiceTags", s.tags, "CreateIndex", 1, "ModifyIndex", 1));
        return map("Node", map("ID", NODE, "Node", NODE, "Address", "127.0.0.1", "Datacenter", "dc1",
                        "TaggedAddresses", new HashMap<>(), "Meta", new HashMap<>(), "CreateIndex", 1, "ModifyIndex", 1),
                "Service", map("ID", s.id, "Service", s.name, "Tags", s.tags, "Address", s.address, "Meta", new HashMap<>(),
                        "Port", s.port, "EnableTagOverride", false, "CreateIndex", 1, "ModifyIndex", 1),
                "Checks", checks);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String k) {
        return o.get(k).getAsString();
    }

    /** Durations as the register body gives them: "5s", "500ms", "1m", "1h". */
    static long millis(String d) {
        // Only one number with one unit is read: a compound duration such as 1m30s fails to parse
        // and registration gets 400, and us or ns count as seconds.
        String u = d.replaceAll("[0-9.]", "");
        double v = Double.parseDouble(d.substring(0, d.length() - u.length()));
        return (long) (v * ("ms".equals(u) ? 1 : "m".equals(u) ? 60000 : "h".equals(u) ? 3600000 : 1000));
    }

    private void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("X-Consul-Index", String.valueOf(index.get()));
        ex.getResponseHeaders().set("X-Consul-Knownleader", "true");
        ex.getResponseHeaders().set("X-Consul-Lastcontact", "0");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = new ConsulAgentStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 8500);
        System.out.println("Consul agent stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
