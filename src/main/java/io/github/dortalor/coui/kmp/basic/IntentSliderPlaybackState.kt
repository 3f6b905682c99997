package io.github.dortalor.coui.kmp.basic

/**
 * IntentSlider 当前播放资源的缓冲状态。
 */
enum class IntentSliderPlaybackState {
    /** 尚未拿到可播放资源。 */
    Idle,

    /** 初次缓冲。 */
    LoadingInitial,

    /** 播放中。 */
    Playing,

    /** 暂停但资源已可用。 */
    Paused,

    /** 后续播放中缓冲。 */
    LoadingBuffering,
}
