// Stands in for the host plug-in manager's optional value.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * Holds an optional value; a null value counts as absent, so some(null) acts like none().
 */
public final class Option<A> {

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(value);
    }

    public static <A> Option<A> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }
}
