/*
 * Keeps reminder events in one calendar that the connector creates itself, and records that
 * calendar's id through a BindingStore, using the Google Calendar v3 REST API over one HttpClient.
 * ensureNorlaTorCalendar finds the calendar id in memory, then in the store, and otherwise creates
 * the calendar; upsert, read and reconcile all call it first. A write tries PUT on an event id
 * derived from the reminder key and falls back to POST on 404. Reconcile upserts each wanted
 * reminder, then deletes the listed managed events that are not in that set. Every request goes
 * through call, which shares the volatile cancelled flag and the in-flight future with cancel.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Manages one NorlaTor-created calendar and reminder events in it. */
public final class GoogleCalendarConnector implements ConnectorPort {
  /**
   * The text after the final '/' is what ensureNorlaTorCalendar saves as the binding's scope name.
   */
  public static final String REQUIRED_SCOPE =
      "https://www.googleapis.com/auth/calendar.app.created";
  private final String id;
  private final OAuthTokenProvider tokens;
  private final BindingStore bindings;
  private final HttpClient http;
  private final URI apiBase;
  private final ObjectMapper json = new ObjectMapper();
  /**
   * Set by cancel and cleared only by resume; call checks it before and after each request, so
   * while it is set every API method fails with CANCELLED.
   */
  private volatile boolean cancelled;
  /**
   * Cached after the first successful ensureNorlaTorCalendar and reset to null when saving the
   * binding fails, so the next call loads or creates the calendar again.
   */
  private volatile String calendarId;
  private final ZoneId timeZone;
  /**
   * Holds the future that call is waiting on, so cancel can abort it; call clears it with
   * compareAndSet, which leaves a newer request's future in place.
   */
  private final AtomicReference<CompletableFuture<HttpResponse<String>>> inFlight =
      new AtomicReference<>();

  public GoogleCalendarConnector(String id, OAuthTokenProvider tokens) {
    this(id, tokens, BindingStore.NONE, ZoneId.systemDefault());
  }

  public GoogleCalendarConnector(String id, OAuthTokenProvider tokens, BindingStore bindings) {
    this(id, tokens, bindings, ZoneId.systemDefault());
  }

  public GoogleCalendarConnector(
      String id, OAuthTokenProvider tokens, BindingStore bindings, ZoneId timeZone) {
    this(
        id,
        tokens,
        bindings,
        timeZone,
        HttpClient.newHttpClient(),
        URI.create("https://www.googleapis.com/calendar/v3/"));
  }

  /**
   * A null store falls back to NONE, which persists nothing, and a null zone falls back to the
   * system default, but http and apiBase must not be null.
   */
  GoogleCalendarConnector(
      String id,
      OAuthTokenProvider tokens,
      BindingStore bindings,
      ZoneId timeZone,
      HttpClient http,
      URI apiBase) {
    this.id = id;
    this.tokens = tokens;
    this.bindings = bindings == null ? BindingStore.NONE : bindings;
    this.timeZone = timeZone == null ? ZoneId.systemDefault() : timeZone;
    this.http = Objects.requireNonNull(http, "http");
    this.apiBase = normalizedApiBase(apiBase);
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public Kind kind() {
    return Kind.GOOGLE_CALENDAR;
  }

  @Override
  public EnumSet<Capability> capabilities() {
    return EnumSet.of(Capability.APP_CREATED_CALENDAR);
  }

  @Override
  public PermissionState permissionState() {
    return PermissionState.GRANTED;
  }

  @Override
  public SyncResult sync(SyncRequest request) {
    return cancelled
        ? new SyncResult(null, List.of(), true, "CONNECTOR_CANCELLED")
        : new SyncResult(null, List.of(), true, null);
  }

  @Override
  public void resume() {
    cancelled = false;
  }

  /**
   * Synchronized so two threads cannot both create a calendar, and a blank cached or stored id
   * counts as absent; store read failures carry the flag set to true, while a create response
   * without an id carries it set to false.
   */
  public synchronized String ensureNorlaTorCalendar() throws ConnectorException {
    if (calendarId != null && !calendarId.isBlank()) {
      return calendarId;
    }
    try {
      calendarId = bindings.load(id).orElse(null);
    } catch (Exception e) {
      throw new ConnectorException("CALENDAR_BINDING_READ_FAILED", true, e);
    }
    if (calendarId != null && !calendarId.isBlank()) {
      return calendarId;
    }
    ObjectNode body = json.createObjectNode();
    body.put("summary", "NorlaTor");
    body.put("timeZone", timeZone.getId());
    JsonNode response = call("POST", api("calendars"), body);
    // A missing id field gives an empty string, which the blank check turns into
    // CALENDAR_CREATE_FAILED.
    calendarId = response.path("id").asText();
    if (calendarId.isBlank()) {
      throw new ConnectorException("CALENDAR_CREATE_FAILED", false);
    }
    try {
      bindings.save(id, calendarId, "NorlaTor", REQUIRED_SCOPE.substring(REQUIRED_SCOPE.lastIndexOf('/') + 1));
    } catch (Exception e) {
      // An id whose binding is not saved is not kept, so no event lands in a calendar that a
      // restart would lose.
      calendarId = null;
      throw new ConnectorException("CALENDAR_BINDING_WRITE_FAILED", true, e);
    }
    return calendarId;
  }

  public void upsertReminder(String idempotencyKey, String title, Instant start, Instant end)
      throws ConnectorException {
    upsertReminder(new Reminder(idempotencyKey, title, start, end));
  }

  /**
   * The event id is a hash of the idempotency key, so one key always maps to the same event and a
   * repeat upsert overwrites it instead of adding a duplicate.
   */
  private void upsertReminder(Reminder reminder) throws ConnectorException {
    String calendar = ensureNorlaTorCalendar();
    String eventId = googleEventId(reminder.idempotencyKey());
    ObjectNode body = json.createObjectNode();
    body.put("id", eventId);
    body.put("summary", reminder.title());
    // The completion hint is added only when the reminder links a task, matching the extra private
    // property set below.
    String completionHelp =
        reminder.completionTaskId().isBlank()
            ? ""
            : " 手机 Calendar 可把标题开头改为 ✅；下次同步会完成该学习任务。";
    body.put(
        "description",
        "由学业助手创建；只管理 NorlaTor 独立日历。结束时间："
            + reminder.end()
            + "。"
            + completionHelp
            + (reminder.details().isBlank() ? "" : "\n\n" + reminder.details()));
    body.putObject("start").put("dateTime", reminder.start().toString());
    body.putObject("end").put("dateTime", reminder.end().toString());
    ObjectNode privateProperties = body.putObject("extendedProperties").putObject("private");
    // norlaTorManaged is the marker that listManagedEvents filters on, so events without it are
    // never completed or deleted by this class.
    privateProperties.put("norlaTorManaged", "true").put("norlaTorKey", eventId);
    if (!reminder.completionTaskId().isBlank()) {
      privateProperties.put("norlaTorCompletionTask", reminder.completionTaskId());
    }
    ObjectNode reminders = body.putObject("reminders");
    reminders.put("useDefault", false);
    // useDefault false makes only these overrides apply, starting with a popup at the start time
    // (0 minutes).
    reminders.putArray("overrides").addObject().put("method", "popup").put("minutes", 0);
    // Second popup 23.5 hours before the start.
    reminders.withArray("overrides").addObject().put("method", "popup").put("minutes", 23 * 60 + 30);
    String events = "calendars/" + pathSegment(calendar) + "/events";
    // PUT updates an existing event. On 404, POST creates the event with the same id, and if
    // another writer created it first (409), the PUT is sent again. Any other error code
    // propagates.
    try {
      call("PUT", api(events + "/" + eventId), body);
    } catch (ConnectorException missing) {
      if (!"CALENDAR_HTTP_404".equals(missing.safeCode())) {
        throw missing;
      }
      try {
        call("POST", api(events), body);
      } catch (ConnectorException collision) {
        if (!"CALENDAR_HTTP_409".equals(collision.safeCode())) {
          throw collision;
        }
        call("PUT", api(events + "/" + eventId), body);
      }
    }
  }

  /** Reads task ids of managed events whose title was marked complete by a prefix. */
  public Set<String> readCompletedTaskIds() throws ConnectorException {
    // The set keeps a task id once even when several events carry it, and an immutable copy is
    // returned.
    LinkedHashSet<String> completed = new LinkedHashSet<>();
    for (JsonNode event : listManagedEvents(ensureNorlaTorCalendar())) {
      String summary = event.path("summary").asText("").strip();
      if (!(summary.startsWith("✅") || summary.startsWith("[完成]")
          || summary.startsWith("【完成】"))) {
        continue;
      }
      String taskId =
          event.path("extendedProperties")
              .path("private")
              .path("norlaTorCompletionTask")
              .asText("")
              .strip();
      // Ids that fail the same pattern Reminder enforces are skipped, including the empty string
      // from events without a completion task.
      if (taskId.matches("[A-Za-z0-9:_-]{1,240}")) {
        completed.add(taskId);
      }
    }
    return Set.copyOf(completed);
  }

  /** Reconciles the entire NorlaTor-managed calendar in one pass. */
  public void reconcileReminders(List<Reminder> reminders) throws ConnectorException {
    // A null list counts as empty, so the pass then deletes every managed event. Duplicates are
    // detected while looping, so reminders upserted before the duplicate have already been sent
    // when the exception is thrown.
    List<Reminder> desired = reminders == null ? List.of() : List.copyOf(reminders);
    LinkedHashSet<String> desiredEventIds = new LinkedHashSet<>();
    for (Reminder reminder : desired) {
      String eventId = googleEventId(reminder.idempotencyKey());
      if (!desiredEventIds.add(eventId)) {
        throw new IllegalArgumentException("duplicate calendar reminder key");
      }
      upsertReminder(reminder);
    }

    // Listing runs after all upserts so that the events just written appear with their hashed ids
    // and are kept.
    String calendar = ensureNorlaTorCalendar();
    String events = "calendars/" + pathSegment(calendar) + "/events";
    for (JsonNode event : listManagedEvents(calendar)) {
      String eventId = event.path("id").asText("").strip();
      if (!eventId.isBlank() && !desiredEventIds.contains(eventId)) {
        try {
          // A 404 means the event is already gone and is ignored, so a repeated reconcile does not
          // fail on it.
          call("DELETE", api(events + "/" + pathSegment(eventId) + "?sendUpdates=none"), null);
        } catch (ConnectorException missing) {
          if (!"CALENDAR_HTTP_404".equals(missing.safeCode())) {
            throw missing;
          }
        }
      }
    }
  }

  /**
   * Follows nextPageToken for at most 20 pages of 2500 events (50,000 events). If the 20th page
   * still has a token, it throws instead of returning a partial list, so reconcile deletes nothing
   * when the data is incomplete.
   */
  private List<JsonNode> listManagedEvents(String calendar) throws ConnectorException {
    ArrayList<JsonNode> result = new ArrayList<>();
    String events = "calendars/" + pathSegment(calendar) + "/events";
    String pageToken = "";
    for (int page = 0; page < 20; page++) {
      String query =
          "?maxResults=2500&privateExtendedProperty=" + pathSegment("norlaTorManaged=true");
      if (!pageToken.isBlank()) {
        query += "&pageToken=" + pathSegment(pageToken);
      }
      JsonNode listed = call("GET", api(events + query), null);
      // The server-side property filter is rechecked per event so only events carrying
      // norlaTorManaged=true are ever returned for completion or deletion.
      for (JsonNode event : listed.path("items")) {
        boolean managed =
            "true".equals(
                event
                    .path("extendedProperties")
                    .path("private")
                    .path("norlaTorManaged")
                    .asText(""));
        if (managed) {
          result.add(event);
        }
      }
      pageToken = listed.path("nextPageToken").asText("").strip();
      if (pageToken.isBlank()) {
        return List.copyOf(result);
      }
    }
    throw new ConnectorException("CALENDAR_RECONCILE_PAGE_LIMIT", false);
  }

  /**
   * Returns the parsed JSON body, or an empty object for an empty body. 401/403 become
   * CALENDAR_PERMISSION_EXPIRED, and any other non-2xx becomes CALENDAR_HTTP_<status>, with the
   * flag true only from 500 up (e.g. 503). Token, transport, timeout and parse failures become
   * CALENDAR_REQUEST_FAILED, or CANCELLED if cancel ran.
   */
  private JsonNode call(String method, URI uri, JsonNode body) throws ConnectorException {
    if (cancelled) {
      throw new ConnectorException("CANCELLED", true);
    }
    try {
      var builder =
          HttpRequest.newBuilder(uri)
              .timeout(Duration.ofSeconds(30))
              .header("Authorization", "Bearer " + tokens.accessToken());
      HttpRequest.BodyPublisher publisher =
          body == null
              ? HttpRequest.BodyPublishers.noBody()
              : HttpRequest.BodyPublishers.ofString(body.toString());
      if (body != null) {
        builder.header("Content-Type", "application/json");
      }
      HttpRequest request = builder.method(method, publisher).build();
      CompletableFuture<HttpResponse<String>> future =
          http.sendAsync(request, HttpResponse.BodyHandlers.ofString());
      inFlight.set(future);
      HttpResponse<String> response;
      try {
        response = future.get(30, TimeUnit.SECONDS);
      } finally {
        inFlight.compareAndSet(future, null);
      }
      // Checked again because cancel may have run while the response was arriving.
      if (cancelled) {
        throw new ConnectorException("CANCELLED", true);
      }
      if (response.statusCode() == 401 || response.statusCode() == 403) {
        throw new ConnectorException("CALENDAR_PERMISSION_EXPIRED", false);
      }
      if (response.statusCode() / 100 != 2) {
        throw new ConnectorException(
            "CALENDAR_HTTP_" + response.statusCode(), response.statusCode() >= 500);
      }
      return response.body() == null || response.body().isBlank()
          ? json.createObjectNode()
          : json.readTree(response.body());
    } catch (ConnectorException e) {
      // Coded failures are rethrown unchanged so the generic handler below does not rewrap them.
      throw e;
    } catch (Exception e) {
      if (cancelled) {
        throw new ConnectorException("CANCELLED", true, e);
      }
      throw new ConnectorException("CALENDAR_REQUEST_FAILED", true, e);
    }
  }

  /**
   * Keeps the first 32 characters of the ConnectorSupport SHA-256 result, so equal keys always
   * give equal event ids.
   */
  private static String googleEventId(String key) {
    return ConnectorSupport.sha256(key).substring(0, 32);
  }

  private static String pathSegment(String value) {
    // URLEncoder uses form encoding, where a space becomes '+', so the replacement makes "a b"
    // come out as "a%20b", which is valid in a path or query.
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private URI api(String relative) {
    return apiBase.resolve(relative);
  }

  /**
   * Adds a trailing slash because URI.resolve replaces the last segment of a base without one:
   * "calendars" resolved against .../v3 gives .../calendars, not .../v3/calendars.
   */
  private static URI normalizedApiBase(URI value) {
    URI base = Objects.requireNonNull(value, "apiBase");
    String text = base.toString();
    return URI.create(text.endsWith("/") ? text : text + "/");
  }

  /**
   * The key names the event across runs, and a non-blank completionTaskId links the event to a
   * task that readCompletedTaskIds can report.
   */
  public record Reminder(
      String idempotencyKey,
      String title,
      Instant start,
      Instant end,
      String completionTaskId,
      String details) {
    public Reminder(String idempotencyKey, String title, Instant start, Instant end) {
      this(idempotencyKey, title, start, end, "", "");
    }

    public Reminder(
        String idempotencyKey,
        String title,
        Instant start,
        Instant end,
        String completionTaskId) {
      this(idempotencyKey, title, start, end, completionTaskId, "");
    }

    /**
     * Requires a non-blank key and title and an end strictly after the start. A null optional
     * field becomes empty, and both optional fields are stripped before the pattern and
     * 3000-character checks.
     */
    public Reminder {
      if (idempotencyKey == null
          || idempotencyKey.isBlank()
          || title == null
          || title.isBlank()
          || start == null
          || end == null
          || !end.isAfter(start)) {
        throw new IllegalArgumentException("calendar reminder is invalid");
      }
      completionTaskId = completionTaskId == null ? "" : completionTaskId.strip();
      details = details == null ? "" : details.strip();
      if (!completionTaskId.isBlank()
          && !completionTaskId.matches("[A-Za-z0-9:_-]{1,240}")) {
        throw new IllegalArgumentException("calendar completion task id is invalid");
      }
      if (details.length() > 3000) {
        throw new IllegalArgumentException("calendar reminder details are too long");
      }
    }
  }

  /**
   * Setting the flag first makes later calls fail their cancelled check, and cancelling the stored
   * future makes a waiting get throw, which call reports as CANCELLED.
   */
  public void cancel() {
    cancelled = true;
    CompletableFuture<HttpResponse<String>> active = inFlight.getAndSet(null);
    if (active != null) {
      active.cancel(true);
    }
    try {
      // Closing the provider drops its cached token.
      tokens.close();
    } catch (Exception ignored) {
      // cancellation is best-effort
    }
  }

  public void close() {
    cancel();
  }

  /**
   * Maps a connector id to its calendar id so a restart reuses the same calendar; with NONE, each
   * new connector instance creates a fresh one.
   */
  public interface BindingStore {
    BindingStore NONE =
        new BindingStore() {
          public Optional<String> load(String connectorId) {
            return Optional.empty();
          }

          public void save(String connectorId, String calendarId, String name, String scope) {}
        };

    Optional<String> load(String connectorId) throws Exception;

    void save(String connectorId, String calendarId, String name, String scopeName) throws Exception;
  }
}
