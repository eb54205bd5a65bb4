package cn.norlator.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;
import cn.norlator.stubs.GoogleStandIn;
import cn.norlator.stubs.MemorySecretStore;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoogleConnectorsTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * JUnit makes a new instance per test, so each test starts with an empty store that start()
     * then fills.
     */
    private final MemorySecretStore store = new MemorySecretStore();
    private final SecretTarget refreshTarget = new SecretTarget("google/refresh");
    private GoogleStandIn google;
    private GoogleDesktopOAuthClient oauth;

    @BeforeEach
    void start() throws Exception {
        google = new GoogleStandIn();
        // The server accepts this refresh token and the store holds the same value, so the
        // provider's grant succeeds.
        google.addRefreshToken("1//refresh");
        store.put(refreshTarget, "1//refresh");
        // The package-private constructor sends grants to the server's token endpoint.
        oauth = new GoogleDesktopOAuthClient("client", "secret", HttpClient.newHttpClient(), google.tokenEndpoint());
    }

    @AfterEach
    void stop() {
        google.close();
    }

    private GoogleCredentialTokenProvider provider(String scope) {
        return new GoogleCredentialTokenProvider(oauth, store, refreshTarget, scope, null);
    }

    private GmailConnector gmail(OAuthTokenProvider tokens) {
        return new GmailConnector("gmail", tokens, HttpClient.newHttpClient(), google.gmailBase());
    }

    private static SyncRequest request(String cursor, int limit) {
        return new SyncRequest(cursor, limit, TIMEOUT, Instant.now());
    }

    /**
     * Builds a minimal CRLF message. The Message-ID comes from the subject's hashCode, so one
     * subject always gives one id.
     */
    private static byte[] mail(String subject) {
        return ("From: Registrar <registrar@uni.edu>\r\nSubject: " + subject + "\r\nMessage-ID: <" + subject.hashCode()
                + "@uni.edu>\r\nContent-Type: text/plain\r\n\r\nAbout " + subject + ".\r\n").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void gmailBootstrapsThenReadsHistoryAndRebuildsAnExpiredBaseline() throws Exception {
        // Kept so the downloaded raw message can be compared byte for byte.
        byte[] first = mail("Enrollment opens");
        google.deliver(first);
        google.deliver(mail("Fees due"));
        google.deliver(mail("Library hours"));
        GmailConnector connector = gmail(provider(GmailConnector.REQUIRED_SCOPE));

        // Three messages with a limit of 2 give two items and an incomplete page; the next page
        // holds the last one and completes. Order is newest first.
        SyncResult page1 = connector.sync(request(null, 2));
        SyncResult page2 = connector.sync(request(page1.nextCursor(), 2));
        assertFalse(page1.complete());
        assertTrue(page2.complete());
        assertEquals(List.of("Library hours", "Fees due", "Enrollment opens"),
                List.of(page1.items().get(0).title(), page1.items().get(1).title(), page2.items().get(0).title()));

        // A message delivered and then deleted before the next sync must not appear, so history
        // yields only the one new message.
        google.deliver(mail("Exam timetable"));
        google.delete(google.deliver(mail("Sent by mistake")));
        SyncResult history = connector.sync(request(page2.nextCursor(), 2));
        assertEquals(List.of("Exam timetable"), history.items().stream().map(SourceItem::title).toList());
        assertNull(history.warningCode());

        // Once history expires, the old cursor cannot be read. The connector rebuilds from a full
        // listing and warns, returning 4 items: the first 3 plus "Exam timetable", with the
        // deleted message gone.
        google.expireHistory();
        SyncResult rebuilt = connector.sync(request(history.nextCursor(), 10));
        assertEquals("GMAIL_HISTORY_BASELINE_REBUILT", rebuilt.warningCode());
        assertEquals(4, rebuilt.items().size());

        // Content is opened from the oldest bootstrap item, long after later syncs.
        SourceItem oldest = page2.items().getFirst();
        ContentSource source = new ContentSource(oldest.stableSourceId(), oldest.title(), oldest.safeMetadataJson());
        // The listed file name is the subject plus ".eml".
        assertEquals("Enrollment opens.eml", connector.listContents(source, TIMEOUT).getFirst().fileName());
        try (InputStream raw = connector.openContent(source, "raw-message", TIMEOUT)) {
            assertArrayEquals(first, raw.readAllBytes());
        }
    }

    @Test
    void gmailRefusesRejectedTokensBadCursorsAndCancelledCalls() throws Exception {
        google.deliver(mail("Hello"));
        // The lambda supplies a token the server never issued, and the server's refusal surfaces
        // as GMAIL_PERMISSION_EXPIRED.
        assertEquals("GMAIL_PERMISSION_EXPIRED", assertThrows(ConnectorException.class,
                () -> gmail(() -> "not-issued").sync(request(null, 5))).safeCode());
        GmailConnector connector = gmail(provider(GmailConnector.REQUIRED_SCOPE));
        // The cursor has the gmail-v2: prefix, but the rest is not JSON.
        assertEquals("GMAIL_CURSOR_INVALID", assertThrows(ConnectorException.class,
                () -> connector.sync(request("gmail-v2:not json", 5))).safeCode());
        // After cancel, calls fail as CANCELLED until resume, and then the one delivered message
        // syncs normally.
        connector.cancel();
        assertEquals("CANCELLED", assertThrows(ConnectorException.class, () -> connector.sync(request(null, 5))).safeCode());
        connector.resume();
        assertEquals(1, connector.sync(request(null, 5)).items().size());
    }

    @Test
    void calendarKeepsOneOwnCalendarAndReconcilesReminders() throws Exception {
        Map<String, String> saved = new HashMap<>();
        // Keeps only the calendar id per connector id, which is all load() returns.
        GoogleCalendarConnector.BindingStore bindings = new GoogleCalendarConnector.BindingStore() {
            public Optional<String> load(String connectorId) { return Optional.ofNullable(saved.get(connectorId)); }
            public void save(String connectorId, String calendarId, String name, String scope) { saved.put(connectorId, calendarId); }
        };
        GoogleCalendarConnector connector = calendar(provider(GoogleCalendarConnector.REQUIRED_SCOPE), bindings);
        String calendarId = connector.ensureNorlaTorCalendar();
        // A second connector sharing the bindings gets the same id, and the server still holds
        // exactly one calendar.
        assertEquals(calendarId, calendar(provider(GoogleCalendarConnector.REQUIRED_SCOPE), bindings).ensureNorlaTorCalendar());
        assertEquals(1, google.calendarCount());

        Instant start = Instant.parse("2026-12-20T09:00:00Z");
        connector.upsertReminder("essay", "Essay draft", start, start.plusSeconds(3600));
        // Upserting the same key "essay" again updates the existing event, so the count stays at
        // 1.
        connector.upsertReminder("essay", "Essay final draft", start, start.plusSeconds(7200));
        assertEquals(1, google.eventCount(calendarId));

        GoogleCalendarConnector.Reminder quiz = new GoogleCalendarConnector.Reminder(
                "quiz", "Quiz 4", start, start.plusSeconds(1800), "task-quiz-4");
        // Reconciling to a list holding only the quiz leaves one event, so the essay event was
        // removed and the quiz event created.
        connector.reconcileReminders(List.of(quiz));
        assertEquals(1, google.eventCount(calendarId));
        assertEquals(Set.of(), connector.readCompletedTaskIds());

        // The test expects the quiz event's id to be the first 32 hex characters of the SHA-256 of
        // its key "quiz".
        String quizEvent = ConnectorSupport.sha256("quiz").substring(0, 32);
        // Prefixing the summary with a check mark marks the reminder done, and its task id is then
        // reported.
        google.event(calendarId, quizEvent).put("summary", "✅ Quiz 4");
        assertEquals(Set.of("task-quiz-4"), connector.readCompletedTaskIds());
    }

    @Test
    void calendarReportsRejectedTokensAndCancellation() throws Exception {
        // Rejected tokens surface as CALENDAR_PERMISSION_EXPIRED; these two tests need no binding
        // store.
        assertEquals("CALENDAR_PERMISSION_EXPIRED", assertThrows(ConnectorException.class,
                () -> calendar(() -> "not-issued", null).ensureNorlaTorCalendar()).safeCode());
        GoogleCalendarConnector connector = calendar(provider(GoogleCalendarConnector.REQUIRED_SCOPE), null);
        connector.cancel();
        assertEquals("CANCELLED", assertThrows(ConnectorException.class, connector::ensureNorlaTorCalendar).safeCode());
    }

    @Test
    void refreshTokenGrantIsMadeOnceAndUnknownTokensFail() throws Exception {
        // The second call returns the same token while the server counts one grant, so the
        // provider reuses its token.
        GoogleCredentialTokenProvider provider = provider(GmailConnector.REQUIRED_SCOPE);
        String token = provider.accessToken();
        assertEquals(token, provider.accessToken());
        assertEquals(1, google.grants());

        // A new provider has no reused token, so it must send the unregistered refresh token,
        // which the server refuses.
        store.put(refreshTarget, "1//revoked");
        ConnectorException refused = assertThrows(ConnectorException.class, () -> provider(null).accessToken());
        assertEquals("GOOGLE_OAUTH_REFRESH_REJECTED", refused.safeCode());
    }

    private GoogleCalendarConnector calendar(OAuthTokenProvider tokens, GoogleCalendarConnector.BindingStore bindings) {
        // UTC keeps reminder times fixed regardless of the machine's zone.
        return new GoogleCalendarConnector("calendar", tokens, bindings, ZoneId.of("UTC"),
                HttpClient.newHttpClient(), google.calendarBase());
    }
}
