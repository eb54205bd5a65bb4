package cn.norlator.processing;

import java.util.List;

/** Text read from a document; title is null where the format carries none. */
public record ExtractedContent(String title, List<Part> parts) {
    /**
     * SafeDocumentProcessor always returns exactly one part.
     */
    public record Part(String text) {}
}
