package io.github.dortalor.coui.kmp.preference;

/**
 * Resource identifiers of this library.
 */
public final class R {
    private R() {
    }
}
