/*
 * Tests SlackConnector against one SlackStandIn shared by both tests, using a user token issued by
 * the server for chosen scopes and kept in a MemorySecretStore. The sync test walks channels in
 * turn with batch size 2: a channel's newest messages first, older pages through the cursor, then
 * the next channel. Later syncs from the completing cursor return only new posts. Each message
 * lists its body and one content per attached file, opened as text or bytes. The second test maps
 * a revoked token and a token lacking read scopes to their safe codes.
 */
package cn.norlator.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.student.ConnectorContentPort.ContentDescriptor;
import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;
import cn.norlator.stubs.MemorySecretStore;
import cn.norlator.stubs.SlackStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SlackConnectorTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Static and started once, so messages posted by one test remain visible to the other.
     */
    private static SlackStandIn slack;
    private final MemorySecretStore store = new MemorySecretStore();
    private final SecretTarget target = new SecretTarget("slack/user-token");

    @BeforeAll
    static void start() throws Exception {
        slack = new SlackStandIn();
        slack.addChannel("C01GENERAL", "general", false);
        slack.addChannel("C02CSC171", "csc171", false);
        // C03OLD is the only channel created with the flag set, and its post never appears in any
        // expected result, so the round ends after csc171.
        slack.addChannel("C03OLD", "old-term", true);
        slack.addFile("F01SLIDES", "week3.pdf", "application/pdf", "%PDF-1.4 week 3".getBytes(StandardCharsets.UTF_8));
        slack.post("C01GENERAL", "U1", "Welcome back");
        // The fourth argument attaches F01SLIDES, which later shows up as this message's
        // file:F01SLIDES content.
        slack.post("C01GENERAL", "U2", "Slides for week 3", "F01SLIDES");
        slack.post("C01GENERAL", "U1", "Office hours at 4");
        slack.post("C02CSC171", "U3", "Project 1 is out");
        slack.post("C03OLD", "U3", "archived channel");
    }

    @AfterAll
    static void stop() {
        slack.close();
    }

    private SlackConnector connector(String scopes) {
        // Each call issues a new token for the given scopes and stores it under the one target.
        store.put(target, slack.issueToken(scopes));
        return new SlackConnector("slack", new CredentialSecretProvider(store, target));
    }

    private static SyncRequest request(String cursor) {
        return new SyncRequest(cursor, 2, TIMEOUT, Instant.now());
    }

    private static List<String> texts(SyncResult result) {
        return result.items().stream().map(SourceItem::title).toList();
    }

    @Test
    void syncsChannelsInRotationPagesWithinOneAndOpensBodiesAndFiles() throws Exception {
        SlackConnector connector = connector(SlackConnector.REQUIRED_USER_SCOPES);
        connector.verify(TIMEOUT);

        // Titles join the channel name and message text with " · ". The three general posts take
        // two pages, newest first, before csc171 follows.
        SyncResult newestPage = connector.sync(request(null));
        SyncResult olderPage = connector.sync(request(newestPage.nextCursor()));
        SyncResult secondChannel = connector.sync(request(olderPage.nextCursor()));
        assertEquals(List.of("#general · Office hours at 4", "#general · Slides for week 3"), texts(newestPage));
        assertEquals(List.of("#general · Welcome back"), texts(olderPage));
        assertEquals(List.of("#csc171 · Project 1 is out"), texts(secondChannel));
        assertFalse(newestPage.complete() || olderPage.complete());
        assertTrue(secondChannel.complete());

        slack.post("C01GENERAL", "U1", "Quiz moved to Friday");
        // From the cursor of the completed round, only the post added since then is returned.
        assertEquals(List.of("#general · Quiz moved to Friday"), texts(connector.sync(request(secondChannel.nextCursor()))));

        // Index 1 of the newest page is the post with the attachment.
        SourceItem slides = newestPage.items().get(1);
        ContentSource source = new ContentSource(slides.stableSourceId(), slides.title(), slides.safeMetadataJson());
        List<ContentDescriptor> contents = connector.listContents(source, TIMEOUT);
        assertEquals(List.of("message-body", "file:F01SLIDES"), contents.stream().map(ContentDescriptor::contentId).toList());
        try (InputStream body = connector.openContent(source, "message-body", TIMEOUT);
             InputStream file = connector.openContent(source, "file:F01SLIDES", TIMEOUT)) {
            assertEquals("Slides for week 3", new String(body.readAllBytes(), StandardCharsets.UTF_8));
            assertArrayEquals("%PDF-1.4 week 3".getBytes(StandardCharsets.UTF_8), file.readAllBytes());
        }
    }

    @Test
    void revokedTokensAndMissingScopesAreReported() {
        SlackConnector revoked = connector(SlackConnector.REQUIRED_USER_SCOPES);
        // Reads back the token just stored, so the server revokes exactly the one this connector
        // will use.
        slack.revoke(new CredentialSecretProvider(store, target).accessToken());
        assertEquals("SLACK_PERMISSION_EXPIRED",
                assertThrows(ConnectorException.class, () -> revoked.verify(TIMEOUT)).safeCode());
        assertEquals("SLACK_MISSING_READ_SCOPE",
                assertThrows(ConnectorException.class, () -> connector("users:read").sync(request(null))).safeCode());
    }
}
