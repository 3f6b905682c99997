package io.github.dortalor.coui.kmp.basic

import java.util.concurrent.CancellationException

/**
 * 用于标识隐藏中的视图已被胶囊覆盖的内部协程取消。
 */
@PublishedApi
internal class FloatingNavigationCoveredException : CancellationException("The capsule covers the hiding view")
