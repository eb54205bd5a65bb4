package cn.norlator.core.security;

import java.util.Arrays;

/** A secret's characters, wiped on close. */
public final class SecretValue implements AutoCloseable {
    private final char[] chars;

    public SecretValue(char[] chars) {
        // Cloned, so the caller may wipe its own array at once.
        this.chars = chars.clone();
    }

    /** A fresh copy each call; the caller wipes it. */
    public synchronized char[] copy() {
        return chars.clone();
    }

    @Override
    public synchronized void close() {
        // After close, copy returns only zero characters rather than failing.
        Arrays.fill(chars, '\0');
    }
}
