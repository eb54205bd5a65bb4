package cn.norlator.core.security;

/** Names one stored secret. */
public record SecretTarget(String name) {}
