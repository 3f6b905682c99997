package io.github.dortalor.coui.kmp.preference

// TEMPORARY private test scaffolding of helper "popups" (excluded from the shared build; deleted
// before the report).

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.dortalor.coui.kmp.basic.Text

@Composable
internal fun PreferenceChoiceList(content: @Composable ColumnScope.() -> Unit) = Column(content = content)

@Composable
internal fun SelectPanelItem(
    text: String,
    summary: String?,
    selected: Boolean,
    checked: Boolean?,
    showDivider: Boolean,
    colors: ListPreferenceColors,
    enabled: Boolean,
    onClick: () -> Unit,
    icon: @Composable (() -> Unit)? = null,
    endContent: @Composable () -> Unit,
) = Row(Modifier.clickable(onClick = onClick)) { Text(text); endContent() }
