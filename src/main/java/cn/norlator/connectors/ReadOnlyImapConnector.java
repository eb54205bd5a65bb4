/*
 * Connects to an IMAP mailbox over SSL in read-only mode to check access, sync recent INBOX
 * metadata with short text previews, and stream one message's raw MIME on request. verify, sync
 * and openContent each build their own Session and Store, register the Store in activeStores so
 * cancel() can close it from another thread, and close it when finished. The cancelled flag is
 * checked around connecting and per message; once cancel() sets it, calls fail with CANCELLED
 * until resume() clears it. sync returns a numeric cursor, the highest UID seen (or message number
 * without UID support), which the next sync passes back to read only newer mail.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Read-only IMAP connector. It never stores, sends, deletes, or expunges mail;
 * every fetch uses BODY.PEEK.
 */
public final class ReadOnlyImapConnector implements ConnectorPort, ConnectorContentPort {
    private final String id;
    private final String host;
    private final int port;
    private final String username;
    private final OAuthTokenProvider credential;
    /**
     * When true, stores authenticate with XOAUTH2, so the value from credential.accessToken() is
     * sent as an OAuth token rather than a password.
     */
    private final boolean oauth;
    /**
     * Stores currently open by any call; a concurrent set because cancel() and the streaming
     * reader thread add and remove entries from other threads.
     */
    private final Set<Store> activeStores = ConcurrentHashMap.newKeySet();
    /**
     * Sticky flag set by cancel() and close() and cleared only by resume().
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final ObjectMapper json = new ObjectMapper();

    public ReadOnlyImapConnector(String id, String host, int port, String username, OAuthTokenProvider credential, boolean oauth) {
        this.id = id; this.host = host; this.port = port; this.username = username; this.credential = credential; this.oauth = oauth;
    }

    @Override public String id() { return id; }
    @Override public Kind kind() { return Kind.IMAP; }
    @Override public EnumSet<Capability> capabilities() {
        return EnumSet.of(Capability.METADATA, Capability.BODY, Capability.ATTACHMENT_ON_DEMAND);
    }
    @Override public PermissionState permissionState() { return PermissionState.GRANTED; }

    /**
     * Proves the credentials by connecting, opening INBOX read-only and asking for its message
     * count; nothing is returned. Authentication failure maps to the non-retryable
     * IMAP_AUTHENTICATION_FAILED, other failures to retryable codes, and the finally block closes
     * and deregisters the store on every path.
     */
    @Override
    public void verify(Duration timeout) throws ConnectorException {
        // The duration becomes both the connect and read timeout in properties(), so only a
        // positive value is accepted.
        if (timeout == null || timeout.isZero() || timeout.isNegative()) throw new IllegalArgumentException("IMAP verification timeout is required");
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        Store store = null;
        Folder inbox = null;
        try {
            Session session = Session.getInstance(properties(timeout));
            store = session.getStore("imaps");
            // Registered before connecting so cancel() can close an attempt that is still in
            // progress.
            activeStores.add(store);
            store.connect(host, port, username, credential.accessToken());
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
            inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            // Requesting the count makes the server answer a command on the opened folder, so a
            // login that cannot read INBOX still fails.
            inbox.getMessageCount();
        } catch (ConnectorException e) {
            throw e;
        } catch (AuthenticationFailedException e) {
            throw new ConnectorException("IMAP_AUTHENTICATION_FAILED", false, e);
        } catch (Exception e) {
            // A store closed by cancel() mid-call surfaces as an ordinary exception; the flag
            // check reports it as CANCELLED instead of a connection failure.
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true, e);
            throw new ConnectorException("IMAP_CONNECTION_FAILED", true, e);
        } finally {
            closeFolderAndStore(inbox, store);
            removeStore(store);
        }
    }

    @Override
    public SyncResult sync(SyncRequest request) throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        Properties props = new Properties();
        props.setProperty("mail.imaps.ssl.enable", "true");
        // Peek mode makes JavaMail fetch bodies with BODY.PEEK, so building previews does not set
        // the \Seen flag.
        props.setProperty("mail.imaps.peek", "true");
        props.setProperty("mail.imaps.connectiontimeout", Long.toString(request.timeout().toMillis()));
        props.setProperty("mail.imaps.timeout", Long.toString(request.timeout().toMillis()));
        if (oauth) props.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
        try {
            Store store = Session.getInstance(props).getStore("imaps");
            activeStores.add(store);
            // A failed connect deregisters the store before rethrowing; the outer catch then maps
            // the exception.
            try { store.connect(host, port, username, credential.accessToken()); } catch (Exception e) { removeStore(store); throw e; }
            // The store was already added to activeStores, so it is closed and removed here
            // directly before the cancellation is reported.
            if (cancelled.get()) { try { store.close(); } finally { removeStore(store); } throw new ConnectorException("CANCELLED", true); }
            try (Folder inbox = store.getFolder("INBOX")) {
                inbox.open(Folder.READ_ONLY);
                long cursor = parseCursor(request.cursor());
                Message[] messages;
                UIDFolder uidFolder = inbox instanceof UIDFolder f ? f : null;
                if (cursor != 0 && uidFolder != null) {
                    // Example: cursor 500 and limit 50 requests UIDs 501:*; if 120 return, only
                    // the first 50 in the array are kept, and the rest come on later syncs.
                    messages = uidFolder.getMessagesByUID(cursor + 1, UIDFolder.LASTUID);
                    if (messages.length > request.limit()) messages = Arrays.copyOf(messages, request.limit());
                } else {
                    int count = inbox.getMessageCount();
                    // Example: 200 messages and limit 50 gives start 151, reading 151 to 200; 30
                    // messages clamps start to 1. count is below start only for an empty folder or
                    // a limit below 1, which returns an empty result with cursor "0".
                    int start = Math.max(1, count - request.limit() + 1);
                    if (count < start) return new SyncResult("0", List.of(), true, null);
                    messages = inbox.getMessages(start, count);
                }
                // Envelope, size and the listed headers are fetched for all messages in one batch
                // instead of one round trip per getter in the loop.
                FetchProfile profile = new FetchProfile();
                profile.add(FetchProfile.Item.ENVELOPE);
                profile.add(FetchProfile.Item.SIZE);
                profile.add("Message-ID"); profile.add("References"); profile.add("In-Reply-To"); profile.add("Reply-To");
                inbox.fetch(messages, profile);
                List<SourceItem> items = new ArrayList<>();
                long newest = cursor;
                for (Message message : messages) {
                    if (message == null) continue;
                    if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
                    String[] headers = message.getHeader("Message-ID");
                    // Without UID support the message number is used as uid, both in the metadata
                    // and in the returned cursor.
                    long uid = uidFolder == null ? message.getMessageNumber() : uidFolder.getUID(message);
                    // A UID range "n:*" always yields the newest message, even one at or below the cursor.
                    if (cursor != 0 && uidFolder != null && uid <= cursor) continue;
                    // newest starts at the incoming cursor, so a batch with nothing new returns
                    // the same cursor.
                    newest = Math.max(newest, uid);
                    // The first Message-ID header is the stable identity; without one, username
                    // and uid are joined, e.g. "user:uid:42".
                    String stable = headers != null && headers.length > 0 ? headers[0] : username + ":uid:" + uid;
                    Instant received = message.getReceivedDate() == null ? request.requestedAt() : message.getReceivedDate().toInstant();
                    String subject = message.getSubject() == null ? "(无主题)" : message.getSubject();
                    // Hashing subject, received time and size with the identity gives a different
                    // SHA-256 whenever any of them changes for the same message.
                    String variant = stable + "|" + subject + "|" + received + "|" + message.getSize();
                    ObjectNode metadata = json.createObjectNode();
                    metadata.put("readOnly", true); MailMetadataSupport.putVersion(metadata); metadata.put("peek", true); metadata.put("uid", uid);
                    MailMetadataSupport.putSender(metadata, message.getFrom());
                    MailMetadataSupport.putReplyTo(metadata, message.getReplyTo());
                    MailMetadataSupport.putThreadHeaders(metadata, MailMetadataSupport.header(message, "Message-ID"), MailMetadataSupport.header(message, "References"), MailMetadataSupport.header(message, "In-Reply-To"), "");
                    metadata.put("receivedAt", received.toString());
                    // Body is fetched BODY.PEEK by JavaMail only for this bounded textual preview.
                    String body = readText(message, 0);
                    if (!body.isBlank()) metadata.put("bodyPreview", normalizePreview(body));
                    // getSize() can return -1 when the size is unknown, so it is clamped to 0.
                    items.add(new SourceItem("imap:" + stable, ConnectorSupport.sha256(variant), subject, received, "message/rfc822", Math.max(0, message.getSize()), true, metadata.toString()));
                }
                // The last flag compares the array length, including entries skipped by the cursor
                // check, with the limit.
                return new SyncResult(Long.toString(newest), items, messages.length < request.limit(), null);
            } finally {
                // try-with-resources has already closed the folder when this runs, so only the
                // store remains.
                try { store.close(); } finally { activeStores.remove(store); }
            }
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true, e);
            throw new ConnectorException("IMAP_READ_ONLY_SYNC_FAILED", true, e);
        }
    }

    @Override public void resume() { cancelled.set(false); }
    /**
     * The flag is set first so in-flight calls see it; closing a snapshot of activeStores avoids
     * iterating the live set while other threads remove entries. Close errors are ignored and the
     * credential is closed as well.
     */
    @Override public void cancel() { cancelled.set(true); for (Store store : List.copyOf(activeStores)) try { store.close(); } catch (Exception ignored) {} activeStores.clear(); try { credential.close(); } catch (Exception ignored) {} }
    @Override public void close() { cancel(); }
    /**
     * A null or non-numeric cursor becomes 0, which sync treats as no cursor and reads the newest
     * messages by number.
     */
    private static long parseCursor(String value) { try { return value == null ? 0L : Long.parseLong(value); } catch (NumberFormatException e) { return 0L; } }

    @Override
    public List<ConnectorContentPort.ContentDescriptor> listContents(ConnectorContentPort.ContentSource source, Duration timeout) throws ConnectorException {
        imapUid(source);
        return List.of(new ConnectorContentPort.ContentDescriptor(
            "mime-message", safeFileName(source.title()), "message/rfc822", 0L,
            ConnectorContentPort.ContentKind.ORIGINAL_MESSAGE));
    }

    @Override
    public InputStream openContent(ConnectorContentPort.ContentSource source, String contentId, Duration timeout) throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        if (!"mime-message".equals(contentId)) throw new ConnectorException("IMAP_CONTENT_ID_INVALID", false);
        long uid = imapUid(source);
        Store store = null;
        Folder inbox = null;
        try {
            Properties props = properties(timeout);
            store = Session.getInstance(props).getStore("imaps");
            activeStores.add(store);
            store.connect(host, port, username, credential.accessToken());
            inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            if (!(inbox instanceof UIDFolder uidFolder)) throw new ConnectorException("IMAP_UID_UNAVAILABLE", false);
            Message message = uidFolder.getMessageByUID(uid);
            if (message == null) throw new ConnectorException("IMAP_MESSAGE_NO_LONGER_AVAILABLE", false);
            // The 128 KiB buffer blocks the writer until the caller reads, bounding memory for
            // large messages.
            PipedInputStream input = new PipedInputStream(128 * 1024);
            PipedOutputStream output = new PipedOutputStream(input);
            Store finalStore = store; Folder finalInbox = inbox;
            AtomicReference<Throwable> readFailure = new AtomicReference<>();
            // Piped streams must be written and read on different threads, hence the separate
            // writer.
            Thread.ofVirtual().name("imap-rfc822-reader").start(() -> {
                try { message.writeTo(output); }
                catch (Exception e) { readFailure.set(e); }
                finally { try { output.close(); } catch (IOException ignored) {}
                    closeFolderAndStore(finalInbox, finalStore); activeStores.remove(finalStore); }
            });
            FilterInputStream tracked = new FilterInputStream(input) {
                @Override public int read() throws IOException { return checked(super.read()); }
                @Override public int read(byte[] bytes, int off, int len) throws IOException { return checked(super.read(bytes, off, len)); }
                // A writer failure surfaces only at end of stream: after output.close() the reader
                // gets -1, which becomes an IOException, so a truncated message is not taken as
                // complete.
                private int checked(int value) throws IOException {
                    Throwable error = readFailure.get();
                    if (value < 0 && error != null) throw new IOException("IMAP message streaming failed", error);
                    return value;
                }
                @Override public void close() throws IOException {
                    try { super.close(); } finally { closeFolderAndStore(finalInbox, finalStore); activeStores.remove(finalStore); }
                }
            };
            // Closing the stream here also tears down the connection before reporting
            // cancellation.
            if (cancelled.get()) { tracked.close(); throw new ConnectorException("CANCELLED", true); }
            return tracked;
        } catch (ConnectorException e) {
            // No stream was handed out, so the connection is closed here.
            closeFolderAndStore(inbox, store); removeStore(store); throw e;
        } catch (Exception e) {
            closeFolderAndStore(inbox, store); removeStore(store);
            if (cancelled.get()) throw new ConnectorException("CANCELLED", true, e);
            throw new ConnectorException("IMAP_CONTENT_FAILED", true, e);
        }
    }

    /**
     * Example: a 30-second timeout sets both connect and read timeouts to "30000" milliseconds.
     */
    private Properties properties(Duration timeout) {
        Properties props = new Properties();
        props.setProperty("mail.imaps.ssl.enable", "true");
        props.setProperty("mail.imaps.peek", "true");
        props.setProperty("mail.imaps.connectiontimeout", Long.toString(timeout.toMillis()));
        props.setProperty("mail.imaps.timeout", Long.toString(timeout.toMillis()));
        if (oauth) props.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
        return props;
    }

    /**
     * Reads "uid" from the metadata JSON written by sync; a missing or non-positive value and
     * unparsable JSON all become the non-retryable IMAP_CONTENT_SOURCE_INVALID.
     */
    private long imapUid(ConnectorContentPort.ContentSource source) throws ConnectorException {
        try {
            long uid = json.readTree(source.safeMetadataJson()).path("uid").asLong(0);
            if (uid < 1) throw new IllegalArgumentException("missing IMAP UID");
            return uid;
        } catch (Exception e) {
            throw new ConnectorException("IMAP_CONTENT_SOURCE_INVALID", false, e);
        }
    }

    /**
     * close(false) closes the folder without expunging; each step checks state first and ignores
     * errors, so repeated calls are harmless.
     */
    private static void closeFolderAndStore(Folder folder, Store store) {
        if (folder != null && folder.isOpen()) try { folder.close(false); } catch (Exception ignored) {}
        if (store != null && store.isConnected()) try { store.close(); } catch (Exception ignored) {}
    }

    private void removeStore(Store store) {
        if (store != null) activeStores.remove(store);
    }

    /**
     * Example: "Re: a/b" becomes "Re_ a_b.eml". Truncation to 120 happens before the suffix, so a
     * name is at most 124 characters.
     */
    private static String safeFileName(String title) {
        String candidate = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        if (candidate.isBlank()) candidate = "message";
        if (candidate.length() > 120) candidate = candidate.substring(0, 120);
        return candidate.toLowerCase(Locale.ROOT).endsWith(".eml") ? candidate : candidate + ".eml";
    }

    /**
     * Recurses at most to depth 4 and over the first 20 parts of each multipart, skipping
     * attachments. Each text part contributes at most 8192 bytes decoded as UTF-8 whatever its
     * declared charset, with HTML tags replaced by spaces; any failure yields "".
     */
    private static String readText(Part part, int depth) {
        if (part == null || depth > 4) return "";
        try {
            if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
                try (InputStream input = part.getInputStream()) {
                    String raw = new String(input.readNBytes(8192), StandardCharsets.UTF_8);
                    return part.isMimeType("text/html") ? raw.replaceAll("(?s)<[^>]*>", " ") : raw;
                }
            }
            Object content = part.getContent();
            if (!(content instanceof Multipart multipart)) return "";
            StringBuilder out = new StringBuilder();
            // The length check stops after the builder reaches 8192 characters, though the last
            // append may pass it.
            for (int i = 0; i < Math.min(multipart.getCount(), 20) && out.length() < 8192; i++) {
                Part child = multipart.getBodyPart(i);
                if (!Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition())) out.append(' ').append(readText(child, depth + 1));
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Collapses all whitespace runs to single spaces and caps the result at 4000 characters plus
     * an ellipsis, e.g. 5000 characters become the first 4000 followed by "…".
     */
    static String normalizePreview(String raw) {
        String normalized = raw == null ? "" : raw.replaceAll("\\s+", " ").strip();
        return normalized.length() <= 4000 ? normalized : normalized.substring(0, 4000) + "…";
    }
}
