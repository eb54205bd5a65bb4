/*
 * Keeps an MSAL token cache in the secret store under one target. MSAL calls the before hook ahead
 * of a cache use, which loads the stored serialized cache if one exists, and the after hook when
 * the use ends, which writes the cache back only when MSAL reports it changed.
 */
package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;

import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;

import java.util.Arrays;

/** 在 MSAL cache 访问前后与安全存储同步 token cache。 */
final class CredentialTokenCacheAspect implements ITokenCacheAccessAspect {
    private final SecretStore secrets;
    private final SecretTarget target;

    CredentialTokenCacheAspect(SecretStore secrets, SecretTarget target) {
        this.secrets = secrets;
        this.target = target;
    }

    @Override
    public void beforeCacheAccess(ITokenCacheAccessContext context) {
        var stored = secrets.read(target);
        // With nothing stored yet, the in-memory cache is left as MSAL already has it.
        if (stored.isEmpty()) return;
        try (var value = stored.orElseThrow()) {
            char[] chars = value.copy();
            try {
                context.tokenCache().deserialize(new String(chars));
            } finally {
                Arrays.fill(chars, '\0');
            }
        }
    }

    @Override
    public void afterCacheAccess(ITokenCacheAccessContext context) {
        // An unchanged cache skips the write, so plain reads cost no store update.
        if (!context.hasCacheChanged()) return;
        char[] serialized = context.tokenCache().serialize().toCharArray();
        try (var value = new SecretValue(serialized)) {
            secrets.write(target, value);
        } finally {
            // The serialized chars are wiped after the write, even if the write throws.
            Arrays.fill(serialized, '\0');
        }
    }
}
