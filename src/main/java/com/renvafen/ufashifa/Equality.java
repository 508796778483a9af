/*
 * Delegates to Objects.deepEquals: two nulls are equal, and nested arrays compare element by
 * element.
 */
package com.renvafen.ufashifa;

import java.util.Objects;

/**
 * Null-safe equality that compares arrays by their contents.
 */
final class Equality {
    private Equality() {
    }

    static boolean equal(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
