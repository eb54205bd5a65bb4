package cn.norlator.core.security;

import java.util.Optional;

/** The desktop's secure store of secrets. */
public interface SecretStore {
    /**
     * Empty when nothing is stored under the target.
     */
    Optional<SecretValue> read(SecretTarget target);

    void write(SecretTarget target, SecretValue value);
}
