package io.github.dortalor.coui.kmp.core;

/**
 * Resource identifiers of this library.
 */
public final class R {
    private R() {
    }
}
