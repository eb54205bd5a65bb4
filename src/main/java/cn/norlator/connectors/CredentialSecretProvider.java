/*
 * Returns the whole secret stored under one target, unparsed and with no expiry check, as the
 * OAuth access token.
 */
package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;

import java.util.Arrays;

/** 把安全存储中保存的整段密文原样作为 access token 返回。 */
public final class CredentialSecretProvider implements OAuthTokenProvider {
    private final SecretStore secrets;
    private final SecretTarget target;

    public CredentialSecretProvider(SecretStore secrets, SecretTarget target) {
        this.secrets = secrets;
        this.target = target;
    }

    @Override
    public String accessToken() {
        char[] chars = null;
        // orElseThrow fails with NoSuchElementException when the store holds nothing for the
        // target.
        try (var value = secrets.read(target).orElseThrow()) {
            chars = value.copy();
            return new String(chars);
        } finally {
            // The char copy is zeroed after the String is built, even if building it fails.
            if (chars != null) Arrays.fill(chars, '\0');
        }
    }
}
