package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

private val HintCarouselDuration = 450.milliseconds

private const val HintCarouselInterval = 3000

private val HintTranslateExtra = 8.dp

/** 提示语轮播：当前项向上滑出，下一项自下而上滑入，累计切换 repeatCount 次后停住。 */
@Composable
private fun SearchBarHintCarousel(
    hints: List<String>,
    active: Boolean,
    paused: Boolean,
    repeatCount: Int,
    style: TextStyle,
    color: Color,
    onHintChange: ((Int) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    var current by remember(hints) { mutableIntStateOf(0) }
    var outgoing by remember(hints) { mutableIntStateOf(-1) }
    // A plain array, not state, so counting does not recompose or restart the effect. The count
    // survives pause and resume and resets only when hints change, so repeatCount caps the total
    // number of switches.
    val playedRef = remember(hints) { intArrayOf(0) }
    val outOffset = remember { Animatable(1f) }
    val inOffset = remember { Animatable(1f) }
    var containerHeight by remember { mutableIntStateOf(0) }
    val currentOnHintChange by rememberUpdatedState(onHintChange)
    val density = LocalDensity.current
    val extraPx = with(density) { HintTranslateExtra.toPx() }

    // 轮播是否已停住：失活时置 true，暂停结束且处于激活状态时清零。
    var carouselStoppedForExpand by remember(hints) { mutableStateOf(false) }
    // 失活时标记轮播已停住
    LaunchedEffect(hints, active) { if (!active) carouselStoppedForExpand = true }
    // 暂停由 true 落回 false 且处于激活状态时，恢复轮播
    val prevPaused = remember { booleanArrayOf(paused) }
    LaunchedEffect(paused) {
        // Only a true-to-false change of paused while active resumes the carousel. The array keeps
        // the previous value between runs.
        if (prevPaused[0] && !paused && active) carouselStoppedForExpand = false
        prevPaused[0] = paused
    }

    LaunchedEffect(hints, active, carouselStoppedForExpand, paused, repeatCount) {
        // While idle, the current hint is kept at rest in place.
        if (!active || carouselStoppedForExpand || paused || hints.size < 2) {
            outgoing = -1
            inOffset.snapTo(1f)
            return@LaunchedEffect
        }
        val intervalMs = HintCarouselInterval.toLong()
        delay(intervalMs)
        // 每次停留后切换到下一项，累计播放 repeatCount 次后不再切换
        while (playedRef[0] < repeatCount) {
            playedRef[0]++
            outgoing = current
            current = (current + 1) % hints.size
            // Reads the latest callback without restarting the effect.
            currentOnHintChange?.invoke(current)
            // Both start at 0: the outgoing text rests in place and the incoming text sits one box
            // height plus extra below.
            outOffset.snapTo(0f)
            inOffset.snapTo(0f)
            // Waits until both slides finish before clearing outgoing, so the old text is not
            // removed mid-animation.
            coroutineScope {
                launch { outOffset.animateTo(1f, tween(HintCarouselDuration.inWholeMilliseconds.toInt())) }
                launch { inOffset.animateTo(1f, tween(HintCarouselDuration.inWholeMilliseconds.toInt())) }
            }
            outgoing = -1
            delay(intervalMs)
        }
    }

    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { containerHeight = it.height },
        contentAlignment = Alignment.CenterStart,
    ) {
        if (active) {
            if (outgoing in hints.indices) {
                Text(
                    text = hints[outgoing],
                    modifier = Modifier.graphicsLayer {
                        // Example: height 48px and extra 16px give a final offset of -64px, fully
                        // above the clipped box.
                        translationY = -(extraPx + containerHeight) * outOffset.value
                    },
                    color = color,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = style,
                )
            }
            val show = current.coerceIn(hints.indices)
            Text(
                text = hints[show],
                modifier = Modifier.graphicsLayer {
                    // Starts at +64px under the same numbers and settles at 0.
                    translationY = (containerHeight + extraPx) * (1f - inOffset.value)
                },
                color = color,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = style,
            )
        }
    }
}
