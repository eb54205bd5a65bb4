/*
 * Checks the two credential-backed token providers against an in-memory secret store.
 * CredentialSecretProvider returns the stored secret exactly. CredentialAccessTokenProvider reads
 * an expiry in epoch milliseconds on the first line and the token on the second, and refuses a
 * lapsed or malformed entry with IllegalStateException. An empty store makes both throw
 * NoSuchElementException.
 */
package cn.norlator.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.norlator.core.security.SecretTarget;
import cn.norlator.stubs.MemorySecretStore;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class CredentialTokenProvidersTest {
    private final MemorySecretStore store = new MemorySecretStore();
    private final SecretTarget target = new SecretTarget("norlator/test");

    @Test
    void secretProviderReturnsTheWholeStoredSecret() {
        // The newline is kept, so this provider does no parsing.
        store.put(target, "xoxp-1\nsecond line");
        assertEquals("xoxp-1\nsecond line", new CredentialSecretProvider(store, target).accessToken());
    }

    @Test
    void accessTokenProviderHonoursTheStoredExpiry() {
        CredentialAccessTokenProvider provider = new CredentialAccessTokenProvider(store, target);
        // An expiry 60 seconds ahead is still valid.
        store.put(target, (System.currentTimeMillis() + 60_000) + "\nfresh-token");
        assertEquals("fresh-token", provider.accessToken());
        // An expiry of now has passed by the time it is checked.
        store.put(target, System.currentTimeMillis() + "\nlapsing-token");
        assertThrows(IllegalStateException.class, provider::accessToken);
        // A single line with no expiry is rejected as malformed.
        store.put(target, "no-expiry-line");
        assertThrows(IllegalStateException.class, provider::accessToken);
    }

    @Test
    void missingSecretsFail() {
        assertThrows(NoSuchElementException.class, new CredentialSecretProvider(store, target)::accessToken);
        assertThrows(NoSuchElementException.class, new CredentialAccessTokenProvider(store, target)::accessToken);
    }
}
