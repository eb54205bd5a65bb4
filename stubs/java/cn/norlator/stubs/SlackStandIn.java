/*
 * Serves Slack-like API answers over HTTPS from in-memory tokens, channels and files, checking the
 * bearer token's scopes on each API route before answering from those maps.
 */
package cn.norlator.stubs;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Slack's Web API as the connector calls it: conversations.list,
 * conversations.history, files.info and the file download, over channels, messages and files it
 * holds. It answers on 127.0.0.2:443, where stubs/hosts sends slack.com and files.slack.com.
 * Tokens it did not issue, or revoked, get invalid_auth; a token lacking a method's scope gets
 * missing_scope.
 */
public final class SlackStandIn extends HttpsStandIn {
    private final Map<String, Set<String>> tokens = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private long clock = 1_700_000_000_000_100L;

    private record Channel(String id, String name, boolean archived, List<ObjectNode> messages) {}

    private record File(String id, String name, String mimetype, byte[] bytes) {}

    public SlackStandIn() throws Exception {
        super("127.0.0.2", 443);
        route("/api/conversations.list", exchange -> api(exchange, "channels:read", this::list));
        route("/api/conversations.history", exchange -> api(exchange, "channels:history", this::history));
        route("/api/files.info", exchange -> api(exchange, "files:read", this::fileInfo));
        route("/files-pri/", this::download);
        start();
    }

    public synchronized String issueToken(String scopes) {
        String token = "xoxp-" + UUID.randomUUID();
        tokens.put(token, Set.of(scopes.split(",")));
        return token;
    }

    public synchronized void revoke(String token) { tokens.remove(token); }

    public synchronized void addChannel(String id, String name, boolean archived) {
        channels.put(id, new Channel(id, name, archived, new ArrayList<>()));
    }

    public synchronized void addFile(String id, String name, String mimetype, byte[] bytes) {
        files.put(id, new File(id, name, mimetype, bytes));
    }

    /** Posts a message (with the named files) and returns its ts. */
    public synchronized String post(String channelId, String user, String text, String... fileIds) {
        clock += 1_000_100;
        String ts = new BigDecimal(clock).movePointLeft(6).toPlainString();
        ObjectNode message = JSON.createObjectNode().put("type", "message").put("ts", ts).put("user", user).put("text", text);
        // Every posted message gets a files array, even an empty one, whereas a real Slack message
        // without files has no files field.
        ArrayNode attached = message.putArray("files");
        for (String fileId : fileIds) {
            File file = files.get(fileId);
            attached.addObject().put("id", file.id()).put("name", file.name())
                    .put("mimetype", file.mimetype()).put("size", file.bytes().length);
        }
        channels.get(channelId).messages().add(message);
        return ts;
    }

    private interface Method {
        ObjectNode answer(Map<String, String> query);
    }

    private synchronized void api(HttpExchange exchange, String scope, Method method) throws Exception {
        Set<String> scopes = tokens.get(bearer(exchange));
        ObjectNode answer = scopes == null ? failure("invalid_auth")
                : !scopes.contains(scope) ? failure("missing_scope").put("needed", scope)
                : method.answer(query(exchange));
        json(exchange, 200, answer);
    }

    private static ObjectNode failure(String error) {
        return JSON.createObjectNode().put("ok", false).put("error", error);
    }

    private ObjectNode list(Map<String, String> query) {
        // The types argument is ignored, so every channel is listed, while real Slack lists only
        // public channels when types is absent.
        boolean excludeArchived = "true".equals(query.get("exclude_archived"));
        List<Channel> visible = channels.values().stream().filter(c -> !excludeArchived || !c.archived()).toList();
        // Cursors here take the form offset:N, while Slack hands out opaque cursors that clients
        // pass back unchanged.
        int from = Integer.parseInt(query.getOrDefault("cursor", "0").replaceFirst("^offset:", "").replaceFirst("^$", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        ObjectNode answer = JSON.createObjectNode().put("ok", true);
        ArrayNode listed = answer.putArray("channels");
        for (Channel channel : visible.subList(Math.min(from, visible.size()), Math.min(visible.size(), from + limit))) {
            listed.addObject().put("id", channel.id()).put("name", channel.name()).put("is_archived", channel.archived());
        }
        answer.putObject("response_metadata").put("next_cursor", from + limit < visible.size() ? "offset:" + (from + limit) : "");
        return answer;
    }

    /** Newest first; oldest and latest bound the range exclusively, and the cursor names the last ts sent. */
    private ObjectNode history(Map<String, String> query) {
        Channel channel = channels.get(query.getOrDefault("channel", ""));
        if (channel == null) return failure("channel_not_found");
        // The inclusive argument is ignored, so oldest and latest always exclude their own ts,
        // which in Slack holds only while inclusive is false, its default.
        BigDecimal oldest = new BigDecimal(query.getOrDefault("oldest", "0"));
        String before = query.getOrDefault("cursor", "").startsWith("next_ts:")
                ? query.get("cursor").substring(8) : query.get("latest");
        BigDecimal latest = before == null || before.isBlank() ? null : new BigDecimal(before);
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        List<ObjectNode> range = channel.messages().reversed().stream()
                .filter(m -> new BigDecimal(m.path("ts").asText()).compareTo(oldest) > 0)
                .filter(m -> latest == null || new BigDecimal(m.path("ts").asText()).compareTo(latest) < 0)
                .toList();
        List<ObjectNode> page = range.subList(0, Math.min(limit, range.size()));
        boolean more = range.size() > limit;
        ObjectNode answer = JSON.createObjectNode().put("ok", true).put("has_more", more);
        answer.putArray("messages").addAll(page);
        answer.putObject("response_metadata").put("next_cursor", more ? "next_ts:" + page.getLast().path("ts").asText() : "");
        return answer;
    }

    private ObjectNode fileInfo(Map<String, String> query) {
        File file = files.get(query.getOrDefault("file", ""));
        if (file == null) return failure("file_not_found");
        ObjectNode answer = JSON.createObjectNode().put("ok", true);
        answer.putObject("file").put("id", file.id()).put("name", file.name()).put("mimetype", file.mimetype())
                .put("size", file.bytes().length)
                .put("url_private_download", "https://files.slack.com/files-pri/T0001-" + file.id() + "/download/" + file.name());
        return answer;
    }

    private synchronized void download(HttpExchange exchange) {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File file = path.length > 2 ? files.get(path[2].replaceFirst("^T0001-", "")) : null;
        Set<String> scopes = tokens.get(bearer(exchange));
        if (scopes == null || !scopes.contains("files:read")) {
            send(exchange, 403, "text/plain", new byte[0]);
        } else if (file == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, file.mimetype(), file.bytes());
        }
    }
}
