/*
 * Answers HTTP POSTs as the Sentry store endpoint and the Keen events endpoint do, and keeps each
 * event received in memory, in arrival order, while also printing it.
 */
package com.telvozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stands for the Sentry server (store endpoint {@code /api/<project>/store/}) and for the Keen
 * statistics service (events endpoint {@code /3.0/projects/<project>/events/<collection>}): stores
 * each event posted and answers as those services do.
 * Run: {@code EventServerStandIn [port] [address]} (80, 127.0.0.1); point sentry.vendor.example at
 * the address with {@code -Djdk.net.hosts.file}.
 */
public class EventServerStandIn {
    private static final Pattern SENTRY = Pattern.compile("/api/[^/]+/store/?");
    private static final Pattern KEEN = Pattern.compile("/3\\.0/projects/[^/]+/events/([^/]+)");
    private static final Pattern EVENT_ID = Pattern.compile("\"event_id\"\\s*:\\s*\"([^\"]+)\"");

    /** One event received: "sentry" or the Keen collection, and its JSON. */
    public record Received(String kind, String json) {
    }

    private final List<Received> events = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public static EventServerStandIn start(String address, int port) throws IOException {
        EventServerStandIn standIn = new EventServerStandIn();
        standIn.server = HttpServer.create(new InetSocketAddress(address, port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher keen = KEEN.matcher(path);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"message\":\"method not allowed\"}");
        } else if (SENTRY.matcher(path).matches()) {
            String json = decode(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Encoding"));
            Matcher id = EVENT_ID.matcher(json);
            answer(exchange, 200, "{\"id\":\"" + (id.find() ? id.group(1) : UUID.randomUUID().toString().replace("-", "")) + "\"}");
            store("sentry", json);
        } else if (keen.matches()) {
            // Only checks that an Authorization header is present, whereas Keen also rejects a
            // write key that is not valid for the project.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                answer(exchange, 401, "{\"message\":\"no write key\",\"error_code\":\"InvalidApiKeyError\"}");
                return;
            }
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, 201, "{\"created\":true}");
            store(keen.group(1), json);
        } else {
            answer(exchange, 404, "{\"message\":\"resource not found\"}");
        }
    }

    /** Sentry sends its JSON gzipped, or in older clients deflated and base64-encoded. */
    private static String decode(byte[] body, String encoding) throws IOException {
        if ("gzip".equalsIgnoreCase(encoding)) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        } else if (body.length > 0 && body[0] != '{') {
            try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(body)))) {
                body = in.readAllBytes();
            }
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    private void store(String kind, String json) {
        events.add(new Received(kind, json));
        System.out.println(kind + ": " + json);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The events received so far, oldest first. */
    public List<Received> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        start(address, port);
        System.out.println("Sentry and Keen stand-in on http://" + address + ":" + port);
    }
}
