package cn.norlator.stubs;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the desktop's secure store: secrets kept in memory for one run. Each read hands
 * out a new SecretValue, so the caller may close (wipe) it as the real store's values are.
 */
public final class MemorySecretStore implements SecretStore {
    private final Map<SecretTarget, char[]> secrets = new ConcurrentHashMap<>();

    @Override
    public Optional<SecretValue> read(SecretTarget target) {
        char[] chars = secrets.get(target);
        return chars == null ? Optional.empty() : Optional.of(new SecretValue(chars));
    }

    @Override
    public void write(SecretTarget target, SecretValue value) {
        secrets.put(target, value.copy());
    }

    /** A test's own way to put a secret in place, as the assistant's sign-in would. */
    public void put(SecretTarget target, String secret) {
        secrets.put(target, secret.toCharArray());
    }
}
