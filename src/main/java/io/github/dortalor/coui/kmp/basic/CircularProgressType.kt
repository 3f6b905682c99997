package io.github.dortalor.coui.kmp.basic

/**
 * 圆形进度指示器的样式类型
 */
enum class CircularProgressType {
    /** 默认样式 */
    Default,

    /** 用于图片上 */
    OnImage,

    /** 跟随主题色 */
    FollowTheme
}
