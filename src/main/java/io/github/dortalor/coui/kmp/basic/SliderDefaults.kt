package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object SliderDefaults {
    /** Which value changes a slider answers with a haptic. */
    enum class SliderHapticEffect {
        /** No haptics. */
        None,

        /** Only reaching either end of the range. */
        Edge,

        /** The ends and every step (section) in between. */
        Step,
    }
}

/** Cap on fling and edge-glitter velocities, in px/s. */
internal const val FlingMaxVelocity = 8_000f

/** Track corner radius (and thumb inset at either end) as a share of the track height. */
internal const val TrackCapInsetRatio = 0.5f

/** Enlarge fraction a pressed track reaches before a quick release retracts it. */
internal const val TrackMinEnlargeFraction = 0.3f

/** Number of feedback steps of a slider without sections. */
internal const val SeekBarFeedbackResolution = 100

/** Weight of the snapped section offset against the raw finger offset while dragging sections. */
internal const val SectionSnapShare = 0.8f

/** Finger move, in px, below which the drag direction of a sectioned slider stays the same. */
internal const val SectionDirectionThreshold = 4f

/** Distance, in px, by which a finger counts as past a section before reaching it. */
internal const val SectionTruncateBias = 16f

internal val TrackEnlargeAnimationSpec: AnimationSpec<Float> = spring(dampingRatio = 1f, stiffness = 500f)

internal val GlitterAnimationSpec: AnimationSpec<Float> = spring(dampingRatio = 0.8f, stiffness = 300f)

internal val GlassTextureAnimationSpec: AnimationSpec<Float> = spring(dampingRatio = 1f, stiffness = 400f)

internal val GlassSolidFadeOutAnimationSpec: AnimationSpec<Float> = tween(250, easing = FastOutSlowInEasing)

internal val GlassSolidFadeInAnimationSpec: AnimationSpec<Float> = tween(200, easing = FastOutSlowInEasing)

internal val SectionDragSnapAnimationSpec: AnimationSpec<Float> = spring(dampingRatio = 1f, stiffness = 600f)

internal val SectionReleaseAnimationSpec: AnimationSpec<Float> = spring(dampingRatio = 1f, stiffness = 380f)
