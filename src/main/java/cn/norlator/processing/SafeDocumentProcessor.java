/*
 * Pulls a title and body text from a file without interpreting it, choosing among three readings.
 * At most the first 4 MiB are read and decoded as UTF-8. HTML is recognised by its file name or a
 * leading "<", and markup is stripped from the body. A first line shaped like a mail header
 * selects a header scan that takes the Subject and the text after the header block. Anything else
 * comes back whole, with a null title.
 */
package cn.norlator.processing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a document's text without running anything in it. HTML gives its title element and
 * the text between tags; a file that opens with mail headers gives its Subject and body; any
 * other file is plain text with no title.
 */
public final class SafeDocumentProcessor {
    /**
     * 4 MiB is 4,194,304 bytes; anything past that is ignored, and a multibyte character cut at
     * the limit decodes as a replacement character.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Case-insensitive and dot-all with a lazy body, so the first title element counts even when
     * it spans lines.
     */
    private static final Pattern HTML_TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    /**
     * Used with matches(), so the whole line must be a name made of letters, digits or hyphens,
     * followed by a colon; "Note: call me" qualifies too.
     */
    private static final Pattern HEADER = Pattern.compile("[A-Za-z0-9-]+:.*");

    public ExtractedContent process(Path file, String name) throws IOException {
        String text;
        try (InputStream input = Files.newInputStream(file)) {
            text = new String(input.readNBytes(MAX_BYTES), StandardCharsets.UTF_8);
        }
        // A null name behaves as an empty one and leaves the choice to the content.
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".html") || lowerName.endsWith(".htm")
                || text.stripLeading().toLowerCase(Locale.ROOT).startsWith("<")) {
            Matcher title = HTML_TITLE.matcher(text);
            // Script and style blocks go first, contents included; the second pass then turns
            // every remaining tag into a space.
            String body = text.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                    .replaceAll("(?s)<[^>]*>", " ");
            return new ExtractedContent(title.find() ? title.group(1).strip() : null,
                    List.of(new ExtractedContent.Part(body)));
        }
        // The limit of -1 keeps trailing empty strings, so the split always yields at least one
        // line.
        String[] lines = text.split("\r?\n", -1);
        if (lines.length > 0 && HEADER.matcher(lines[0]).matches()) {
            String subject = null;
            int index = 0;
            // The scan stops at the first blank line. If the last of several Subject lines wins:
            // "Subject: Hi\n\nBody" gives title "Hi", and the body starts at the blank line, so it
            // is "\nBody".
            for (; index < lines.length && !lines[index].isBlank(); index++) {
                if (lines[index].regionMatches(true, 0, "Subject:", 0, 8)) {
                    subject = lines[index].substring(8).strip();
                }
            }
            // With no blank line, index equals lines.length and the body is empty.
            String body = String.join("\n", List.of(lines).subList(Math.min(index, lines.length), lines.length));
            return new ExtractedContent(subject, List.of(new ExtractedContent.Part(body)));
        }
        return new ExtractedContent(null, List.of(new ExtractedContent.Part(text)));
    }
}
