package io.github.dortalor.coui.kmp.ui;

/**
 * Resource identifiers of this library.
 */
public final class R {
    private R() {
    }

    public static final class raw {
        public static int coui_numberpicker_click = 0x7f090000;

        private raw() {
        }
    }
}
