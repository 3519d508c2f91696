/*
 * A single static helper that compares two objects, either of which may be null, with equals().
 */
package com.brameto.lagutasyarosmalaoffline;

/**
 * Null-safe equality: two nulls are equal, a null never equals a value.
 */
final class Equality {

    private Equality() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
