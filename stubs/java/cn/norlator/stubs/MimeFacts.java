package cn.norlator.stubs;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** What the mail stand-ins (Gmail, Graph) read from an RFC 822 message they hold. */
final class MimeFacts {
    final MimeMessage message;

    MimeFacts(byte[] raw) throws Exception {
        message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
    }

    String header(String name) throws Exception {
        String value = message.getHeader(name, ", ");
        return value == null ? "" : value;
    }

    /** The first text part, as a mail reader's preview shows it: on one line, spaces collapsed. */
    String text() throws Exception {
        return text(message).strip().replaceAll("\\s+", " ");
    }

    /** File names of the parts that carry one, depth first. */
    List<String> fileNames() throws Exception {
        List<String> names = new ArrayList<>();
        collect(message, names);
        return names;
    }

    private static String text(Part part) throws Exception {
        if (part.isMimeType("text/*") && part.getFileName() == null) return String.valueOf(part.getContent());
        if (part.getContent() instanceof Multipart multipart) {
            for (int index = 0; index < multipart.getCount(); index++) {
                String text = text(multipart.getBodyPart(index));
                if (!text.isEmpty()) return text;
            }
        }
        return "";
    }

    private static void collect(Part part, List<String> names) throws Exception {
        if (part.getFileName() != null) names.add(part.getFileName());
        if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart multipart) {
            for (int index = 0; index < multipart.getCount(); index++) collect(multipart.getBodyPart(index), names);
        }
    }
}
