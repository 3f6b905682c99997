package io.github.dortalor.coui.kmp.shader;

/**
 * Resource identifiers of this library.
 */
public final class R {
    private R() {
    }
}
