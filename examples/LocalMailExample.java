/*
 * Pages through a folder of mail files given as the first argument, twenty items per batch, and
 * prints one line per item. The first request has a null cursor, and each later request passes the
 * previous result's nextCursor until a result reports complete. For each item, the "original"
 * content is opened and streamed through to count its bytes. The sender is read from the item's
 * metadata JSON.
 */
import cn.norlator.connectors.LocalMailConnector;
import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

/** Syncs a folder of .eml and .msg files and prints each item's title, sender and opened size. */
public class LocalMailExample {
    public static void main(String[] args) throws Exception {
        Duration timeout = Duration.ofSeconds(30);
        ObjectMapper json = new ObjectMapper();
        // The try-with-resources closes the connector after the last batch or on any exception;
        // running without an argument fails here with ArrayIndexOutOfBoundsException.
        try (LocalMailConnector connector = new LocalMailConnector("example", Path.of(args[0]))) {
            String cursor = null;
            SyncResult result;
            do {
                result = connector.sync(new SyncRequest(cursor, 20, timeout, Instant.now()));
                for (SourceItem item : result.items()) {
                    // Rebuilds the content source from the synced item's own id, title and
                    // metadata, which is all openContent receives.
                    ContentSource source = new ContentSource(item.stableSourceId(), item.title(), item.safeMetadataJson());
                    long size;
                    try (InputStream content = connector.openContent(source, "original", timeout)) {
                        // transferTo returns the number of bytes copied, so the null stream yields
                        // the size without keeping the content.
                        size = content.transferTo(java.io.OutputStream.nullOutputStream());
                    }
                    // path() gives a missing node rather than null when the key is absent, and
                    // asText("") then prints an empty sender.
                    String sender = json.readTree(item.safeMetadataJson()).path("sender").asText("");
                    System.out.printf("%s | %s | %d bytes%n", item.title(), sender, size);
                }
                // The cursor must advance before the loop test, or the next request would repeat
                // the same batch.
                cursor = result.nextCursor();
            } while (!result.complete());
        }
    }
}
