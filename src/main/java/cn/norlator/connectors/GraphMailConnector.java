/*
 * Pulls inbox messages from the Microsoft Graph mail API page by page through delta links, turns
 * each into a source item with bounded metadata, and fetches a message's raw MIME bytes on demand.
 * sync and openContent each send one async request, publish its future in inFlight so cancel can
 * abort it, and wait no longer than the caller's timeout. The cancelled flag is shared by both
 * methods, which check it before and after the network call. cancel sets it, aborts the pending
 * request, closes any open content stream and closes the token provider, and resume clears it.
 * Cursors handed back by the service are reused only when they point at the configured API origin.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/// Microsoft Graph mail connector.
public final class GraphMailConnector implements ConnectorPort, ConnectorContentPort {
    /**
     * The trailing slash matters because resolve replaces the last path segment: with it,
     * "me/messages" resolves under v1.0, and without it v1.0 would be dropped.
     */
    private static final URI PRODUCTION_API = URI.create("https://graph.microsoft.com/v1.0/");
    private final String id;
    private final OAuthTokenProvider tokens;
    private final HttpClient http;
    private final URI apiBase;
    private final ObjectMapper json = new ObjectMapper();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Future of the request currently being awaited, so cancel can abort it; each method clears it
     * with compareAndSet so an older call never wipes a newer call's future.
     */
    private final AtomicReference<CompletableFuture<?>> inFlight = new AtomicReference<>();
    /**
     * Stream most recently returned by openContent, held until it is closed so cancel can close
     * it.
     */
    private final AtomicReference<InputStream> activeContent = new AtomicReference<>();

    public GraphMailConnector(String id, OAuthTokenProvider tokens) {
        // Redirects are never followed, so a 3xx reply lands in the non-2xx branches, for example
        // as GRAPH_HTTP_302.
        this(id, tokens, HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build(), PRODUCTION_API);
    }

    GraphMailConnector(String id, OAuthTokenProvider tokens, HttpClient http) {
        this(id, tokens, http, PRODUCTION_API);
    }

    /**
     * Every constructor ends here, so the base is always checked and normalized before use.
     */
    GraphMailConnector(String id, OAuthTokenProvider tokens, HttpClient http, URI apiBase) {
        this.id = id; this.tokens = tokens; this.http = http; this.apiBase = requireBase(apiBase);
    }

    @Override public String id() { return id; }
    @Override public Kind kind() { return Kind.GRAPH; }
    @Override public EnumSet<Capability> capabilities() { return EnumSet.of(Capability.METADATA, Capability.BODY, Capability.ATTACHMENT_ON_DEMAND); }
    @Override public PermissionState permissionState() { return PermissionState.GRANTED; }

    @Override
    public SyncResult sync(SyncRequest request) throws ConnectorException {
        // A cancelled connector fails fast without touching the token provider or the network.
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        try {
            // A null or blank cursor starts a fresh delta query capped at request.limit(); any
            // stored cursor is sent as-is only after requireCursor accepts it.
            URI uri = request.cursor() == null || request.cursor().isBlank()
                    ? apiBase.resolve("me/mailFolders/inbox/messages/delta?$top=" + request.limit()
                    + "&$select=id,internetMessageId,internetMessageHeaders,conversationId,subject,receivedDateTime,hasAttachments,bodyPreview,from")
                    : requireCursor(request.cursor());
            HttpRequest call = HttpRequest.newBuilder(uri).timeout(request.timeout()).header("Authorization", "Bearer " + tokens.accessToken()).header("Accept", "application/json").GET().build();
            CompletableFuture<HttpResponse<String>> future = http.sendAsync(call, HttpResponse.BodyHandlers.ofString());
            inFlight.set(future);
            HttpResponse<String> response;
            // A timeout or interruption here falls to the generic catch and becomes
            // GRAPH_SYNC_FAILED, or CANCELLED if cancel ran meanwhile.
            try { response = future.get(request.timeout().toMillis(), TimeUnit.MILLISECONDS); }
            finally { inFlight.compareAndSet(future, null); }
            // A cancel that arrived during the wait discards even a successful response.
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
            if (response.statusCode() == 401 || response.statusCode() == 403) throw new ConnectorException("GRAPH_PERMISSION_EXPIRED", false);
            // Only 5xx statuses set the flag to true; for example 429 gives GRAPH_HTTP_429 with
            // false, and 503 gives GRAPH_HTTP_503 with true.
            if (response.statusCode() / 100 != 2) throw new ConnectorException("GRAPH_HTTP_" + response.statusCode(), response.statusCode() >= 500);
            JsonNode root = json.readTree(response.body());
            ArrayList<SourceItem> items = new ArrayList<>();
            for (JsonNode message : root.path("value")) {
                // Delta tombstones carrying @removed, and entries without a provider id, yield no
                // item.
                if (message.has("@removed") || message.path("id").asText("").isBlank()) continue;
                // The item id prefers the internet message id and falls back to the provider id.
                String sourceId = message.path("internetMessageId").asText(message.path("id").asText());
                ObjectNode safeMetadata = json.createObjectNode();
                MailMetadataSupport.putVersion(safeMetadata);
                // Stored so graphMessageId can later address this message when its content is
                // opened.
                safeMetadata.put("providerMessageId", message.path("id").asText());
                String references = graphHeader(message, "References");
                String inReplyTo = graphHeader(message, "In-Reply-To");
                MailMetadataSupport.putThreadHeaders(
                        safeMetadata,
                        message.path("internetMessageId").asText(""),
                        references,
                        inReplyTo,
                        message.path("conversationId").asText(""));
                safeMetadata.put("conversationId", message.path("conversationId").asText(""));
                // Previews over 4000 characters are cut to 4000 plus an ellipsis.
                safeMetadata.put("bodyPreview", truncate(message.path("bodyPreview").asText(""), 4000));
                String senderAddress = message.path("from").path("emailAddress").path("address").asText("");
                String senderName = message.path("from").path("emailAddress").path("name").asText("");
                // Sender is the display name followed by the address in angle brackets, or just
                // the address when the name is blank.
                MailMetadataSupport.putSender(safeMetadata, senderName.isBlank() ? senderAddress : senderName + " <" + senderAddress + ">");
                MailMetadataSupport.putReplyTo(safeMetadata, graphHeader(message, "Reply-To"));
                safeMetadata.put("receivedAt", message.path("receivedDateTime").asText(""));
                // The hash covers the whole message JSON, so a change to any selected field
                // changes it; size is recorded as 0, and the request time is passed as the
                // fallback for the received time.
                items.add(new SourceItem("graph:" + sourceId, ConnectorSupport.sha256(message.toString()), message.path("subject").asText("(无主题)"), ConnectorSupport.instant(message.path("receivedDateTime").asText(), request.requestedAt()), "message/rfc822", 0L, message.path("hasAttachments").asBoolean(), safeMetadata.toString()));
            }
            String nextPage = root.path("@odata.nextLink").asText("").strip();
            String delta = root.path("@odata.deltaLink").asText("").strip();
            // A nextLink, meaning more pages, wins over the deltaLink; whichever is chosen must
            // pass requireCursor.
            String next = !nextPage.isBlank() ? requireCursor(nextPage).toString()
                    : !delta.isBlank() ? requireCursor(delta).toString() : "";
            // With neither link present the page is rejected as a whole, so none of its items are
            // returned.
            if (next.isBlank()) throw new ConnectorException("GRAPH_DELTA_CURSOR_MISSING", true);
            // The third argument is true only when there is no nextLink, that is, on the last page
            // of a delta round.
            return new SyncResult(next, items, nextPage.isBlank(), null);
        } catch (ConnectorException failure) { throw failure; }
        catch (Exception failure) { if (cancelled.get()) throw new ConnectorException("CANCELLED", true, failure); throw new ConnectorException("GRAPH_SYNC_FAILED", true, failure); }
    }

    /**
     * Example: a 4005-character value becomes its first 4000 characters plus one ellipsis
     * character.
     */
    private static String truncate(String value, int limit) { return value.length() <= limit ? value : value.substring(0, limit) + "…"; }
    private static String graphHeader(JsonNode message, String name) {
        // Header names match case-insensitively, the first match wins, and a missing header gives
        // an empty string.
        for (JsonNode header : message.path("internetMessageHeaders")) if (name.equalsIgnoreCase(header.path("name").asText(""))) return header.path("value").asText("");
        return "";
    }

    @Override
    public List<ContentDescriptor> listContents(ContentSource source, Duration timeout) throws ConnectorException {
        // Called only to reject a source with a bad message id; listing itself makes no request.
        graphMessageId(source);
        // The single descriptor's id "mime-message" is the only id openContent accepts.
        return List.of(new ContentDescriptor("mime-message", safeFileName(source.title(), ".eml"), "message/rfc822", 0L,
                ContentKind.ORIGINAL_MESSAGE));
    }

    @Override
    public InputStream openContent(ContentSource source, String contentId, Duration timeout)
            throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        if (!"mime-message".equals(contentId)) throw new ConnectorException("GRAPH_CONTENT_ID_INVALID", false);
        String messageId = graphMessageId(source);
        try {
            // URLEncoder does form encoding, turning spaces into "+", which a path segment would
            // not read as a space.
            String encoded = URLEncoder.encode(messageId, StandardCharsets.UTF_8)
                    .replace("+", "%20");
            HttpRequest call = HttpRequest.newBuilder(apiBase.resolve("me/messages/" + encoded + "/$value"))
                    .timeout(timeout).header("Authorization", "Bearer " + tokens.accessToken())
                    .header("Accept", "message/rfc822").GET().build();
            var future = http.sendAsync(call, HttpResponse.BodyHandlers.ofInputStream());
            inFlight.set(future);
            HttpResponse<InputStream> response;
            try {
                response = future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException late) {
                // On timeout the pending future is passed to ConnectorSupport.abandon before the
                // exception reaches the generic catch.
                ConnectorSupport.abandon(future);
                throw late;
            } finally {
                inFlight.compareAndSet(future, null);
            }
            if (response.statusCode() == 401 || response.statusCode() == 403) {
                // The streamed body is closed before failing so it is not left open.
                response.body().close(); throw new ConnectorException("GRAPH_PERMISSION_EXPIRED", false);
            }
            if (response.statusCode() / 100 != 2) {
                response.body().close(); throw new ConnectorException("GRAPH_CONTENT_HTTP_" + response.statusCode(),
                        response.statusCode() >= 500);
            }
            // Ownership passes to the caller, who must close the stream; closing it also clears
            // activeContent.
            var tracked = tracked(response.body());
            activeContent.set(tracked);
            // Covers a cancel that ran after the wait but before activeContent was set, which
            // would otherwise have missed this stream.
            if (cancelled.get()) { tracked.close(); throw new ConnectorException("CANCELLED", true); }
            return tracked;
        } catch (ConnectorException failure) { throw failure; }
        catch (Exception failure) {
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true, failure);
            throw new ConnectorException("GRAPH_CONTENT_FAILED", true, failure);
        }
    }

    private String graphMessageId(ContentSource source) throws ConnectorException {
        try {
            JsonNode metadata = json.readTree(source.safeMetadataJson());
            // Reads providerMessageId, falling back to a messageId field.
            String value = metadata.path("providerMessageId").asText(metadata.path("messageId").asText(""));
            // Unparsable metadata, a blank id, one over 2048 characters or one containing
            // whitespace all become the non-retryable GRAPH_CONTENT_SOURCE_INVALID.
            if (value.isBlank() || value.length() > 2048 || value.chars().anyMatch(Character::isWhitespace)) {
                throw new IllegalArgumentException("invalid Graph message id");
            }
            return value;
        } catch (Exception failure) {
            throw new ConnectorException("GRAPH_CONTENT_SOURCE_INVALID", false, failure);
        }
    }

    private FilterInputStream tracked(InputStream raw) {
        return new FilterInputStream(raw) {
            @Override public void close() throws IOException {
                super.close();
                // compareAndSet keeps a newer stream registered when an older one is closed late.
                activeContent.compareAndSet(this, null);
            }
        };
    }

    private static String safeFileName(String title, String suffix) {
        // Example: "Re: Q1/Q2" becomes "Re_ Q1_Q2.eml"; backslash, slash, colon, star, question
        // mark, quote, angle brackets, bar and control characters all become underscores.
        String value = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        if (value.isBlank()) value = "message";
        // The cut happens before the suffix is added, so a name is at most 124 characters.
        if (value.length() > 120) value = value.substring(0, 120);
        // The suffix check ignores case, so "notes.EML" is kept unchanged.
        return value.toLowerCase(Locale.ROOT).endsWith(suffix) ? value : value + suffix;
    }

    private static URI requireBase(URI value) {
        // The base must be absolute, name a host, carry no user info and end its path with a
        // slash.
        if (value == null || !value.isAbsolute() || value.getHost() == null
                || value.getRawUserInfo() != null || !value.getPath().endsWith("/")) {
            throw new IllegalArgumentException("Graph API base is invalid");
        }
        return value.normalize();
    }

    private URI requireCursor(String value) throws ConnectorException {
        try {
            URI cursor = URI.create(value).normalize();
            // Scheme and host compare case-insensitively and ports by effective value, so a cursor
            // naming port 443 explicitly matches an https base without a port, while port 8443
            // does not.
            boolean sameOrigin = cursor.isAbsolute() && cursor.getScheme().equalsIgnoreCase(apiBase.getScheme())
                    && cursor.getHost() != null && cursor.getHost().equalsIgnoreCase(apiBase.getHost())
                    && effectivePort(cursor) == effectivePort(apiBase) && cursor.getRawUserInfo() == null;
            // The path must also contain /messages/delta; any rejection, including a malformed
            // URI, becomes non-retryable GRAPH_CURSOR_INVALID.
            if (!sameOrigin || !cursor.getPath().contains("/messages/delta")) {
                throw new IllegalArgumentException("unsafe Graph delta cursor");
            }
            return cursor;
        } catch (Exception failure) {
            throw new ConnectorException("GRAPH_CURSOR_INVALID", false, failure);
        }
    }

    private static int effectivePort(URI uri) {
        // Explicit ports win; otherwise https maps to 443, http to 80 and any other scheme to -1.
        return uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443
                : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    /**
     * Only clears the flag.
     */
    @Override public void resume() { cancelled.set(false); }
    @Override public void cancel() {
        cancelled.set(true);
        // getAndSet hands the pending future to exactly one caller, so concurrent cancels abort it
        // once.
        var active = inFlight.getAndSet(null);
        if (active != null) active.cancel(true);
        var content = activeContent.getAndSet(null);
        // Close failures are swallowed so the token provider is still closed.
        if (content != null) try { content.close(); } catch (IOException ignored) { }
        try { tokens.close(); } catch (Exception ignored) { }
    }
    /**
     * Closing is the same as cancelling, so it also sets the cancelled flag until resume is
     * called.
     */
    @Override public void close() { cancel(); }
}
