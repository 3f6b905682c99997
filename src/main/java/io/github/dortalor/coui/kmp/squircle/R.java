package io.github.dortalor.coui.kmp.squircle;

/**
 * Resource identifiers of this library.
 */
public final class R {
    private R() {
    }
}
