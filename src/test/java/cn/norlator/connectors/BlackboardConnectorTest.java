/*
 * Runs BlackboardConnector against one shared site started before all the tests. The site holds an
 * account and two courses, one open with content and one closed and empty. The main test logs in,
 * syncs, checks each item's kind, metadata and content, and confirms that edited metadata is
 * refused. The other tests cover a rejected password and a background login that expires. Each
 * test uses its own profile directory.
 */
package cn.norlator.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.ConnectorContentPort.ContentSource;
import cn.norlator.core.student.ConnectorPort.ConnectorException;
import cn.norlator.core.student.ConnectorPort.PermissionState;
import cn.norlator.core.student.ConnectorPort.SourceItem;
import cn.norlator.core.student.ConnectorPort.SyncRequest;
import cn.norlator.core.student.ConnectorPort.SyncResult;
import cn.norlator.stubs.BlackboardStandIn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlackboardConnectorTest {
    /**
     * One generous timeout is shared by every sync, list and open call.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * The expected syllabus bytes, compared exactly with what openContent returns.
     */
    private static final byte[] SYLLABUS = "%PDF-1.4 syllabus".getBytes(StandardCharsets.UTF_8);
    /**
     * Static, so all tests share the same accounts and courses; it is built once in start() and
     * closed in stop().
     */
    private static BlackboardStandIn site;
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Each test resolves a differently named profile under this directory, so login state is not
     * carried between tests.
     */
    @TempDir Path profiles;

    @BeforeAll
    static void start() throws Exception {
        // The open course gets one announcement, grade, file and task. Together with the two
        // course items, that makes the 6 items the sync expects.
        site = new BlackboardStandIn();
        site.addAccount("jdoe", "s3cret-pass");
        BlackboardStandIn.Course course = site.addCourse("_101_1", "CSC 171 Intro to Computer Science", true);
        course.announcements().put("Midterm moved", "The midterm exam moves to March 14 in Hoyt Hall.");
        course.grades().put("Homework 1", "85 / 100");
        course.files().put("syllabus.pdf", SYLLABUS);
        course.tasks().add("Homework 3 due Friday");
        site.addCourse("_99_1", "HIS 101 World History", false);
    }

    @AfterAll
    static void stop() {
        site.close();
    }

    /**
     * All connectors point at the same origin and differ only in their profile directory.
     */
    private BlackboardConnector connector(String profile) {
        return new BlackboardConnector("blackboard", site.origin("learn.rochester.edu"), profiles.resolve(profile));
    }

    @Test
    void logsInWithStoredCredentialsCrawlsCoursesAndOpensContent() throws Exception {
        try (BlackboardConnector connector = connector("student")) {
            // The correct password must leave the connector AUTHENTICATED and GRANTED before any
            // sync.
            BlackboardConnector.LoginLaunchReceipt receipt = connector.openForUserLogin("jdoe".toCharArray(), "s3cret-pass".toCharArray());
            assertTrue(receipt.storedCredentialSubmitted());
            assertEquals(BlackboardConnector.LoginState.AUTHENTICATED, connector.loginState());
            assertEquals(PermissionState.GRANTED, connector.permissionState());

            // A limit of 50 exceeds the 6 items, so one batch returns everything and reports
            // complete.
            SyncResult result = connector.sync(new SyncRequest(null, 50, TIMEOUT, Instant.now()));
            assertTrue(result.complete());
            // The key is the id prefix before the first colon plus the title, for example
            // "blackboard:syllabus.pdf". toMap throws on a repeated key, so this also asserts that
            // no kind and title pair repeats.
            Map<String, SourceItem> byKind = result.items().stream().collect(Collectors.toMap(
                    item -> item.stableSourceId().substring(0, item.stableSourceId().indexOf(':')) + ":" + item.title(),
                    Function.identity()));
            // The expected file id below appends a path directly, which assumes the origin string
            // ends with a slash.
            String base = site.origin("learn.rochester.edu").toString();
            assertEquals("OPEN", metadata(byKind.get("blackboard-course:CSC 171 Intro to Computer Science")).path("courseStatus").asText());
            assertEquals("CLOSED", metadata(byKind.get("blackboard-course:HIS 101 World History")).path("courseStatus").asText());
            // Announcement and grade-page titles carry a fixed prefix ahead of the item's own
            // name, and the keys must match it exactly.
            SourceItem notice = byKind.get("blackboard-announcement:公告 · Midterm moved");
            SourceItem grades = byKind.get("blackboard-grade-page:可见成绩页 · CSC 171 Intro to Computer Science");
            SourceItem syllabus = byKind.get("blackboard:syllabus.pdf");
            SourceItem task = byKind.get("blackboard-page:Homework 3 due Friday");
            assertEquals(6, result.items().size());
            // Every item from the open course, not just the course item, carries the course's
            // remote id and title.
            for (SourceItem item : new SourceItem[] {notice, grades, syllabus, task}) {
                assertEquals("_101_1", metadata(item).path("courseRemoteId").asText());
                assertEquals("CSC 171 Intro to Computer Science", metadata(item).path("courseTitle").asText());
            }
            // A file's stable id is "blackboard:" followed by its absolute URL under bbcswebdav.
            assertEquals("blackboard:" + base + "bbcswebdav/courses/_101_1/syllabus.pdf", syllabus.stableSourceId());
            // Grade text is held inline in the metadata.
            assertTrue(metadata(grades).path("inlineVisibleText").asText().contains("85 / 100"));

            ContentSource noticeSource = source(notice);
            assertEquals("visible-page", connector.listContents(noticeSource, TIMEOUT).getFirst().contentId());
            // Announcement content is the title, a newline, and then the body.
            try (InputStream text = connector.openContent(noticeSource, "visible-page", TIMEOUT)) {
                assertEquals("Midterm moved\nThe midterm exam moves to March 14 in Hoyt Hall.",
                        new String(text.readAllBytes(), StandardCharsets.UTF_8));
            }
            ContentSource file = source(syllabus);
            assertEquals("application/pdf", connector.listContents(file, TIMEOUT).getFirst().mediaType());
            // The attachment content id returns the file's exact bytes.
            try (InputStream bytes = connector.openContent(file, "visible-attachment", TIMEOUT)) {
                assertArrayEquals(SYLLABUS, bytes.readAllBytes());
            }

            // Changing only inlineVisibleText after sync is enough for openContent to refuse the
            // source with BLACKBOARD_CONTENT_SOURCE_INVALID.
            ObjectNode edited = (ObjectNode) metadata(notice);
            edited.put("inlineVisibleText", "The midterm is cancelled.");
            assertEquals("BLACKBOARD_CONTENT_SOURCE_INVALID", assertThrows(ConnectorException.class, () -> connector.openContent(
                    new ContentSource(notice.stableSourceId(), notice.title(), edited.toString()), "visible-page", TIMEOUT)).safeCode());

            // A long grade page whose 20000-character cut ends at a space still opens.
            SourceItem longGrades = BlackboardConnector.visibleGradePageItem(URI.create(metadata(grades).path("url").asText()),
                    "Grades", "Homework 1 85 / 100 " + "note ".repeat(5000), Instant.now(), "_101_1", "CSC 171").orElseThrow();
            try (InputStream text = connector.openContent(source(longGrades), "visible-page", TIMEOUT)) {
                // Plain ASCII, so the byte count equals the character count; the test expects
                // 19999.
                assertEquals(19999, text.readAllBytes().length);
            }
        }
    }

    @Test
    void wrongPasswordEndsRejected() {
        try (BlackboardConnector connector = connector("rejected")) {
            // A wrong password is still submitted, and the state becomes CREDENTIAL_REJECTED, not
            // AUTHENTICATED.
            BlackboardConnector.LoginLaunchReceipt receipt = connector.openForUserLogin("jdoe".toCharArray(), "wrong".toCharArray());
            assertTrue(receipt.storedCredentialSubmitted());
            assertEquals(BlackboardConnector.LoginState.CREDENTIAL_REJECTED, connector.loginState());
            // After a rejected login, sync reports the session as expired.
            assertEquals("BLACKBOARD_SESSION_EXPIRED", assertThrows(ConnectorException.class,
                    () -> connector.sync(new SyncRequest(null, 50, TIMEOUT, Instant.now()))).safeCode());
        }
    }

    @Test
    void backgroundLoginWithoutAnOpenBrowserExpires() {
        BlackboardConnector connector = connector("background");
        // A background login reports that navigation did not complete, and it leaves the connector
        // EXPIRED with SESSION_EXPIRED.
        BlackboardConnector.LoginLaunchReceipt receipt = connector.openForBackgroundLogin("jdoe".toCharArray(), "s3cret-pass".toCharArray());
        assertFalse(receipt.navigationComplete());
        assertEquals(PermissionState.EXPIRED, connector.permissionState());
        assertEquals(BlackboardConnector.LoginState.SESSION_EXPIRED, connector.loginState());
    }

    private JsonNode metadata(SourceItem item) throws Exception {
        return json.readTree(item.safeMetadataJson());
    }

    /**
     * Copies the item's fields unchanged, which is the form openContent accepts.
     */
    private static ContentSource source(SourceItem item) {
        return new ContentSource(item.stableSourceId(), item.title(), item.safeMetadataJson());
    }
}
