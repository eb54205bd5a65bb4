/*
 * Tests a connector that turns .eml and .msg files under a root directory into sync items, lists
 * one original content per item and streams it back only while its bytes still match. The first
 * test syncs three mail files in two batches, checks titles and metadata JSON, opens every
 * original, then edits one file and expects the open to be refused. The second covers a path that
 * climbs out of the root, an unknown content id, cancel and resume, and a missing root. Each
 * SourceItem is rebuilt as a ContentSource from its stable id, title and metadata before
 * listContents or openContent is called.
 */
package cn.norlator.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalMailConnectorTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private final ObjectMapper json = new ObjectMapper();
    @TempDir Path root;

    @Test
    void syncsEmlAndMsgInBatchesAndOpensCheckedOriginals() throws Exception {
        // Each file gets a fixed modification time: 1000, 2000 and 3000 ms for the three mail
        // files and 500 for notes.txt. The expected titles come back in that ascending order
        // across both batches.
        Path eml = write("inbox/a.eml", ("From: Prof Li <li@uni.edu>\r\nSubject: Lab 2 posted\r\n"
                + "Date: Mon, 6 May 2024 09:00:00 +0000\r\nMessage-ID: <lab2@uni.edu>\r\n\r\nSee the lab sheet.\r\n")
                .getBytes(StandardCharsets.UTF_8), 1_000);
        Path msg = root.resolve("b.msg");
        // The .msg is an OLE compound file built with POI. Each chunk is a UTF-16LE stream named
        // __substg1.0_ plus a property tag, which is the layout Outlook uses for string
        // properties.
        try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream out = Files.newOutputStream(msg)) {
            chunk(fs, "0037001F", "Quiz moved");
            chunk(fs, "0C1A001F", "Teaching Assistant");
            chunk(fs, "0C1F001F", "ta@uni.edu");
            chunk(fs, "1000001F", "The quiz is on Friday now.");
            // The Message-ID asserted later for this item appears only in this header chunk, so
            // the connector is expected to read it from there.
            chunk(fs, "007D001F", "From: Teaching Assistant <ta@uni.edu>\r\nMessage-ID: <quiz@uni.edu>\r\n");
            fs.writeFilesystem(out);
        }
        // Set once the try block has closed the output, so this file's time lands between a.eml at
        // 1000 and c.msg at 3000.
        Files.setLastModifiedTime(msg, FileTime.fromMillis(2_000));
        // c.msg holds plain header-and-body text despite its extension, not a compound file. It is
        // still expected as the third item, with its body as bodyPreview.
        write("c.msg", "Subject: Saved reply\r\n\r\nThanks, see you then.\r\n".getBytes(StandardCharsets.UTF_8), 3_000);
        // This file is not mail and must not be synced: four files are written but only three
        // items are expected.
        write("notes.txt", "not mail".getBytes(StandardCharsets.UTF_8), 500);

        LocalMailConnector connector = new LocalMailConnector("local", root);
        // Batch size 2 over three mail files: the first call returns two items and is incomplete.
        // The second call, fed its nextCursor, returns the last item and reports complete.
        SyncResult first = connector.sync(new SyncRequest(null, 2, TIMEOUT, Instant.now()));
        SyncResult second = connector.sync(new SyncRequest(first.nextCursor(), 2, TIMEOUT, Instant.now()));
        assertFalse(first.complete());
        assertTrue(second.complete());
        List<SourceItem> items = new ArrayList<>(first.items());
        items.addAll(second.items());
        assertEquals(List.of("Lab 2 posted", "Quiz moved", "Saved reply"), items.stream().map(SourceItem::title).toList());
        assertEquals("li@uni.edu", json.readTree(items.get(0).safeMetadataJson()).path("senderAddress").asText());
        assertEquals("<quiz@uni.edu>", json.readTree(items.get(1).safeMetadataJson()).path("messageId").asText());
        assertEquals("ta@uni.edu", json.readTree(items.get(1).safeMetadataJson()).path("senderAddress").asText());
        assertEquals("Thanks, see you then.", json.readTree(items.get(2).safeMetadataJson()).path("bodyPreview").asText());

        for (SourceItem item : items) {
            ContentSource source = new ContentSource(item.stableSourceId(), item.title(), item.safeMetadataJson());
            // The size in the single content descriptor must equal the size reported at sync time.
            assertEquals(item.sizeBytes(), connector.listContents(source, TIMEOUT).getFirst().sizeBytes());
            try (InputStream in = connector.openContent(source, "original", TIMEOUT)) {
                // relativePath in the metadata is resolved against the root to find the file whose
                // bytes the opened stream must reproduce exactly.
                Path file = root.resolve(json.readTree(item.safeMetadataJson()).path("relativePath").asText());
                assertArrayEquals(Files.readAllBytes(file), in.readAllBytes());
            }
        }
        // Rewriting a.eml after sync changes its bytes, so opening the original through the old
        // source must fail validation rather than return the new content.
        Files.writeString(eml, "Subject: changed\r\n\r\nedited\r\n");
        SourceItem changed = items.getFirst();
        ConnectorException refused = assertThrows(ConnectorException.class, () -> connector.openContent(
                new ContentSource(changed.stableSourceId(), changed.title(), changed.safeMetadataJson()), "original", TIMEOUT));
        assertEquals("LOCAL_CONTENT_VALIDATION_FAILED", refused.safeCode());
    }

    @Test
    void refusesPathsOutsideTheRootUnknownContentAndCancelledCalls() throws Exception {
        // Created in the system temp directory, outside the @TempDir root.
        Path outside = Files.createTempFile("outside", ".eml");
        Files.writeString(outside, "Subject: x\r\n\r\ny\r\n");
        LocalMailConnector connector = new LocalMailConnector("local", root);
        // The id carries the file's real SHA-256. That leaves relativePath, which relativize turns
        // into a ../ path out of the root, as the only reason for refusal.
        String hash = ConnectorSupport.sha256(outside);
        ContentSource escape = new ContentSource("local-mail:" + hash, "x",
                json.createObjectNode().put("relativePath", root.relativize(outside).toString()).toString());
        assertEquals("LOCAL_CONTENT_VALIDATION_FAILED",
                assertThrows(ConnectorException.class, () -> connector.listContents(escape, TIMEOUT)).safeCode());
        // With a content id other than original, the test expects LOCAL_CONTENT_ID_INVALID, not
        // the path failure.
        assertEquals("LOCAL_CONTENT_ID_INVALID",
                assertThrows(ConnectorException.class, () -> connector.openContent(escape, "other", TIMEOUT)).safeCode());

        write("a.eml", "Subject: a\r\n\r\nb\r\n".getBytes(StandardCharsets.UTF_8), 1_000);
        // While cancelled, sync fails with CANCELLED; after resume, the same kind of request
        // returns the one mail file.
        connector.cancel();
        assertEquals("CANCELLED", assertThrows(ConnectorException.class,
                () -> connector.sync(new SyncRequest(null, 5, TIMEOUT, Instant.now()))).safeCode());
        connector.resume();
        assertEquals(1, connector.sync(new SyncRequest(null, 5, TIMEOUT, Instant.now())).items().size());

        // The root does not exist; the test only requires the failure by the end of the first
        // sync.
        assertEquals("LOCAL_DIRECTORY_UNAVAILABLE", assertThrows(ConnectorException.class,
                () -> new LocalMailConnector("gone", root.resolve("missing"))
                        .sync(new SyncRequest(null, 5, TIMEOUT, Instant.now()))).safeCode());
    }

    /**
     * Creates parent folders such as inbox/ and pins the modification time, which fixes the
     * expected item order.
     */
    private Path write(String relative, byte[] bytes, long modifiedMillis) throws Exception {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        Files.setLastModifiedTime(file, FileTime.fromMillis(modifiedMillis));
        return file;
    }

    private static void chunk(POIFSFileSystem fs, String id, String value) throws Exception {
        fs.createDocument(new java.io.ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16LE)), "__substg1.0_" + id);
    }
}
