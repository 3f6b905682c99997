package io.github.dortalor.coui.kmp.shader

import android.os.Build

/** API 31+ 支持 RenderEffect */
internal actual fun isRenderEffectSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
