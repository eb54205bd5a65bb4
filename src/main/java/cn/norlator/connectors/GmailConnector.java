/*
 * Pages Gmail messages into SourceItems with a two-phase cursor: BOOTSTRAP lists the whole mailbox
 * page by page while pinning a profile historyId read at the start, then HISTORY fetches only
 * messages added since that id. Each sync takes a token from the provider, decodes the opaque
 * cursor, loads metadata per message id and returns a newly encoded cursor. Raw message content is
 * streamed separately, with a virtual thread decoding the base64url raw field into a pipe. The
 * cancelled flag, the inFlight future and the activeContent stream are shared so cancel can abort
 * whatever is running; after a cancel, every call fails as CANCELLED until resume clears the flag.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Read-only Gmail API connector. The OAuth token is supplied by a provider. */
public final class GmailConnector implements ConnectorPort, ConnectorContentPort {
    public static final String REQUIRED_SCOPE = "https://www.googleapis.com/auth/gmail.readonly";
    private static final URI PRODUCTION_API = URI.create("https://gmail.googleapis.com/gmail/v1/");
    /**
     * Marks cursors this class encoded; any other non-blank cursor is taken as a bare bootstrap
     * page token.
     */
    private static final String CURSOR_PREFIX = "gmail-v2:";
    private final String id;
    private final OAuthTokenProvider tokens;
    private final HttpClient http;
    private final URI apiBase;
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Set by cancel and cleared by resume; checked before requests, after responses and between
     * messages.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * The HTTP future currently awaited, so cancel can abort it; requests clear it with
     * compareAndSet so a newer request's future is not dropped.
     */
    private final AtomicReference<CompletableFuture<?>> inFlight = new AtomicReference<>();
    /**
     * The content stream last opened, which cancel closes; the stream deregisters itself when
     * closed.
     */
    private final AtomicReference<InputStream> activeContent = new AtomicReference<>();

    public GmailConnector(String id, OAuthTokenProvider tokens) {
        // Redirects are not followed, so a 3xx answer is reported through the non-2xx error paths.
        this(id, tokens, HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build(), PRODUCTION_API);
    }

    GmailConnector(String id, OAuthTokenProvider tokens, HttpClient http, URI apiBase) {
        this.id = id;
        this.tokens = tokens;
        this.http = http;
        // Relative paths such as users/me/profile are resolved against this base, and without the
        // trailing slash resolve would replace the last segment: .../v1 plus users/me/profile
        // gives .../gmail/users/me/profile.
        this.apiBase = requireBase(apiBase);
    }

    @Override public String id() { return id; }
    @Override public Kind kind() { return Kind.GMAIL; }
    @Override public EnumSet<Capability> capabilities() {
        return EnumSet.of(Capability.METADATA, Capability.BODY, Capability.ATTACHMENT_ON_DEMAND);
    }
    @Override public PermissionState permissionState() { return PermissionState.GRANTED; }

    /**
     * Errors already coded as ConnectorException pass through; any other failure is reported as
     * retryable, and as CANCELLED when the flag is set, for example when cancel made the awaited
     * future throw.
     */
    @Override public SyncResult sync(SyncRequest request) throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        try {
            String token = tokens.accessToken();
            CursorState state = decodeCursor(request.cursor());
            // HISTORY continues incremental sync; BOOTSTRAP, which also covers a blank or foreign
            // cursor, lists the mailbox.
            return "HISTORY".equals(state.phase()) ? syncHistory(state, token, request) : syncBootstrap(state, token, request);
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true, e);
            throw new ConnectorException("GMAIL_SYNC_FAILED", true, e);
        }
    }

    private SyncResult syncBootstrap(CursorState state, String token, SyncRequest request)
            throws Exception {
        String baseline = state.historyId();
        // The baseline is read once, on the first bootstrap page, and carried through later pages,
        // so messages added during the full listing are picked up by history from that id.
        if (baseline.isBlank()) {
            baseline = get(apiBase.resolve("users/me/profile"), token, request)
                    .path("historyId").asText("");
            requireHistoryId(baseline);
        }
        // The request limit serves as the page size.
        String listPath = "users/me/messages?maxResults=" + request.limit();
        if (!state.pageToken().isBlank()) listPath += "&pageToken=" + encode(state.pageToken());
        JsonNode root = get(apiBase.resolve(listPath), token, request);
        List<SourceItem> items = loadMessages(messageIds(root.path("messages"), "id"), token, request);
        String nextPage = root.path("nextPageToken").asText("").strip();
        // A page with no nextPageToken ends the bootstrap and switches to HISTORY at the baseline;
        // otherwise bootstrap resumes at the next page. complete is true only in the first case.
        CursorState next = nextPage.isBlank()
                ? new CursorState("HISTORY", baseline, "")
                : new CursorState("BOOTSTRAP", baseline, nextPage);
        return new SyncResult(encodeCursor(next), items, nextPage.isBlank(), null);
    }

    private SyncResult syncHistory(CursorState state, String token, SyncRequest request) throws Exception {
        requireHistoryId(state.historyId());
        String path = "users/me/history?startHistoryId=" + encode(state.historyId())
                + "&historyTypes=messageAdded&maxResults=" + request.limit();
        if (!state.pageToken().isBlank()) path += "&pageToken=" + encode(state.pageToken());
        JsonNode root;
        try {
            // A 404 on the history call discards the old id and restarts a full bootstrap from a
            // fresh profile id, flagging the result with GMAIL_HISTORY_BASELINE_REBUILT.
            root = get(apiBase.resolve(path), token, request);
        } catch (ConnectorException e) {
            if (!"GMAIL_HTTP_404".equals(e.safeCode())) throw e;
            SyncResult reset = syncBootstrap(new CursorState("BOOTSTRAP", "", ""), token, request);
            return new SyncResult(reset.nextCursor(), reset.items(), reset.complete(),
                    "GMAIL_HISTORY_BASELINE_REBUILT");
        }
        // A message listed in several history records is loaded once, in first-seen order.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (JsonNode history : root.path("history")) ids.addAll(messageIds(history.path("messagesAdded"), "message"));
        List<SourceItem> items = loadMessages(ids, token, request);
        String nextPage = root.path("nextPageToken").asText("").strip();
        // The response historyId, or the cursor's own id when it is absent, is validated here but
        // becomes the start point only after the last page.
        String highWater = root.path("historyId").asText(state.historyId()).strip();
        requireHistoryId(highWater);
        // While pages remain, the start id stays unchanged so the page token keeps matching the
        // same query: starting at 100 with pages left keeps 100, and a last page reporting 250
        // moves the cursor to HISTORY 250.
        CursorState next = nextPage.isBlank()
                ? new CursorState("HISTORY", highWater, "")
                : new CursorState("HISTORY", state.historyId(), nextPage);
        return new SyncResult(encodeCursor(next), items, nextPage.isBlank(), null);
    }

    private List<SourceItem> loadMessages(Iterable<String> ids, String token, SyncRequest request)
            throws Exception {
        ArrayList<SourceItem> items = new ArrayList<>();
        for (String messageId : ids) {
            // Cancel is honoured between messages, not only between pages.
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
            JsonNode metadata;
            try {
                metadata = get(apiBase.resolve("users/me/messages/" + encode(messageId)
                                + "?format=metadata&metadataHeaders=Subject&metadataHeaders=Date"
                                + "&metadataHeaders=From&metadataHeaders=Reply-To"
                                + "&metadataHeaders=Message-ID&metadataHeaders=References"
                                + "&metadataHeaders=In-Reply-To"),
                        token, request);
            } catch (ConnectorException e) {
                // A message deleted after it was listed answers 404 and is skipped, so the page
                // and its cursor still advance.
                if (!"GMAIL_HTTP_404".equals(e.safeCode())) throw e;
                continue;
            }
            // Placeholder subject kept when no Subject header carries a value.
            String subject = "(无主题)";
            String sender = "";
            String replyTo = "";
            String receivedHeader = "";
            String internetMessageId = "";
            String references = "";
            String inReplyTo = "";
            // Header names compare case-insensitively; when a header repeats, its last occurrence
            // wins.
            for (JsonNode header : metadata.path("payload").path("headers")) {
                if (header.path("name").asText().equalsIgnoreCase("Subject")) subject = header.path("value").asText(subject);
                if (header.path("name").asText().equalsIgnoreCase("From")) sender = header.path("value").asText("");
                if (header.path("name").asText().equalsIgnoreCase("Reply-To")) replyTo = header.path("value").asText("");
                if (header.path("name").asText().equalsIgnoreCase("Date")) receivedHeader = header.path("value").asText("");
                if (header.path("name").asText().equalsIgnoreCase("Message-ID")) internetMessageId = header.path("value").asText("");
                if (header.path("name").asText().equalsIgnoreCase("References")) references = header.path("value").asText("");
                if (header.path("name").asText().equalsIgnoreCase("In-Reply-To")) inReplyTo = header.path("value").asText("");
            }
            // internalDate falls back to the request time when it is missing or not numeric.
            long internalDate = metadata.path("internalDate").asLong(request.requestedAt().toEpochMilli());
            // Any attachmentId anywhere in the serialized part tree marks the item as having
            // attachments.
            boolean attachments = metadata.path("payload").toString().contains("attachmentId");
            // Only the selected fields below are stored, not the Gmail response itself.
            ObjectNode safeMetadata = json.createObjectNode();
            MailMetadataSupport.putVersion(safeMetadata);
            MailMetadataSupport.putThreadHeaders(safeMetadata, internetMessageId, references, inReplyTo,
                    metadata.path("threadId").asText());
            safeMetadata.put("providerMessageId", messageId);
            // The snippet is capped at 4000 characters plus an ellipsis.
            safeMetadata.put("bodyPreview", truncate(metadata.path("snippet").asText(""), 4000));
            MailMetadataSupport.putSender(safeMetadata, sender);
            MailMetadataSupport.putReplyTo(safeMetadata, replyTo);
            safeMetadata.put("receivedAt", receivedHeader);
            ArrayNode attachmentNames = safeMetadata.putArray("attachmentNames");
            collectAttachmentNames(metadata.path("payload"), attachmentNames);
            // The hash covers the whole metadata response, so any change in the returned JSON
            // changes it; the size falls back to 0 when sizeEstimate is absent.
            items.add(new SourceItem("gmail:" + messageId, ConnectorSupport.sha256(metadata.toString()), subject,
                    Instant.ofEpochMilli(internalDate), "message/rfc822",
                    metadata.path("sizeEstimate").asLong(0L), attachments, safeMetadata.toString()));
        }
        return List.copyOf(items);
    }

    /**
     * Walks the part tree depth-first, each part before its children, collecting every non-blank
     * filename.
     */
    private static void collectAttachmentNames(JsonNode part, ArrayNode names) {
        String filename = part.path("filename").asText("").strip();
        if (!filename.isBlank()) names.add(filename);
        for (JsonNode child : part.path("parts")) collectAttachmentNames(child, names);
    }

    /**
     * For message lists the field is "id" and each entry is the message; history messagesAdded
     * entries nest it under "message". One missing or malformed id fails the whole page without
     * retry, since ids are later placed into URL paths.
     */
    private static LinkedHashSet<String> messageIds(JsonNode values, String field) throws ConnectorException {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (JsonNode value : values) {
            JsonNode message = "message".equals(field) ? value.path("message") : value;
            String id = message.path("id").asText("");
            if (!id.matches("[A-Za-z0-9_-]{1,256}")) throw new ConnectorException("GMAIL_MESSAGE_ID_INVALID", false);
            result.add(id);
        }
        return result;
    }

    private static String truncate(String value, int limit) {
        // For example, a 4001-character value becomes its first 4000 characters plus "…".
        return value.length() <= limit ? value : value.substring(0, limit) + "…";
    }

    @Override public List<ContentDescriptor> listContents(ContentSource source, Duration timeout)
            throws ConnectorException {
        // No network call is made; the source id is validated and a single raw-message entry is
        // offered with size 0.
        gmailMessageId(source);
        return List.of(new ContentDescriptor("raw-message", safeFileName(source.title(), ".eml"),
                "message/rfc822", 0L, ContentKind.ORIGINAL_MESSAGE));
    }

    @Override public InputStream openContent(ContentSource source, String contentId, Duration timeout)
            throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        // raw-message is the only content id listContents offers.
        if (!"raw-message".equals(contentId)) throw new ConnectorException("GMAIL_CONTENT_ID_INVALID", false);
        String messageId = gmailMessageId(source);
        try {
            HttpRequest call = HttpRequest.newBuilder(apiBase.resolve("users/me/messages/"
                                    + encode(messageId) + "?format=raw"))
                    .timeout(timeout)
                    .header("Authorization", "Bearer " + tokens.accessToken())
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            // The body arrives as a stream, so a large raw message is never held as one string.
            var future = http.sendAsync(call, HttpResponse.BodyHandlers.ofInputStream());
            inFlight.set(future);
            HttpResponse<InputStream> response;
            try {
                response = future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException late) {
                // A timed-out future is handed to ConnectorSupport.abandon; the outer catch
                // reports the TimeoutException as a retryable GMAIL_CONTENT_FAILED.
                ConnectorSupport.abandon(future);
                throw late;
            } finally {
                inFlight.compareAndSet(future, null);
            }
            // Error answers close the unread body before throwing; only 5xx statuses are
            // retryable.
            if (response.statusCode() == 401 || response.statusCode() == 403) {
                response.body().close();
                throw new ConnectorException("GMAIL_PERMISSION_EXPIRED", false);
            }
            if (response.statusCode() / 100 != 2) {
                response.body().close();
                throw new ConnectorException("GMAIL_CONTENT_HTTP_" + response.statusCode(),
                        response.statusCode() >= 500);
            }
            // The decoder thread writes into a 128 KiB pipe and the caller reads from the other
            // end, so decoding advances only as fast as the caller consumes.
            PipedInputStream decoded = new PipedInputStream(128 * 1024);
            PipedOutputStream output = new PipedOutputStream(decoded);
            InputStream responseBody = response.body();
            AtomicReference<Throwable> decodeFailure = new AtomicReference<>();
            Thread.ofVirtual().name("gmail-raw-decoder").start(() -> decodeRaw(responseBody, output, decodeFailure));
            FilterInputStream tracked = tracked(decoded, responseBody, decodeFailure);
            activeContent.set(tracked);
            // A cancel that ran before activeContent was set could not close this stream, so the
            // flag is checked again after registering.
            if (cancelled.get()) {
                tracked.close();
                throw new ConnectorException("CANCELLED", true);
            }
            return tracked;
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true, e);
            throw new ConnectorException("GMAIL_CONTENT_FAILED", true, e);
        }
    }

    private void decodeRaw(InputStream response, PipedOutputStream output,
                           AtomicReference<Throwable> failure) {
        // try (response) closes the HTTP body when decoding ends, and closing output in finally
        // gives the reader end-of-stream even after a failure, which the tracked stream turns into
        // an IOException.
        try (response) {
            decodeRawJson(json, response, output);
        } catch (Exception e) {
            failure.set(e);
        } finally {
            try { output.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Scans tokens until the first field named raw at any depth and decodes its base64url string
     * straight into output without building the whole string. Input that ends before raw throws; a
     * raw value that is not a string writes nothing.
     */
    static void decodeRawJson(ObjectMapper mapper, InputStream response, OutputStream output) throws Exception {
        try (JsonParser parser = mapper.getFactory().createParser(response)) {
            while (true) {
                if (parser.nextToken() == null) throw new IOException("Gmail raw message field is missing");
                if (parser.currentToken() == JsonToken.FIELD_NAME && "raw".equals(parser.currentName())) {
                    if (parser.nextToken() == JsonToken.VALUE_STRING) {
                        parser.readBinaryValue(Base64Variants.MODIFIED_FOR_URL, output);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Accepts only ids of the "gmail:" plus id form that loadMessages produces, with the same
     * character rule.
     */
    private String gmailMessageId(ContentSource source) throws ConnectorException {
        String prefix = "gmail:";
        String value = source.stableSourceId().startsWith(prefix)
                ? source.stableSourceId().substring(prefix.length()) : "";
        if (!value.matches("[A-Za-z0-9_-]{1,256}")) throw new ConnectorException("GMAIL_CONTENT_SOURCE_INVALID", false);
        return value;
    }

    private FilterInputStream tracked(InputStream decoded, InputStream response,
                                      AtomicReference<Throwable> decodeFailure) {
        return new FilterInputStream(decoded) {
            @Override public int read() throws IOException { return checked(super.read()); }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                return checked(super.read(buffer, offset, length));
            }
            // The decode error surfaces only at end of stream, after the bytes already piped, so a
            // truncated message is not taken as complete.
            private int checked(int value) throws IOException {
                Throwable failure = decodeFailure.get();
                if (value < 0 && failure != null) {
                    throw new IOException("Gmail raw message decoding failed", failure);
                }
                return value;
            }
            // Closing the HTTP body as well makes the decoder's reads fail so its thread ends; the
            // stream deregisters only if it is still the active one.
            @Override public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    response.close();
                    activeContent.compareAndSet(this, null);
                }
            }
        };
    }

    /**
     * Path separators, reserved characters and control characters become underscores, a blank
     * result becomes "message", and the name is cut to 120 characters before the suffix is added
     * unless present in any case: "a/b" gives "a_b.eml", and "Note.EML" stays as it is.
     */
    private static String safeFileName(String title, String suffix) {
        String value = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        if (value.isBlank()) value = "message";
        if (value.length() > 120) value = value.substring(0, 120);
        return value.toLowerCase(Locale.ROOT).endsWith(suffix) ? value : value + suffix;
    }

    /**
     * Serves every sync request: the future is registered for cancel and awaited for at most the
     * request timeout. 401 and 403 map to a non-retryable permission error, and other non-2xx
     * statuses to GMAIL_HTTP_ plus the status, retryable only for 5xx; callers match
     * GMAIL_HTTP_404.
     */
    private JsonNode get(URI uri, String token, SyncRequest request) throws Exception {
        var future = http.sendAsync(HttpRequest.newBuilder(uri)
                .timeout(request.timeout())
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .GET()
                .build(), HttpResponse.BodyHandlers.ofString());
        inFlight.set(future);
        HttpResponse<String> response;
        try {
            response = future.get(request.timeout().toMillis(), TimeUnit.MILLISECONDS);
        } finally {
            inFlight.compareAndSet(future, null);
        }
        // A response that arrives just as cancel runs is discarded.
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            throw new ConnectorException("GMAIL_PERMISSION_EXPIRED", false);
        }
        if (response.statusCode() / 100 != 2) {
            throw new ConnectorException("GMAIL_HTTP_" + response.statusCode(), response.statusCode() >= 500);
        }
        return json.readTree(response.body());
    }

    /**
     * Blank means start fresh, and an unprefixed value is taken as a bootstrap page token. A
     * prefixed value is base64url JSON of CursorState whose phase and ids are checked again. Parse
     * errors become non-retryable GMAIL_CURSOR_INVALID, while ConnectorExceptions such as
     * GMAIL_HISTORY_ID_INVALID pass through unchanged.
     */
    private CursorState decodeCursor(String value) throws ConnectorException {
        if (value == null || value.isBlank()) return new CursorState("BOOTSTRAP", "", "");
        if (!value.startsWith(CURSOR_PREFIX)) return new CursorState("BOOTSTRAP", "", checkedPageToken(value));
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(value.substring(CURSOR_PREFIX.length()));
            CursorState state = json.readValue(decoded, CursorState.class);
            if (!"BOOTSTRAP".equals(state.phase()) && !"HISTORY".equals(state.phase())) {
                throw new IllegalArgumentException("invalid phase");
            }
            if (!state.historyId().isBlank()) requireHistoryId(state.historyId());
            return new CursorState(state.phase(), state.historyId(), checkedPageToken(state.pageToken()));
        } catch (Exception e) {
            if (e instanceof ConnectorException connectorException) throw connectorException;
            throw new ConnectorException("GMAIL_CURSOR_INVALID", false, e);
        }
    }

    private String encodeCursor(CursorState state) throws Exception {
        // Padding is omitted; the URL decoder in decodeCursor accepts unpadded input.
        return CURSOR_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.writeValueAsBytes(state));
    }

    /**
     * A null token becomes empty; a token is stripped, limited to 4096 characters and may contain
     * no whitespace.
     */
    private static String checkedPageToken(String value) throws ConnectorException {
        String token = value == null ? "" : value.strip();
        if (token.length() > 4096 || token.chars().anyMatch(Character::isWhitespace)) {
            throw new ConnectorException("GMAIL_CURSOR_INVALID", false);
        }
        return token;
    }

    /**
     * A history id must be 1 to 40 ASCII digits.
     */
    private static void requireHistoryId(String value) throws ConnectorException {
        if (value == null || !value.matches("[0-9]{1,40}")) {
            throw new ConnectorException("GMAIL_HISTORY_ID_INVALID", false);
        }
    }

    private static String encode(String value) {
        // URLEncoder form-encodes a space as '+', which is swapped for %20, so "a b" becomes
        // "a%20b".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static URI requireBase(URI value) {
        if (value == null || !value.isAbsolute() || value.getHost() == null
                || value.getRawUserInfo() != null || !value.getPath().endsWith("/")) {
            throw new IllegalArgumentException("Gmail API base is invalid");
        }
        return value.normalize();
    }

    private record CursorState(String phase, String historyId, String pageToken) {
        /**
         * Null components become empty strings, so a decoded cursor lacking a field still supports
         * the isBlank checks.
         */
        private CursorState {
            phase = phase == null ? "" : phase;
            historyId = historyId == null ? "" : historyId;
            pageToken = pageToken == null ? "" : pageToken;
        }
    }

    /**
     * Only clears the flag; streams and futures closed by cancel stay closed.
     */
    @Override public void resume() { cancelled.set(false); }

    /**
     * The flag is set first so loops and post-response checks see it. The awaited future is
     * aborted, any open content stream is closed and the token provider is closed, each failure
     * being ignored.
     */
    @Override public void cancel() {
        cancelled.set(true);
        CompletableFuture<?> active = inFlight.getAndSet(null);
        if (active != null) active.cancel(true);
        InputStream content = activeContent.getAndSet(null);
        if (content != null) try { content.close(); } catch (IOException ignored) {}
        try { tokens.close(); } catch (Exception ignored) {}
    }

    /**
     * Closing is a cancel, including closing the token provider.
     */
    @Override public void close() { cancel(); }
}
