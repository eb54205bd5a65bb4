/*
 * Reads a stored secret laid out as an expiry in epoch milliseconds, a newline, then the token,
 * and returns the token only while the current time is before that expiry.
 */
package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;

import java.util.Arrays;

/** 从安全存储读取短期 access token（格式：过期时间毫秒数、换行、token），过期则拒绝使用。 */
public final class CredentialAccessTokenProvider implements OAuthTokenProvider {
    private final SecretStore secrets;
    private final SecretTarget target;

    public CredentialAccessTokenProvider(SecretStore secrets, SecretTarget target) {
        this.secrets = secrets;
        this.target = target;
    }

    @Override
    public String accessToken() {
        char[] value = null;
        // orElseThrow fails with NoSuchElementException when nothing is stored for the target.
        try (var secret = secrets.read(target).orElseThrow()) {
            value = secret.copy();
            String[] fields = new String(value).split("\n", 2);
            // A missing newline is rejected, and a non-numeric prefix makes parseLong throw; for
            // "5000\nabc", any time at or after 5000 ms is expired.
            if (fields.length != 2 || System.currentTimeMillis() >= Long.parseLong(fields[0])) {
                throw new IllegalStateException("access token expired");
            }
            return fields[1];
        } finally {
            // The char copy is zeroed on every exit, including the expiry throw.
            if (value != null) Arrays.fill(value, '\0');
        }
    }
}
