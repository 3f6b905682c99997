package io.github.dortalor.coui.kmp.basic

/**
 * 用于配置 Snackbar 如何保持可见性的类型。
 */
public sealed interface SnackbarDuration {
    /** Snackbar 显示较短的时间。 */
    public data object Short : SnackbarDuration

    /** Snackbar 显示较长的时间。 */
    public data object Long : SnackbarDuration

    /** Snackbar 一直显示，直到被关闭。 */
    public data object Indefinite : SnackbarDuration

    /**
     * Snackbar 保持可见指定的毫秒数。
     *
     * @property durationMillis 保持可见的时长（毫秒）。必须大于 0。
     */
    public data class Custom(public val durationMillis: kotlin.Long) : SnackbarDuration {
        /**
         * @throws IllegalArgumentException 如果 [durationMillis] 小于等于 0。
         */
        init {
            // Zero or negative values throw IllegalArgumentException at construction. Use
            // Indefinite for a snackbar that stays until it is dismissed.
            require(durationMillis > 0) { "durationMillis must be greater than 0" }
        }
    }
}
