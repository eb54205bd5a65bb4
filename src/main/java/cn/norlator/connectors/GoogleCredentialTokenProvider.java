/*
 * Supplies OAuth access tokens, reusing the current one until a minute before it expires and
 * otherwise exchanging the stored refresh token for a new one. Both methods are synchronized, so
 * after close the next call always refreshes.
 */
package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;

import java.util.Arrays;

public final class GoogleCredentialTokenProvider implements OAuthTokenProvider {
  private final GoogleDesktopOAuthClient client;
  private final SecretStore secrets;
  private final SecretTarget refreshTarget;
  private final String scope;
  private volatile GoogleDesktopOAuthClient.TokenResult current;
  private volatile long expiresAt;

  public GoogleCredentialTokenProvider(
      GoogleDesktopOAuthClient client,
      SecretStore secrets,
      SecretTarget refreshTarget,
      String scope,
      GoogleDesktopOAuthClient.TokenResult initial) {
    this.client = client;
    this.secrets = secrets;
    this.refreshTarget = refreshTarget;
    this.scope = scope;
    this.current = initial;
    // Expiry is absolute wall-clock milliseconds, so 3600 seconds becomes now plus 3,600,000; with
    // no initial token it is 0, which forces a refresh.
    this.expiresAt =
        initial == null ? 0 : System.currentTimeMillis() + initial.expiresInSeconds() * 1_000L;
  }

  @Override
  public synchronized String accessToken() throws Exception {
    if (current != null && System.currentTimeMillis() < expiresAt - 60_000) {
      return current.accessToken();
    }
    char[] refresh = null;
    // An absent refresh secret throws from accessToken, and the copied characters are zeroed in
    // finally.
    try (SecretValue value = secrets.read(refreshTarget).orElseThrow()) {
      refresh = value.copy();
      current = client.refresh(new String(refresh), scope);
      expiresAt = System.currentTimeMillis() + current.expiresInSeconds() * 1_000L;
      return current.accessToken();
    } finally {
      if (refresh != null) {
        Arrays.fill(refresh, '\0');
      }
    }
  }

  @Override
  public synchronized void close() {
    current = null;
    expiresAt = 0;
  }
}
