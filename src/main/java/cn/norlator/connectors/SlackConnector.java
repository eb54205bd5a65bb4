/*
 * Reads Slack channel messages through the Web API and turns them into source items, handling one
 * history page of one channel per sync call. sync decodes an opaque Base64 cursor, lists visible
 * channels, picks the channel to read, fetches a conversations.history page bounded by that
 * channel's stored high-water timestamp, and then either saves a pending continuation or moves on
 * round-robin to the next channel. listContents and openContent reread the metadata JSON that sync
 * stored on each item to expose the message body and its files, downloading files only from
 * slack.com hosts. The cancelled flag, the in-flight HTTP future and the open download stream are
 * shared state that cancel() uses to stop work, and resume() clears the flag.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Read-only Slack adapter with per-channel continuation cursors. */
public final class SlackConnector implements ConnectorPort, ConnectorContentPort {
    /**
     * Comma-separated user-token scopes covering listing and reading history of public and private
     * channels plus reading files, which are what conversations.list, conversations.history and
     * files.info need here.
     */
    public static final String REQUIRED_USER_SCOPES =
            "channels:read,channels:history,groups:read,groups:history,files:read";

    private final String id;
    private final OAuthTokenProvider tokens;
    private final ApiClient api;
    private final HttpClient http;
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Checked before each request and each message, so a cancel stops work between steps rather
     * than only at entry.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Holds the most recent HTTP future so cancel() can abort a request that is still waiting.
     */
    private final AtomicReference<CompletableFuture<?>> inFlight = new AtomicReference<>();
    /**
     * Holds the last download stream handed out by openContent so cancel() can close it.
     */
    private final AtomicReference<InputStream> activeContent = new AtomicReference<>();

    public SlackConnector(String id, OAuthTokenProvider tokens) {
        this.id = id;
        this.tokens = tokens;
        // Redirects are not followed, so a 3xx becomes an HTTP error code and the bearer header is
        // never resent to a redirect target.
        this.http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
        this.api = (method, params, request) -> call(http, method, params, request);
    }

    /**
     * With no HttpClient, openContent rejects every file: id as SLACK_CONTENT_ID_INVALID, while
     * message-body still works because it needs no network.
     */
    SlackConnector(String id, OAuthTokenProvider tokens, ApiClient api) {
        this.id = id;
        this.tokens = tokens;
        this.api = api;
        this.http = null;
    }

    @Override public String id() { return id; }
    @Override public Kind kind() { return Kind.SLACK; }
    @Override public EnumSet<Capability> capabilities() {
        return EnumSet.of(Capability.METADATA, Capability.BODY, Capability.ATTACHMENT_ON_DEMAND);
    }
    @Override public PermissionState permissionState() { return PermissionState.GRANTED; }

    /**
     * Sends one conversations.list call with limit 1 as a cheap token check; ConnectorException
     * passes through unchanged and any other failure becomes retryable SLACK_VERIFY_FAILED.
     */
    @Override public void verify(Duration timeout) throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        try {
            JsonNode root = api.get("conversations.list", Map.of(
                    "types", "public_channel,private_channel",
                    "exclude_archived", "true",
                    "limit", "1"), new SyncRequest(null, 1, timeout, Instant.now()));
            requireOk(root);
        } catch (ConnectorException error) {
            throw error;
        } catch (Exception error) {
            throw new ConnectorException("SLACK_VERIFY_FAILED", true, error);
        }
    }

    @Override public SyncResult sync(SyncRequest request) throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        try {
            // A missing or unreadable cursor yields a fresh state at channel 0 with no high-water
            // marks, so the whole visible history is read again.
            CursorState state = decodeCursor(request.cursor());
            List<Channel> channels = listChannels(request);
            if (channels.isEmpty()) {
                // The incoming state is re-encoded and the pass is reported complete, so an empty
                // workspace does not loop.
                return new SyncResult(encodeCursor(state), List.of(), true, "SLACK_NO_VISIBLE_CHANNELS");
            }
            int index = pendingChannelIndex(state, channels);
            Channel channel = channels.get(index);
            // False when the pending channel is gone from the list, so the stale page cursor,
            // boundary and high water are then ignored.
            boolean continuing = channel.id().equals(state.pendingChannelId());
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("channel", channel.id());
            // Pages hold at most 15 messages; a smaller request limit is used as is.
            params.put("limit", Integer.toString(Math.min(15, request.limit())));
            String previous = state.latestByChannel().get(channel.id());
            // oldest is the high water of the last finished pass over this channel, so only newer
            // messages are fetched.
            if (previous != null && !previous.isBlank()) params.put("oldest", previous);
            // A Slack page cursor takes precedence over a time boundary, and both apply only while
            // continuing the same channel.
            if (continuing && !state.pendingPageCursor().isBlank()) {
                params.put("cursor", state.pendingPageCursor());
            } else if (continuing && !state.pendingLatestBoundary().isBlank()) {
                params.put("latest", state.pendingLatestBoundary());
            }
            JsonNode response = api.get("conversations.history", params, request);
            requireOk(response);
            ArrayList<SourceItem> items = new ArrayList<>();
            // While continuing, the running maximum from earlier pages is kept, so the committed
            // high water covers every page of the pass.
            String highWater = continuing && !state.pendingHighWater().isBlank()
                    ? state.pendingHighWater()
                    : previous;
            String oldestOnPage = null;
            for (JsonNode message : response.path("messages")) {
                requireNotCancelled();
                String ts = message.path("ts").asText();
                String text = message.path("text").asText("").strip();
                boolean hasFiles = message.path("files").size() > 0
                        || message.path("attachments").size() > 0;
                if (ts.isBlank()) continue;
                // Both bounds move before the empty-message filter, so skipped messages still
                // advance paging; e.g. ts 1700000000.000200 beats a highWater of
                // 1700000000.000100.
                if (highWater == null || compareSlackTs(ts, highWater) > 0) highWater = ts;
                if (oldestOnPage == null || compareSlackTs(ts, oldestOnPage) < 0) oldestOnPage = ts;
                // Messages with neither text nor files or attachments produce no item.
                if (text.isBlank() && !hasFiles) continue;
                ObjectNode metadata = json.createObjectNode();
                metadata.put("channelId", channel.id());
                metadata.put("channelName", channel.name());
                metadata.put("messageTs", ts);
                metadata.put("userId", message.path("user").asText(""));
                // truncate appends an ellipsis, so the preview can hold 4001 characters and the
                // body 40,001.
                metadata.put("bodyPreview", truncate(text, 4000));
                metadata.put("body", truncate(text, 40_000));
                ArrayNode files = metadata.putArray("files");
                String firstFileName = "";
                // Only entries with an id are kept; a missing name becomes slack-attachment and a
                // negative or missing size becomes 0.
                for (JsonNode file : message.path("files")) {
                    String fileId = file.path("id").asText();
                    if (fileId.isBlank()) continue;
                    String fileName = file.path("name").asText("slack-attachment");
                    if (firstFileName.isBlank()) firstFileName = fileName;
                    ObjectNode native_ = files.addObject();
                    native_.put("id", fileId);
                    native_.put("name", fileName);
                    native_.put("mediaType", file.path("mimetype")
                            .asText("application/octet-stream"));
                    native_.put("size", Math.max(0, file.path("size").asLong(0)));
                }
                // File-only messages get a fixed prefix plus the first file name, or a fixed label
                // when no file had a name; otherwise whitespace runs collapse to single spaces.
                String display = text.isBlank()
                        ? "附件 · " + (firstFileName.isBlank() ? "Slack 文件消息" : firstFileName)
                        : text.replaceAll("\\s+", " ");
                String title = "#" + channel.name() + " · " + truncate(display, 420);
                // The id is unique per channel and timestamp, the hash of the raw message JSON
                // changes when the message is edited, and the size counts only the UTF-8 bytes of
                // the text.
                items.add(new SourceItem("slack:" + channel.id() + ":" + ts,
                        ConnectorSupport.sha256(message.toString()), title, slackInstant(ts),
                        "application/vnd.slack.message+json", text
                        .getBytes(StandardCharsets.UTF_8).length, hasFiles, metadata.toString()));
            }
            // Slack paginates either by next_cursor or, without one, by has_more, which this code
            // continues by reusing the oldest timestamp seen as the next latest bound.
            String nextPage = response.path("response_metadata").path("next_cursor").asText("").strip();
            boolean moreByTime = nextPage.isBlank() && response.path("has_more").asBoolean(false);
            if (!nextPage.isBlank() || moreByTime) {
                String nextBoundary = moreByTime && oldestOnPage != null ? oldestOnPage : "";
                // With has_more set but no usable timestamps on the page, no boundary exists, so
                // the old cursor is returned unchanged with an incomplete result and a stall code.
                if (moreByTime && nextBoundary.isBlank()) {
                    return new SyncResult(encodeCursor(state), items, false,
                            "SLACK_PAGINATION_STALLED");
                }
                // The committed marks and channel index stay untouched; the running high water
                // rides in the pending fields until the channel's last page.
                CursorState pending = new CursorState(index, state.latestByChannel(),
                        channel.id(), nextPage, nextBoundary, highWater == null ? "" : highWater);
                return new SyncResult(encodeCursor(pending), items, false, null);
            }
            // The channel is finished, so its high water becomes the oldest bound for its next
            // pass.
            LinkedHashMap<String, String> latest = new LinkedHashMap<>(state.latestByChannel());
            if (highWater != null) latest.put(channel.id(), highWater);
            int visibleChannels = channels.size();
            // Marks for channels no longer listed are dropped so the cursor does not grow with
            // departed channels.
            latest.keySet().retainAll(channels.stream().map(Channel::id)
                    .collect(java.util.stream.Collectors.toSet()));
            // Round-robin advance; the pass is complete only on wrapping, e.g. index 2 of 3
            // channels gives 0 and complete true.
            int nextIndex = (index + 1) % visibleChannels;
            return new SyncResult(encodeCursor(new CursorState(nextIndex, latest)), items,
                    nextIndex == 0, null);
        } catch (ConnectorException error) {
            throw error;
        } catch (Exception error) {
            // Unexpected failures, including request timeouts, are reported as retryable.
            throw new ConnectorException("SLACK_SYNC_FAILED", true, error);
        }
    }

    /**
     * Reads at most 5 pages of 200, so no more than 1000 channels are seen; the order Slack
     * returns matters because the cursor stores a positional index.
     */
    private List<Channel> listChannels(SyncRequest request) throws Exception {
        ArrayList<Channel> read = new ArrayList<>();
        String cursor = null;
        for (int page = 0; page < 5; page++) {
            requireNotCancelled();
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("types", "public_channel,private_channel");
            params.put("exclude_archived", "true");
            params.put("limit", "200");
            if (cursor != null && !cursor.isBlank()) params.put("cursor", cursor);
            JsonNode response = api.get("conversations.list", params, request);
            requireOk(response);
            for (JsonNode channel : response.path("channels")) {
                String identifier = channel.path("id").asText();
                String name = channel.path("name").asText(identifier);
                // Archived channels are filtered both by the request parameter and per entry, and
                // a missing name falls back to the id.
                if (!identifier.isBlank() && !channel.path("is_archived").asBoolean(false)) {
                    read.add(new Channel(identifier, name));
                }
            }
            // A missing next_cursor reads as an empty string, which ends the loop.
            cursor = response.path("response_metadata").path("next_cursor").asText();
            if (cursor.isBlank()) break;
        }
        return List.copyOf(read);
    }

    /**
     * Prefers the pending channel by id so a reordered list still continues the right channel;
     * otherwise floorMod wraps the stored index, e.g. 5 or -1 over 3 channels gives 2. Callers
     * must pass a non-empty list.
     */
    private static int pendingChannelIndex(CursorState state, List<Channel> channels) {
        if (!state.pendingChannelId().isBlank()) {
            for (int index = 0; index < channels.size(); index++) {
                if (channels.get(index).id().equals(state.pendingChannelId())) return index;
            }
        }
        return Math.floorMod(state.channelIndex(), channels.size());
    }

    /**
     * Builds a GET URL with URL-encoded params in map order, fetches the token for each request,
     * registers the future for cancel(), and waits up to the request timeout before mapping the
     * status.
     */
    private JsonNode call(HttpClient http, String method, Map<String, String> params,
                          SyncRequest request) throws Exception {
        requireNotCancelled();
        StringBuilder uri = new StringBuilder("https://slack.com/api/").append(method).append('?');
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Adds a separator before every parameter except the first.
            if (uri.charAt(uri.length() - 1) != '?') uri.append('&');
            uri.append(java.net.URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(java.net.URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(uri.toString()))
                .timeout(request.timeout())
                .header("Authorization", "Bearer " + tokens.accessToken())
                .header("Accept", "application/json")
                .GET().build();
        CompletableFuture<HttpResponse<String>> future = http.sendAsync(req,
                HttpResponse.BodyHandlers.ofString());
        inFlight.set(future);
        try {
            HttpResponse<String> response = future.get(request.timeout().toMillis(),
                    java.util.concurrent.TimeUnit.MILLISECONDS);
            if (response.statusCode() == 429) {
                // 429 is retryable, while 401 and 403 need a new grant and are not.
                throw new ConnectorException("SLACK_RATE_LIMITED", true);
            }
            if (response.statusCode() == 401 || response.statusCode() == 403) {
                throw new ConnectorException("SLACK_PERMISSION_EXPIRED", false);
            }
            // Other non-2xx codes are retryable only for 5xx, e.g. 404 becomes SLACK_HTTP_404 with
            // retry false.
            if (response.statusCode() / 100 != 2) {
                throw new ConnectorException("SLACK_HTTP_" + response.statusCode(),
                        response.statusCode() >= 500);
            }
            return json.readTree(response.body());
        } finally {
            // compareAndSet leaves alone a newer future that another call registered meanwhile.
            inFlight.compareAndSet(future, null);
        }
    }

    /**
     * Slack reports API errors in the body with ok false, so this runs after every successful HTTP
     * call. The error name is reduced to letters, digits and underscores before it becomes a code;
     * e.g. ratelimited becomes retryable SLACK_API_RATELIMITED.
     */
    private static void requireOk(JsonNode root) throws ConnectorException {
        if (root.path("ok").asBoolean(false)) return;
        String error = root.path("error").asText("unknown_error")
                .replaceAll("[^a-zA-Z0-9_]", "_");
        if (error.matches("invalid_auth|account_inactive|token_revoked|not_authed")) {
            throw new ConnectorException("SLACK_PERMISSION_EXPIRED", false);
        }
        if ("missing_scope".equals(error)) {
            throw new ConnectorException("SLACK_MISSING_READ_SCOPE", false);
        }
        throw new ConnectorException("SLACK_API_" + error.toUpperCase(Locale.ROOT),
                error.matches("ratelimited|internal_error|fatal_error|service_unavailable"));
    }

    private void requireNotCancelled() throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
    }

    private String encodeCursor(CursorState state) throws Exception {
        // The record is written as JSON and then as URL-safe Base64 without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.writeValueAsBytes(state));
    }

    private CursorState decodeCursor(String cursor) {
        if (cursor == null || cursor.isBlank()) return new CursorState(0, Map.of());
        try {
            return json.readValue(Base64.getUrlDecoder().decode(cursor), CursorState.class);
        } catch (Exception ignored) {
            return new CursorState(0, Map.of());
        }
    }

    /**
     * Slack message timestamps are service-assigned decimals from the same channel clock.
     * Comparing their numeric value avoids lexical errors such as 9.1 > 10.1.
     */
    private static int compareSlackTs(String left, String right) {
        // Non-numeric input falls back to plain string order instead of failing.
        try {
            return new BigDecimal(left).compareTo(new BigDecimal(right));
        } catch (Exception ignored) {
            return left.compareTo(right);
        }
    }

    /**
     * Splits seconds from the fraction and pads or cuts the fraction to nine digits, e.g.
     * 1700000000.5 gives 500000000 nanoseconds; any parse failure yields the epoch.
     */
    private static java.time.Instant slackInstant(String ts) {
        try {
            String[] parts = ts.split("\\.", 2);
            long seconds = Long.parseLong(parts[0]);
            String fraction = parts.length == 1 ? "" : (parts[1] + "000000000").substring(0, 9);
            return java.time.Instant.ofEpochSecond(seconds,
                    Long.parseLong(fraction.isBlank() ? "0" : fraction));
        } catch (Exception ignored) {
            return java.time.Instant.EPOCH;
        }
    }

    /**
     * Counts UTF-16 chars; longer values are cut to limit and gain one ellipsis character.
     */
    private static String truncate(String value, int limit) {
        return value.length() <= limit ? value : value.substring(0, limit) + "…";
    }

    /**
     * Works only from the metadata that sync stored, so it makes no network calls. The body falls
     * back to bodyPreview and is listed only when non-blank, files need an id matching the allowed
     * pattern, and any parse failure becomes non-retryable SLACK_CONTENT_SOURCE_INVALID.
     */
    @Override
    public List<ContentDescriptor> listContents(ContentSource source, Duration timeout)
            throws ConnectorException {
        try {
            JsonNode metadata = json.readTree(source.safeMetadataJson());
            String body = metadata.path("body").asText(metadata.path("bodyPreview").asText(""));
            ArrayList<ContentDescriptor> contents = new ArrayList<>();
            if (!body.isBlank()) {
                contents.add(new ContentDescriptor("message-body", safeFileName(source.title(), ".txt"),
                        "text/plain", body.getBytes(StandardCharsets.UTF_8).length,
                        ContentKind.BODY));
            }
            for (JsonNode file : metadata.path("files")) {
                String identifier = file.path("id").asText("");
                if (!identifier.matches("[A-Za-z0-9_-]{1,256}")) continue;
                contents.add(new ContentDescriptor("file:" + identifier,
                        safeFileName(file.path("name").asText("attachment"), ""),
                        safeMediaType(file.path("mediaType").asText()),
                        Math.max(0, file.path("size").asLong(0)), ContentKind.ATTACHMENT));
            }
            return List.copyOf(contents);
        } catch (Exception error) {
            throw new ConnectorException("SLACK_CONTENT_SOURCE_INVALID", false, error);
        }
    }

    /**
     * message-body is served from the stored metadata; file ids go through files.info to get a
     * private download URL, which is then fetched with the bearer token and returned as a tracked
     * stream.
     */
    @Override
    public InputStream openContent(ContentSource source, String contentId, Duration timeout)
            throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        try {
            JsonNode metadata = json.readTree(source.safeMetadataJson());
            if ("message-body".equals(contentId)) {
                String body = metadata.path("body")
                        .asText(metadata.path("bodyPreview").asText(""));
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }
            // The same id pattern as listContents applies, so ids that were never listed cannot
            // reach files.info.
            if (!contentId.startsWith("file:")
                    || !contentId.substring(5).matches("[A-Za-z0-9_-]{1,256}")
                    || http == null) {
                throw new ConnectorException("SLACK_CONTENT_ID_INVALID", false);
            }
            String fileId = contentId.substring(5);
            JsonNode info = api.get("files.info", Map.of("file", fileId),
                    new SyncRequest(null, 1, timeout, java.time.Instant.now()));
            requireOk(info);
            String download = info.path("file").path("url_private_download").asText("");
            // A missing URL gives an empty URI with no scheme, which fails the origin check below.
            URI uri = URI.create(download);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Only https on slack.com or its subdomains passes, e.g. files.slack.com passes and
            // slack.com.example.org fails.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !(host.equals("slack.com") || host.endsWith(".slack.com"))) {
                throw new ConnectorException("SLACK_FILE_ORIGIN_INVALID", false);
            }
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout)
                    .header("Authorization", "Bearer " + tokens.accessToken()).GET().build();
            CompletableFuture<HttpResponse<InputStream>> future = http.sendAsync(request,
                    HttpResponse.BodyHandlers.ofInputStream());
            inFlight.set(future);
            HttpResponse<InputStream> response;
            try {
                response = future.get(timeout.toMillis(),
                        java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (TimeoutException late) {
                ConnectorSupport.abandon(future);
                throw late;
            } finally {
                inFlight.compareAndSet(future, null);
            }
            // Error bodies are closed before throwing so the connection is released.
            if (response.statusCode() == 401 || response.statusCode() == 403) {
                response.body().close();
                throw new ConnectorException("SLACK_PERMISSION_EXPIRED", false);
            }
            if (response.statusCode() / 100 != 2) {
                response.body().close();
                throw new ConnectorException("SLACK_FILE_HTTP_" + response.statusCode(),
                        response.statusCode() >= 500);
            }
            // Closing clears the tracking slot only if it still points at this stream, so a newer
            // download stays tracked.
            FilterInputStream tracked = new FilterInputStream(response.body()) {
                @Override public void close() throws java.io.IOException {
                    super.close();
                    activeContent.compareAndSet(this, null);
                }
            };
            activeContent.set(tracked);
            return tracked;
        } catch (ConnectorException error) {
            throw error;
        } catch (Exception error) {
            // A failure caused by cancel(), such as a cancelled future or a closed stream, is
            // reported as CANCELLED instead of a content failure.
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true, error);
            throw new ConnectorException("SLACK_CONTENT_FAILED", true, error);
        }
    }

    /**
     * Accepts only type/subtype from a limited character set, e.g. image/png is kept but
     * text/html; charset=utf-8 becomes application/octet-stream.
     */
    private static String safeMediaType(String value) {
        return value != null && value.matches("[A-Za-z0-9.+_-]+/[A-Za-z0-9.+_-]+")
                ? value : "application/octet-stream";
    }

    /**
     * Replaces path, reserved and control characters with underscores, caps at 120 characters,
     * then adds the suffix unless already present in any case, e.g. Notes: Q1/Q2 with .txt gives
     * Notes_ Q1_Q2.txt.
     */
    private static String safeFileName(String title, String requiredSuffix) {
        String sanitized = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        if (sanitized.isBlank()) sanitized = "slack-content";
        if (sanitized.length() > 120) sanitized = sanitized.substring(0, 120);
        return requiredSuffix.isBlank()
                || sanitized.toLowerCase(Locale.ROOT).endsWith(requiredSuffix)
                ? sanitized : sanitized + requiredSuffix;
    }

    @Override public void resume() { cancelled.set(false); }

    /**
     * The flag is set first so loops and new calls stop, then the waiting request is aborted, the
     * token provider closed and any open download closed.
     */
    @Override public void cancel() {
        cancelled.set(true);
        CompletableFuture<?> active = inFlight.getAndSet(null);
        if (active != null) active.cancel(true);
        try { tokens.close(); } catch (Exception ignored) {}
        InputStream content = activeContent.getAndSet(null);
        if (content != null) {
            try { content.close(); } catch (java.io.IOException ignored) {}
        }
    }

    /**
     * A closed connector stays cancelled until resume() is called.
     */
    @Override public void close() { cancel(); }

    /**
     * Takes the API method name and parameters and returns the parsed JSON; the request supplies
     * the timeout.
     */
    interface ApiClient {
        JsonNode get(String method, Map<String, String> params, SyncRequest request) throws Exception;
    }

    private record Channel(String id, String name) {}

    /**
     * channelIndex and latestByChannel are committed progress; the pending fields describe an
     * unfinished multi-page read of one channel and are empty otherwise.
     */
    public record CursorState(int channelIndex, Map<String, String> latestByChannel,
                              String pendingChannelId, String pendingPageCursor,
                              String pendingLatestBoundary, String pendingHighWater) {
        public CursorState(int channelIndex, Map<String, String> latestByChannel) {
            this(channelIndex, latestByChannel, "", "", "", "");
        }

        /**
         * Nulls become empty values, so the isBlank checks in sync never meet null, and the map is
         * copied as immutable.
         */
        public CursorState {
            latestByChannel = latestByChannel == null ? Map.of() : Map.copyOf(latestByChannel);
            pendingChannelId = pendingChannelId == null ? "" : pendingChannelId;
            pendingPageCursor = pendingPageCursor == null ? "" : pendingPageCursor;
            pendingLatestBoundary = pendingLatestBoundary == null ? "" : pendingLatestBoundary;
            pendingHighWater = pendingHighWater == null ? "" : pendingHighWater;
        }
    }
}
