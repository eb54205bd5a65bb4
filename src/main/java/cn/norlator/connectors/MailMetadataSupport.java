/*
 * Normalizes sender, reply-to and thread header values into named fields on a Jackson ObjectNode
 * for the connectors. putSender and putReplyTo both go through parseSender, which reads the first
 * address with InternetAddress and falls back to a regex search for anything address-shaped.
 * header reads a value either from a jakarta Message or from raw header lines, which are unfolded
 * before names are matched. Message ids and references are whitespace-collapsed before they are
 * stored.
 */
package cn.norlator.connectors;

import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Shared helpers for writing sender, reply-to and thread header metadata. */
final class MailMetadataSupport {
    /** Value written as metadataVersion. */
    static final int VERSION = 2;

    private MailMetadataSupport() {}

    static void putVersion(ObjectNode metadata) {
        metadata.put("metadataVersion", VERSION);
    }

    /**
     * Blank input writes all three fields as empty strings, so the keys are always present.
     */
    static void putSender(ObjectNode metadata, String raw) {
        Sender sender = parseSender(raw);
        metadata.put("sender", sender.legacy());
        metadata.put("senderName", sender.name());
        metadata.put("senderAddress", sender.address());
    }

    /**
     * Addresses are joined with ", " before parsing, so only the first address reaches the name
     * and address fields.
     */
    static void putSender(ObjectNode metadata, Address[] addresses) {
        putSender(metadata, addresses == null ? "" : Arrays.stream(addresses)
                .map(Address::toString).collect(Collectors.joining(", ")));
    }

    static void putReplyTo(ObjectNode metadata, String raw) {
        Sender replyTo = parseSender(raw);
        metadata.put("replyTo", replyTo.legacy());
        metadata.put("replyToAddress", replyTo.address());
    }

    static void putReplyTo(ObjectNode metadata, Address[] addresses) {
        putReplyTo(metadata, addresses == null ? "" : Arrays.stream(addresses)
                .map(Address::toString).collect(Collectors.joining(", ")));
    }

    static Sender parseSender(String raw) {
        String value = clean(raw);
        if (value.isBlank()) return new Sender("", "", "");
        try {
            InternetAddress[] parsed = InternetAddress.parseHeader(value, false);
            if (parsed.length > 0 && clean(parsed[0].getAddress()).contains("@")) {
                String address = clean(parsed[0].getAddress()).toLowerCase(Locale.ROOT);
                String name = clean(parsed[0].getPersonal());
                // Preserve the full caller string only when no addr-spec can be recovered.
                String legacy = address.isBlank() ? value : address;
                return new Sender(legacy, name, address);
            }
        } catch (Exception ignored) {
            // Fall back to the pattern match below.
        }
        String address = extractAddress(value);
        return new Sender(address.isBlank() ? value : address,
                address.equalsIgnoreCase(value) ? "" : value, address);
    }

    static String header(Message message, String name) throws Exception {
        String[] values = message.getHeader(name);
        // Repeated occurrences of the header are joined with spaces.
        return values == null ? "" : normalizeHeader(String.join(" ", values));
    }

    /**
     * Returns the first line whose name matches case-insensitively, or "" if none does. A
     * continuation line that appears before any header line is kept as a line of its own.
     */
    static String header(String[] headers, String name) {
        if (headers == null) return "";
        // Join folded continuation lines onto their header line before matching names.
        StringBuilder unfolded = new StringBuilder();
        for (String line : headers) {
            if (line == null) continue;
            if ((line.startsWith(" ") || line.startsWith("\t")) && !unfolded.isEmpty()) {
                unfolded.append(' ').append(line.strip());
            } else {
                if (!unfolded.isEmpty()) unfolded.append('\n');
                unfolded.append(line);
            }
        }
        for (String line : unfolded.toString().split("\n")) {
            int colon = line.indexOf(':');
            // colon > 0 rejects lines that start with ':', which have no name.
            if (colon > 0 && line.substring(0, colon).strip().equalsIgnoreCase(name)) {
                return normalizeHeader(line.substring(colon + 1));
            }
        }
        return "";
    }

    static void putThreadHeaders(ObjectNode metadata, String messageId, String references,
                                 String inReplyTo, String threadId) {
        metadata.put("messageId", normalizeHeader(messageId));
        metadata.put("references", normalizeHeader(references));
        metadata.put("inReplyTo", normalizeHeader(inReplyTo));
        // threadId is only stripped; it is not whitespace-collapsed like the other three.
        metadata.put("threadId", clean(threadId));
    }

    private static String extractAddress(String value) {
        // Compiled on every call. A match needs a dotted domain ending in at least two letters,
        // and the first match is lowercased.
        Matcher matcher = Pattern.compile(
                "(?i)[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9.-]+\\.[a-z]{2,}").matcher(value);
        return matcher.find() ? matcher.group().toLowerCase(Locale.ROOT) : "";
    }

    private static String normalizeHeader(String value) {
        // Turns unfolded CRLF/tab runs into single spaces so multi-line ids compare as one line.
        return clean(value).replaceAll("[\\r\\n\\t ]+", " ");
    }

    private static String clean(String value) {
        return value == null ? "" : value.strip();
    }

    record Sender(String legacy, String name, String address) {}
}
