package io.github.dortalor.coui.kmp.basic

/** Capture mode for the camera shutter button. */
enum class CameraShutterMode {
    /**
     * Photo takes the photo gradient colors; Video takes videoColor.
     */
    Photo,
    Video,
}
