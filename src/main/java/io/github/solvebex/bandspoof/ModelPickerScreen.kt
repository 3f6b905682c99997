/*
 * Renders a full-screen picker for one model code, with three views chosen from saved state: a
 * manual-entry editor, the entries of one family, or a top level that shows either search matches
 * or a list of families. The top-level composable owns all of this state. It passes the current
 * code and a selection callback down to CatalogResults and ManualModelEditor, which only render
 * rows and report taps. Every pick goes through useModel, which clears focus before handing the
 * code to onSelect. Back navigation from both the system and the toolbar goes through goBack,
 * which unwinds the views one level at a time before calling onClose.
 */
package io.github.solvebex.bandspoof

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.Card
import io.github.dortalor.coui.kmp.basic.CardListGroup
import io.github.dortalor.coui.kmp.basic.Icon
import io.github.dortalor.coui.kmp.basic.IconButton
import io.github.dortalor.coui.kmp.basic.Scaffold
import io.github.dortalor.coui.kmp.basic.SmallTopAppBar
import io.github.dortalor.coui.kmp.basic.TextButton
import io.github.dortalor.coui.kmp.basic.TextField
import io.github.dortalor.coui.kmp.basic.TextFieldMode
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.preference.ArrowPreference
import io.github.dortalor.coui.kmp.preference.MarkPreference
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
fun ModelPickerScreen(
    field: ModelField,
    current: String,
    catalog: List<ModelCatalog.Entry>,
    onClose: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // groupBy returns an insertion-ordered map, so families and their entries keep the catalog's
    // order; the grouping is recomputed only when the catalog instance changes.
    val families = remember(catalog) { catalog.groupBy { it.family } }
    val focusManager = LocalFocusManager.current
    // These values use rememberSaveable, so the query, the open family and the editor mode survive
    // recreation such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    var selectedFamily by rememberSaveable { mutableStateOf<String?>(null) }
    var manualMode by rememberSaveable { mutableStateOf(false) }
    // This value is seeded from current only on first composition, and a later change of current
    // does not reset it; the manual entry row therefore reseeds it before opening the editor.
    var manualInput by rememberSaveable { mutableStateOf(current) }
    val scrollState = rememberScrollState()
    // Copying the value into a local val lets the null checks below smart-cast it to String, which
    // the delegated property does not allow.
    val activeFamily = selectedFamily
    val searching = query.isNotBlank()
    // The result is keyed on both catalog and query, so typing recomputes the matches while other
    // state changes reuse the last result.
    val matches = remember(catalog, query) { filterModels(catalog, query) }

    // Steps back one level: manual editor, then family, then search, then closes the picker.
    fun goBack() {
        focusManager.clearFocus()
        // Each call clears just one layer. For example, if the editor was opened over a typed
        // search, the first press returns to the search results and a second press clears the
        // query.
        when {
            manualMode -> manualMode = false
            activeFamily != null -> selectedFamily = null
            searching -> query = ""
            else -> onClose()
        }
    }
    // Every system back press is intercepted, so the picker closes only through the else branch of
    // goBack.
    BackHandler { goBack() }

    // The catalog lists and the manual editor both use this; whether the picker closes afterwards
    // is left to onSelect.
    fun useModel(code: String) {
        focusManager.clearFocus()
        onSelect(code)
    }

    // This is kept apart from the scroll state so that a relaunch of the effect after recreation
    // does not scroll to the top when the page is unchanged.
    val previousPage = rememberSaveable { mutableStateOf("series") }
    val manualPage = if (manualMode) "manual" else null
    // The precedence matches goBack: manual, then family, then search, then the series list. A
    // family key includes the family name, so each family counts as its own page.
    val contentPage = manualPage
        ?: activeFamily?.let { "family:$it" }
        ?: if (searching) "search" else "series"

    // Scroll back to the top whenever the visible page changes.
    LaunchedEffect(contentPage) {
        // On first composition previousPage already equals "series", so opening on the series list
        // does not reset the scroll position.
        if (previousPage.value != contentPage) {
            scrollState.scrollTo(0)
            previousPage.value = contentPage
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            SmallTopAppBar(
                title = when {
                    manualMode -> "手动输入"
                    activeFamily != null -> "选择版本"
                    else -> "选择机型"
                },
                subtitle = field.title,
                navigationIcon = {
                    IconButton(onClick = ::goBack, minHeight = 48.dp, minWidth = 48.dp) { Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "返回") }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding().verticalScroll(scrollState), horizontalAlignment = Alignment.CenterHorizontally) {
            // The width cap keeps content narrow on wide screens, while the outer column centres
            // it.
            Column(modifier = Modifier.widthIn(max = PageWidth).fillMaxWidth().padding(horizontal = PageGutter, vertical = 12.dp)) {
                if (manualMode) {
                    ManualModelEditor(input = manualInput, current = current, onInput = { manualInput = it }, onSelect = ::useModel)
                } else if (activeFamily != null) {
                    SectionTitle(activeFamily)
                    CatalogResults(items = families[activeFamily].orEmpty(), current = current, onSelect = ::useModel)
                } else {
                    // The search field appears only when there is a catalog to search, so an empty
                    // catalog leaves just the manual entry row.
                    if (catalog.isNotEmpty()) {
                        TextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), mode = TextFieldMode.Rectangle, hint = "搜索机型、地区或代码", maxLength = 96, singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }), trailingIcon = { Spacer(Modifier.size(18.dp)) }, showClearButton = true)
                    }
                    // The top padding applies only when the search field sits above this card.
                    Card(modifier = Modifier.fillMaxWidth().padding(top = if (catalog.isEmpty()) 0.dp else 12.dp), insideMargin = PaddingValues(0.dp)) {
                        // The editor is reseeded with the current code each time it opens, which
                        // drops any unsaved typing from an earlier visit.
                        ArrowPreference(title = "手动输入型号代码", summary = "适用于未收录的机型，也可清空当前选择", onClick = { focusManager.clearFocus(); manualInput = current; manualMode = true })
                    }
                    if (catalog.isEmpty()) {
                        EmptyResults(title = "离线目录不可用", summary = "仍可手动输入已核对的型号代码。")
                    } else if (searching) {
                        SectionTitle("搜索结果 · ${matches.size} 项", modifier = Modifier.padding(top = 12.dp))
                        if (matches.isEmpty()) EmptyResults(title = "没有匹配的机型", summary = "换个关键词，或手动输入已知代码。") else CatalogResults(matches, current, ::useModel)
                    } else {
                        SectionTitle("按系列浏览", modifier = Modifier.padding(top = 12.dp))
                        Card(modifier = Modifier.fillMaxWidth(), insideMargin = PaddingValues(0.dp)) {
                            CardListGroup {
                                families.forEach { (family, entries) ->
                                    item(family) {
                                        // The family row is marked when one of its entries equals
                                        // the current code; otherwise the summary falls back to
                                        // the entry count, so a family of three entries shows 3.
                                        val selected = entries.firstOrNull { it.model == current }
                                        val summary = selected?.let { "已选：${it.label}" } ?: "${entries.size} 个版本"
                                        ArrowPreference(title = family, summary = summary, onClick = { focusManager.clearFocus(); selectedFamily = family })
                                    }
                                }
                            }
                        }
                        SupportText("国行、NFC 和国际版可能使用不同的型号代码。", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun CatalogResults(items: List<ModelCatalog.Entry>, current: String, onSelect: (String) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), insideMargin = PaddingValues(0.dp)) {
        CardListGroup {
            items.forEach { entry ->
                item(entry.model) {
                    // Selection uses exact string equality, so a current code that differs only in
                    // case or spacing shows no check mark.
                    val selected = entry.model == current
                    // Each row is exposed to accessibility as a radio button with its selected
                    // state. Entries whose watchfaceConfirmed is false get a second summary line
                    // after the code.
                    MarkPreference(
                        title = entry.label,
                        checked = selected,
                        onClick = { onSelect(entry.model) },
                        modifier = Modifier.semantics { role = Role.RadioButton; this.selected = selected },
                        summary = if (entry.watchfaceConfirmed) entry.model else "${entry.model}\n固件仓库预设 · 表盘能力未确认",
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyResults(title: String, summary: String) {
    // Top padding separates this card from the search field or the section title above it.
    Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), insideMargin = PaddingValues(16.dp)) {
        Text(title, style = COUITheme.textStyles.bodyM)
        SupportText(summary, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun ManualModelEditor(input: String, current: String, onInput: (String) -> Unit, onSelect: (String) -> Unit) {
    // Validation runs on the normalized form, not the raw text, and the normalized form is what
    // reaches onSelect.
    val normalized = normalizeModel(input)
    val valid = ModelPolicy.isValidToken(normalized)
    // An empty field is invalid but not flagged, so the use button is disabled without the message
    // turning red.
    val hasErrorState = normalized.isNotEmpty() && !valid
    // The same text serves as the always-visible hint and as the accessibility error, so only its
    // colour changes with validity.
    val error = "以英文字母或数字开头，可包含 . _ -，最多 96 个字符。"

    SectionTitle("型号代码")
    Card(modifier = Modifier.fillMaxWidth(), insideMargin = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The keyboard Done action applies the same validity check as the button and does
            // nothing for an invalid code.
            TextField(value = input, onValueChange = onInput, modifier = Modifier.fillMaxWidth().semantics { if (hasErrorState) this.error(error) }, mode = TextFieldMode.Rectangle, hint = "例如 miwear.watch.n67cn", isError = hasErrorState, maxLength = 96, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done, autoCorrectEnabled = false), keyboardActions = KeyboardActions(onDone = { if (valid) onSelect(normalized) }), showClearButton = true)
            Text(text = error, style = COUITheme.textStyles.bodyS, color = if (hasErrorState) COUITheme.colorScheme.error else COUITheme.colorScheme.labelSecondary)
            TextButton(text = "使用此代码", onClick = { onSelect(normalized) }, modifier = Modifier.fillMaxWidth(), enabled = valid, colors = ButtonDefaults.textButtonColorsPrimary())
            // Clearing sends an empty string through onSelect and is offered only when a code is
            // currently set.
            if (current.isNotEmpty()) TextButton(text = "清空选择", onClick = { onSelect("") }, modifier = Modifier.fillMaxWidth())
        }
    }
    // This note is shown only in the editor view, below the card.
    SupportText("返回设置页后，点「保存设置」才会写入配置。", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
}
