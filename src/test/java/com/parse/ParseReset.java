package com.parse;

/** Lets each test's new application initialize Parse again in the same test JVM. */
public final class ParseReset {
    public static void reset() {
        ParsePlugins.reset();
    }
}
