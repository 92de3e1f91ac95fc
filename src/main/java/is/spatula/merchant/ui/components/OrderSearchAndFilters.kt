/*
 * Renders an order-list toolbar whose left side may show the current filter as a removable chip
 * and whose right side holds a search toggle and a filter button, with a search field that slides
 * open below it. Search text and the chosen filter key are not stored here: the caller passes them
 * in and receives changes through callbacks, so nothing moves until the caller feeds the new
 * values back. Only whether the search field is open and whether the filter sheet is showing are
 * kept as local state. A standalone sheet offers the same filter keys plus sales-channel keys, and
 * leaves closing it to the caller. Both sheets build their rows from FilterOptionRow, and the
 * toolbar buttons come from ToolbarIcon.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.borderLight
import `is`.spatula.merchant.ui.theme.borderStrong
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary

@Composable
fun OrderSearchAndFilters(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    activeFilter: String?,
    onFilterSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The search field starts open only if a query already exists when this first composes. The
    // remember has no key, so a query set later from outside does not open it.
    var searchExpanded by remember { mutableStateOf(searchQuery.isNotEmpty()) }
    var showFilterSheet by remember { mutableStateOf(false) }
    // Built once for the lifetime of this composable. The null key stands for "all orders",
    // meaning no filter.
    val filterOptions = remember {
        listOf(
            FilterOption(R.string.filter_all_orders, null),
            FilterOption(R.string.filter_pickup, "pickup"),
            FilterOption(R.string.filter_delivery, "delivery"),
            FilterOption(R.string.filter_dine_in, "dine_in"),
            FilterOption(R.string.filter_overdue, "overdue"),
            FilterOption(R.string.filter_scheduled, "scheduled"),
        )
    }

    // A null activeFilter matches the "all orders" entry, so activeOption is non-null in that
    // case. A key missing from this list, such as a channel key from FilterBottomSheet, gives
    // null.
    val activeOption = filterOptions.firstOrNull { it.key == activeFilter }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(surfaceRaised),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both checks are needed: the first hides the chip for "all orders", and the second
            // hides it for keys this list does not know. For example, "pickup" shows a chip, null
            // shows none, and "doordash" shows none even though the filter button below still
            // looks active.
            if (activeFilter != null && activeOption != null) {
                Row(
                    modifier = Modifier
                        .clip(Radius.pillShape)
                        .background(primary)
                        .clickable { onFilterSelected(null) }
                        .padding(
                            start = Spacing.md,
                            top = Spacing.xs + Spacing.xxs,
                            end = Spacing.sm,
                            bottom = Spacing.xs + Spacing.xxs,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(activeOption.labelRes),
                        color = surfaceRaised,
                        fontSize = FontSize.tag,
                        fontWeight = FontWeight.Bold,
                    )
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.filter_clear),
                        modifier = Modifier
                            .padding(start = Spacing.xs)
                            .size(12.dp),
                        tint = surfaceRaised,
                    )
                }
            }
            // The weighted spacer takes the leftover width, which pins the chip to the left and
            // the two buttons to the right even when there is no chip.
            Spacer(Modifier.weight(1f))
            ToolbarIcon(
                icon = Icons.Default.Search,
                active = searchExpanded || searchQuery.isNotEmpty(),
                contentDescription = stringResource(
                    if (searchExpanded) R.string.search_close else R.string.search_orders_content_desc
                ),
                onClick = {
                    searchExpanded = !searchExpanded
                    // Collapsing the search field also clears the query.
                    if (!searchExpanded) onSearchQueryChange("")
                },
            )
            Spacer(Modifier.width(Spacing.xs))
            // Highlighted for any non-null key, including keys that have no chip.
            ToolbarIcon(
                icon = Icons.Default.FilterList,
                active = activeFilter != null,
                contentDescription = stringResource(R.string.filter_orders_content_desc),
                onClick = { showFilterSheet = true },
            )
        }

        AnimatedVisibility(
            visible = searchExpanded,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            // The field is controlled: it always shows searchQuery and only reports edits upward.
            // If the caller ignores onSearchQueryChange, typing has no visible effect.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.md)
                    .padding(bottom = Spacing.sm),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = textPrimary,
                ),
                placeholder = {
                    Text(
                        text = stringResource(R.string.search_orders_placeholder),
                        color = textTertiary,
                    )
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = textTertiary,
                    )
                },
                trailingIcon = if (searchQuery.isNotEmpty()) {
                    {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = stringResource(R.string.search_clear_content_desc),
                            modifier = Modifier.clickable { onSearchQueryChange("") },
                            tint = textSecondary,
                        )
                    }
                } else {
                    null
                },
                shape = Radius.buttonShape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = surfaceRaised,
                    unfocusedContainerColor = surfaceInset,
                    focusedBorderColor = borderStrong,
                    unfocusedBorderColor = border,
                ),
            )
        }

        HorizontalDivider(thickness = 1.dp, color = border)
    }

    // The sheet and its state exist only while showFilterSheet is true. Each opening therefore
    // starts with a fresh sheet state.
    if (showFilterSheet) {
        // Setting skipPartiallyExpanded to true makes the sheet open straight to its full height,
        // with no half-height stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showFilterSheet = false },
            sheetState = sheetState,
            shape = Radius.bottomSheetShape,
            containerColor = surfaceRaised,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.xl, vertical = Spacing.sm),
            ) {
                Text(
                    text = stringResource(R.string.filter_sheet_title),
                    color = textPrimary,
                    fontSize = FontSize.emphasis,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(Spacing.md))
                for (option in filterOptions) {
                    // Keyed on the callback and the option, so each row keeps the same lambda
                    // across recompositions until the caller passes a new callback.
                    val onClick = remember(onFilterSelected, option) {
                        {
                            onFilterSelected(option.key)
                            // The filter is reported first and then the sheet closes. Picking the
                            // filter that is already active still calls onFilterSelected.
                            showFilterSheet = false
                        }
                    }
                    FilterOptionRow(
                        option = option,
                        selected = option.key == activeFilter,
                        onClick = onClick,
                    )
                }
                Spacer(Modifier.height(Spacing.lg))
            }
        }
    }
}

/**
 * Draws a filter sheet whose visibility belongs entirely to the caller. Picking a row only reports
 * its key, so the sheet stays open until the caller hides it or the user dismisses it, which calls
 * onDismiss. Type filters and channel filters share the single activeFilter value, so choosing one
 * replaces the other.
 */
@Composable
fun FilterBottomSheet(
    activeFilter: String?,
    onFilterSelected: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // These lists have no remember, so they are rebuilt on every recomposition of this sheet.
    val filterOptions = listOf(
        FilterOption(R.string.filter_all_orders, null),
        FilterOption(R.string.filter_pickup, "pickup"),
        FilterOption(R.string.filter_delivery, "delivery"),
        FilterOption(R.string.filter_dine_in, "dine_in"),
        FilterOption(R.string.filter_overdue, "overdue"),
        FilterOption(R.string.filter_scheduled, "scheduled"),
    )
    val channelFilterOptions = listOf(
        FilterOption(R.string.filter_channel_direct, "direct"),
        FilterOption(R.string.filter_channel_uber, "ubereats"),
        FilterOption(R.string.filter_channel_doordash, "doordash"),
    )
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = Radius.bottomSheetShape,
        containerColor = surfaceRaised,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.xl, vertical = Spacing.sm),
        ) {
            Text(
                text = stringResource(R.string.filter_sheet_title),
                color = textPrimary,
                fontSize = FontSize.emphasis,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(Spacing.md))

            for (option in filterOptions) {
                // The remember key includes the option. Because the lists are rebuilt on each
                // pass, the cached lambda survives only when a new option compares equal to the
                // old one.
                val onClick = remember(onFilterSelected, option) {
                    { onFilterSelected(option.key) }
                }
                FilterOptionRow(
                    option = option,
                    selected = option.key == activeFilter,
                    onClick = onClick,
                )
            }
            Spacer(Modifier.height(Spacing.sm))
            HorizontalDivider(thickness = 1.dp, color = borderLight)
            Text(
                text = stringResource(R.string.filter_channel_header).uppercase(),
                modifier = Modifier.padding(
                    start = Spacing.md,
                    top = Spacing.md,
                    end = Spacing.md,
                    bottom = Spacing.xs,
                ),
                color = textTertiary,
                fontSize = FontSize.tag,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // Channel rows are checked against the same activeFilter as the type rows, so at most
            // one row in the whole sheet appears selected.
            for (option in channelFilterOptions) {
                val onClick = remember(onFilterSelected, option) {
                    { onFilterSelected(option.key) }
                }
                FilterOptionRow(
                    option = option,
                    selected = option.key == activeFilter,
                    onClick = onClick,
                )
            }

            Spacer(Modifier.height(Spacing.lg))
        }
    }
}

/**
 * Draws one tappable filter row, marked by heavier text and a check icon when selected. Clipping
 * before clickable keeps the press ripple inside the chip shape. Padding after clickable keeps the
 * whole padded area tappable, and the row is never shorter than Sizes.touchTarget.
 */
@Composable
private fun FilterOptionRow(
    option: FilterOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.touchTarget)
            .clip(Radius.chipShape)
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(option.labelRes),
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = FontSize.emphasis,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Normal,
        )
        // When a row is not selected, no icon is drawn and the weighted label simply takes the
        // full width.
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = primary,
            )
        }
    }
}

/**
 * Draws a square button whose tappable area is Sizes.touchTarget, with a smaller visual tile of
 * ToolbarIconSize centred inside it. When active, the border switches to the primary colour and
 * the icon switches to the primary text colour.
 */
@Composable
fun ToolbarIcon(
    icon: ImageVector,
    active: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(Sizes.touchTarget)
            .bounceClick(pressedScale = 0.9f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(ToolbarIconSize)
                .clip(Radius.controlNarrowShape)
                .background(surfaceInset)
                .border(
                    width = 1.dp,
                    color = if (active) primary else border,
                    shape = Radius.controlNarrowShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(18.dp),
                tint = if (active) textPrimary else textSecondary,
            )
        }
    }
}

/**
 * This is only the visual size of the tile; the area that takes taps is set by Sizes.touchTarget
 * in ToolbarIcon.
 */
private val ToolbarIconSize = 36.dp
