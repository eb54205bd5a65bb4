package cn.norlator.stubs;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.mail.Header;

/**
 * Stand-in for Microsoft's services, as far as this library and MSAL call them: the sign-in
 * service's user-realm and token endpoints (password and refresh-token grants, issuing real
 * rotating tokens), and Graph v1.0's inbox delta query and message MIME download over an inbox
 * of RFC 822 messages. Graph requests need a bearer token this stand-in issued. It answers on
 * port 443 of localhost, since MSAL's silent refresh calls the cached host without a port.
 */
public final class MicrosoftStandIn extends HttpsStandIn {
    private static final String TENANT = "7f3c2a10-0000-4000-8000-00000000c0de";
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final AtomicInteger tokenRequests = new AtomicInteger();
    private volatile long accessTokenLifetime = 3600;
    private final Map<String, Mail> inbox = new LinkedHashMap<>();
    private long sequence;

    /** A message with the change sequence it was added at and, once deleted, removed at. */
    private static final class Mail {
        final byte[] raw;
        final long added;
        long removed;

        Mail(byte[] raw, long added) { this.raw = raw; this.added = added; }
    }

    public MicrosoftStandIn() throws Exception {
        super("127.0.0.1", 443);
        // Every user gets the same Managed realm and domain, whatever name is asked for.
        route("/common/userrealm/", exchange -> json(exchange, 200, JSON.createObjectNode()
                .put("ver", "1.0").put("account_type", "Managed").put("domain_name", "uni.edu")));
        route("/" + TENANT + "/oauth2/v2.0/token", this::token);
        route("/v1.0/", this::graph);
        start();
    }

    public String authority() { return "https://localhost/" + TENANT + "/"; }
    public URI graphBase() { return URI.create("https://localhost/v1.0/"); }

    public void addUser(String username, String password) { passwords.put(username, password); }

    /** Lifetime of the access tokens issued from now on. */
    public void accessTokenLifetime(long seconds) { accessTokenLifetime = seconds; }

    /** Token requests answered so far. */
    public int tokenRequests() { return tokenRequests.get(); }

    /** An access token for Graph, as a sign-in made elsewhere would hold. */
    public String issueToken() {
        String token = "eyJ0." + UUID.randomUUID();
        issuedTokens.add(token);
        return token;
    }

    public synchronized String deliver(byte[] raw) {
        String id = "AAMkAGI2" + Base64.getEncoder().encodeToString(("m" + (++sequence)).getBytes(StandardCharsets.UTF_8));
        inbox.put(id, new Mail(raw, sequence));
        return id;
    }

    public synchronized void delete(String id) {
        inbox.get(id).removed = ++sequence;
    }

    private void token(HttpExchange exchange) throws Exception {
        tokenRequests.incrementAndGet();
        Map<String, String> form = form(body(exchange));
        String username = switch (form.getOrDefault("grant_type", "")) {
            case "password" -> form.get("password") != null && form.get("password").equals(passwords.get(form.get("username")))
                    ? form.get("username") : null;
            // A refresh token works once here, whereas Microsoft leaves a redeemed refresh token
            // valid until it expires.
            case "refresh_token" -> refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            default -> null;
        };
        if (username == null) {
            json(exchange, 400, JSON.createObjectNode().put("error", "invalid_grant"));
            return;
        }
        String uid = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString();
        long now = Instant.now().getEpochSecond();
        ObjectNode claims = JSON.createObjectNode().put("aud", form.get("client_id"))
                .put("iss", authority() + "v2.0").put("iat", now).put("nbf", now).put("exp", now + 3600)
                .put("oid", uid).put("sub", uid).put("tid", TENANT)
                .put("preferred_username", username).put("name", username).put("ver", "2.0");
        String refreshToken = "rt." + UUID.randomUUID();
        refreshTokens.put(refreshToken, username);
        // The id token is unsigned (alg none) and always states an hour, whatever
        // accessTokenLifetime is set to, while Microsoft's id tokens are signed.
        json(exchange, 200, JSON.createObjectNode()
                .put("token_type", "Bearer").put("scope", form.getOrDefault("scope", ""))
                .put("expires_in", accessTokenLifetime).put("ext_expires_in", accessTokenLifetime)
                .put("access_token", issueToken()).put("refresh_token", refreshToken)
                .put("id_token", base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString()) + ".")
                .put("client_info", base64Url(JSON.createObjectNode().put("uid", uid).put("utid", TENANT).toString())));
    }

    private static String base64Url(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void graph(HttpExchange exchange) throws Exception {
        if (!authorized(exchange)) {
            json(exchange, 401, JSON.createObjectNode().putObject("error").put("code", "InvalidAuthenticationToken"));
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/v1.0/".length());
        if (path.equals("me/mailFolders/inbox/messages/delta")) {
            delta(exchange);
        } else if (path.startsWith("me/messages/") && path.endsWith("/$value")) {
            Mail mail = inbox.get(path.substring("me/messages/".length(), path.length() - "/$value".length()));
            if (mail == null || mail.removed != 0) {
                json(exchange, 404, JSON.createObjectNode().putObject("error").put("code", "ErrorItemNotFound"));
            } else {
                send(exchange, 200, "message/rfc822", mail.raw);
            }
        } else {
            json(exchange, 404, JSON.createObjectNode().putObject("error").put("code", "ResourceNotFound"));
        }
    }

    /**
     * A round lists the changes after "since" up to the sequence at its start ("upto"), $top a
     * page; the skip token carries since.upto.offset.top and the delta token the round's upto.
     */
    private void delta(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange);
        long since = 0, upto = sequence;
        int offset = 0, top = Integer.parseInt(query.getOrDefault("$top", "10"));
        if (query.containsKey("$skiptoken")) {
            String[] token = query.get("$skiptoken").split("\\.");
            since = Long.parseLong(token[0]); upto = Long.parseLong(token[1]);
            offset = Integer.parseInt(token[2]); top = Integer.parseInt(token[3]);
        } else if (query.containsKey("$deltatoken")) {
            since = Long.parseLong(query.get("$deltatoken"));
        }
        List<ObjectNode> changes = new ArrayList<>();
        for (Map.Entry<String, Mail> entry : inbox.entrySet()) {
            Mail mail = entry.getValue();
            boolean live = mail.removed == 0 || mail.removed > upto;
            if (live && mail.added > since && mail.added <= upto) {
                changes.add(message(entry.getKey(), mail.raw, query.get("$select")));
            } else if (!live && mail.removed > since && mail.added <= since) {
                ObjectNode removed = JSON.createObjectNode().put("id", entry.getKey());
                removed.putObject("@removed").put("reason", "deleted");
                changes.add(removed);
            }
        }
        ObjectNode page = JSON.createObjectNode();
        page.putArray("value").addAll(changes.subList(offset, Math.min(changes.size(), offset + top)));
        String link = graphBase() + "me/mailFolders/inbox/messages/delta?";
        if (offset + top < changes.size()) {
            page.put("@odata.nextLink", link + "$skiptoken=" + since + "." + upto + "." + (offset + top) + "." + top);
        } else {
            page.put("@odata.deltaLink", link + "$deltatoken=" + upto);
        }
        json(exchange, 200, page);
    }

    private static ObjectNode message(String id, byte[] raw, String select) throws Exception {
        MimeFacts facts = new MimeFacts(raw);
        ObjectNode node = JSON.createObjectNode().put("id", id);
        Set<String> fields = select == null ? null : Set.of(select.split(","));
        String messageId = facts.header("Message-ID");
        String references = facts.header("References");
        String threadRoot = references.isBlank() ? messageId : references.strip().split("\\s+")[0];
        if (want(fields, "internetMessageId")) node.put("internetMessageId", messageId);
        if (want(fields, "subject")) node.put("subject", facts.message.getSubject());
        if (want(fields, "conversationId")) node.put("conversationId", "conv-" + Integer.toHexString(threadRoot.hashCode()));
        // This is taken from the Date header, where Graph reports when the mailbox received the
        // message.
        if (want(fields, "receivedDateTime")) node.put("receivedDateTime", facts.message.getSentDate().toInstant().toString());
        if (want(fields, "hasAttachments")) node.put("hasAttachments", !facts.fileNames().isEmpty());
        // This is the whole text, where Graph cuts bodyPreview to 255 characters.
        if (want(fields, "bodyPreview")) node.put("bodyPreview", facts.text());
        if (want(fields, "from")) {
            jakarta.mail.internet.InternetAddress from = (jakarta.mail.internet.InternetAddress) facts.message.getFrom()[0];
            node.putObject("from").putObject("emailAddress").put("name", from.getPersonal()).put("address", from.getAddress());
        }
        if (want(fields, "internetMessageHeaders")) {
            ArrayNode headers = node.putArray("internetMessageHeaders");
            for (Enumeration<Header> all = facts.message.getAllHeaders(); all.hasMoreElements(); ) {
                Header header = all.nextElement();
                headers.addObject().put("name", header.getName()).put("value", header.getValue());
            }
        }
        return node;
    }

    private static boolean want(Set<String> fields, String field) {
        return fields == null || fields.contains(field);
    }
}
