/*
 * Builds the content of two statement dialogs in Compose. The user layout stacks a scrolling
 * header (logo, title, app name, then custom content, list rows or a message) above a separate
 * scrolling statement block, with confirm and exit buttons below. The individual layout shows a
 * scrolling statement with a checkbox list, and onConfirm receives only the checked items. Both
 * layouts read the window size from LocalWindowInfo to pick paddings, heights and button
 * arrangement, and both draw buttons through the private StatementDialogButton. Checkbox state is
 * a snapshot list rebuilt when privacyItems changes and cleared each time show becomes true.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.Button
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.Checkbox
import io.github.dortalor.coui.kmp.basic.HorizontalDivider
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Passed to dialogFadingEdges for all three scrolling regions in this file, always with the same
 * scroll state that the following verticalScroll uses.
 */
private val StatementScrollFadeLength = 32.dp
private val UserPanelStartPadding = 24.dp
private val UserPanelEndPadding = 6.dp
private val UserContentEndPadding = 18.dp
private val UserLogoPaddingTop = 40.dp
/**
 * Used only when the header holds just a message (no custom content, no list items); the compact
 * or expanded value is chosen by window width, not height.
 */
private val UserLogoPaddingTopCompact = 110.dp
private val UserLogoPaddingTopExpanded = 80.dp
private val UserLogoSize = 80.dp
private val UserLogoCornerRadius = 20.dp
private val UserTitlePaddingTop = 16.dp
private val UserAppNameMarginTop = 4.dp
private val UserAppNameFontSize = 28.sp
private val UserMessagePaddingTop = 8.dp
private val UserCustomPaddingTop = 16.dp
private val UserStatementFontSize = 10.sp
private val UserStatementLineHeight = 1.2.em
private val UserStatementMarginTop = 16.dp
private val UserStatementMarginBottom = 12.dp
private val UserStatementMaxHeight = 80.dp
/**
 * Replaces the 80dp cap only when the dialog is message-only and the window is narrower than
 * 600dp, so a short header leaves more room for the statement.
 */
private val UserStatementMaxHeightMessageOnly = 150.dp
private val StatementButtonMarginHorizontal = 32.dp
private val StatementButtonMarginTop = 16.dp
private val StatementBottomMargin = 24.dp
private val ListItemMarginHorizontal = 16.dp
private val ListItemIconSize = 36.dp
private val ListItemTextMarginStart = 16.dp
private val ListItemTextPaddingVertical = 10.dp
private val ListItemSummaryMarginTop = 4.dp
private val ListItemTitleFontSize = 16.sp
private val IndividualTitleMarginTop = 18.dp
private val IndividualTitleMarginBottom = 12.dp
private val IndividualHorizontalPadding = 24.dp
/**
 * Upper bound for the individual scroll column; with weight(1f, fill = false) the column can still
 * end up shorter when space runs out.
 */
private val IndividualScrollMaxHeight = 384.dp
private val IndividualPaddingTop = 12.dp
/**
 * The "WithItems" paddings are smaller and apply whenever privacyItems is non-empty, so the
 * statement sits closer to the checkbox rows.
 */
private val IndividualPaddingTopWithItems = 4.dp
private val IndividualPaddingBottom = 16.dp
private val IndividualPaddingBottomWithItems = 12.dp
private val PrivacyRowPaddingStart = 24.dp
private val PrivacyRowPaddingEnd = 20.dp
private val PrivacyRowPaddingVertical = 10.dp
private val IndividualButtonWidthCompact = 220.dp
private val IndividualButtonWidth = 280.dp
private val IndividualButtonMarginVertical = 16.dp
private val ExitTextRipplePaddingHorizontal = 12.dp
private val ExitTextRipplePaddingVertical = 4.dp
private val SmallLandButtonPaddingHorizontal = 24.dp
private val SmallLandButtonSpacing = 8.dp
/**
 * Compared against the smaller of window width and height, so it classifies both portrait and
 * landscape phones as small.
 */
private val StatementSmallScreenWidth = 480.dp
/**
 * Compared against window width only; for example a 400dp-wide window is compact, an 800dp-wide
 * one is not.
 */
private val StatementCompactWidth = 600.dp

/**
 * Outer column puts two full-width buttons under a weighted area, so the buttons keep their space
 * and the header and statement share what is left; the header area takes all height not used by
 * the statement box.
 */
@Composable
fun UserStatementDialogContent(
    onConfirm: () -> Unit,
    onExit: () -> Unit,
    logo: Painter?,
    title: String?,
    appName: String?,
    appMessage: String?,
    listItems: List<UserStatementListItem>,
    onListItemClick: ((Int) -> Unit)?,
    statement: AnnotatedString?,
    protocolText: AnnotatedString?,
    confirmText: String,
    exitText: String,
    customContent: (@Composable () -> Unit)?,
) {
    val windowWidth = LocalWindowInfo.current.containerDpSize.width
    val compactWidth = windowWidth < StatementCompactWidth
    // True when neither custom content nor list rows exist; appMessage may still be null, and then
    // the content box stays empty.
    val messageOnly = customContent == null && listItems.isEmpty()
    val headerScrollState = rememberScrollState()
    val statementScrollState = rememberScrollState()
    val statementText = remember(statement, protocolText) {
        if (statement == null && protocolText == null) {
            null
        } else {
            buildAnnotatedString {
                statement?.let { append(it) }
                protocolText?.let { append(it) }
            }
        }
    }
    // Read once so that the message text and the statement text share the same secondary label
    // colour.
    val statementColor = COUITheme.colorScheme.labelSecondary
    Column(Modifier.fillMaxSize()) {
        // Weight 1 makes this column fill the height above the buttons; the end padding adds two
        // constants, 6dp + 18dp = 24dp, matching the 24dp start padding.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(
                    start = UserPanelStartPadding,
                    end = UserPanelEndPadding + UserContentEndPadding,
                ),
        ) {
            // Padding comes after verticalScroll, so the top gap is part of the scrolled content
            // and scrolls away with it instead of staying fixed.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .dialogFadingEdges(headerScrollState, StatementScrollFadeLength)
                    .verticalScroll(headerScrollState)
                    .padding(
                        top = when {
                            // For example, with list items the top gap is 40dp at any width; with
                            // message only it is 110dp in a 400dp-wide window and 80dp in an
                            // 800dp-wide one.
                            !messageOnly -> UserLogoPaddingTop
                            compactWidth -> UserLogoPaddingTopCompact
                            else -> UserLogoPaddingTopExpanded
                        },
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logo is dropped whenever custom content is given, even if a painter was
                // passed.
                if (logo != null && customContent == null) {
                    Image(
                        painter = logo,
                        contentDescription = null,
                        modifier = Modifier
                            .size(UserLogoSize)
                            .clip(RoundedCornerShape(UserLogoCornerRadius)),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Without custom content the title sits 16dp under the logo; with custom content
                // there is no logo, so it gets no top gap and is cut to one line with an ellipsis.
                if (title != null) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(top = if (customContent == null) UserTitlePaddingTop else 0.dp),
                        color = COUITheme.colorScheme.labelPrimary,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = COUITheme.textStyles.headlineXS,
                    )
                }
                if (appName != null) {
                    Text(
                        text = appName,
                        modifier = Modifier.padding(top = UserAppNameMarginTop),
                        color = COUITheme.colorScheme.labelPrimary,
                        fontSize = UserAppNameFontSize,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        style = COUITheme.textStyles.displayXS,
                    )
                }
                // Message-only layouts use an 8dp gap, all others use 16dp, measured from the last
                // shown header element.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            top = if (messageOnly) UserMessagePaddingTop else UserCustomPaddingTop,
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Exactly one branch renders: custom content wins over list items, which win
                    // over appMessage, so appMessage is ignored whenever either of the others is
                    // present.
                    when {
                        customContent != null -> customContent()

                        listItems.isNotEmpty() -> {
                            Column(Modifier.fillMaxWidth()) {
                                // Each row gets its own lambda capturing its index; when
                                // onListItemClick is null every row receives null and is not
                                // clickable.
                                listItems.forEachIndexed { index, item ->
                                    UserStatementListRow(
                                        item = item,
                                        onClick = onListItemClick?.let { click -> { click(index) } },
                                    )
                                }
                            }
                        }

                        appMessage != null -> {
                            Text(
                                text = appMessage,
                                modifier = Modifier.fillMaxWidth(),
                                color = statementColor,
                                textAlign = TextAlign.Center,
                                style = COUITheme.textStyles.bodyS,
                            )
                        }
                    }
                }
            }
            // The block is skipped for null text and for empty text, so an empty statement adds no
            // margins.
            if (statementText != null && statementText.isNotEmpty()) {
                Box(
                    Modifier
                        .padding(
                            top = UserStatementMarginTop,
                            bottom = UserStatementMarginBottom,
                        )
                        .fillMaxWidth()
                        .heightIn(
                            max = if (messageOnly && compactWidth) {
                                // Message-only and narrow window gives 150dp; every other case
                                // gives 80dp, beyond which the statement scrolls.
                                UserStatementMaxHeightMessageOnly
                            } else {
                                UserStatementMaxHeight
                            },
                        )
                        .dialogFadingEdges(statementScrollState, StatementScrollFadeLength)
                        .verticalScroll(statementScrollState),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = statementText,
                        modifier = Modifier.fillMaxWidth(),
                        color = statementColor,
                        fontSize = UserStatementFontSize,
                        lineHeight = UserStatementLineHeight,
                    )
                }
            }
        }
        // Padding is applied before fillMaxWidth, so the button spans the full width minus 32dp on
        // each side.
        StatementDialogButton(
            text = confirmText,
            primary = true,
            onClick = onConfirm,
            modifier = Modifier
                .padding(top = StatementButtonMarginTop)
                .padding(horizontal = StatementButtonMarginHorizontal)
                .fillMaxWidth(),
        )
        // Only the exit button carries the 24dp bottom margin, which closes off the dialog body.
        StatementDialogButton(
            text = exitText,
            primary = false,
            onClick = onExit,
            modifier = Modifier
                .padding(top = StatementButtonMarginTop, bottom = StatementBottomMargin)
                .padding(horizontal = StatementButtonMarginHorizontal)
                .fillMaxWidth(),
        )
    }
}

/**
 * Row click is added only when onClick is non-null; interactionSource and indication are null, so
 * a click shows no visual press feedback.
 */
@Composable
private fun UserStatementListRow(
    item: UserStatementListItem,
    onClick: (() -> Unit)?,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.clickable(
                        interactionSource = null,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .padding(horizontal = ListItemMarginHorizontal),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is optional; without it the text column still keeps its 16dp start padding.
        item.icon?.let { icon ->
            Image(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(ListItemIconSize),
            )
        }
        // Weight 1 gives the title and summary all row width left after the icon.
        Column(
            Modifier
                .weight(1f)
                .padding(start = ListItemTextMarginStart)
                .padding(vertical = ListItemTextPaddingVertical),
        ) {
            Text(
                text = item.title,
                color = COUITheme.colorScheme.labelPrimary,
                fontSize = ListItemTitleFontSize,
                fontWeight = FontWeight.Medium,
            )
            // Summary text is shown only when non-null and non-empty, so an empty summary adds no
            // 4dp gap.
            if (!item.summary.isNullOrEmpty()) {
                Text(
                    text = item.summary,
                    modifier = Modifier.padding(top = ListItemSummaryMarginTop),
                    color = COUITheme.colorScheme.labelSecondary,
                    style = COUITheme.textStyles.bodyM,
                )
            }
        }
    }
}

/**
 * Checkbox rows keep their own checked flags; confirm stays disabled until at least one row is
 * checked, unless there are no rows at all. The button layout switches between side-by-side
 * buttons and a stacked button plus text link.
 */
@Composable
fun IndividualStatementDialogContent(
    show: Boolean,
    onConfirm: (List<StatementPrivacyItem>) -> Unit,
    onExit: () -> Unit,
    title: String?,
    statement: AnnotatedString?,
    privacyItems: List<StatementPrivacyItem>,
    confirmText: String,
    exitText: String,
) {
    val windowSize = LocalWindowInfo.current.containerDpSize
    // For example an 800×400dp window gives min 400 < 480, so it is small, and since 800 > 400 it
    // is also small landscape.
    val isSmallScreen = minOf(windowSize.width, windowSize.height) < StatementSmallScreenWidth
    val isSmallLandscape = isSmallScreen && windowSize.width > windowSize.height
    // One false flag per privacy item; a new list with all flags cleared is built whenever
    // privacyItems changes.
    val checkedStates = remember(privacyItems) {
        mutableStateListOf<Boolean>().apply {
            repeat(privacyItems.size) { add(false) }
        }
    }
    // Clear all selections whenever the dialog is shown again.
    LaunchedEffect(show, privacyItems) {
        // The effect restarts when show or privacyItems changes but clears only when show is true,
        // so hiding the dialog keeps selections until it is shown again.
        if (show) {
            for (index in checkedStates.indices) {
                checkedStates[index] = false
            }
        }
    }
    val hasPrivacyItems = privacyItems.isNotEmpty()
    // With no items confirm is always enabled; for example with three items and none checked it is
    // disabled until one is ticked.
    val isConfirmEnabled = !hasPrivacyItems || checkedStates.any { it }
    // Keeps original order; for example flags [true, false, true] pass items 0 and 2. getOrElse
    // treats any index without a flag as unchecked.
    val submit = {
        onConfirm(privacyItems.filterIndexed { index, _ -> checkedStates.getOrElse(index) { false } })
    }
    val scrollState = rememberScrollState()
    Column(Modifier.fillMaxWidth()) {
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = IndividualTitleMarginTop, bottom = IndividualTitleMarginBottom)
                    .padding(horizontal = IndividualHorizontalPadding),
                color = COUITheme.colorScheme.labelPrimary,
                textAlign = TextAlign.Center,
                style = COUITheme.textStyles.headlineS,
            )
        }
        // fill = false lets the column wrap its content, capped at 384dp, while still giving way
        // to the buttons when height is short.
        Column(
            Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .heightIn(max = IndividualScrollMaxHeight)
                .dialogFadingEdges(scrollState, StatementScrollFadeLength)
                .verticalScroll(scrollState)
                .padding(
                    top = if (hasPrivacyItems) {
                        IndividualPaddingTopWithItems
                    } else {
                        IndividualPaddingTop
                    },
                ),
        ) {
            if (statement != null) {
                Text(
                    text = statement,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = IndividualHorizontalPadding)
                        .padding(
                            bottom = if (hasPrivacyItems) {
                                IndividualPaddingBottomWithItems
                            } else {
                                IndividualPaddingBottom
                            },
                        ),
                    color = COUITheme.colorScheme.labelSecondary,
                    style = if (hasPrivacyItems) {
                        COUITheme.textStyles.bodyXS
                    } else {
                        COUITheme.textStyles.bodyM
                    },
                )
            }
            // Each row reads its flag from the snapshot list, so flipping one flag recomposes the
            // row with the new checkbox state.
            privacyItems.forEachIndexed { index, item ->
                val isChecked = checkedStates.getOrElse(index) { false }
                // The size check skips a toggle whose index has no flag; otherwise it flips
                // exactly one entry.
                val toggle = {
                    if (index < checkedStates.size) {
                        checkedStates[index] = !checkedStates[index]
                    }
                }
                // The Checkbox has a null onClick, so the whole row handles the tap through
                // BasicComponent and is announced with the checkbox role.
                BasicComponent(
                    title = item.title,
                    summary = item.summary,
                    endActions = {
                        Checkbox(
                            state = ToggleableState(isChecked),
                            onClick = null,
                        )
                    },
                    insideMargin = PaddingValues(
                        start = PrivacyRowPaddingStart,
                        top = PrivacyRowPaddingVertical,
                        end = PrivacyRowPaddingEnd,
                        bottom = PrivacyRowPaddingVertical,
                    ),
                    cardListPosition = CardListPosition.None,
                    onClick = toggle,
                    role = Role.Checkbox,
                )
                // Dividers go only between rows, never after the last one.
                if (index != privacyItems.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(
                            start = PrivacyRowPaddingStart,
                            end = PrivacyRowPaddingEnd,
                        ),
                    )
                }
            }
        }
        // In small landscape both buttons share one row with equal weight, exit first. Otherwise
        // confirm is a centred fixed-width button with the exit action as a text link below it.
        if (isSmallLandscape) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = SmallLandButtonPaddingHorizontal)
                    .padding(bottom = StatementBottomMargin),
                horizontalArrangement = Arrangement.spacedBy(SmallLandButtonSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                StatementDialogButton(
                    text = exitText,
                    primary = false,
                    onClick = onExit,
                    modifier = Modifier.weight(1f),
                )
                StatementDialogButton(
                    text = confirmText,
                    primary = true,
                    enabled = isConfirmEnabled,
                    onClick = submit,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            // Width is 220dp on small screens and 280dp otherwise, independent of the text length.
            StatementDialogButton(
                text = confirmText,
                primary = true,
                enabled = isConfirmEnabled,
                onClick = submit,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = IndividualButtonMarginVertical)
                    .width(if (isSmallScreen) IndividualButtonWidthCompact else IndividualButtonWidth),
            )
            // Clipping before clickable keeps the click highlight inside a rounded shape. The
            // padding after clickable lies inside the clickable area, enlarging the touch target
            // around the text.
            Text(
                text = exitText,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = StatementBottomMargin)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onExit)
                    .padding(
                        horizontal = ExitTextRipplePaddingHorizontal,
                        vertical = ExitTextRipplePaddingVertical,
                    ),
                color = COUITheme.colorScheme.primary,
                textAlign = TextAlign.Center,
                style = COUITheme.textStyles.buttonL,
            )
        }
    }
}

/**
 * Primary picks the primary button colours, otherwise the default ones; the label wraps to at most
 * two lines and is then ellipsized.
 */
@Composable
private fun StatementDialogButton(
    text: String,
    onClick: () -> Unit,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = if (primary) {
            ButtonDefaults.buttonColorsPrimary()
        } else {
            ButtonDefaults.buttonColors()
        },
    ) {
        Text(
            text = text,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = COUITheme.textStyles.buttonL,
        )
    }
}
