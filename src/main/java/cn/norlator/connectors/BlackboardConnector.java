/*
 * Connects to a Blackboard Learn site by driving an installed Chromium-family browser through
 * Playwright with a dedicated persistent profile. When configured it fills stored credentials on
 * allowed hosts, then crawls same-origin pages in a hidden background target. The crawl turns
 * visible courses, grade pages, announcements, deadline-style links and attachments into source
 * items. A login call must first create the browser context, because sync and attachment downloads
 * both need it; close and cancel tear it down and set the cancelled flag, which resume or a later
 * successful login clears. Login progress lives in the volatile loginState and permission fields.
 * Grade and announcement items carry their text inline in metadata and are rechecked against their
 * stable ID and hash when opened, while attachments are fetched over HttpClient with the browser's
 * cookies.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorContentPort;
import cn.norlator.core.student.ConnectorPort;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.CDPSession;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.options.AriaRole;
import com.microsoft.playwright.options.SelectOption;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class BlackboardConnector implements ConnectorPort, ConnectorContentPort {
    /**
     * Passed to Playwright set to "1" by playwrightEnvironment, so Playwright skips downloading
     * browsers and launchContext relies on browsers already installed or named by channel.
     */
    static final String PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD = "PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD";
    /**
     * Selector for the entry link or button that attemptStoredLogin clicks on the configured host
     * when no username or password field is visible yet; assigned in the static block.
     */
    static final String ROCHESTER_LOGIN_ENTRY_SELECTOR;
    /**
     * Captures the first path segment after "/ultra/course/" or "/ultra/courses/" as a course ID.
     * The bare catalog path "/ultra/course" has no segment and so never matches.
     */
    private static final Pattern ULTRA_COURSE;
    /**
     * A course ID must be 1 to 160 letters, digits, '.', '_', ':' or '-'; IDs failing this are
     * dropped rather than cleaned, e.g. "_123_1" passes while "a b" (after decoding a '+') fails.
     */
    private static final Pattern SAFE_COURSE_ID;
    /**
     * A grade page is kept only if its text holds a score such as "87.5 / 100" or "12 out of 15":
     * up to five integer digits and up to three decimals on each side.
     */
    private static final Pattern VISIBLE_GRADE_SCORE;
    /**
     * Caps on inline text: 20000 characters for a grade page, 4000 per announcement, and at most
     * 12 announcements per page; inlineVisibleContent rejects stored text over the same caps.
     */
    private static final int MAX_VISIBLE_GRADE_TEXT;
    private static final int MAX_VISIBLE_ANNOUNCEMENT_TEXT;
    private static final int MAX_VISIBLE_ANNOUNCEMENTS;
    /**
     * Extensions that mark a URL as an attachment when it ends with one or has one directly before
     * a '?'.
     */
    private static final Set<String> ATTACHMENT_SUFFIXES;
    private final String id;
    private final URI learnBase;
    /**
     * Persistent browser user-data directory, stored absolute and normalized; it is created on
     * first visible launch and its existence alone makes hasReusableBrowserProfile true.
     */
    private final Path dedicatedProfile;
    /**
     * Set only at the end of a successful launch in openForLogin and cleared by close or a failed
     * launch; null means there is no session. sync and openContent copy context into a local once
     * so a concurrent close cannot swap it mid-call.
     */
    private volatile Playwright playwright;
    private volatile BrowserContext context;
    private volatile ConnectorPort.PermissionState permission = ConnectorPort.PermissionState.NOT_CONFIGURED;
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Redirects are never followed, so openContent sees each 3xx itself and refuses it instead of
     * sending the copied cookies on to another URL.
     */
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * The pending attachment request, kept so cancel and close can abort it from another thread;
     * openContent clears it again once the response or a failure arrives.
     */
    private final AtomicReference<CompletableFuture<?>> inFlight = new AtomicReference<>();
    /**
     * The stream most recently returned by openContent; close closes it, and the stream's own
     * close clears this slot only if it still holds that same stream.
     */
    private final AtomicReference<InputStream> activeContent = new AtomicReference<>();
    /**
     * Set by close, cancel and a failed launch; sync checks it before starting and before every
     * page. resume and each login attempt clear it.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Starts as SESSION_EXPIRED so a connector that never logged in reports an expired session.
     */
    private volatile LoginState loginState = LoginState.SESSION_EXPIRED;
    /**
     * Null until markAuthenticated first runs.
     */
    private volatile Instant lastAuthenticatedAt;
    /**
     * Browser label reported in receipts; starts as a fixed default label and is replaced with the
     * name of the candidate that actually launched.
     */
    private String activeBrowserName = "\u4e13\u7528\u6d4f\u89c8\u5668";
    /**
     * Null when built through the public constructor, which makes openForLogin use launchContext;
     * otherwise this launcher creates the context.
     */
    private final BrowserLauncher browserLauncher;

    public BlackboardConnector(String id, URI learnBase, Path dedicatedProfile) {
        this(id, learnBase, dedicatedProfile, null);
    }

    /**
     * Rejects any base URL whose scheme is not https, so every later same-origin check compares
     * against an https origin.
     */
    BlackboardConnector(String id, URI learnBase, Path dedicatedProfile, BrowserLauncher browserLauncher) {
        if (!"https".equalsIgnoreCase(learnBase.getScheme())) {
            throw new IllegalArgumentException("Blackboard must use HTTPS");
        }
        this.id = id;
        this.learnBase = learnBase;
        this.dedicatedProfile = dedicatedProfile.toAbsolutePath().normalize();
        this.browserLauncher = browserLauncher;
    }

    public boolean configuredFor(URI base) {
        return this.learnBase.normalize().toString().replaceAll("/+$", "").equals(base.normalize().toString().replaceAll("/+$", ""));
    }

    /**
     * True when a live context exists or when the profile directory is on disk, even if no login
     * ever succeeded in it.
     */
    public synchronized boolean hasReusableBrowserProfile() {
        return this.context != null || Files.isDirectory(this.dedicatedProfile);
    }

    public String id() {
        return this.id;
    }

    public ConnectorPort.Kind kind() {
        return ConnectorPort.Kind.BLACKBOARD;
    }

    public EnumSet<ConnectorPort.Capability> capabilities() {
        return EnumSet.of(ConnectorPort.Capability.METADATA, ConnectorPort.Capability.BODY, ConnectorPort.Capability.COURSE_ATTACHMENT_AUTO);
    }

    public ConnectorPort.PermissionState permissionState() {
        return this.permission;
    }

    /**
     * Passes empty credentials, so attemptStoredLogin returns false at once and the user signs in
     * by hand.
     */
    public synchronized LoginLaunchReceipt openForUserLogin() {
        return this.openForUserLogin(new char[0], new char[0]);
    }

    public synchronized LoginLaunchReceipt openForUserLogin(char[] username, char[] password) {
        return openForLogin(username, password, true);
    }

    /**
     * True when at least one page of the context is still open; a context whose browser went away
     * throws from pages(), which is read as no open browser.
     */
    public synchronized boolean hasOpenBrowser() {
        if (this.context == null) {
            return false;
        }
        try {
            return this.context.pages().stream().anyMatch(page -> !page.isClosed());
        }
        catch (RuntimeException disconnected) {
            return false;
        }
    }

    /**
     * Never launches a browser: with no open window it records an expired session and returns a
     * receipt whose blank host the receipt turns into its default label. With a window it runs the
     * same reuse path as a visible login, without raising the window.
     */
    public synchronized LoginLaunchReceipt openForBackgroundLogin(char[] username, char[] password) {
        if (!this.hasOpenBrowser()) {
            this.permission = ConnectorPort.PermissionState.EXPIRED;
            this.loginState = LoginState.SESSION_EXPIRED;
            return new LoginLaunchReceipt(this.activeBrowserName, "", false, false);
        }
        return openForLogin(username, password, false);
    }

    /**
     * Reuses the first open page of an existing context if there is one, checking for about 700 ms
     * whether it already sits on the site. Otherwise, for visible calls only, it closes
     * everything, launches a fresh persistent context, navigates to the base URL, and tries a
     * stored login unless the profile's cookies already land on the site. It then waits up to 20
     * seconds for the result. Fields are published only after the whole sequence succeeds.
     */
    private LoginLaunchReceipt openForLogin(char[] username, char[] password, boolean visible) {
        List<Page> pages;
        Page existing;
        if (this.context != null) {
            try {
                pages = this.context.pages();
            }
            catch (RuntimeException disconnected) {
                pages = List.of();
            }
            existing = pages.stream().filter(page -> !page.isClosed()).findFirst().orElse(null);
            if (existing != null) {
                // Clears an earlier cancel so sync can run again on the reused window.
                this.cancelled.set(false);
                if (visible) {
                    existing.bringToFront();
                }
                // With a 700 ms window and 350 ms polls, the page gets at most about three checks;
                // an existing page stuck on a login host leaves permission at AUTHORIZING.
                LoginState state = awaitAuthentication(existing, Duration.ofMillis(700L));
                if (state == LoginState.AUTHENTICATED) {
                    markAuthenticated(LoginState.SESSION_REUSED);
                } else {
                    this.loginState = state;
                    this.permission = ConnectorPort.PermissionState.AUTHORIZING;
                }
                // navigationComplete is true here because no new navigation was started.
                return new LoginLaunchReceipt(this.activeBrowserName, BlackboardConnector.safeVisibleHost(existing.url()), true, false);
            }
        }
        // Background callers stop here when no open page exists, so they never start a browser.
        if (!visible) {
            return new LoginLaunchReceipt(this.activeBrowserName, "", false, false);
        }
        // Closing first discards any stale context or Playwright instance; close also sets
        // cancelled, which the next line resets.
        this.close();
        this.cancelled.set(false);
        this.permission = ConnectorPort.PermissionState.AUTHORIZING;
        this.loginState = LoginState.STARTING;
        Playwright created = null;
        BrowserContext launched = null;
        try {
            Files.createDirectories(this.dedicatedProfile);
            created = Playwright.create(new Playwright.CreateOptions().setEnv(BlackboardConnector.playwrightEnvironment()));
            // An injected launcher receives the profile path directly; launchContext reads the
            // profile from the field itself.
            LaunchResult launchedContext = this.browserLauncher == null ? this.launchContext(created, visible) : this.browserLauncher.launch(created, this.dedicatedProfile, visible);
            this.activeBrowserName = launchedContext.browserName();
            launched = launchedContext.context();
            // A persistent context normally opens with one blank page, which is reused instead of
            // opening a second window.
            Page page = launched.pages().isEmpty() ? launched.newPage() : launched.pages().getFirst();
            RuntimeException navigationFailure = null;
            // A navigation timeout or error is recorded, not thrown, because the browser may still
            // show a usable login page; it only decides navigationComplete and becomes the cause
            // if the page shows no host at all.
            try {
                page.navigate(this.learnBase.toString(), new Page.NavigateOptions().setTimeout(60000.0));
            }
            catch (RuntimeException failure) {
                navigationFailure = failure;
            }
            if (visible) {
                page.bringToFront();
            }
            String visibleHost = BlackboardConnector.safeVisibleHost(page.url());
            // safeVisibleHost is blank for about:blank, non-https or unparsable URLs, meaning
            // nothing usable is on screen, so the launch is treated as failed.
            if (visibleHost.isBlank()) {
                throw new IllegalStateException("BLACKBOARD_PAGE_NOT_VISIBLE", navigationFailure);
            }
            // If the profile's cookies already brought the page to the base origin on a non-login
            // URL, the session is reused and no credentials are typed.
            boolean reusedSession = this.sameOrigin(page.url()) && !BlackboardConnector.looksLikeLogin(page.url());
            boolean credentialSubmitted = reusedSession ? false : this.attemptStoredLogin(page, username, password, Duration.ofSeconds(15L));
            if (reusedSession) {
                this.markAuthenticated(LoginState.SESSION_REUSED);
            } else if (credentialSubmitted) {
                this.loginState = LoginState.CREDENTIAL_SUBMITTED;
            }
            // Waits for the user, or the submitted form, to land back on the site; a second-factor
            // page returns DUO_REQUIRED at once, and a timeout yields CREDENTIAL_REJECTED only
            // when credentials were submitted above.
            LoginState state = this.awaitAuthentication(page, Duration.ofSeconds(20L));
            if (state == LoginState.AUTHENTICATED) {
                this.markAuthenticated(reusedSession ? LoginState.SESSION_REUSED : LoginState.AUTHENTICATED);
            } else {
                this.loginState = state;
            }
            // The fields are assigned only here, after every step succeeded, so the catch block
            // never has to undo a published context.
            this.playwright = created;
            this.context = launched;
            this.cancelled.set(false);
            return new LoginLaunchReceipt(launchedContext.browserName(), visibleHost, navigationFailure == null, credentialSubmitted);
        }
        catch (Exception failure) {
            try {
                if (launched != null) {
                    launched.close();
                }
            }
            catch (Exception ignored) {
            }
            try {
                if (created != null) {
                    created.close();
                }
            }
            catch (Exception ignored) {
            }
            this.context = null;
            this.playwright = null;
            this.cancelled.set(true);
            this.permission = ConnectorPort.PermissionState.ERROR;
            if (failure instanceof IllegalStateException illegalState
                    && illegalState.getMessage() != null && illegalState.getMessage().startsWith("BLACKBOARD_")) {
                throw illegalState;
            }
            throw new IllegalStateException("BLACKBOARD_VISIBLE_BROWSER_START_FAILED", failure);
        }
    }

    /**
     * Tries each browser candidate in order and returns the first persistent context that
     * launches, paired with that candidate's name. If none launches, it throws with the first
     * launch error as cause.
     */
    private LaunchResult launchContext(Playwright activePlaywright, boolean visible) {
        RuntimeException firstFailure = null;
        for (BrowserCandidate candidate : BlackboardConnector.browserCandidates(System.getenv(), System.getProperty("norlator.blackboard.browserExecutable", ""))) {
            // Executable candidates whose file is missing are skipped without counting as a
            // failure; channel candidates have no path and are always tried.
            if (candidate.executablePath() != null && !Files.isRegularFile(candidate.executablePath())) continue;
            try {
                // The window is always headed; the visible flag only picks a maximized or
                // minimized start argument.
                BrowserType.LaunchPersistentContextOptions options = new BrowserType.LaunchPersistentContextOptions().setHeadless(false).setArgs(visible ? List.of("--start-maximized") : List.of("--start-minimized"));
                if (candidate.executablePath() != null) {
                    options.setExecutablePath(candidate.executablePath());
                } else {
                    options.setChannel(candidate.channel());
                }
                return new LaunchResult(activePlaywright.chromium().launchPersistentContext(this.dedicatedProfile, options), candidate.browserName());
            }
            catch (RuntimeException exception) {
                // Only the first launch error is kept, so the reported cause is the most preferred
                // browser's failure.
                if (firstFailure != null) continue;
                firstFailure = exception;
            }
        }
        throw new IllegalStateException("BLACKBOARD_VISIBLE_BROWSER_NOT_FOUND", firstFailure);
    }

    public LoginState loginState() {
        return this.loginState;
    }

    public Instant lastAuthenticatedAt() {
        return this.lastAuthenticatedAt;
    }

    /**
     * The one place that grants permission and stamps lastAuthenticatedAt; the given state is kept
     * so a reused session stays distinguishable from a fresh login.
     */
    private void markAuthenticated(LoginState state) {
        this.loginState = state;
        this.permission = ConnectorPort.PermissionState.GRANTED;
        this.lastAuthenticatedAt = Instant.now();
    }

    /**
     * Polls the page URL every 350 ms until the deadline, checking the second-factor host before
     * the site origin so a challenge is reported even while a login flow is pending. Reaching the
     * base origin on a URL without login-like words means authenticated. On timeout the result
     * depends on loginState: CREDENTIAL_SUBMITTED becomes CREDENTIAL_REJECTED, any other state
     * becomes SESSION_EXPIRED.
     */
    private LoginState awaitAuthentication(Page page, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < deadline) {
            String url = page.url();
            if (BlackboardConnector.isDuoChallenge(url)) {
                return LoginState.DUO_REQUIRED;
            }
            if (this.sameOrigin(url) && !BlackboardConnector.looksLikeLogin(url)) {
                return LoginState.AUTHENTICATED;
            }
            page.waitForTimeout(350.0);
        }
        return this.loginState == LoginState.CREDENTIAL_SUBMITTED ? LoginState.CREDENTIAL_REJECTED : LoginState.SESSION_EXPIRED;
    }

    /**
     * Matches the listed second-factor domain or any subdomain of it, or a "/duo/" path segment
     * anywhere in the URL; a null or unparsable URL is never a challenge.
     */
    static boolean isDuoChallenge(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = URI.create(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            return host.equals("duosecurity.com") || host.endsWith(".duosecurity.com") || url.toLowerCase(Locale.ROOT).contains("/duo/");
        }
        catch (Exception invalid) {
            return false;
        }
    }

    private static boolean looksLikeLogin(String url) {
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        return lower.contains("login") || lower.contains("saml") || lower.contains("oauth2") || lower.contains("authorize");
    }

    /**
     * Both variables are set to "1"; the first stops browser downloads, as noted at its constant.
     */
    static Map<String, String> playwrightEnvironment() {
        return Map.of(PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD, "1", "PW_CHROMIUM_ATTACH_TO_OTHER", "1");
    }

    /**
     * Loops until the timeout. When a password field is visible it fills a still-blank username
     * and the password, picks the domain option and clicks a submit button, returning true. A
     * visible username field alone is filled and advanced once, as a two-step form. On the
     * configured host with neither field visible, it clicks the login entry link. The page host is
     * rechecked against the allowed list before every fill or click, and any off-list host,
     * missing button, Playwright error or timeout returns false.
     */
    private boolean attemptStoredLogin(Page page, char[] username, char[] password, Duration timeout) {
        if (username == null || username.length == 0 || password == null || password.length == 0) {
            return false;
        }
        String usernameText = new String(username);
        String passwordText = new String(password);
        try {
            long deadline = System.nanoTime() + timeout.toNanos();
            // Ensures the username step is filled and advanced only once, so a page still showing
            // the username field after "Next" is not resubmitted.
            boolean usernameAdvanced = false;
            while (System.nanoTime() < deadline) {
                if (!BlackboardConnector.credentialHostAllowed(page.url(), this.learnBase)) {
                    return false;
                }
                Locator passwordInput = BlackboardConnector.firstVisible(page.locator("input[autocomplete='current-password'], input[type='password']"));
                Locator usernameInput = BlackboardConnector.firstVisible(page.locator("input[autocomplete='username'], input[name='username'], input[name='UserName'], input[type='email'], input#i0116"));
                if (passwordInput != null) {
                    if (!BlackboardConnector.credentialHostAllowed(page.url(), this.learnBase)) {
                        return false;
                    }
                    // A username already present, such as one typed in the two-step flow or by the
                    // browser, is left untouched.
                    if (usernameInput != null && usernameInput.inputValue().isBlank()) {
                        usernameInput.fill(usernameText);
                    }
                    passwordInput.fill(passwordText);
                    // If a domain select exists but the wanted option cannot be chosen, the form
                    // is not submitted.
                    if (!this.selectUrActiveDirectory(page)) {
                        return false;
                    }
                    Locator submit = BlackboardConnector.firstVisible(page.locator("button:has-text('Sign in'), input[type='submit'][value*='Sign'], button:has-text('Log in'), button[type='submit'], input[type='submit'], button:has-text('\u767b\u5f55')"));
                    // The host is checked again right before clicking, because the page may have
                    // navigated while the fields were being filled.
                    if (submit != null && BlackboardConnector.credentialHostAllowed(page.url(), this.learnBase)) {
                        submit.click();
                        return true;
                    }
                    return false;
                }
                if (!usernameAdvanced && usernameInput != null) {
                    if (!BlackboardConnector.credentialHostAllowed(page.url(), this.learnBase)) {
                        return false;
                    }
                    usernameInput.fill(usernameText);
                    Locator next = BlackboardConnector.firstVisible(page.locator("button[type='submit'], input[type='submit'], button:has-text('Next'), button:has-text('Continue'), button:has-text('\u4e0b\u4e00\u6b65')"));
                    if (next == null || !BlackboardConnector.credentialHostAllowed(page.url(), this.learnBase)) {
                        return false;
                    }
                    next.click();
                    usernameAdvanced = true;
                }
                // The entry link is clicked only on the configured host itself, and only before
                // any username step, so the other allowed hosts are never clicked through this
                // path.
                if (!usernameAdvanced && usernameInput == null && passwordInput == null && BlackboardConnector.isConfiguredRochesterHost(page.url(), this.learnBase)) {
                    Locator login = BlackboardConnector.firstVisible(page.locator(BlackboardConnector.ROCHESTER_LOGIN_ENTRY_SELECTOR));
                    if (login != null && BlackboardConnector.credentialHostAllowed(page.url(), this.learnBase)) {
                        login.click();
                        // The extra 500 ms lets the click's navigation start before the loop's
                        // usual 350 ms pause and the next field search.
                        page.waitForTimeout(500.0);
                    }
                }
                page.waitForTimeout(350.0);
            }
            return false;
        }
        catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns true when no select is visible, since there is nothing to choose. Otherwise it tries
     * each preferred label and accepts only when the checked option's text equals it ignoring
     * case. Because the last selector is a bare "select", the first visible select of any kind is
     * the one changed.
     */
    private boolean selectUrActiveDirectory(Page page) {
        Locator domain = BlackboardConnector.firstVisible(page.locator("select[name='domain'], select[id*='domain' i], select"));
        if (domain == null) {
            return true;
        }
        for (String label : BlackboardConnector.preferredDomainLabels()) {
            String selected;
            try {
                domain.selectOption(new SelectOption().setLabel(label));
                selected = domain.locator("option:checked").innerText().strip();
            }
            catch (RuntimeException ignored) {
                continue;
            }
            if (!selected.equalsIgnoreCase(label)) continue;
            return true;
        }
        return false;
    }

    /**
     * The domain labels tried in order by selectUrActiveDirectory; there is currently one.
     */
    static List<String> preferredDomainLabels() {
        return List.of("UR Active Directory");
    }

    /**
     * Looks at no more than the first 12 matches and returns the first that is both visible and
     * enabled; any Playwright error, e.g. a detached element, gives null so callers simply see no
     * element.
     */
    private static Locator firstVisible(Locator candidates) {
        try {
            for (int index = 0; index < Math.min(candidates.count(), 12); ++index) {
                Locator candidate = candidates.nth(index);
                if (!candidate.isVisible() || !candidate.isEnabled()) continue;
                return candidate;
            }
            return null;
        }
        catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Requires the configured base to allow stored login, then an https visible URL whose host is
     * the listed domain, one of its subdomains, or one listed identity-provider sign-in host.
     * Null, unparsable or hostless URLs are refused.
     */
    static boolean credentialHostAllowed(String visibleUrl, URI configuredBase) {
        if (visibleUrl == null || !BlackboardConnector.supportsStoredCredentialLogin(configuredBase)) {
            return false;
        }
        try {
            URI visible = URI.create(visibleUrl);
            if (!"https".equalsIgnoreCase(visible.getScheme()) || visible.getHost() == null) {
                return false;
            }
            String host = visible.getHost().toLowerCase(Locale.ROOT);
            return host.equals("rochester.edu") || host.endsWith(".rochester.edu") || host.equals("login.microsoftonline.com");
        }
        catch (Exception invalid) {
            return false;
        }
    }

    /**
     * Narrower than credentialHostAllowed: the visible host must also equal the configured base
     * host ignoring case, so a page on a sibling subdomain is not treated as the site's own login
     * page.
     */
    static boolean isConfiguredRochesterHost(String visibleUrl, URI configuredBase) {
        if (!BlackboardConnector.credentialHostAllowed(visibleUrl, configuredBase)) {
            return false;
        }
        try {
            String configuredHost = configuredBase.getHost().toLowerCase(Locale.ROOT);
            String visibleHost = URI.create(visibleUrl).getHost().toLowerCase(Locale.ROOT);
            return visibleHost.equals(configuredHost);
        }
        catch (Exception invalid) {
            return false;
        }
    }

    /**
     * Stored credentials are used only for an https base with a host, no user-info part, and a
     * host equal to the listed domain or ending with "." plus it; any other base, e.g. an http URL
     * or "user@host", disables stored login entirely.
     */
    public static boolean supportsStoredCredentialLogin(URI configuredBase) {
        if (configuredBase == null || !"https".equalsIgnoreCase(configuredBase.getScheme()) || configuredBase.getHost() == null || configuredBase.getUserInfo() != null) {
            return false;
        }
        String host = configuredBase.getHost().toLowerCase(Locale.ROOT);
        return host.equals("rochester.edu") || host.endsWith(".rochester.edu");
    }

    /**
     * Builds candidates in fixed order: a configured executable, then browser executables under
     * the three program folders read from the environment, then two channel names as a last
     * resort. Executable paths are deduplicated case-insensitively; the two channel entries are
     * always appended. The result is immutable.
     */
    static List<BrowserCandidate> browserCandidates(Map<String, String> environment, String configuredExecutable) {
        ArrayList<BrowserCandidate> candidates = new ArrayList<BrowserCandidate>();
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        BlackboardConnector.addExecutableCandidate(candidates, seen, "\u5df2\u914d\u7f6e\u6d4f\u89c8\u5668", configuredExecutable);
        String localAppData = BlackboardConnector.environmentValue(environment, "LOCALAPPDATA");
        String programFiles = BlackboardConnector.environmentValue(environment, "ProgramFiles");
        String programFilesX86 = BlackboardConnector.environmentValue(environment, "ProgramFiles(x86)");
        BlackboardConnector.addExecutableCandidate(candidates, seen, "Google Chrome", BlackboardConnector.child(localAppData, "Google/Chrome/Application/chrome.exe"));
        BlackboardConnector.addExecutableCandidate(candidates, seen, "Google Chrome", BlackboardConnector.child(programFiles, "Google/Chrome/Application/chrome.exe"));
        BlackboardConnector.addExecutableCandidate(candidates, seen, "Google Chrome", BlackboardConnector.child(programFilesX86, "Google/Chrome/Application/chrome.exe"));
        BlackboardConnector.addExecutableCandidate(candidates, seen, "Microsoft Edge", BlackboardConnector.child(programFilesX86, "Microsoft/Edge/Application/msedge.exe"));
        BlackboardConnector.addExecutableCandidate(candidates, seen, "Microsoft Edge", BlackboardConnector.child(programFiles, "Microsoft/Edge/Application/msedge.exe"));
        candidates.add(new BrowserCandidate("Google Chrome", null, "chrome"));
        candidates.add(new BrowserCandidate("Microsoft Edge", null, "msedge"));
        return List.copyOf(candidates);
    }

    /**
     * Blank values and paths that fail to parse are skipped; paths differing only in letter case
     * count once, and the first name given for a path wins.
     */
    private static void addExecutableCandidate(List<BrowserCandidate> candidates, Set<String> seen, String name, String executable) {
        if (executable == null || executable.isBlank()) {
            return;
        }
        Path path = null;
        try {
            path = Path.of(executable).toAbsolutePath().normalize();
        }
        catch (Exception invalid) {
            return;
        }
        String key = path.toString().toLowerCase(Locale.ROOT);
        if (seen.add(key)) {
            candidates.add(new BrowserCandidate(name, path, null));
        }
    }

    /**
     * Returns "" when the root is missing or unusable, which addExecutableCandidate then skips.
     */
    private static String child(String root, String relative) {
        if (root == null || root.isBlank()) {
            return "";
        }
        try {
            return Path.of(root).resolve(relative).toString();
        }
        catch (Exception invalid) {
            return "";
        }
    }

    /**
     * Looks the key up ignoring case and returns the first match, or "" when the map is null or
     * lacks the key.
     */
    private static String environmentValue(Map<String, String> environment, String key) {
        if (environment == null) {
            return "";
        }
        return environment.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(key)).map(Map.Entry::getValue).findFirst().orElse("");
    }

    static String safeVisibleHost(String visibleUrl) {
        URI uri;
        if (visibleUrl == null || visibleUrl.isBlank() || "about:blank".equalsIgnoreCase(visibleUrl.strip())) {
            return "";
        }
        try {
            uri = URI.create(visibleUrl.strip());
        }
        catch (Exception invalid) {
            return "";
        }
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null ? uri.getHost() : "";
    }

    /**
     * Needs a live context whose first open page is on the base origin and off any login or
     * second-factor page; otherwise it fails and updates the login state. It queues the cursor
     * URL, the course catalog and the visible page, then loads queued URLs one at a time in a
     * hidden target, collecting items into an insertion-ordered map keyed by stable ID. It stops
     * after 32 loop rounds, an empty queue, the request limit, or under 1.5 seconds left. The next
     * cursor is the first unvisited URL, or the visible page once the queue is empty.
     */
    public synchronized ConnectorPort.SyncResult sync(ConnectorPort.SyncRequest request) throws ConnectorPort.ConnectorException {
        if (this.cancelled.get()) {
            throw new ConnectorPort.ConnectorException("CANCELLED", true);
        }
        BrowserContext activeContext = this.context;
        if (activeContext == null) {
            throw new ConnectorPort.ConnectorException("BLACKBOARD_LOGIN_REQUIRED", false);
        }
        try {
            // Only the first open page is inspected; it stays untouched while the hidden target
            // does the crawling.
            Page current = activeContext.pages().stream().filter(page -> !page.isClosed()).findFirst().orElseThrow(() -> new ConnectorPort.ConnectorException("BLACKBOARD_BROWSER_CLOSED", false));
            String lowerUrl = current.url().toLowerCase(Locale.ROOT);
            if (BlackboardConnector.isDuoChallenge(current.url())) {
                this.loginState = LoginState.DUO_REQUIRED;
                this.permission = ConnectorPort.PermissionState.AUTHORIZING;
                throw new ConnectorPort.ConnectorException("BLACKBOARD_DUO_REQUIRED", false);
            }
            if (BlackboardConnector.looksLikeLogin(lowerUrl)) {
                this.permission = ConnectorPort.PermissionState.EXPIRED;
                this.loginState = LoginState.SESSION_EXPIRED;
                throw new ConnectorPort.ConnectorException("BLACKBOARD_SESSION_EXPIRED", false);
            }
            if (!this.sameOrigin(current.url())) {
                throw new ConnectorPort.ConnectorException("BLACKBOARD_ORIGIN_CHANGED", false);
            }
            LinkedHashMap<String, ConnectorPort.SourceItem> discovered = new LinkedHashMap<String, ConnectorPort.SourceItem>();
            ArrayDeque<URI> pending = new ArrayDeque<URI>();
            if (request.cursor() != null && !request.cursor().isBlank()) {
                try {
                    // Fragments are stripped so the cursor dedupes against visited URLs; a cursor
                    // off-origin or outside the crawlable paths is dropped, and the crawl restarts
                    // from the catalog.
                    URI continuation = BlackboardConnector.withoutFragment(URI.create(request.cursor()));
                    if (this.sameOrigin(continuation.toString()) && BlackboardConnector.crawlCandidate(continuation)) {
                        pending.add(continuation);
                    }
                }
                catch (Exception ignored) {
                    // an unusable cursor just restarts from the course catalog
                }
            }
            URI courseCatalog = this.learnBase.resolve("/ultra/course");
            // Skips the catalog when the cursor already is the catalog, so it is not queued twice.
            if (!pending.contains(courseCatalog)) {
                pending.add(courseCatalog);
            }
            URI visiblePage = BlackboardConnector.withoutFragment(URI.create(current.url()));
            // The visible page goes last so the cursor and catalog are crawled before whatever
            // page the user has open.
            if (!visiblePage.equals(courseCatalog) && !pending.contains(visiblePage)) {
                pending.add(visiblePage);
            }
            LinkedHashSet<String> visited = new LinkedHashSet<String>();
            LinkedHashMap<String, String> courseTitles = new LinkedHashMap<String, String>();
            long deadlineNanos = System.nanoTime() + request.timeout().toNanos();
            // try-with-resources closes the hidden target and detaches its session whether the
            // loop ends normally or by exception.
            try (HiddenCrawler hiddenCrawler = this.openHiddenCrawler(activeContext, current)) {
                Page crawler = hiddenCrawler.page();
                int pageIndex = 0;
                // pageIndex also counts rounds that hit an already visited URL, so duplicates use
                // up the 32-round budget.
                while (pageIndex < 32 && !pending.isEmpty() && discovered.size() < request.limit()) {
                    if (this.cancelled.get()) {
                        throw new ConnectorPort.ConnectorException("CANCELLED", true);
                    }
                    long remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
                    // Stops with the target still queued, so the returned cursor resumes exactly
                    // at it in the next call.
                    if (remainingMillis < 1500L) {
                        break;
                    }
                    URI target = BlackboardConnector.withoutFragment(pending.removeFirst());
                    if (!visited.add(target.toString())) {
                        ++pageIndex;
                        continue;
                    }
                    // Each navigation gets the remaining time minus 500 ms, clamped to 1000 to
                    // 8000 ms: 3000 ms left gives 2500, 20000 left gives 8000, and 1500 left gives
                    // 1000.
                    crawler.navigate(target.toString(), new Page.NavigateOptions().setTimeout(Math.max(1000L, Math.min(8000L, remainingMillis - 500L))));
                    if (BlackboardConnector.isDuoChallenge(crawler.url())) {
                        this.permission = ConnectorPort.PermissionState.AUTHORIZING;
                        this.loginState = LoginState.DUO_REQUIRED;
                        throw new ConnectorPort.ConnectorException("BLACKBOARD_DUO_REQUIRED", false);
                    }
                    // Being sent off the base origin or onto a login-like URL while crawling means
                    // the session no longer holds.
                    if (!this.sameOrigin(crawler.url()) || BlackboardConnector.looksLikeLogin(crawler.url())) {
                        this.permission = ConnectorPort.PermissionState.EXPIRED;
                        this.loginState = LoginState.SESSION_EXPIRED;
                        throw new ConnectorPort.ConnectorException("BLACKBOARD_SESSION_EXPIRED", false);
                    }
                    URI currentPage = BlackboardConnector.withoutFragment(URI.create(crawler.url()));
                    Optional<String> pageCourseId = BlackboardConnector.remoteCourseId(currentPage);
                    // Course cards appear only on the catalog page; each course becomes an item,
                    // records its title, and, if open, queues its outline, as long as no more than
                    // 64 URLs are pending.
                    for (VisibleCourse course : this.captureVisibleCourses(crawler, currentPage, request.requestedAt())) {
                        ConnectorPort.SourceItem item = course.item();
                        discovered.putIfAbsent(item.stableSourceId(), item);
                        courseTitles.putIfAbsent(course.remoteId(), course.title());
                        if (!course.open() || visited.contains(course.outlineUri().toString()) || pending.size() >= 64) continue;
                        pending.addLast(course.outlineUri());
                    }
                    // When the crawled page belongs to a course, its heading or title supplies the
                    // course name unless one was already recorded.
                    pageCourseId.ifPresent(remoteId -> BlackboardConnector.visibleCourseTitle(crawler, currentPage).ifPresent(title -> courseTitles.putIfAbsent(remoteId, title)));
                    // Grade and announcement items receive the course ID and any known title of
                    // the page being crawled.
                    this.captureVisibleGradePage(crawler, currentPage, request.requestedAt(), BlackboardConnector.courseContext(pageCourseId, courseTitles)).ifPresent(gradeItem -> discovered.putIfAbsent(gradeItem.stableSourceId(), gradeItem));
                    for (ConnectorPort.SourceItem item : this.captureVisibleAnnouncements(crawler, currentPage, request.requestedAt(), BlackboardConnector.courseContext(pageCourseId, courseTitles))) {
                        if (discovered.size() >= request.limit()) break;
                        discovered.putIfAbsent(item.stableSourceId(), item);
                    }
                    // Each link is resolved against the crawler's current URL. Off-origin and
                    // logout or submit style links are ignored. Attachment-like links are recorded
                    // and never queued, and crawlable links are queued while fewer than 64 are
                    // pending. Links whose text reads like a deadline are recorded as page items,
                    // so one link can be both queued and recorded.
                    for (Locator link : crawler.locator("a[href]").all()) {
                        URI absolute;
                        String href;
                        if (discovered.size() >= request.limit()) break;
                        if ((href = link.getAttribute("href")) == null || href.isBlank()) continue;
                        try {
                            absolute = BlackboardConnector.withoutFragment(URI.create(crawler.url()).resolve(href));
                        }
                        catch (Exception invalidHref) {
                            continue;
                        }
                        if (!this.sameOrigin(absolute.toString()) || BlackboardConnector.unsafeNavigation(absolute)) continue;
                        String title = link.innerText().replaceAll("\\s+", " ").strip();
                        Optional<String> linkCourseId = BlackboardConnector.remoteCourseId(absolute);
                        // Link text names a course only outside a course page, where links are
                        // more likely to be course tiles than in-course navigation, and only when
                        // it is non-blank, at most 240 characters, and not deadline-like.
                        if (linkCourseId.isPresent() && pageCourseId.isEmpty() && !BlackboardConnector.actionableTitle(title) && !title.isBlank() && title.length() <= 240) {
                            courseTitles.putIfAbsent(linkCourseId.get(), title);
                        }
                        // A course ID in the link itself wins over the page's own course ID.
                        CourseContext course = BlackboardConnector.courseContext(linkCourseId.or(() -> pageCourseId), courseTitles);
                        // A download attribute marks an attachment even when the URL itself does
                        // not look like one.
                        boolean attachment = BlackboardConnector.isAttachment(absolute) || link.getAttribute("download") != null;
                        if (attachment) {
                            this.addAttachment(discovered, absolute, title, request.requestedAt(), course);
                            continue;
                        }
                        if (BlackboardConnector.crawlCandidate(absolute) && !visited.contains(absolute.toString()) && pending.size() < 64) {
                            pending.addLast(absolute);
                        }
                        if (!BlackboardConnector.actionableTitle(title)) continue;
                        this.addActionable(discovered, absolute, title, request.requestedAt(), course);
                    }
                    ++pageIndex;
                }
            }
            // Finishing the loop without an exception counts as proof the session works, so
            // permission and lastAuthenticatedAt are refreshed.
            this.permission = ConnectorPort.PermissionState.GRANTED;
            this.markAuthenticated(LoginState.AUTHENTICATED);
            boolean complete = pending.isEmpty();
            // With pending URLs left, the first is returned as the cursor and the result carries
            // the BLACKBOARD_CRAWL_CONTINUES code so the caller calls again.
            String nextCursor = complete ? current.url() : pending.peekFirst().toString();
            return new ConnectorPort.SyncResult(nextCursor, List.copyOf(discovered.values()), complete, complete ? null : "BLACKBOARD_CRAWL_CONTINUES");
        }
        catch (ConnectorPort.ConnectorException failure) {
            throw failure;
        }
        catch (Exception failure) {
            if (this.cancelled.get()) {
                throw new ConnectorPort.ConnectorException("CANCELLED", true, failure);
            }
            this.permission = ConnectorPort.PermissionState.ERROR;
            this.loginState = LoginState.DOM_CHANGED;
            throw new ConnectorPort.ConnectorException("BLACKBOARD_DOM_CHANGED", false, failure);
        }
    }

    // Opens a hidden background target in the same browser context via CDP so crawling does not disturb the visible tab.
    private HiddenCrawler openHiddenCrawler(BrowserContext activeContext, Page current) throws ConnectorPort.ConnectorException {
        CDPSession session = activeContext.newCDPSession(current);
        AtomicReference<String> targetId = new AtomicReference<String>();
        try {
            JsonObject parameters = new JsonObject();
            // A random fragment gives the new target a URL no other page has, so waitForPage below
            // matches exactly this target.
            String initialUrl = "about:blank#norlator-sync-" + UUID.randomUUID();
            parameters.addProperty("url", initialUrl);
            parameters.addProperty("hidden", true);
            parameters.addProperty("background", true);
            // waitForPage runs the callback, which sends Target.createTarget with hidden and
            // background set, then waits up to 5 seconds for a page whose URL equals initialUrl.
            Page page = activeContext.waitForPage(new BrowserContext.WaitForPageOptions().setTimeout(5000.0).setPredicate(candidate -> initialUrl.equals(candidate.url())), () -> targetId.set(session.send("Target.createTarget", parameters).get("targetId").getAsString()));
            CDPSession inspection = activeContext.newCDPSession(page);
            try {
                JsonObject created = inspection.send("Target.getTargetInfo").getAsJsonObject("targetInfo");
                JsonObject original = session.send("Target.getTargetInfo").getAsJsonObject("targetInfo");
                // The page must be the target just created, report type "other", and share the
                // visible page's browserContextId; any mismatch throws, and the catch below closes
                // the target.
                if (!targetId.get().equals(created.get("targetId").getAsString()) || !"other".equals(created.get("type").getAsString()) || !Objects.equals(original.get("browserContextId"), created.get("browserContextId"))) {
                    throw new IllegalStateException("Background target must be hidden and share the user's profile");
                }
            }
            finally {
                // The inspection session is detached on both success and failure; the original
                // session stays attached and is kept for later cleanup.
                inspection.detach();
            }
            return new HiddenCrawler(page, session, targetId.get());
        }
        catch (RuntimeException failure) {
            // The target is closed if it was created and the session is detached; the failure is
            // reported as retryable.
            BlackboardConnector.closeHiddenTarget(session, targetId.get());
            throw new ConnectorPort.ConnectorException("BLACKBOARD_BACKGROUND_PAGE_UNAVAILABLE", true, failure);
        }
    }

    /**
     * Each step swallows its own error so that a failed close still lets the session detach; with
     * a null target ID only the detach runs.
     */
    private static void closeHiddenTarget(CDPSession session, String targetId) {
        if (targetId != null) {
            JsonObject parameters = new JsonObject();
            parameters.addProperty("targetId", targetId);
            try {
                session.send("Target.closeTarget", parameters);
            }
            catch (RuntimeException closeFailed) {
            }
        }
        try {
            session.detach();
        }
        catch (RuntimeException detachFailed) {
        }
    }

    /**
     * Works only on the course catalog path. It reads up to 80 visible cards carrying a
     * data-course-id and keeps those visibleCourse accepts. If no card yields a course, it falls
     * back to up to 160 visible course links, deduplicated by course ID. An error during the card
     * pass returns an empty list, while one during the link pass keeps the courses found so far.
     */
    private List<VisibleCourse> captureVisibleCourses(Page page, URI uri, Instant observedAt) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (!path.matches(".*/ultra/course/?")) {
            return List.of();
        }
        ArrayList<VisibleCourse> courses = new ArrayList<VisibleCourse>();
        try {
            Locator cards = page.locator("article[data-course-id]");
            for (int index = 0; index < Math.min(cards.count(), 80); ++index) {
                Locator card = cards.nth(index);
                if (!card.isVisible()) continue;
                String remoteId = card.getAttribute("data-course-id");
                String className = card.getAttribute("class");
                String text = card.innerText();
                String title = "";
                Locator titleLinks = card.locator("a.course-title");
                if (titleLinks.count() > 0) {
                    title = titleLinks.first().innerText();
                }
                BlackboardConnector.visibleCourse(this.learnBase, remoteId, title, text, className, observedAt).ifPresent(courses::add);
            }
        }
        catch (Exception ignored) {
            return List.of();
        }
        if (courses.isEmpty()) {
            try {
                Locator links = page.locator("a[href*='/ultra/courses/']");
                for (int index = 0; index < Math.min(links.count(), 160); ++index) {
                    Locator link = links.nth(index);
                    if (!link.isVisible()) continue;
                    BlackboardConnector.visibleCourseFromLink(this.learnBase, link.getAttribute("href"), link.innerText(), observedAt).filter(candidate -> courses.stream().noneMatch(existing -> existing.remoteId().equals(candidate.remoteId()))).ifPresent(courses::add);
                }
            }
            catch (Exception ignored) {
                return List.copyOf(courses);
            }
        }
        return List.copyOf(courses);
    }

    /**
     * Resolves the href against the base, a null href giving the base itself, and accepts only
     * https links on the base host and effective port, where a missing port counts as 443. The
     * text gets " Open" appended, so every course found through a link is treated as open.
     */
    static Optional<VisibleCourse> visibleCourseFromLink(URI learnBase, String href, String title, Instant observedAt) {
        try {
            URI absolute = learnBase.resolve(href == null ? "" : href);
            int basePort = learnBase.getPort() < 0 ? 443 : learnBase.getPort();
            int linkPort = absolute.getPort() < 0 ? 443 : absolute.getPort();
            if (!"https".equalsIgnoreCase(absolute.getScheme()) || !learnBase.getHost().equalsIgnoreCase(absolute.getHost()) || basePort != linkPort) {
                return Optional.empty();
            }
            Optional<String> remoteId = BlackboardConnector.remoteCourseId(absolute);
            if (remoteId.isEmpty()) {
                return Optional.empty();
            }
            String safeTitle = BlackboardConnector.bounded(title, 240);
            return BlackboardConnector.visibleCourse(learnBase, remoteId.get(), safeTitle, safeTitle + " Open", "visible-course-link", observedAt);
        }
        catch (Exception invalid) {
            return Optional.empty();
        }
    }

    /**
     * Rejects a missing base or timestamp, an ID failing the course-ID pattern, and generic or
     * over-long titles. A course is open when its classes lack "inactive-link" and its text
     * contains "open", "start now" or one fixed non-English marker. For example class "card" with
     * text "Biology 101 Open" gives OPEN. The stable ID is "blackboard-course:" plus the outline
     * URL "/ultra/courses/<id>/outline", and its hash is the SHA-256 of that ID.
     */
    static Optional<VisibleCourse> visibleCourse(URI learnBase, String remoteId, String title, String visibleText, String className, Instant observedAt) {
        if (learnBase == null || observedAt == null || !"https".equalsIgnoreCase(learnBase.getScheme()) || learnBase.getHost() == null) {
            return Optional.empty();
        }
        Optional<String> safeRemoteId = BlackboardConnector.safeCourseId(remoteId);
        if (safeRemoteId.isEmpty()) {
            return Optional.empty();
        }
        String safeTitle = BlackboardConnector.bounded(title, 240);
        if (!BlackboardConnector.plausibleCourseTitle(safeTitle)) {
            return Optional.empty();
        }
        String cardText = BlackboardConnector.normalizeVisibleText(visibleText);
        String classes = className == null ? "" : className.toLowerCase(Locale.ROOT);
        boolean open = !classes.contains("inactive-link") && (cardText.toLowerCase(Locale.ROOT).contains("open") || cardText.toLowerCase(Locale.ROOT).contains("start now") || cardText.contains("\u5df2\u5f00\u653e"));
        URI outline = learnBase.resolve("/ultra/courses/" + safeRemoteId.get() + "/outline");
        ObjectNode metadata = new ObjectMapper().createObjectNode();
        metadata.put("visibleDom", true);
        metadata.put("candidateType", "course");
        metadata.put("courseRemoteId", safeRemoteId.get());
        metadata.put("courseTitle", safeTitle);
        metadata.put("courseStatus", open ? "OPEN" : "CLOSED");
        metadata.put("url", outline.toString());
        String stable = "blackboard-course:" + outline;
        ConnectorPort.SourceItem item = new ConnectorPort.SourceItem(stable, ConnectorSupport.sha256(stable), safeTitle, observedAt, "text/html", 0L, false, metadata.toString());
        return Optional.of(new VisibleCourse(safeRemoteId.get(), safeTitle, open, outline, item));
    }

    /**
     * Uses the link text as the display name, else the last path segment, else a fixed label. The
     * stable ID is "blackboard:" plus the URL; attachmentUri strips exactly this prefix to recover
     * the URL, so both must change together. The first item seen for a URL is kept.
     */
    private void addAttachment(LinkedHashMap<String, ConnectorPort.SourceItem> items, URI absolute, String title, Instant observedAt, CourseContext course) {
        String display = title;
        if (display.isBlank()) {
            String path = absolute.getPath();
            display = path == null || path.isBlank() ? "Blackboard \u9644\u4ef6" : Path.of(path).getFileName().toString();
        }
        String stable = "blackboard:" + absolute;
        ObjectNode metadata = this.json.createObjectNode();
        metadata.put("visibleDom", true);
        metadata.put("url", absolute.toString());
        BlackboardConnector.putCourseMetadata(metadata, course);
        items.putIfAbsent(stable, new ConnectorPort.SourceItem(stable, ConnectorSupport.sha256(stable), display, observedAt, BlackboardConnector.mediaType(absolute), 0L, true, metadata.toString()));
    }

    /**
     * Records a deadline-like link as an HTML page item keyed "blackboard-page:" plus its URL,
     * with the link text as preview; an existing key is not overwritten.
     */
    private void addActionable(LinkedHashMap<String, ConnectorPort.SourceItem> items, URI absolute, String title, Instant observedAt, CourseContext course) {
        String stable = "blackboard-page:" + absolute;
        ObjectNode metadata = this.json.createObjectNode();
        metadata.put("visibleDom", true);
        metadata.put("url", absolute.toString());
        metadata.put("bodyPreview", title);
        BlackboardConnector.putCourseMetadata(metadata, course);
        items.putIfAbsent(stable, new ConnectorPort.SourceItem(stable, ConnectorSupport.sha256(stable), title, observedAt, "text/html", 0L, false, metadata.toString()));
    }

    /**
     * Nothing is written for a null context, and a blank title is left out so readers never see an
     * empty courseTitle.
     */
    private static void putCourseMetadata(ObjectNode metadata, CourseContext course) {
        if (course == null) {
            return;
        }
        metadata.put("courseRemoteId", course.remoteId());
        if (!course.title().isBlank()) {
            metadata.put("courseTitle", course.title());
        }
    }

    /**
     * Null when there is no course ID; a course with no recorded title gets "".
     */
    private static CourseContext courseContext(Optional<String> remoteId, LinkedHashMap<String, String> titles) {
        return remoteId.map(id -> new CourseContext(id, titles.getOrDefault(id, ""))).orElse(null);
    }

    /**
     * Any Playwright error or a page that does not look like grades yields no item instead of
     * failing the crawl.
     */
    private Optional<ConnectorPort.SourceItem> captureVisibleGradePage(Page page, URI uri, Instant observedAt, CourseContext course) {
        try {
            String title = page.title();
            if (!BlackboardConnector.likelyGradePage(uri, title)) {
                return Optional.empty();
            }
            String visibleText = page.locator("body").innerText();
            return BlackboardConnector.visibleGradePageItem(uri, title, visibleText, observedAt, course == null ? "" : course.remoteId(), course == null ? "" : course.title());
        }
        catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Requires a grade-like URL or title and visible text containing a score. The normalized text
     * is cut to 20000 characters and stripped, then stored inline together with its SHA-256, which
     * serves as both the item hash and visibleContentHash. The stable ID is only
     * "blackboard-grade-page:" plus the URL, so a changed page keeps its ID and gets a new hash.
     * The size is the UTF-8 byte length of the stored text.
     */
    static Optional<ConnectorPort.SourceItem> visibleGradePageItem(URI uri, String pageTitle, String visibleText, Instant observedAt, String remoteCourseId, String courseTitle) {
        if (uri == null || observedAt == null || !BlackboardConnector.likelyGradePage(uri, pageTitle)) {
            return Optional.empty();
        }
        String normalized = BlackboardConnector.normalizeVisibleText(visibleText);
        if (normalized.isBlank() || !VISIBLE_GRADE_SCORE.matcher(normalized).find()) {
            return Optional.empty();
        }
        if (normalized.length() > MAX_VISIBLE_GRADE_TEXT) {
            normalized = normalized.substring(0, MAX_VISIBLE_GRADE_TEXT).strip();
        }
        byte[] bytes = normalized.getBytes(StandardCharsets.UTF_8);
        String stable = "blackboard-grade-page:" + uri;
        ObjectNode metadata = new ObjectMapper().createObjectNode();
        metadata.put("visibleDom", true);
        metadata.put("url", uri.toString());
        metadata.put("inlineVisibleText", normalized);
        metadata.put("visibleContentHash", ConnectorSupport.sha256(normalized));
        metadata.put("pageTitle", BlackboardConnector.bounded(pageTitle, 240));
        BlackboardConnector.safeCourseId(remoteCourseId).ifPresent(value -> metadata.put("courseRemoteId", value));
        String safeCourseTitle = BlackboardConnector.bounded(courseTitle, 240);
        if (!safeCourseTitle.isBlank()) {
            metadata.put("courseTitle", safeCourseTitle);
        }
        String displayCourse = safeCourseTitle.isBlank() ? "Blackboard" : safeCourseTitle;
        return Optional.of(new ConnectorPort.SourceItem(stable, ConnectorSupport.sha256(normalized), "\u53ef\u89c1\u6210\u7ee9\u9875 \u00b7 " + displayCourse, observedAt, "text/plain", bytes.length, true, metadata.toString()));
    }

    /**
     * Reads visible article blocks first and falls back to list items only when no article gave
     * text; list items must contain a heading, so plain navigation lists are passed over.
     */
    private List<ConnectorPort.SourceItem> captureVisibleAnnouncements(Page page, URI uri, Instant observedAt, CourseContext course) {
        try {
            if (!BlackboardConnector.likelyAnnouncementPage(uri, page.title())) {
                return List.of();
            }
            ArrayList<String> visibleBlocks = new ArrayList<String>();
            Locator articles = page.getByRole(AriaRole.ARTICLE);
            BlackboardConnector.collectVisibleAnnouncementBlocks(articles, visibleBlocks, false);
            if (visibleBlocks.isEmpty()) {
                Locator listItems = page.getByRole(AriaRole.LISTITEM);
                BlackboardConnector.collectVisibleAnnouncementBlocks(listItems, visibleBlocks, true);
            }
            return BlackboardConnector.visibleAnnouncementItems(uri, page.title(), visibleBlocks, observedAt, course == null ? "" : course.remoteId(), course == null ? "" : course.title());
        }
        catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Checks at most the first 60 candidates and keeps the raw text of each visible one whose text
     * is non-blank, requiring a heading inside when asked.
     */
    private static void collectVisibleAnnouncementBlocks(Locator candidates, List<String> output, boolean requireHeading) {
        for (int index = 0; index < Math.min(candidates.count(), 60); ++index) {
            String text;
            Locator candidate = candidates.nth(index);
            if (!candidate.isVisible() || requireHeading && candidate.getByRole(AriaRole.HEADING).count() == 0 || (text = candidate.innerText()) == null || text.isBlank()) continue;
            output.add(text);
        }
    }

    /**
     * Each block is normalized, loses leading heading lines, is dropped under 8 characters, cut to
     * 4000, and deduplicated exactly. Blocks are then sorted shortest first and filtered to the
     * innermost ones, with at most 12 kept. Each becomes an item whose stable ID is the URL, '#',
     * and the first 24 hex digits of the text hash, so an edited announcement gets a new ID.
     */
    static List<ConnectorPort.SourceItem> visibleAnnouncementItems(URI uri, String pageTitle, List<String> visibleBlocks, Instant observedAt, String remoteCourseId, String courseTitle) {
        if (uri == null || observedAt == null || visibleBlocks == null || !BlackboardConnector.likelyAnnouncementPage(uri, pageTitle)) {
            return List.of();
        }
        ArrayList<String> normalized = new ArrayList<String>();
        for (String raw : visibleBlocks) {
            String text = BlackboardConnector.stripAnnouncementHeading(BlackboardConnector.normalizeVisibleText(raw));
            if (text.length() < 8) continue;
            if (text.length() > MAX_VISIBLE_ANNOUNCEMENT_TEXT) {
                text = text.substring(0, MAX_VISIBLE_ANNOUNCEMENT_TEXT).strip();
            }
            if (normalized.contains(text)) continue;
            normalized.add(text);
        }
        normalized.sort(Comparator.comparingInt(String::length));
        // keep only the innermost blocks: skip a block that merely wraps a shorter one already kept
        ArrayList<String> leafBlocks = new ArrayList<String>();
        for (String text : normalized) {
            // With a kept block of 100 characters, a 200-character block containing it is skipped
            // (200 > 140), but a 130-character block containing it is kept as separate text.
            if (leafBlocks.stream().anyMatch(existing -> text.length() > existing.length() + 40 && text.contains(existing))) continue;
            leafBlocks.add(text);
            if (leafBlocks.size() >= MAX_VISIBLE_ANNOUNCEMENTS) break;
        }
        ArrayList<ConnectorPort.SourceItem> result = new ArrayList<ConnectorPort.SourceItem>();
        for (String text : leafBlocks) {
            String hash = ConnectorSupport.sha256(text);
            String stable = "blackboard-announcement:" + uri + "#" + hash.substring(0, 24);
            String firstLine = text.lines().findFirst().orElse("\u8bfe\u7a0b\u516c\u544a");
            String announcementTitle = BlackboardConnector.bounded(firstLine, 180);
            ObjectNode metadata = new ObjectMapper().createObjectNode();
            metadata.put("visibleDom", true);
            metadata.put("url", uri.toString());
            metadata.put("inlineVisibleText", text);
            metadata.put("visibleContentHash", hash);
            metadata.put("pageTitle", BlackboardConnector.bounded(pageTitle, 240));
            metadata.put("bodyPreview", BlackboardConnector.bounded(text, 600));
            metadata.put("candidateType", "announcement");
            BlackboardConnector.safeCourseId(remoteCourseId).ifPresent(value -> metadata.put("courseRemoteId", value));
            String safeCourseTitle = BlackboardConnector.bounded(courseTitle, 240);
            if (!safeCourseTitle.isBlank()) {
                metadata.put("courseTitle", safeCourseTitle);
            }
            result.add(new ConnectorPort.SourceItem(stable, hash, "\u516c\u544a \u00b7 " + announcementTitle, observedAt, "text/plain", text.getBytes(StandardCharsets.UTF_8).length, true, metadata.toString()));
        }
        return List.copyOf(result);
    }

    /**
     * Drops every leading line equal, ignoring case and surrounding spaces, to one of the listed
     * heading words, e.g. "Announcements\nExam moved" becomes "Exam moved".
     */
    private static String stripAnnouncementHeading(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        List<String> lines = text.lines().toList();
        int from = 0;
        while (from < lines.size() && Set.of("announcement", "announcements", "\u516c\u544a", "\u8bfe\u7a0b\u516c\u544a").contains(lines.get(from).strip().toLowerCase(Locale.ROOT))) {
            ++from;
        }
        return String.join("\n", lines.subList(from, lines.size())).strip();
    }

    /**
     * A substring test on the URL and page title together, so either one naming announcements is
     * enough.
     */
    private static boolean likelyAnnouncementPage(URI uri, String pageTitle) {
        String value = ((uri == null ? "" : uri.toString()) + " " + (pageTitle == null ? "" : pageTitle)).toLowerCase(Locale.ROOT);
        return value.contains("announcement") || value.contains("\u516c\u544a");
    }

    /**
     * Like likelyAnnouncementPage, but for grade words; "/grades" anywhere in the URL also counts.
     */
    private static boolean likelyGradePage(URI uri, String pageTitle) {
        String value = ((uri == null ? "" : uri.toString()) + " " + (pageTitle == null ? "" : pageTitle)).toLowerCase(Locale.ROOT);
        return value.contains("gradebook") || value.contains("my grades") || value.contains("/grades") || value.contains("\u6210\u7ee9") || value.contains("\u8bc4\u5206");
    }

    /**
     * Turns carriage returns into line breaks, collapses whitespace inside each line and drops
     * blank lines, e.g. "  A \r\n\r\n B  " becomes "A\nB".
     */
    private static String normalizeVisibleText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace('\r', '\n').lines().map(line -> line.replaceAll("\\s+", " ").strip()).filter(line -> !line.isBlank()).collect(Collectors.joining("\n"));
    }

    /**
     * Flattens all whitespace, line breaks included, to single spaces before cutting to the limit,
     * so the result is always one line.
     */
    private static String bounded(String value, int limit) {
        String safe = value == null ? "" : value.replaceAll("\\s+", " ").strip();
        return safe.length() <= limit ? safe : safe.substring(0, limit);
    }

    /**
     * Used only on course root pages. It tries, in order, a course-title element, the page title
     * with a trailing "- Blackboard" or "| Blackboard Learn" removed, and the first h1, and
     * returns the first plausible one. For example the title "Intro Chemistry - Blackboard Learn"
     * gives "Intro Chemistry".
     */
    private static Optional<String> visibleCourseTitle(Page page, URI uri) {
        if (!BlackboardConnector.courseRoot(uri)) {
            return Optional.empty();
        }
        try {
            String value;
            Locator headings = page.locator("[data-testid='course-title'], .course-title");
            if (headings.count() > 0 && BlackboardConnector.plausibleCourseTitle(value = headings.first().innerText().replaceAll("\\s+", " ").strip())) {
                return Optional.of(value);
            }
        }
        catch (Exception ignored) {
        }
        try {
            String value = page.title().replaceAll("(?i)\\s*[-|]\\s*Blackboard(?: Learn)?\\s*$", "").replaceAll("\\s+", " ").strip();
            if (BlackboardConnector.plausibleCourseTitle(value)) {
                return Optional.of(value);
            }
        }
        catch (Exception ignored) {
        }
        try {
            String value;
            Locator headings = page.locator("h1");
            if (headings.count() > 0 && BlackboardConnector.plausibleCourseTitle(value = headings.first().innerText().replaceAll("\\s+", " ").strip())) {
                return Optional.of(value);
            }
        }
        catch (Exception ignored) {
        }
        return Optional.empty();
    }

    /**
     * Rejects blank or over-240-character values and generic section names that would otherwise be
     * mistaken for a course name.
     */
    private static boolean plausibleCourseTitle(String value) {
        if (value == null || value.isBlank() || value.length() > 240) {
            return false;
        }
        String lower = value.strip().toLowerCase(Locale.ROOT);
        return !Set.of("course content", "content", "assignments", "announcements", "blackboard learn", "\u8bfe\u7a0b\u5185\u5bb9", "\u4f5c\u4e1a", "\u516c\u544a").contains(lower);
    }

    /**
     * True for "/ultra/course/<x>" or "/ultra/courses/<x>" with an optional "/outline", and for
     * the classic content list page.
     */
    private static boolean courseRoot(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        return path.matches(".*/ultra/courses?/[^/]+/?(?:outline)?/?") || path.endsWith("/webapps/blackboard/content/listcontent.jsp");
    }

    /**
     * Takes the ID from an Ultra course path first, e.g. "/ultra/courses/_123_1/outline" gives
     * "_123_1", and otherwise from a course_id query parameter, e.g. "?course_id=_45_1". The first
     * course_id pair decides; if its value fails the ID pattern, the result is empty and later
     * pairs are not tried.
     */
    static Optional<String> remoteCourseId(URI uri) {
        if (uri == null) {
            return Optional.empty();
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        Matcher ultra = ULTRA_COURSE.matcher(path);
        if (ultra.find()) {
            return BlackboardConnector.safeCourseId(BlackboardConnector.decode(ultra.group(1)));
        }
        String query = uri.getRawQuery();
        if (query == null || query.isBlank()) {
            return Optional.empty();
        }
        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            String name = BlackboardConnector.decode(separator < 0 ? pair : pair.substring(0, separator));
            if (!"course_id".equalsIgnoreCase(name)) continue;
            return BlackboardConnector.safeCourseId(BlackboardConnector.decode(separator < 0 ? "" : pair.substring(separator + 1)));
        }
        return Optional.empty();
    }

    private static Optional<String> safeCourseId(String value) {
        return value != null && SAFE_COURSE_ID.matcher(value).matches() ? Optional.of(value) : Optional.empty();
    }

    /**
     * Malformed percent escapes give "", which then fails the course-ID pattern; a '+' decodes to
     * a space and also fails it.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException invalid) {
            return "";
        }
    }

    /**
     * Queues the catalog, Ultra course outline, announcement and grade pages, classic content
     * pages, and any path or query mentioning announcements, gradebooks, a trailing "/grades" or a
     * course_id; everything else is only scanned for links when it is already on the page.
     */
    static boolean crawlCandidate(URI uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery().toLowerCase(Locale.ROOT);
        if (path.matches(".*/ultra/course/?")) {
            return true;
        }
        if (path.matches(".*/ultra/courses?/[^/]+/(?:outline|announcements|grades)/?")) {
            return true;
        }
        return path.contains("/webapps/blackboard/content") || path.contains("announcement") || path.contains("gradebook") || path.endsWith("/grades") || query.contains("course_id=");
    }

    /**
     * Bare section names are rejected, and a title counts only with a whole word like due, quiz or
     * exam, "action required" or a listed non-English word. For example "Homework 3 due Friday"
     * passes, while "Assignments overview" fails because "\bassignment\b" does not match inside
     * "assignments".
     */
    static boolean actionableTitle(String title) {
        if (title == null || title.isBlank()) {
            return false;
        }
        String value = title.strip().toLowerCase(Locale.ROOT);
        if (Set.of("assignments", "assignment", "announcements", "announcement", "\u4f5c\u4e1a", "\u516c\u544a").contains(value)) {
            return false;
        }
        return value.matches(".*(?:\\bdue\\b|\\bdeadline\\b|\\bhomework\\b|\\bquiz\\b|\\bexam\\b|\\bassignment\\b|action required|\u622a\u6b62|\u63d0\u4ea4|\u6d4b\u9a8c|\u8003\u8bd5|\u4f5c\u4e1a).*");
    }

    /**
     * A substring test on the whole lowercased URL; sync filters these out before attachment and
     * page checks, so such links are neither crawled nor recorded.
     */
    private static boolean unsafeNavigation(URI uri) {
        String value = uri.toString().toLowerCase(Locale.ROOT);
        return value.contains("logout") || value.contains("signout") || value.startsWith("javascript:") || value.contains("/submit") || value.contains("action=delete") || value.contains("action=submit");
    }

    /**
     * Removes the fragment so that "#a" and "#b" variants count as one visited page. The rest is
     * kept as written, so percent-encoded characters stay encoded. The URISyntaxException is
     * declared because the URI constructor throws it.
     */
    private static URI withoutFragment(URI uri) throws URISyntaxException {
        String raw = uri.toString();
        int fragment = raw.indexOf('#');
        return fragment < 0 ? uri : new URI(raw.substring(0, fragment));
    }

    /**
     * Equal scheme and host ignoring case plus equal effective ports; a null or unparsable value,
     * or one without a host, is never same-origin.
     */
    private boolean sameOrigin(String value) {
        try {
            URI uri = URI.create(value);
            return this.learnBase.getScheme().equalsIgnoreCase(uri.getScheme()) && this.learnBase.getHost().equalsIgnoreCase(uri.getHost()) && BlackboardConnector.effectivePort(this.learnBase) == BlackboardConnector.effectivePort(uri);
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An explicit port wins; otherwise 443 for https and 80 for any other scheme.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static boolean isAttachment(URI uri) {
        String lower = uri.toString().toLowerCase(Locale.ROOT);
        return lower.contains("/bbcswebdav/") || lower.contains("download") || lower.contains("attachment") || ATTACHMENT_SUFFIXES.stream().anyMatch(lower::endsWith) || ATTACHMENT_SUFFIXES.stream().anyMatch(suffix -> lower.contains(suffix + "?"));
    }

    /**
     * ".pdf" anywhere gives PDF, while the other types need the extension at the end or just
     * before '?' or '&'. Old and new Office extensions share the newer Office types, e.g.
     * "slides.pptx?v=2" gives the presentation type; unmatched URLs fall back to octet-stream.
     */
    private static String mediaType(URI uri) {
        String lower = uri.toString().toLowerCase(Locale.ROOT);
        if (lower.contains(".pdf")) {
            return "application/pdf";
        }
        if (lower.matches(".*\\.(doc|docx)(?:[?&].*)?$")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        if (lower.matches(".*\\.(ppt|pptx)(?:[?&].*)?$")) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        if (lower.matches(".*\\.(xls|xlsx)(?:[?&].*)?$")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (lower.matches(".*\\.(mp4)(?:[?&].*)?$")) {
            return "video/mp4";
        }
        if (lower.matches(".*\\.(m4a|wav)(?:[?&].*)?$")) {
            return lower.contains(".wav") ? "audio/wav" : "audio/mp4";
        }
        return "application/octet-stream";
    }

    /**
     * Inline grade or announcement sources get one body descriptor with their exact byte length.
     * Everything else must pass attachmentUri and gets one attachment descriptor with size 0,
     * since the size is unknown until download. Validation errors propagate as ConnectorException.
     */
    public List<ConnectorContentPort.ContentDescriptor> listContents(ConnectorContentPort.ContentSource source, Duration timeout) throws ConnectorPort.ConnectorException {
        Optional<InlineVisibleContent> inline = this.inlineVisibleContent(source);
        if (inline.isPresent()) {
            InlineVisibleContent content = inline.get();
            return List.of(new ConnectorContentPort.ContentDescriptor("visible-page", content.fileName(), "text/plain", content.bytes().length, ConnectorContentPort.ContentKind.BODY));
        }
        URI uri = this.attachmentUri(source);
        return List.of(new ConnectorContentPort.ContentDescriptor("visible-attachment", BlackboardConnector.safeFileName(source.title(), uri), BlackboardConnector.mediaType(uri), 0L, ConnectorContentPort.ContentKind.ATTACHMENT));
    }

    /**
     * Inline sources are served from their checked bytes without touching the browser. Attachments
     * need a live context: the browser's cookies for the URL go into a plain GET, and the call
     * waits up to the timeout. A 401 or 403 marks the session expired, a 3xx is refused, and other
     * non-2xx codes are retryable only when 5xx. The caller must close the returned stream.
     */
    public synchronized InputStream openContent(ConnectorContentPort.ContentSource source, String contentId, Duration timeout) throws ConnectorPort.ConnectorException {
        Optional<InlineVisibleContent> inline = this.inlineVisibleContent(source);
        if (inline.isPresent()) {
            // The content ID must be the one listContents reports for this kind of source.
            if (!"visible-page".equals(contentId)) {
                throw new ConnectorPort.ConnectorException("BLACKBOARD_CONTENT_ID_INVALID", false);
            }
            // The wrapper removes itself from activeContent on close, but only while it is still
            // the registered stream.
            InputStream tracked = new FilterInputStream(new ByteArrayInputStream(inline.get().bytes())){

                @Override
                public void close() throws IOException {
                    super.close();
                    BlackboardConnector.this.activeContent.compareAndSet(this, null);
                }
            };
            this.activeContent.set(tracked);
            return tracked;
        }
        if (!"visible-attachment".equals(contentId)) {
            throw new ConnectorPort.ConnectorException("BLACKBOARD_CONTENT_ID_INVALID", false);
        }
        BrowserContext activeContext = this.context;
        if (activeContext == null) {
            throw new ConnectorPort.ConnectorException("BLACKBOARD_LOGIN_REQUIRED", false);
        }
        URI uri = this.attachmentUri(source);
        try {
            // Copies only the cookies the browser would send to this URL into a single Cookie
            // header, so the download uses the logged-in session without driving a page.
            String cookies = activeContext.cookies(uri.toString()).stream().map(cookie -> cookie.name + "=" + cookie.value).collect(Collectors.joining("; "));
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(timeout).GET().header("Accept", "*/*").header("User-Agent", "NorlaTor-Personal/0.1");
            if (!cookies.isBlank()) {
                builder.header("Cookie", cookies);
            }
            CompletableFuture<HttpResponse<InputStream>> future = this.http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            // Registering the future lets cancel and close abort the request from another thread
            // while this call waits.
            this.inFlight.set(future);
            HttpResponse<InputStream> response = null;
            try {
                response = future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            }
            catch (TimeoutException late) {
                // A timed-out request is handed to ConnectorSupport.abandon before the timeout is
                // rethrown and wrapped as a retryable content failure below.
                ConnectorSupport.abandon(future);
                throw late;
            }
            finally {
                // Cleared only if still this future, so a newer request registered meanwhile is
                // not unregistered.
                this.inFlight.compareAndSet(future, null);
            }
            // Each rejected response closes its body first so the connection is released.
            if (response.statusCode() == 401 || response.statusCode() == 403) {
                response.body().close();
                this.permission = ConnectorPort.PermissionState.EXPIRED;
                throw new ConnectorPort.ConnectorException("BLACKBOARD_SESSION_EXPIRED", false);
            }
            if (response.statusCode() / 100 == 3) {
                response.body().close();
                throw new ConnectorPort.ConnectorException("BLACKBOARD_REDIRECT_BLOCKED", false);
            }
            if (response.statusCode() / 100 != 2) {
                response.body().close();
                throw new ConnectorPort.ConnectorException("BLACKBOARD_CONTENT_HTTP_" + response.statusCode(), response.statusCode() >= 500);
            }
            InputStream tracked = new FilterInputStream(response.body()){

                @Override
                public void close() throws IOException {
                    super.close();
                    BlackboardConnector.this.activeContent.compareAndSet(this, null);
                }
            };
            this.activeContent.set(tracked);
            return tracked;
        }
        catch (ConnectorPort.ConnectorException failure) {
            throw failure;
        }
        catch (Exception failure) {
            throw new ConnectorPort.ConnectorException("BLACKBOARD_CONTENT_FAILED", true, failure);
        }
    }

    /**
     * Accepts a source only if its metadata says it came from the visible DOM and its stable ID is
     * "blackboard:" plus a same-origin URL that looks like an attachment and is not logout or
     * submit style. Any other prefix yields "", which fails the origin check. Every failure is
     * reported as non-retryable BLACKBOARD_CONTENT_SOURCE_INVALID.
     */
    private URI attachmentUri(ConnectorContentPort.ContentSource source) throws ConnectorPort.ConnectorException {
        try {
            if (!this.json.readTree(source.safeMetadataJson()).path("visibleDom").asBoolean(false)) {
                throw new SecurityException("attachment was not discovered in the visible DOM");
            }
            String value = source.stableSourceId().startsWith("blackboard:") ? source.stableSourceId().substring("blackboard:".length()) : "";
            URI uri = URI.create(value);
            if (!this.sameOrigin(uri.toString()) || !BlackboardConnector.isAttachment(uri) || BlackboardConnector.unsafeNavigation(uri)) {
                throw new SecurityException("not an approved same-origin attachment");
            }
            return uri;
        }
        catch (Exception failure) {
            throw new ConnectorPort.ConnectorException("BLACKBOARD_CONTENT_SOURCE_INVALID", false, failure);
        }
    }

    /**
     * Empty for sources that are neither grade pages nor announcements, so callers fall through to
     * the attachment path. For those two kinds the stored metadata is checked again before any
     * text is served: DOM flag, URL matching the stable ID, origin, page kind, text length and
     * score, content hash, and for announcements the hash suffix. Any mismatch throws, and the
     * text is returned as UTF-8 bytes named after the title plus ".txt".
     */
    private Optional<InlineVisibleContent> inlineVisibleContent(ConnectorContentPort.ContentSource source) throws ConnectorPort.ConnectorException {
        boolean gradePage = source.stableSourceId().startsWith("blackboard-grade-page:");
        boolean announcement = source.stableSourceId().startsWith("blackboard-announcement:");
        if (!gradePage && !announcement) {
            return Optional.empty();
        }
        try {
            JsonNode metadata = this.json.readTree(source.safeMetadataJson());
            if (!metadata.path("visibleDom").asBoolean(false)) {
                throw new SecurityException("not visible DOM");
            }
            URI uri = URI.create(metadata.path("url").asText(""));
            String stableUrl;
            if (gradePage) {
                stableUrl = source.stableSourceId().substring("blackboard-grade-page:".length());
            } else {
                String value = source.stableSourceId().substring("blackboard-announcement:".length());
                int hashSeparator = value.lastIndexOf('#');
                // Crawled URLs have their fragment removed, so the last '#' is the separator
                // visibleAnnouncementItems added; a missing '#' (-1) or one at position 0 leaves
                // no URL and is refused.
                if (hashSeparator < 1) {
                    throw new SecurityException("announcement identity missing");
                }
                stableUrl = value.substring(0, hashSeparator);
            }
            if (!uri.toString().equals(stableUrl)) {
                throw new SecurityException("visible page identity changed");
            }
            String pageTitle = metadata.path("pageTitle").asText("");
            // Re-running the origin and page-kind checks on the stored URL and title keeps an
            // altered metadata entry from serving text as if it came from another page.
            if (!this.sameOrigin(uri.toString()) || (gradePage && !BlackboardConnector.likelyGradePage(uri, pageTitle) || announcement && !BlackboardConnector.likelyAnnouncementPage(uri, pageTitle))) {
                throw new SecurityException("not an approved visible page");
            }
            String text = BlackboardConnector.normalizeVisibleText(metadata.path("inlineVisibleText").asText(""));
            int maximum = gradePage ? MAX_VISIBLE_GRADE_TEXT : MAX_VISIBLE_ANNOUNCEMENT_TEXT;
            if (text.isBlank() || text.length() > maximum || gradePage && !VISIBLE_GRADE_SCORE.matcher(text).find()) {
                throw new SecurityException("visible text invalid");
            }
            String actualHash = ConnectorSupport.sha256(text);
            if (!actualHash.equalsIgnoreCase(metadata.path("visibleContentHash").asText(""))) {
                throw new SecurityException("visible text hash changed");
            }
            // The ID's 24-character suffix must equal the start of the recomputed hash, so text
            // edited after discovery no longer matches its ID.
            if (announcement && !source.stableSourceId().endsWith("#" + actualHash.substring(0, 24))) {
                throw new SecurityException("announcement revision changed");
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            String fileName = BlackboardConnector.safeFileName(source.title() + ".txt", uri);
            return Optional.of(new InlineVisibleContent(fileName, bytes));
        }
        catch (Exception failure) {
            throw new ConnectorPort.ConnectorException("BLACKBOARD_CONTENT_SOURCE_INVALID", false, failure);
        }
    }

    /**
     * Replaces path separators, reserved characters and control characters with '_', e.g. "Week 1:
     * Intro/Notes" becomes "Week 1_ Intro_Notes". It falls back to the URL's last path segment or
     * a fixed name when blank, and cuts the result to 160 characters.
     */
    private static String safeFileName(String title, URI uri) {
        String value = title == null ? "" : title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        if (value.isBlank()) {
            String path = uri.getPath();
            value = path == null || path.isBlank() ? "blackboard-attachment" : Path.of(path).getFileName().toString();
        }
        if (value.length() > 160) {
            value = value.substring(0, 160);
        }
        return value;
    }

    /**
     * Only clears the cancelled flag; it does not reopen a browser, so after close a sync still
     * fails with BLACKBOARD_LOGIN_REQUIRED until a new login.
     */
    public synchronized void resume() {
        this.cancelled.set(false);
    }

    /**
     * Not synchronized, so the flag and in-flight request are set and aborted at once even while
     * sync or openContent holds the lock; the synchronized close then waits for that call, which
     * stops at its next cancelled check.
     */
    public void cancel() {
        this.cancelled.set(true);
        CompletableFuture<?> active = this.inFlight.getAndSet(null);
        if (active != null) {
            active.cancel(true);
        }
        this.close();
    }

    /**
     * Tears down in a fixed order: flag, pending request, open stream, browser context, then
     * Playwright. Each step's error is ignored so later steps still run, and the fields end null.
     * The cancelled flag stays set until resume or a new login clears it.
     */
    public synchronized void close() {
        this.cancelled.set(true);
        CompletableFuture<?> active = this.inFlight.getAndSet(null);
        if (active != null) {
            active.cancel(true);
        }
        InputStream content = this.activeContent.getAndSet(null);
        if (content != null) {
            try {
                content.close();
            }
            catch (IOException ignored) {
            }
        }
        if (this.context != null) {
            try {
                this.context.close();
            }
            catch (Exception ignored) {
            }
        }
        if (this.playwright != null) {
            try {
                this.playwright.close();
            }
            catch (Exception ignored) {
            }
        }
        this.context = null;
        this.playwright = null;
    }

    static {
        ROCHESTER_LOGIN_ENTRY_SELECTOR = "a:has-text('Login to Blackboard with UR/URMC Active Directory'), button:has-text('Login to Blackboard with UR/URMC Active Directory')";
        ULTRA_COURSE = Pattern.compile("(?i)/ultra/courses?/([^/?#]+)");
        SAFE_COURSE_ID = Pattern.compile("[A-Za-z0-9._:-]{1,160}");
        VISIBLE_GRADE_SCORE = Pattern.compile("(?i)(?:\\d{1,5}(?:\\.\\d{1,3})?)\\s*(?:/|out\\s+of)\\s*(?:\\d{1,5}(?:\\.\\d{1,3})?)");
        MAX_VISIBLE_GRADE_TEXT = 20000;
        MAX_VISIBLE_ANNOUNCEMENT_TEXT = 4000;
        MAX_VISIBLE_ANNOUNCEMENTS = 12;
        ATTACHMENT_SUFFIXES = Set.of(".pdf", ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".zip", ".mp4", ".m4a", ".wav");
    }

    /**
     * outlineUri is what sync queues for open courses; item is the course's own source item.
     */
    record VisibleCourse(String remoteId, String title, boolean open, URI outlineUri, ConnectorPort.SourceItem item) {
    }

    /**
     * title may be "" when no course name has been seen yet.
     */
    private record CourseContext(String remoteId, String title) {
    }

    /**
     * Pairs the launched persistent context with the name shown to the user in the login receipt.
     */
    static record LaunchResult(BrowserContext context, String browserName) {
    }

    public static enum LoginState {
        STARTING,
        SESSION_REUSED,
        CREDENTIAL_SUBMITTED,
        AUTHENTICATED,
        DUO_REQUIRED,
        CREDENTIAL_REJECTED,
        SESSION_EXPIRED,
        DOM_CHANGED,
        BACKING_OFF;

    }

    /**
     * The compact constructor replaces a blank browser name or host with fixed labels and strips
     * the rest; navigationComplete is false when the first navigation threw.
     */
    public record LoginLaunchReceipt(String browserName, String visibleHost, boolean navigationComplete, boolean storedCredentialSubmitted) {
        public LoginLaunchReceipt {
            browserName = browserName == null || browserName.isBlank() ? "\u4e13\u7528\u6d4f\u89c8\u5668" : browserName.strip();
            visibleHost = visibleHost == null || visibleHost.isBlank() ? "\u767b\u5f55\u9875" : visibleHost.strip();
        }
    }

    /**
     * browserCandidates fills exactly one of executablePath and channel; launchContext uses the
     * path when it is non-null and the channel otherwise.
     */
    record BrowserCandidate(String browserName, Path executablePath, String channel) {
    }

    /**
     * Replaces launchContext when passed to the package-private constructor; it gets the
     * Playwright instance, the profile directory and the visible flag, and must return a started
     * context.
     */
    @FunctionalInterface
    interface BrowserLauncher {
        public LaunchResult launch(Playwright playwright, Path profile, boolean visible);
    }

    /**
     * The checked inline text as UTF-8 bytes, plus the file name reported by listContents and
     * openContent.
     */
    private record InlineVisibleContent(String fileName, byte[] bytes) {
    }

    /**
     * Used with try-with-resources in sync; closing it closes the hidden target and detaches the
     * CDP session that created it.
     */
    private record HiddenCrawler(Page page, CDPSession session, String targetId) implements AutoCloseable
    {
        @Override
        public void close() {
            BlackboardConnector.closeHiddenTarget(this.session, this.targetId);
        }
    }
}
