/*
 * Exchanges a refresh token for an access token by posting a form-encoded refresh_token grant to a
 * token endpoint and reading the JSON reply. Failures map to ConnectorException codes, and the
 * retryable flag is set only for server errors. The public constructor targets the production
 * endpoint with a client that never follows redirects. The package-private constructor takes any
 * client and endpoint, which the tests use to point it at their own server.
 */
package cn.norlator.connectors;

import cn.norlator.core.student.ConnectorPort.ConnectorException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** OAuth client of the desktop app: trades a stored refresh token for an access token. */
public final class GoogleDesktopOAuthClient {
  private static final URI PRODUCTION_TOKEN_ENDPOINT = URI.create("https://oauth2.googleapis.com/token");
  private final String clientId;
  private final String clientSecret;
  private final HttpClient http;
  private final URI tokenEndpoint;
  private final ObjectMapper json = new ObjectMapper();

  public GoogleDesktopOAuthClient(String clientId, String clientSecret) {
    // With redirects off, a 3xx reply reaches the status checks and fails as
    // GOOGLE_OAUTH_HTTP_3xx, not retryable.
    this(
        clientId,
        clientSecret,
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build(),
        PRODUCTION_TOKEN_ENDPOINT);
  }

  GoogleDesktopOAuthClient(String clientId, String clientSecret, HttpClient http, URI tokenEndpoint) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.http = http;
    this.tokenEndpoint = tokenEndpoint;
  }

  /**
   * The refresh-token grant. A refused grant (400 or 401, such as invalid_grant for a revoked
   * token) is not retryable; other failures are retryable only for 5xx.
   */
  public TokenResult refresh(String refreshToken, String scope) throws Exception {
    // Each value is form-encoded, so a token such as "a b/c" is sent as "a+b%2Fc".
    StringBuilder form = new StringBuilder("grant_type=refresh_token")
        .append("&refresh_token=").append(formValue(refreshToken))
        .append("&client_id=").append(formValue(clientId));
    // A null or blank secret leaves the client_secret parameter out entirely.
    if (clientSecret != null && !clientSecret.isBlank()) {
      form.append("&client_secret=").append(formValue(clientSecret));
    }
    // The scope parameter is sent only when one is given; null or blank omits it.
    if (scope != null && !scope.isBlank()) {
      form.append("&scope=").append(formValue(scope));
    }
    // A reply slower than 30 seconds makes send throw HttpTimeoutException, which propagates as is
    // and is not wrapped in a ConnectorException.
    HttpRequest request =
        HttpRequest.newBuilder(tokenEndpoint)
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString()))
            .build();
    HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
    // A refused grant is checked before the general non-2xx rule so that it never counts as
    // retryable.
    if (response.statusCode() == 400 || response.statusCode() == 401) {
      throw new ConnectorException("GOOGLE_OAUTH_REFRESH_REJECTED", false);
    }
    // For example, 503 gives GOOGLE_OAUTH_HTTP_503 with retryable true, while 404 gives
    // GOOGLE_OAUTH_HTTP_404 with retryable false.
    if (response.statusCode() / 100 != 2) {
      throw new ConnectorException(
          "GOOGLE_OAUTH_HTTP_" + response.statusCode(), response.statusCode() >= 500);
    }
    // A 2xx body that is not JSON makes readTree throw a Jackson exception out of refresh.
    JsonNode root = json.readTree(response.body());
    // A missing, null or blank access_token is treated as failure, even on a 2xx status.
    String accessToken = root.path("access_token").asText("");
    if (accessToken.isBlank()) {
      throw new ConnectorException("GOOGLE_OAUTH_TOKEN_MISSING", false);
    }
    // A missing expires_in yields 0 seconds.
    return new TokenResult(accessToken, root.path("expires_in").asLong(0));
  }

  /**
   * Null encodes as an empty value, so the parameter is still sent, with no value.
   */
  private static String formValue(String value) {
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }

  public record TokenResult(String accessToken, long expiresInSeconds) {}
}
