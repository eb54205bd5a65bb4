package cn.norlator.core.student;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;

/** One student source that the assistant reads in resumable batches. */
public interface ConnectorPort extends AutoCloseable {
    String id();

    Kind kind();

    EnumSet<Capability> capabilities();

    PermissionState permissionState();

    /** Reads the next batch after the request's cursor. */
    SyncResult sync(SyncRequest request) throws ConnectorException;

    /** Checks that the source answers with the stored credentials; sources without a check pass. */
    default void verify(Duration timeout) throws ConnectorException {}

    /** Clears a cancellation so later calls run again. */
    void resume();

    /** Stops the running call; later calls fail as CANCELLED until resume(). */
    void cancel();

    /**
     * Declared without a checked exception so try-with-resources needs no catch.
     */
    @Override void close();

    enum Kind { GMAIL, GOOGLE_CALENDAR, GRAPH, LOCAL_MAIL, IMAP, SLACK, BLACKBOARD }

    enum Capability { METADATA, BODY, ATTACHMENT_ON_DEMAND, APP_CREATED_CALENDAR, COURSE_ATTACHMENT_AUTO }

    enum PermissionState { NOT_CONFIGURED, AUTHORIZING, GRANTED, EXPIRED, ERROR }

    /**
     * A null cursor starts from the beginning; limit bounds the batch size.
     */
    record SyncRequest(String cursor, int limit, Duration timeout, Instant requestedAt) {}

    /**
     * While complete is false, call again with nextCursor. warningCode is null when there is
     * nothing to report.
     */
    record SyncResult(String nextCursor, List<SourceItem> items, boolean complete, String warningCode) {}

    record SourceItem(String stableSourceId, String contentHash, String title, Instant observedAt,
                      String mediaType, long sizeBytes, boolean hasAttachments, String safeMetadataJson) {}

    /** A failure that carries only a safe code, never source content. */
    class ConnectorException extends Exception {
        private final String safeCode;
        private final boolean retryable;

        public ConnectorException(String safeCode, boolean retryable) {
            this(safeCode, retryable, null);
        }

        public ConnectorException(String safeCode, boolean retryable, Throwable cause) {
            super(safeCode, cause);
            this.safeCode = safeCode;
            this.retryable = retryable;
        }

        public String safeCode() { return safeCode; }

        public boolean retryable() { return retryable; }
    }
}
