package io.github.dortalor.coui.kmp.basic

/**
 * Marks COUI API that may still change. Using it without opting in gives a warning.
 */
@RequiresOptIn(
    message = "This COUI API is experimental and may change.",
    level = RequiresOptIn.Level.WARNING,
)
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
)
annotation class ExperimentalCOUIApi
