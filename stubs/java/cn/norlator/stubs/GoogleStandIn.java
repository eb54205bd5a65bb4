/*
 * Answers the connectors' Google calls from state held here. Issued access tokens never expire.
 * Errors carry a bare string under error instead of Google's error object.
 */
package cn.norlator.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Google's services, as far as the connectors call them: the OAuth token endpoint
 * (refresh-token grant), Gmail v1 over a mailbox of RFC 822 messages, and Calendar v3 calendars
 * and events. All state lives here; every answer is computed from it. Requests other than the
 * token endpoint need a bearer token that this stand-in issued.
 */
public final class GoogleStandIn extends HttpsStandIn {
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger grants = new AtomicInteger();
    private final List<Mail> mailbox = new ArrayList<>();
    private final Set<String> deleted = new HashSet<>();
    private long historyId = 1000;
    private long historyFloor = 1000;
    private final Map<String, Map<String, ObjectNode>> calendars = new LinkedHashMap<>();

    private record Mail(String id, String threadId, byte[] raw, long internalDate, long historyId) {}

    public GoogleStandIn() throws Exception {
        super("127.0.0.1", 0);
        route("/token", this::token);
        route("/gmail/v1/users/me/", this::gmail);
        route("/calendar/v3/", this::calendar);
        start();
    }

    public URI tokenEndpoint() { return origin("localhost").resolve("/token"); }
    public URI gmailBase() { return origin("localhost").resolve("/gmail/v1/"); }
    public URI calendarBase() { return origin("localhost").resolve("/calendar/v3/"); }

    /** Makes a refresh token known, as Google's consent screen would. */
    public void addRefreshToken(String refreshToken) { refreshTokens.add(refreshToken); }

    /** Refresh-token grants answered so far. */
    public int grants() { return grants.get(); }

    /** Puts a message in the mailbox and records it in the history; returns its id. */
    public synchronized String deliver(byte[] raw) {
        historyId += 7;
        String id = Long.toHexString(historyId * 31 + mailbox.size());
        mailbox.add(new Mail(id, "t" + id, raw, 1_700_000_000_000L + historyId * 1000, historyId));
        return id;
    }

    /** Deletes a message: it leaves the list and answers 404, and its history record stays. */
    public synchronized void delete(String id) { deleted.add(id); }

    /** Drops all history so far: a start id older than now gets 404, as an expired one does. */
    public synchronized void expireHistory() { historyFloor = ++historyId; }

    /** The live event, so a test can edit it as the user would in the Calendar app. */
    public synchronized ObjectNode event(String calendarId, String eventId) {
        return calendars.get(calendarId).get(eventId);
    }

    public synchronized int calendarCount() { return calendars.size(); }

    public synchronized int eventCount(String calendarId) { return calendars.get(calendarId).size(); }

    private void token(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(body(exchange));
        // Only the refresh token is checked here, although Google also requires client_id and
        // client_secret.
        if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.contains(form.get("refresh_token"))) {
            json(exchange, 400, JSON.createObjectNode().put("error", "invalid_grant"));
            return;
        }
        grants.incrementAndGet();
        String accessToken = "ya29." + UUID.randomUUID();
        issuedTokens.add(accessToken);
        json(exchange, 200, JSON.createObjectNode().put("access_token", accessToken)
                .put("expires_in", 3599).put("token_type", "Bearer"));
    }

    private synchronized void gmail(HttpExchange exchange) throws Exception {
        if (!authorized(exchange)) {
            json(exchange, 401, JSON.createObjectNode().put("error", "unauthenticated"));
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/gmail/v1/users/me/".length());
        Map<String, String> query = query(exchange);
        if (path.equals("profile")) {
            json(exchange, 200, JSON.createObjectNode().put("historyId", Long.toString(historyId)));
        } else if (path.equals("messages")) {
            // The q and labelIds filters are ignored, and an empty page keeps an empty messages
            // array that Gmail would leave out.
            List<Mail> newestFirst = mailbox.reversed().stream().filter(m -> !deleted.contains(m.id())).toList();
            ObjectNode page = page(newestFirst, query);
            ArrayNode messages = page.putArray("messages");
            for (Mail mail : pageItems(newestFirst, query)) {
                messages.addObject().put("id", mail.id()).put("threadId", mail.threadId());
            }
            json(exchange, 200, page);
        } else if (path.startsWith("messages/")) {
            String id = path.substring("messages/".length());
            Mail mail = mailbox.stream().filter(m -> m.id().equals(id) && !deleted.contains(id)).findFirst().orElse(null);
            if (mail == null) {
                json(exchange, 404, JSON.createObjectNode().put("error", "notFound"));
            } else if ("raw".equals(query.get("format"))) {
                json(exchange, 200, JSON.createObjectNode().put("id", id)
                        .put("raw", Base64.getUrlEncoder().withoutPadding().encodeToString(mail.raw())));
            } else {
                // Every format other than raw, including Gmail's default full, gets this metadata
                // shape.
                json(exchange, 200, metadata(mail, exchange.getRequestURI().getRawQuery()));
            }
        } else if (path.equals("history")) {
            // A missing startHistoryId falls below the floor and answers 404, where Gmail answers
            // 400.
            long start = Long.parseLong(query.getOrDefault("startHistoryId", "0"));
            if (start < historyFloor) {
                json(exchange, 404, JSON.createObjectNode().put("error", "notFound"));
                return;
            }
            List<Mail> added = mailbox.stream().filter(m -> m.historyId() > start).toList();
            ObjectNode page = page(added, query).put("historyId", Long.toString(historyId));
            ArrayNode history = page.putArray("history");
            // Only messagesAdded records appear, whereas Gmail's history also lists deletions and
            // label changes.
            for (Mail mail : pageItems(added, query)) {
                history.addObject().put("id", Long.toString(mail.historyId())).putArray("messagesAdded")
                        .addObject().putObject("message").put("id", mail.id()).put("threadId", mail.threadId());
            }
            json(exchange, 200, page);
        } else {
            json(exchange, 404, JSON.createObjectNode().put("error", "notFound"));
        }
    }

    private ObjectNode metadata(Mail mail, String rawQuery) throws Exception {
        MimeFacts facts = new MimeFacts(mail.raw());
        ObjectNode node = JSON.createObjectNode().put("id", mail.id()).put("threadId", mail.threadId())
                .put("internalDate", Long.toString(mail.internalDate())).put("sizeEstimate", mail.raw().length)
                .put("snippet", facts.text());
        ObjectNode payload = node.putObject("payload");
        ArrayNode headers = payload.putArray("headers");
        for (String pair : rawQuery.split("&")) {
            if (!pair.startsWith("metadataHeaders=")) continue;
            String name = URLDecoder.decode(pair.substring(16), StandardCharsets.UTF_8);
            String value = facts.header(name);
            if (!value.isEmpty()) headers.addObject().put("name", name).put("value", value);
        }
        ArrayNode parts = payload.putArray("parts");
        for (String fileName : facts.fileNames()) {
            parts.addObject().put("filename", fileName).putObject("body").put("attachmentId", "a-" + fileName.hashCode());
        }
        return node;
    }

    private synchronized void calendar(HttpExchange exchange) throws Exception {
        if (!authorized(exchange)) {
            json(exchange, 401, JSON.createObjectNode().put("error", "unauthenticated"));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/calendar/v3/".length()).split("/");
        String method = exchange.getRequestMethod();
        // No calendar exists until one is created here, so the alias primary answers 404.
        if (path.length == 1 && path[0].equals("calendars") && method.equals("POST")) {
            JsonNode request = JSON.readTree(body(exchange));
            String id = "norlator-" + (calendars.size() + 1) + "@group.calendar.google.com";
            calendars.put(id, new LinkedHashMap<>());
            json(exchange, 200, JSON.createObjectNode().put("id", id).put("summary", request.path("summary").asText()));
            return;
        }
        Map<String, ObjectNode> events = path.length >= 3 && path[0].equals("calendars") && path[2].equals("events")
                ? calendars.get(path[1]) : null;
        if (events == null) {
            json(exchange, 404, JSON.createObjectNode().put("error", "notFound"));
            return;
        }
        String eventId = path.length == 4 ? path[3] : null;
        if (eventId == null && method.equals("POST")) {
            // The body is stored as sent: no id is generated or validated, and no etag, status or
            // timestamps are added.
            ObjectNode event = (ObjectNode) JSON.readTree(body(exchange));
            if (events.containsKey(event.path("id").asText())) {
                json(exchange, 409, JSON.createObjectNode().put("error", "duplicate"));
            } else {
                events.put(event.path("id").asText(), event);
                json(exchange, 200, event);
            }
        } else if (eventId == null && method.equals("GET")) {
            Map<String, String> query = query(exchange);
            // Only the first privateExtendedProperty counts, whereas Calendar requires every
            // repeated one to match.
            String[] filter = query.getOrDefault("privateExtendedProperty", "=").split("=", 2);
            List<ObjectNode> matching = events.values().stream()
                    .filter(e -> query.get("privateExtendedProperty") == null
                            || filter[1].equals(e.path("extendedProperties").path("private").path(filter[0]).asText(null)))
                    .toList();
            ObjectNode page = page(matching, query);
            page.putArray("items").addAll(pageItems(matching, query));
            json(exchange, 200, page);
        } else if (eventId != null && !events.containsKey(eventId)) {
            json(exchange, 404, JSON.createObjectNode().put("error", "notFound"));
        } else if (method.equals("PUT")) {
            ObjectNode event = (ObjectNode) JSON.readTree(body(exchange));
            event.put("id", eventId);
            events.put(eventId, event);
            json(exchange, 200, event);
        } else if (method.equals("DELETE")) {
            // The event is removed outright. Calendar keeps a deleted event as cancelled and
            // answers a second delete with 410, not 404.
            events.remove(eventId);
            send(exchange, 204, "application/json", new byte[0]);
        } else {
            // events.get and PATCH, which Calendar serves, end here with 405.
            json(exchange, 405, JSON.createObjectNode().put("error", "method"));
        }
    }

    /** A page's frame: nextPageToken while items remain past maxResults from pageToken. */
    private static ObjectNode page(List<?> all, Map<String, String> query) {
        ObjectNode page = JSON.createObjectNode();
        int end = offset(query) + maxResults(query);
        if (end < all.size()) page.put("nextPageToken", "p" + end);
        return page;
    }

    private static <T> List<T> pageItems(List<T> all, Map<String, String> query) {
        int from = Math.min(offset(query), all.size());
        return all.subList(from, Math.min(all.size(), from + maxResults(query)));
    }

    private static int offset(Map<String, String> query) {
        String token = query.getOrDefault("pageToken", "");
        return token.startsWith("p") ? Integer.parseInt(token.substring(1)) : 0;
    }

    private static int maxResults(Map<String, String> query) {
        // Calendar's own default page size is 250, while Gmail's is 100.
        return Integer.parseInt(query.getOrDefault("maxResults", "100"));
    }
}
