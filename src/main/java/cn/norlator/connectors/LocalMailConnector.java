/*
 * Scans an approved directory tree for .eml and .msg files and turns each one into a SourceItem
 * whose JSON metadata holds its path, content hash, sender, reply-to, thread headers, body preview
 * and message time. sync walks and sorts the files by modification millis and then by
 * slash-separated path, skips every file up to the caller's cursor and emits items until the
 * request limit; the last emitted file becomes the returned cursor. listContents and openContent
 * later re-resolve a discovered item from its metadata relativePath and re-check it against the
 * SHA-256 carried in its stable id before exposing any bytes. A shared cancelled flag stops scans
 * and opens until resume() clears it, and cancel() also closes the stream most recently registered
 * by openContent.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.processing.ExtractedContent;
import cn.norlator.processing.SafeDocumentProcessor;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.hsmf.MAPIMessage;

/** Approved-directory EML/MSG connector with stable structured cursoring. */
public final class LocalMailConnector implements ConnectorPort, ConnectorContentPort {
    /**
     * Position just after the last emitted file, ordered first by millis and then by key. For
     * example, millis 5000 with key "a/b.eml" encodes as "5000|a/b.eml".
     */
    private record Cursor(long modifiedMillis, String relativeKey) {
        String encode() { return modifiedMillis + "|" + relativeKey; }
    }

    private final String id;
    private final Path approvedRoot;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final ObjectMapper json = new ObjectMapper();
    private final SafeDocumentProcessor processor = new SafeDocumentProcessor();
    /**
     * Holds only one stream; a later openContent replaces the registration of an earlier one, so
     * cancel() closes only the newest.
     */
    private final AtomicReference<InputStream> activeContent = new AtomicReference<>();

    public LocalMailConnector(String id, Path approvedRoot) {
        this.id = id;
        // Normalized to an absolute path so the relativize and resolve calls below work from one
        // fixed base.
        this.approvedRoot = approvedRoot.toAbsolutePath().normalize();
    }

    @Override public String id() { return id; }
    @Override public Kind kind() { return Kind.LOCAL_MAIL; }
    @Override public EnumSet<Capability> capabilities() {
        return EnumSet.of(Capability.METADATA, Capability.BODY, Capability.ATTACHMENT_ON_DEMAND);
    }
    @Override public PermissionState permissionState() {
        return Files.isDirectory(approvedRoot) ? PermissionState.GRANTED : PermissionState.NOT_CONFIGURED;
    }

    @Override
    public SyncResult sync(SyncRequest request) throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        if (!Files.isDirectory(approvedRoot)) throw new ConnectorException("LOCAL_DIRECTORY_UNAVAILABLE", true);
        List<SourceItem> items = new ArrayList<>();
        // The skip test uses the request cursor for the whole call, while cursor tracks the last
        // emitted file so it can be returned.
        Cursor parsed = parseCursor(request.cursor());
        Cursor cursor = parsed;
        try (Stream<Path> files = Files.walk(approvedRoot)) {
            // Sorting by the absolute path string gives the same order as the relative key,
            // because every walked path shares the root as its prefix.
            List<Path> candidates = files
                    .filter(Files::isRegularFile)
                    .filter(LocalMailConnector::isMail)
                    .sorted(Comparator.comparingLong(LocalMailConnector::modifiedMillis)
                            .thenComparing(LocalMailConnector::relativeKey))
                    .toList();
            for (Path file : candidates) {
                if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
                long modified;
                // A file deleted or renamed since the walk is skipped; a later walk finds it
                // under its new name.
                try { modified = Files.getLastModifiedTime(file).toMillis(); } catch (NoSuchFileException gone) { continue; }
                Path relative = approvedRoot.relativize(file.toAbsolutePath().normalize());
                String key = relative.toString().replace('\\', '/');
                // A file is emitted only if it sorts strictly after the cursor. With cursor
                // (5000,"b.eml"), a file at (4000,"z.eml") or (5000,"a.eml") is skipped and one at
                // (5000,"c.eml") is emitted. && binds tighter than ||, so the key is compared only
                // when the millis are equal.
                if (modified < parsed.modifiedMillis() || modified == parsed.modifiedMillis()
                        && key.compareTo(parsed.relativeKey()) <= 0) continue;
                String sha = ConnectorSupport.sha256(file);
                // resolveSource later strips this prefix and compares the rest with a fresh hash
                // of the file.
                String stableId = "local-mail:" + sha;
                var metadata = json.createObjectNode();
                metadata.put("relativePath", relative.toString());
                metadata.put("contentHash", sha);
                // Never throws: parse failures yield empty strings, so a broken message still
                // becomes an item titled by its file name.
                MailMetadata mailMetadata = mailMetadata(file);
                MailMetadataSupport.putVersion(metadata);
                if (!mailMetadata.preview().isBlank()) metadata.put("bodyPreview", mailMetadata.preview());
                MailMetadataSupport.putSender(metadata, mailMetadata.sender());
                MailMetadataSupport.putReplyTo(metadata, mailMetadata.replyTo());
                MailMetadataSupport.putThreadHeaders(metadata, mailMetadata.messageId(), mailMetadata.references(),
                        mailMetadata.inReplyTo(), mailMetadata.threadId());
                if (!mailMetadata.receivedAt().isBlank()) metadata.put("receivedAt", mailMetadata.receivedAt());
                String displayTitle = mailMetadata.subject().isBlank()
                        ? file.getFileName().toString()
                        : mailMetadata.subject();
                // Prefers the message's own date and falls back to the file time when that date is
                // missing or is not an ISO-8601 instant.
                Instant observedAt = parseMessageInstant(mailMetadata.receivedAt())
                        .orElse(Instant.ofEpochMilli(modified));
                items.add(new SourceItem(stableId, sha, displayTitle, observedAt, mailType(file),
                        Files.size(file), true, metadata.toString()));
                cursor = new Cursor(modified, key);
                // A limit of zero or less still lets one item through, because the check runs
                // after the add.
                if (items.size() >= request.limit()) break;
            }
            // The flag is true only when the walk ran out before the limit. A page filled exactly
            // reports false even if nothing remains, and a page that emits nothing returns the
            // incoming position unchanged.
            return new SyncResult(cursor.encode(), items, items.size() < request.limit(), null);
        } catch (ConnectorException e) { throw e; } catch (Exception e) {
            throw new ConnectorException("LOCAL_SCAN_FAILED", true, e);
        }
    }

    @Override public void resume() { cancelled.set(false); }
    /**
     * getAndSet hands the stream to exactly one caller, so two concurrent cancels cannot both
     * close it.
     */
    @Override public void cancel() { cancelled.set(true); InputStream stream = activeContent.getAndSet(null); if (stream != null) try { stream.close(); } catch (IOException ignored) {} }
    @Override public void close() { cancel(); }

    /**
     * Matches on the extension alone, case-insensitively, for example "Note.EML"; the content is
     * not inspected.
     */
    private static boolean isMail(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".eml") || name.endsWith(".msg");
    }

    /**
     * Any name not ending in .eml is labelled Outlook, which relies on isMail having filtered to
     * the two extensions.
     */
    private static String mailType(Path file) {
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".eml")
                ? "message/rfc822" : "application/vnd.ms-outlook";
    }

    /**
     * Splits at the first '|', so a key that itself contains '|' survives. A blank cursor, or a
     * number that cannot be parsed, restarts from (0,""). A bare number such as "5000" gives an
     * empty key, so every file at 5000 ms is re-emitted.
     */
    private static Cursor parseCursor(String cursor) {
        if (cursor == null || cursor.isBlank()) return new Cursor(0, "");
        int delimiter = cursor.indexOf('|');
        try {
            if (delimiter < 0) return new Cursor(Long.parseLong(cursor), "");
            return new Cursor(Long.parseLong(cursor.substring(0, delimiter)), cursor.substring(delimiter + 1));
        } catch (NumberFormatException ignored) {
            return new Cursor(0, "");
        }
    }

    private static long modifiedMillis(Path file) {
        // A file whose time cannot be read sorts last instead of aborting the sort.
        try { return Files.getLastModifiedTime(file).toMillis(); } catch (Exception ignored) { return Long.MAX_VALUE; }
    }

    private static String relativeKey(Path file) {
        // Replacing backslashes makes keys compare the same on Windows and Unix separators.
        return file.toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    private record MailMetadata(String subject, String sender, String replyTo, String receivedAt, String preview,
                                String messageId, String references, String inReplyTo, String threadId) {
        static MailMetadata empty() {
            return new MailMetadata("", "", "", "", "", "", "", "", "");
        }
    }

    /**
     * .msg files go through POI, then through SafeDocumentProcessor text if POI fails, then to
     * all-empty metadata if that also fails. Every other file is parsed as MIME, with all-empty
     * metadata on any error.
     */
    private MailMetadata mailMetadata(Path file) {
        if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".msg")) {
            try (var message = new MAPIMessage(file.toFile())) {
                // Missing chunks then come back as null instead of throwing, which is why the
                // getters below are null-checked.
                message.setReturnNullOnMissingChunk(true);
                String body = message.getTextBody();
                if ((body == null || body.isBlank()) && message.getHtmlBody() != null) {
                    // When there is no plain-text body, tags are replaced by spaces with a regex;
                    // entities are left as they are.
                    body = message.getHtmlBody().replaceAll("(?s)<[^>]*>", " ");
                }
                String received = message.getMessageDate() == null
                        ? ""
                        : message.getMessageDate().toInstant().toString();
                String[] headers = message.getHeaders();
                String headerFrom = MailMetadataSupport.header(headers, "From");
                String sender = clean(message.getDisplayFrom());
                // A display name alone, such as "Sales Team", yields no address. The raw From
                // header is then preferred, then the email-from chunk, and otherwise the display
                // name is kept.
                if (MailMetadataSupport.parseSender(sender).address().isBlank()) {
                    String chunkFrom = message.getMainChunks().getEmailFromChunk() == null ? "" :
                            clean(message.getMainChunks().getEmailFromChunk().getValue());
                    sender = !headerFrom.isBlank() ? headerFrom : !chunkFrom.isBlank() ? chunkFrom : sender;
                }
                String preview = normalize(body == null ? "" : body);
                String subject = clean(message.getSubject());
                if (subject.isBlank()) {
                    subject = MailMetadataSupport.header(headers, "Subject");
                }
                String messageId = MailMetadataSupport.header(headers, "Message-ID");
                if (messageId.isBlank() && message.getMainChunks().getMessageId() != null) {
                    messageId = clean(message.getMainChunks().getMessageId().getValue());
                }
                // threadId is always empty for local files.
                return new MailMetadata(subject, sender, MailMetadataSupport.header(headers, "Reply-To"),
                        received, preview, messageId, MailMetadataSupport.header(headers, "References"),
                        MailMetadataSupport.header(headers, "In-Reply-To"), "");
            } catch (Exception ignored) {
                try {
                    // The fallback gives only a subject and preview; sender, date and thread
                    // fields stay empty.
                    ExtractedContent extracted = processor.process(file, file.getFileName().toString());
                    String preview = extracted.parts().stream()
                            .map(ExtractedContent.Part::text)
                            .filter(text -> text != null && !text.isBlank())
                            .collect(Collectors.joining(" "));
                    String subject = extracted.title() == null ? "" : extracted.title().strip();
                    return new MailMetadata(subject, "", "", "", normalize(preview), "", "", "", "");
                } catch (Exception ignoredAgain) {
                    return MailMetadata.empty();
                }
            }
        }
        try (InputStream input = Files.newInputStream(file)) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), input);
            String sender = message.getFrom() == null ? "" : Arrays.stream(message.getFrom())
                    .map(Object::toString)
                    .collect(Collectors.joining(", "));
            // Received date wins over sent date when both exist.
            Date messageDate = message.getReceivedDate() == null ? message.getSentDate() : message.getReceivedDate();
            String received = messageDate == null ? "" : messageDate.toInstant().toString();
            String replyTo = message.getReplyTo() == null ? "" : Arrays.stream(message.getReplyTo())
                    .map(Object::toString).collect(Collectors.joining(", "));
            return new MailMetadata(message.getSubject() == null ? "" : message.getSubject(), sender, replyTo, received,
                    normalize(readText(message, 0)), MailMetadataSupport.header(message, "Message-ID"),
                    MailMetadataSupport.header(message, "References"), MailMetadataSupport.header(message, "In-Reply-To"), "");
        } catch (Exception ignored) {
            return MailMetadata.empty();
        }
    }

    private static Optional<Instant> parseMessageInstant(String value) {
        try {
            return value == null || value.isBlank() ? Optional.empty() : Optional.of(Instant.parse(value));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.strip();
    }

    /**
     * Gathers readable text for the preview. Recursion stops below depth 4, each text part
     * contributes at most 8 KiB decoded as UTF-8 whatever its declared charset, and a multipart
     * visits at most 20 children. It skips parts marked as attachments and stops starting new
     * children once 8 KiB has been gathered, so the total can exceed 8 KiB by one child's output.
     * Errors propagate to mailMetadata, which then returns empty metadata.
     */
    private static String readText(Part part, int depth) throws Exception {
        if (depth > 4) return "";
        if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
            try (InputStream input = part.getInputStream()) {
                String value = new String(input.readNBytes(8 * 1024),
                        StandardCharsets.UTF_8);
                return part.isMimeType("text/html") ? value.replaceAll("(?s)<[^>]*>", " ") : value;
            }
        }
        if (!(part.getContent() instanceof Multipart multipart)) return "";
        StringBuilder content = new StringBuilder();
        for (int index = 0; index < Math.min(multipart.getCount(), 20)
                && content.length() < 8 * 1024; index++) {
            Part child = multipart.getBodyPart(index);
            if (!"attachment".equalsIgnoreCase(child.getDisposition())) {
                content.append(' ').append(readText(child, depth + 1));
            }
        }
        return content.toString();
    }

    /**
     * Collapses whitespace runs to single spaces and caps the result at 4,000 characters, plus an
     * ellipsis when it is cut.
     */
    private static String normalize(String value) {
        String normalized = value.replaceAll("\\s+", " ").strip();
        return normalized.length() <= 4_000 ? normalized : normalized.substring(0, 4_000) + "…";
    }

    /**
     * Lists the single original message file of a source, after re-validating that its relative
     * path stays inside the approved root and that its bytes still match the SHA-256 embedded in
     * the stable source identity.
     */
    @Override
    public List<ContentDescriptor> listContents(ContentSource source, Duration timeout)
            throws ConnectorException {
        Path file = resolveSource(source);
        try {
            return List.of(new ContentDescriptor("original", file.getFileName().toString(),
                    mailType(file), Files.size(file), ContentKind.ORIGINAL_MESSAGE));
        } catch (Exception e) {
            // Reached when the size cannot be read after validation, for example when the file
            // vanished in between; it is marked retryable.
            throw new ConnectorException("LOCAL_CONTENT_STAT_FAILED", true, e);
        }
    }

    @Override
    public InputStream openContent(ContentSource source, String contentId, Duration timeout)
            throws ConnectorException {
        // Only the one descriptor from listContents exists, so any other id is a non-retryable
        // error.
        if (!"original".equals(contentId)) throw new ConnectorException("LOCAL_CONTENT_ID_INVALID", false);
        Path file = resolveSource(source);
        try {
            InputStream raw = Files.newInputStream(file);
            // Register the live stream so cancel() can close it; closing it removes the registration.
            InputStream tracked = new FilterInputStream(raw) {
                @Override
                public void close() throws IOException {
                    super.close();
                    // compareAndSet leaves a newer stream's registration in place when an older
                    // stream is closed later.
                    activeContent.compareAndSet(this, null);
                }
            };
            // Registering before checking the flag means a racing cancel either finds this stream
            // and closes it or is seen by the check below.
            activeContent.set(tracked);
            if (cancelled.get()) {
                tracked.close();
                throw new ConnectorException("CANCELLED", true);
            }
            return tracked;
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException("LOCAL_CONTENT_OPEN_FAILED", true, e);
        }
    }

    /**
     * toRealPath follows links, so a link pointing outside the root fails the startsWith test. A
     * missing file makes toRealPath throw, which is reported as retryable RESOLVE_FAILED. Failures
     * of the path, type or hash checks are raised as SecurityException and reported as
     * non-retryable VALIDATION_FAILED.
     */
    private Path resolveSource(ContentSource source) throws ConnectorException {
        if (cancelled.get()) throw new ConnectorException("CANCELLED", true);
        try {
            String relative = json.readTree(source.safeMetadataJson()).path("relativePath").asText("");
            if (relative.isBlank()) throw new SecurityException("missing approved relative path");
            Path root = approvedRoot.toRealPath();
            Path real = approvedRoot.resolve(relative).normalize().toRealPath();
            if (!real.startsWith(root) || !Files.isRegularFile(real) || !isMail(real)) {
                throw new SecurityException("local content escaped approved mail root");
            }
            // An id without the prefix is checked as given and fails unless it is already 64
            // lowercase hex digits.
            String expectedHash = source.stableSourceId().replaceFirst("^local-mail:", "");
            if (!expectedHash.matches("[a-f0-9]{64}")
                    || !expectedHash.equals(ConnectorSupport.sha256(real))) {
                throw new SecurityException("local content changed after discovery");
            }
            return real;
        } catch (SecurityException e) {
            throw new ConnectorException("LOCAL_CONTENT_VALIDATION_FAILED", false, e);
        } catch (Exception e) {
            throw new ConnectorException("LOCAL_CONTENT_RESOLVE_FAILED", true, e);
        }
    }
}
