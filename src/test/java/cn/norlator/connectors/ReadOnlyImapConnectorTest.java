/*
 * Tests ReadOnlyImapConnector against a GreenMail IMAPS server started fresh for each test. The
 * password or token is kept in a MemorySecretStore and read through CredentialSecretProvider. The
 * main test checks that a first sync takes the newest messages and later syncs continue past the
 * last UID seen. It also checks that opening a message's MIME leaves it unseen. The other tests
 * cover a wrong password and XOAUTH2 sign-in.
 */
package cn.norlator.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;
import cn.norlator.stubs.MemorySecretStore;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReadOnlyImapConnectorTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private final MemorySecretStore store = new MemorySecretStore();
    private final SecretTarget target = new SecretTarget("imap/password");
    private GreenMail greenMail;
    private GreenMailUser user;

    @BeforeEach
    void start() {
        // GreenMail serves IMAPS with the stand-ins' keystore, which the test JVM trusts.
        System.setProperty("greenmail.tls.keystore.file", "stubs/stand-ins.p12");
        System.setProperty("greenmail.tls.keystore.password", "stand-ins");
        System.setProperty("greenmail.tls.key.password", "stand-ins");
        // ServerSetupTest.IMAPS has a fixed test port, which connector() passes on to the
        // connector.
        greenMail = new GreenMail(ServerSetupTest.IMAPS);
        greenMail.start();
        user = greenMail.setUser("student@uni.edu", "student@uni.edu", "imap-secret");
    }

    @AfterEach
    void stop() {
        greenMail.stop();
    }

    private void deliver(String subject) throws Exception {
        user.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(
                ("From: Dean <dean@uni.edu>\r\nTo: student@uni.edu\r\nSubject: " + subject + "\r\nMessage-ID: <"
                        + subject.replace(' ', '.') + "@uni.edu>\r\n\r\nText of " + subject + "\r\n").getBytes(StandardCharsets.UTF_8))));
    }

    private ReadOnlyImapConnector connector(String secret, boolean oauth) {
        // The secret is stored before the connector is built. With oauth true, the same stored
        // secret serves the XOAUTH2 sign-in in syncsWithAnXoauth2Token.
        store.put(target, secret);
        return new ReadOnlyImapConnector("imap", "localhost", ServerSetupTest.IMAPS.getPort(), "student@uni.edu",
                new CredentialSecretProvider(store, target), oauth);
    }

    private static SyncRequest request(String cursor) {
        // Batch size 3 for every sync in this class.
        return new SyncRequest(cursor, 3, TIMEOUT, Instant.now());
    }

    private static List<String> titles(SyncResult result) {
        return result.items().stream().map(SourceItem::title).toList();
    }

    @Test
    void readsTheNewestMessagesThenThosePastTheLastUid() throws Exception {
        for (int n = 1; n <= 5; n++) deliver("Notice " + n);
        ReadOnlyImapConnector connector = connector("imap-secret", false);
        connector.verify(TIMEOUT);

        // Five messages and batch size 3: a sync without a cursor returns the newest three in
        // ascending order and reports incomplete. Notice 1 and 2 are never returned later.
        SyncResult first = connector.sync(request(null));
        assertEquals(List.of("Notice 3", "Notice 4", "Notice 5"), titles(first));
        assertFalse(first.complete());
        deliver("Notice 6");
        deliver("Notice 7");
        // Continuing from the first cursor returns only the two messages delivered after it, and
        // the round completes. A further sync from that cursor finds nothing.
        SyncResult next = connector.sync(request(first.nextCursor()));
        assertEquals(List.of("Notice 6", "Notice 7"), titles(next));
        assertTrue(next.complete());
        assertEquals(List.of(), titles(connector.sync(request(next.nextCursor()))));

        SourceItem item = next.items().getLast();
        ContentSource source = new ContentSource(item.stableSourceId(), item.title(), item.safeMetadataJson());
        // The file name is the message title plus .eml.
        assertEquals("Notice 7.eml", connector.listContents(source, TIMEOUT).getFirst().fileName());
        try (InputStream whole = connector.openContent(source, "mime-message", TIMEOUT)) {
            MimeMessage opened = new MimeMessage(Session.getInstance(new Properties()), whole);
            assertEquals("<Notice.7@uni.edu>", opened.getMessageID());
            assertEquals("Text of Notice 7", opened.getContent().toString().strip());
        }
        // No message was marked seen by the read-only connector.
        assertFalse(greenMail.getReceivedMessages()[6].isSet(jakarta.mail.Flags.Flag.SEEN));
    }

    @Test
    void wrongPasswordFailsAuthentication() {
        ConnectorException failure = assertThrows(ConnectorException.class,
                () -> connector("wrong", false).verify(TIMEOUT));
        assertEquals("IMAP_AUTHENTICATION_FAILED", failure.safeCode());
        // Bad credentials are reported as not retryable.
        assertFalse(failure.retryable());
    }

    @Test
    void syncsWithAnXoauth2Token() throws Exception {
        deliver("Notice 1");
        assertEquals(List.of("Notice 1"), titles(connector("imap-secret", true).sync(request(null))));
    }
}
