/*
 * Tests two Microsoft connectors against MicrosoftStandIn, which takes delivered MIME messages,
 * issues tokens and serves both Graph and a sign-in authority. GraphMailConnector pages a mailbox
 * delta with batch size 2 and follows the returned cursor to see later changes. It also streams a
 * message's MIME back, and bad cursors and tokens map to safe codes. MsalCachedTokenProvider is
 * shown to take its token from an MSAL cache kept in the MemorySecretStore by
 * CredentialTokenCacheAspect, and to store the cache again after refreshing. A fresh server with
 * one account is started before each test and closed after it.
 */
package cn.norlator.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;
import cn.norlator.stubs.MemorySecretStore;
import cn.norlator.stubs.MicrosoftStandIn;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.UserNamePasswordParameters;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MicrosoftConnectorsTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final Set<String> SCOPES = Set.of("Mail.Read");
    private final MemorySecretStore store = new MemorySecretStore();
    /**
     * Key under which the MSAL token cache is stored. The lapsing case uses a second key so its
     * cache stays separate.
     */
    private final SecretTarget cacheTarget = new SecretTarget("microsoft/msal-cache");
    private MicrosoftStandIn microsoft;

    @BeforeEach
    void start() throws Exception {
        microsoft = new MicrosoftStandIn();
        microsoft.addUser("student@uni.edu", "correct horse");
    }

    @AfterEach
    void stop() {
        microsoft.close();
    }

    /**
     * Builds a plain-text message whose Message-ID comes from the subject's hashCode, so the
     * subjects used here get distinct ids. extraHeaders must end in CRLF because it is inserted
     * straight before Content-Type.
     */
    private static byte[] mail(String subject, String extraHeaders) {
        return ("From: Advisor <advisor@uni.edu>\r\nSubject: " + subject + "\r\nDate: Tue, 7 May 2024 10:00:00 +0000\r\n"
                + "Message-ID: <" + subject.hashCode() + "@uni.edu>\r\n" + extraHeaders
                + "Content-Type: text/plain\r\n\r\nBody of " + subject + ".\r\n").getBytes(StandardCharsets.UTF_8);
    }

    private GraphMailConnector graph(OAuthTokenProvider tokens) {
        // The token provider is passed as a lambda in most calls, so any supplier of a token
        // string can drive the connector. graphBase points it at MicrosoftStandIn's server.
        return new GraphMailConnector("outlook", tokens, HttpClient.newHttpClient(), microsoft.graphBase());
    }

    private static SyncRequest request(String cursor) {
        return new SyncRequest(cursor, 2, TIMEOUT, Instant.now());
    }

    @Test
    void graphDeltaRoundsSeeAddedAndRemovedMessagesAndOpenMime() throws Exception {
        // The reply's threading and Reply-To headers must reappear in the metadata as inReplyTo
        // and replyToAddress. The latter is the bare address, without the display name.
        byte[] reply = mail("Re: Advising", "In-Reply-To: <advising@uni.edu>\r\nReferences: <advising@uni.edu>\r\n"
                + "Reply-To: Office <office@uni.edu>\r\n");
        microsoft.deliver(mail("Advising", ""));
        // deliver returns the server's id for the message, kept so it can be deleted after the
        // first full round.
        String dropped = microsoft.deliver(mail("Room change", ""));
        microsoft.deliver(reply);
        String token = microsoft.issueToken();
        GraphMailConnector connector = graph(() -> token);

        // Three messages in batches of 2: page1 is incomplete, and page2 starts with the reply,
        // which was delivered last.
        SyncResult page1 = connector.sync(request(null));
        SyncResult page2 = connector.sync(request(page1.nextCursor()));
        assertFalse(page1.complete());
        assertTrue(page2.complete());
        SourceItem replyItem = page2.items().getFirst();
        assertEquals("Re: Advising", replyItem.title());
        var metadata = new ObjectMapper().readTree(replyItem.safeMetadataJson());
        assertEquals("<advising@uni.edu>", metadata.path("inReplyTo").asText());
        assertEquals("office@uni.edu", metadata.path("replyToAddress").asText());

        microsoft.delete(dropped);
        microsoft.deliver(mail("Registration hold", ""));
        // Starting from the completed round's cursor, the next round must list only the newly
        // delivered message; the deletion yields no titled item.
        SyncResult next = connector.sync(request(page2.nextCursor()));
        assertEquals(List.of("Registration hold"), next.items().stream().map(SourceItem::title).toList());
        assertTrue(next.complete());

        ContentSource source = new ContentSource(replyItem.stableSourceId(), replyItem.title(), replyItem.safeMetadataJson());
        // Each Graph item offers a mime-message content, whose stream must equal the delivered
        // bytes exactly.
        assertEquals("mime-message", connector.listContents(source, TIMEOUT).getFirst().contentId());
        try (InputStream mime = connector.openContent(source, "mime-message", TIMEOUT)) {
            assertArrayEquals(reply, mime.readAllBytes());
        }

        // A cursor whose URL names another host is refused with GRAPH_CURSOR_INVALID.
        assertEquals("GRAPH_CURSOR_INVALID", assertThrows(ConnectorException.class, () -> connector.sync(
                request("https://elsewhere.example/v1.0/me/mailFolders/inbox/messages/delta?$deltatoken=1"))).safeCode());
        // A token the server never issued is reported as expired permission.
        assertEquals("GRAPH_PERMISSION_EXPIRED", assertThrows(ConnectorException.class,
                () -> graph(() -> "not-issued").sync(request(null))).safeCode());
    }

    @Test
    void tokenCacheIsReadFromAndWrittenBackToTheSecureStore() throws Exception {
        String signedInToken = signIn(cacheTarget);
        // Counting token requests before and after shows the provider answered from the stored
        // cache without asking the authority.
        int requests = microsoft.tokenRequests();
        MsalCachedTokenProvider provider = new MsalCachedTokenProvider(store, cacheTarget, "client-id", microsoft.authority(), SCOPES);
        assertEquals(signedInToken, provider.accessToken());
        assertEquals(requests, microsoft.tokenRequests());
        microsoft.deliver(mail("Advising", ""));
        // The cached token is accepted by the Graph endpoint, so one delivered message is synced.
        assertEquals(1, graph(provider).sync(request(null)).items().size());

        // A token that lapses within MSAL's refresh margin is refreshed, and the changed cache is stored.
        SecretTarget lapsing = new SecretTarget("microsoft/lapsing");
        microsoft.accessTokenLifetime(60);
        String lapsingToken = signIn(lapsing);
        // Snapshot of the stored cache before the provider runs. It shows the refreshed token was
        // written back and was not stored already.
        String storedBefore = new String(store.read(lapsing).orElseThrow().copy());
        String refreshed = new MsalCachedTokenProvider(store, lapsing, "client-id", microsoft.authority(), SCOPES).accessToken();
        assertNotEquals(lapsingToken, refreshed);
        String storedAfter = new String(store.read(lapsing).orElseThrow().copy());
        assertTrue(storedAfter.contains(refreshed) && !storedBefore.contains(refreshed));
    }

    /** The first sign-in, which the rest of the assistant makes with MSAL. */
    private String signIn(SecretTarget target) throws Exception {
        // Username-and-password sign-in with the cache aspect attached, so MSAL writes its token
        // cache into the store under target; returns the issued access token.
        PublicClientApplication signIn = PublicClientApplication.builder("client-id").authority(microsoft.authority())
                .setTokenCacheAccessAspect(new CredentialTokenCacheAspect(store, target)).build();
        return signIn.acquireToken(UserNamePasswordParameters.builder(
                SCOPES, "student@uni.edu", "correct horse".toCharArray()).build()).get().accessToken();
    }
}
