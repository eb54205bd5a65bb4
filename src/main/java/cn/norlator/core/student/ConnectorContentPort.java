package cn.norlator.core.student;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/** Lists and opens the content behind an item that a connector synced. */
public interface ConnectorContentPort {
    /**
     * Each descriptor's contentId is what openContent takes.
     */
    List<ContentDescriptor> listContents(ContentSource source, Duration timeout)
            throws ConnectorPort.ConnectorException;

    /**
     * The caller closes the stream; ids seen here include "visible-page" and "raw-message".
     */
    InputStream openContent(ContentSource source, String contentId, Duration timeout)
            throws ConnectorPort.ConnectorException;

    /** The synced item whose content is asked for. */
    record ContentSource(String stableSourceId, String title, String safeMetadataJson) {}

    record ContentDescriptor(String contentId, String fileName, String mediaType, long sizeBytes,
                             ContentKind kind) {}

    enum ContentKind { ORIGINAL_MESSAGE, BODY, ATTACHMENT }
}
