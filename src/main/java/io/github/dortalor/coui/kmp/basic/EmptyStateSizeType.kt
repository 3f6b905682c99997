package io.github.dortalor.coui.kmp.basic

/**
 * 空布局尺寸类型。
 *
 * - [Auto]：根据可用宽高自动解析
 * - [Small]：可用高度较低时使用
 * - [Medium]：默认情况
 * - [Large]：可用宽高都较大时使用
 */
enum class EmptyStateSizeType {
    /** 由测量阶段根据可用宽高自动解析 */
    Auto,

    /** 可用高度较低时使用 */
    Small,

    /** 其余情况使用 */
    Medium,

    /** 可用宽高都较大时使用 */
    Large,
}
