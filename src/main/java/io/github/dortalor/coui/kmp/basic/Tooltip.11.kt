package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.intl.Locale

// Localized description of the tooltip close button; unknown languages fall back to English.
fun tooltipCloseDescription(
    locale: Locale,
): String {
    val language = locale.language.lowercase()
    val region = locale.region.uppercase()
    return when (language) {
        "zh" -> when {
            // Taiwan, Hong Kong and Macau regions, or the Hant script, get Traditional Chinese.
            region == "TW" || region == "HK" || region == "MO" ||
                locale.script.equals("Hant", ignoreCase = true) -> "關閉提示"
            else -> "关闭提示"
        }
        "ja" -> "このヒントを閉じる"
        "ko" -> "이 팁을 닫습니다"
        "fr" -> "Fermer cette info-bulle"
        "de" -> "Diesen Tipp schließen"
        "es" -> if (region == "MX") "Cerrar esta sugerencia" else "Cerrar este consejo"
        "it" -> "Chiudi questo suggerimento"
        "pt" -> if (region == "BR") "Fechar dica" else "Close this tip"
        "ru" -> "Закрыть совет"
        "ar" -> "إغلاق هذا التلميح"
        "hi" -> "इस सुझाव को बंद करें"
        "bn" -> "এই টিপটি বন্ধ করুন"
        "nl" -> "Deze tip sluiten"
        "th" -> "ปิดเคล็ดลับนี้"
        "my" -> "ဤအကြံပြုချက်ကို ပိတ်ပါ"
        "km" -> "បិទគន្លឹះនេះ"
        "lo" -> "\u200b\u0e9b\u0eb4\u0e94\u200b\u0ec0\u0e84\u0eb1\u0e94\u200b\u0ea5\u0eb1\u0e9a\u200b\u0e99\u0eb5\u0ec9"
        "vi" -> "Đóng mẹo này"
        "id", "in" -> "Tutup kiat ini"
        "ms" -> "Tutup petua ini"
        "fil", "tl" -> "Isara ang tip na ito"
        "ne" -> "यो सुझाव बन्द गर्नुहोस्"
        "bo" -> "\u0f42\u0f66\u0f63\u0f0b\u0f60\u0f51\u0f7a\u0f56\u0f66\u0f0b\u0f41\u0f0b\u0f62\u0f92\u0fb1\u0f42"
        "ug" -> "ئەسكەرتمىنى ئېتىش"
        else -> "Close this tip"
    }
}

// =============================================================================
// 滚动渐隐效果扩展 (内部使用)
// =============================================================================

private fun Modifier.tooltipFadingEdges(scrollState: ScrollState): Modifier =
    this
        .graphicsLayer {
            // Offscreen compositing keeps the DstIn masks below inside this layer; without it they
            // would also erase whatever is drawn behind the tooltip.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithContent {
            // The content is drawn first so that the DstIn rectangles afterwards fade it rather
            // than being drawn over it.
            drawContent()
            val fetLength = TooltipDefaults.FadingEdgeLength.toPx()
            // This guard also prevents dividing by zero below.
            if (fetLength <= 0f) return@drawWithContent
            // The fade grows with the scroll offset and is capped at the full fade length. For
            // example, with a 24px fade length and a scroll of 12px, the ratio is 0.5, giving a
            // 12px top fade.
            val scrollProgressToDpInternal = (scrollState.value / fetLength).coerceAtMost(1f)
            // This is zero at the end of the scroll, so no bottom fade is drawn there.
            val scrollAvailableInternal =
                (scrollState.maxValue - scrollState.value) / fetLength
            val reachBottomInternal = scrollAvailableInternal.coerceAtMost(1f)

            val topFade = scrollProgressToDpInternal * fetLength
            val bottomFade = reachBottomInternal * fetLength

            if (topFade > 0f) {
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black),
                        startY = 0f,
                        endY = topFade
                    ),
                    size = Size(size.width, topFade),
                    blendMode = BlendMode.DstIn
                )
            }
            if (bottomFade > 0f) {
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Black, Color.Transparent),
                        startY = size.height - bottomFade,
                        endY = size.height
                    ),
                    size = Size(size.width, bottomFade),
                    topLeft = Offset(0f, size.height - bottomFade),
                    blendMode = BlendMode.DstIn
                )
            }
        }
