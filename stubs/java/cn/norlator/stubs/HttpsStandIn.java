package cn.norlator.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Base of the HTTPS stand-ins in stubs/: one server on this machine's loopback address that
 * presents the stand-ins' keystore (stubs/stand-ins.p12), with the small request helpers they
 * share. It keeps the bearer tokens its stand-in has issued.
 */
public abstract class HttpsStandIn implements AutoCloseable {
    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final Path KEYSTORE = Path.of("stubs", "stand-ins.p12");
    private static final char[] PASSWORD = "stand-ins".toCharArray();
    private final HttpsServer server;
    protected final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    /** Binds a loopback address; port 0 takes a free port. */
    protected HttpsStandIn(String address, int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Registers a handler; an exception in it answers 500. */
    protected final void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                try {
                    handler.handle(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    protected final void start() {
        server.start();
    }

    public final int port() {
        return server.getAddress().getPort();
    }

    /** https://host:port/ for the given name of this machine. */
    public final URI origin(String host) {
        return URI.create("https://" + host + ":" + port() + "/");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    @FunctionalInterface
    protected interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    protected static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(KEYSTORE)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** True when the request carries a bearer token this stand-in issued. */
    protected final boolean authorized(HttpExchange exchange) {
        // A token is valid here only by being in issuedTokens, and neither expiry nor scope is
        // checked.
        return issuedTokens.contains(bearer(exchange));
    }

    /** The request's bearer token, or "" without one. */
    protected static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("Bearer ") ? "" : header.substring(7);
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Decodes a query or form body; a repeated name keeps its first value. */
    protected static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(name, value);
        }
        return values;
    }

    protected static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json", JSON.writeValueAsBytes(value));
    }

    protected static void send(HttpExchange exchange, int status, String type, byte[] body) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
        } catch (IOException ignored) {
            // the client went away
        }
    }
}
