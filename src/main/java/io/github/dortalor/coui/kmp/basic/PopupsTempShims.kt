package io.github.dortalor.coui.kmp.basic

// TEMPORARY private test scaffolding of helper "popups" (excluded from the shared build; deleted
// before the report). Stands in for names other owners have not landed yet.

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

fun numberPickerVelocityScale(density: Float): Float = 1f

@Composable
fun VerticalScrollBar(adapter: Any, modifier: Modifier = Modifier, trackPadding: PaddingValues = PaddingValues()) {}

@Composable
fun rememberScrollBarAdapter(scrollState: ScrollState): Any = scrollState

