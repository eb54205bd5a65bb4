package cn.norlator.connectors;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

/** Hashing, time parsing and giving up on a late download, shared by the connectors. */
final class ConnectorSupport {
    private ConnectorSupport() {}

    /** Lowercase hex SHA-256 of the text's UTF-8 bytes. */
    static String sha256(String value) {
        MessageDigest digest = digest();
        return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /** Lowercase hex SHA-256 of the file's bytes, read as a stream. */
    static String sha256(Path file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            // A 64 KiB buffer keeps memory flat for any file size; read returns -1 only at end of
            // stream.
            for (int read; (read = input.read(buffer)) >= 0; ) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** An ISO-8601 instant such as "2024-05-01T08:00:00Z", or the fallback when blank or malformed. */
    static Instant instant(String value, Instant fallback) {
        // Null and blank both give the fallback without attempting a parse.
        if (value == null || value.isBlank()) return fallback;
        try {
            // Surrounding whitespace is stripped, so " 2024-05-01T08:00:00Z " still parses.
            return Instant.parse(value.strip());
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }

    /**
     * Gives up on a streamed download whose headers did not arrive in time: the request is
     * cancelled, and a response that completed first has its body closed, so no connection is held.
     */
    static void abandon(CompletableFuture<HttpResponse<InputStream>> future) {
        // If the response had already arrived, cancel does nothing and the callback below closes
        // its body. If cancel wins, the future ends cancelled and the callback never runs.
        future.cancel(true);
        future.thenAccept(late -> { try { late.body().close(); } catch (IOException ignored) { } });
    }

    /**
     * SHA-256 is required on every Java platform, so the checked exception is turned unchecked and
     * callers need not declare it.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
