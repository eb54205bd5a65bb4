package cn.norlator.connectors;

/** Supplies an OAuth access token. */
@FunctionalInterface public interface OAuthTokenProvider extends AutoCloseable {
    /** Returns a currently valid access token. */
    String accessToken() throws Exception;
    /**
     * No-op by default so plain lambdas can serve as providers.
     */
    @Override default void close() {}
}
