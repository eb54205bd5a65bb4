/*
 * Serves every path through one synchronized handler, so requests are handled one at a time.
 * Sessions are random UUIDs held in memory, and a request counts as signed in only when its
 * BbRouter cookie names one of them. The sign-in form accepts a POST whose username and password
 * match an added account and whose domain is UR Active Directory, then sets the cookie and
 * redirects to the course list. Closed courses appear as cards without links and their pages
 * answer 404. Without a session, files under /bbcswebdav/ answer 403 instead of redirecting.
 */
package cn.norlator.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Blackboard Learn (Ultra) site behind the University of Rochester's sign-in, as
 * the connector's browser sees it: a course list of cards, each course's outline, announcements,
 * grades and files, all made from a small model a test gives. Without the session cookie every
 * page leads to the login page, whose Active Directory entry opens the form that sets it.
 */
public final class BlackboardStandIn extends HttpsStandIn {
    private static final String COOKIE = "BbRouter";
    private static final Pattern COURSE_PAGE = Pattern.compile("/ultra/courses/([^/]+)/(outline|announcements|grades)(/tasks/\\d+)?");
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Course> courses = new LinkedHashMap<>();

    /** A course of the model: its announcements (heading, text), grades (item, score), files and tasks. */
    public record Course(String id, String title, boolean open, Map<String, String> announcements,
                         Map<String, String> grades, Map<String, byte[]> files, List<String> tasks) {
        public Course(String id, String title, boolean open) {
            this(id, title, open, new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
        }
    }

    public BlackboardStandIn() throws Exception {
        super("127.0.0.1", 0);
        route("/", this::page);
        start();
    }

    public void addAccount(String username, String password) { passwords.put(username, password); }

    public synchronized Course addCourse(String id, String title, boolean open) {
        Course course = new Course(id, title, open);
        courses.put(id, course);
        return course;
    }

    private synchronized void page(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean session = hasSession(exchange);
        if (path.equals("/")) {
            redirect(exchange, session ? "/ultra/course" : "/webapps/login/");
        } else if (path.equals("/webapps/login/")) {
            html(exchange, "Blackboard Learn", "<a href=\"/webapps/login/ur-ad\">Login to Blackboard with UR/URMC Active Directory</a>");
        } else if (path.equals("/webapps/login/ur-ad")) {
            login(exchange);
        } else if (!session) {
            if (path.startsWith("/bbcswebdav/")) send(exchange, 403, "text/plain", new byte[0]);
            else redirect(exchange, "/webapps/login/");
        } else if (path.equals("/ultra/course")) {
            StringBuilder cards = new StringBuilder("<h1>Courses</h1>");
            for (Course course : courses.values()) {
                cards.append("<article data-course-id=\"").append(course.id()).append("\" class=\"course-card")
                        .append(course.open() ? "\">" : " inactive-link\">")
                        .append(course.open() ? "<a class=\"course-title\" href=\"/ultra/courses/" + course.id() + "/outline\">"
                                : "<a class=\"course-title\">").append(course.title()).append("</a>")
                        .append("<span>").append(course.open() ? "Open" : "Closed").append("</span></article>");
            }
            html(exchange, "Courses", cards.toString());
        } else if (path.startsWith("/bbcswebdav/courses/")) {
            String[] parts = path.split("/");
            Course course = courses.get(parts[3]);
            byte[] file = course == null ? null : course.files().get(parts[4]);
            if (file == null) send(exchange, 404, "text/plain", new byte[0]);
            else send(exchange, 200, "application/octet-stream", file);
        } else {
            coursePage(exchange, path);
        }
    }

    private void coursePage(HttpExchange exchange, String path) {
        Matcher matcher = COURSE_PAGE.matcher(path);
        Course course = matcher.matches() ? courses.get(matcher.group(1)) : null;
        if (course == null || !course.open()) {
            html(exchange, 404, "Not found", "<p>Not found</p>");
            return;
        }
        String base = "/ultra/courses/" + course.id() + "/";
        StringBuilder body = new StringBuilder();
        if (matcher.group(3) != null) {
            html(exchange, "Task | " + course.title(), "<p>Task details</p>");
        } else if (matcher.group(2).equals("outline")) {
            body.append("<h1 class=\"course-title\">").append(course.title()).append("</h1><ul>")
                    .append("<li><a href=\"").append(base).append("announcements\">Announcements</a></li>")
                    .append("<li><a href=\"").append(base).append("grades\">Grades</a></li>");
            for (String name : course.files().keySet()) {
                body.append("<li><a href=\"/bbcswebdav/courses/").append(course.id()).append('/').append(name)
                        .append("\">").append(name).append("</a></li>");
            }
            for (int index = 0; index < course.tasks().size(); index++) {
                body.append("<li><a href=\"").append(base).append("outline/tasks/").append(index + 1).append("\">")
                        .append(course.tasks().get(index)).append("</a></li>");
            }
            html(exchange, course.title() + " | Blackboard Learn", body.append("</ul>").toString());
        } else if (matcher.group(2).equals("announcements")) {
            body.append("<h1>Announcements</h1>");
            course.announcements().forEach((heading, text) ->
                    body.append("<article><h3>").append(heading).append("</h3><p>").append(text).append("</p></article>"));
            html(exchange, "Announcements | " + course.title(), body.toString());
        } else {
            body.append("<h1>Grades</h1><table>");
            course.grades().forEach((item, score) ->
                    body.append("<tr><td>").append(item).append("</td><td>").append(score).append("</td></tr>"));
            html(exchange, "Grades | " + course.title(), body.append("</table>").toString());
        }
    }

    private void login(HttpExchange exchange) throws Exception {
        String error = "";
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(body(exchange));
            String expected = passwords.get(form.getOrDefault("username", ""));
            if (expected != null && expected.equals(form.get("password")) && "UR Active Directory".equals(form.get("domain"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure; HttpOnly; SameSite=Lax");
                redirect(exchange, "/ultra/course");
                return;
            }
            error = "<p class=\"error\">Incorrect user ID or password.</p>";
        }
        html(exchange, "Sign in", error + "<form method=\"post\" action=\"/webapps/login/ur-ad\">"
                + "<input name=\"username\" autocomplete=\"username\">"
                + "<input type=\"password\" name=\"password\" autocomplete=\"current-password\">"
                + "<select name=\"domain\"><option>URMC Active Directory</option><option>UR Active Directory</option></select>"
                + "<button type=\"submit\">Sign in</button></form>");
    }

    private boolean hasSession(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith(COOKIE + "=") && sessions.contains(cookie.substring(COOKIE.length() + 1))) return true;
            }
        }
        return false;
    }

    private static void redirect(HttpExchange exchange, String path) {
        URI target = URI.create("https://" + exchange.getRequestHeaders().getFirst("Host") + path);
        exchange.getResponseHeaders().set("Location", target.toString());
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private static void html(HttpExchange exchange, String title, String body) {
        html(exchange, 200, title, body);
    }

    private static void html(HttpExchange exchange, int status, String title, String body) {
        send(exchange, status, "text/html; charset=utf-8", ("<!doctype html><html><head><title>" + title
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
