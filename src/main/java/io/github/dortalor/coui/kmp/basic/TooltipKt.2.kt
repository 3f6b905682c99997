package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun ImageTooltipContent(
    imageWithEdges: Boolean, dismissText: String, colors: TooltipColors, state: TooltipState?, onDismissClick: (() -> Unit)?,
    media: @Composable BoxScope.() -> Unit, title: String, text: String
) {
    Column(Modifier.fillMaxWidth()) {
        // The same scroll state drives both the fading edges and the scrolling.
        val scrollState = rememberScrollState()
        // weight with fill=false lets the scrolling block shrink so the dismiss button below stays
        // visible, without stretching short content. Fading edges sit outside verticalScroll so
        // they stay fixed while the content moves.
        Box(
            modifier = Modifier
                .weight(1f, false)
                .padding(top = if (imageWithEdges) 16.dp else 0.dp)
                .tooltipFadingEdges(scrollState)
                .verticalScroll(scrollState),
            contentAlignment = Alignment.TopStart
        ) {
            Column(Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(
                            if (imageWithEdges) TooltipDefaults.imageWithEdgesSize.height else TooltipDefaults.imageNoEdgesHeight
                        ),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // With edges the media is clipped to a fixed rounded size. Without edges it
                    // fills the full-width block.
                    Box(
                        modifier = if (imageWithEdges) Modifier.size(TooltipDefaults.imageWithEdgesSize).clip(RoundedCornerShape(TooltipDefaults.mediaCornerRadius))
                                   else Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        media()
                    }
                }
                Column(modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp)) {
                    TooltipTitleAndBody(title, text, colors)
                }
            }
        }
        // Keyed on state and onDismissClick so the handler is rebuilt when either changes. It
        // dismisses state first, then calls the callback, and either may be null.
        TooltipDismissButton(dismissText, colors.actionColor, 4.dp, remember(state, onDismissClick) { { state?.dismiss(); onDismissClick?.invoke() } })
    }
}
