package cn.norlator.connectors;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.student.ConnectorPort.ConnectorException;

import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;

import java.net.MalformedURLException;
import java.util.Set;

/**
 * Microsoft access tokens (Graph, or IMAP with XOAUTH2) acquired silently for the account whose
 * sign-in MSAL cached; the token cache itself lives in the secure store.
 */
public final class MsalCachedTokenProvider implements OAuthTokenProvider {
    private final PublicClientApplication application;
    private final Set<String> scopes;

    public MsalCachedTokenProvider(SecretStore secrets, SecretTarget cacheTarget, String clientId,
                                   String authority, Set<String> scopes) throws MalformedURLException {
        // MSAL reads and writes its token cache through the secret store at cacheTarget.
        this.application = PublicClientApplication.builder(clientId)
                .authority(authority)
                .setTokenCacheAccessAspect(new CredentialTokenCacheAspect(secrets, cacheTarget))
                .build();
        // An immutable copy, so later changes to the caller's set have no effect; a null element
        // throws here.
        this.scopes = Set.copyOf(scopes);
    }

    /** A cached token while it is valid, else one refreshed with the cached refresh token. */
    @Override
    public String accessToken() throws Exception {
        // Only the first cached account is used; with none, signing in again is required and
        // retrying will not help.
        IAccount account = application.getAccounts().join().stream().findFirst()
                .orElseThrow(() -> new ConnectorException("MICROSOFT_SIGN_IN_REQUIRED", false));
        // get blocks until MSAL answers; its failure surfaces as an ExecutionException.
        return application.acquireTokenSilently(SilentParameters.builder(scopes, account).build())
                .get().accessToken();
    }
}
