/*
 * Renders one filter chip as a lazy list item: the definition at index decides the label, the
 * optional dot and the count, and comparing its statusKey with activeFilter drives the animated
 * colours and font weight. Tapping reports that statusKey through onFilterSelected, and the badge
 * appears only for a positive count.
 */
package `is`.spatula.merchant.feature.map

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.accent
import `is`.spatula.merchant.ui.theme.accentSoft
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.Elevation
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing

internal class FloatingFilterChipItem(
  private val items: List<FilterChipDef>,
  private val activeFilter: String?,
  private val totalCount: Int,
  private val statusCounts: Map<String, Int>,
  private val onFilterSelected: (String?) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: Int,
  ) {
    val def = items[index]
    // Both sides may be null, so the chip with no status key is active exactly when no filter is
    // set.
    val isActive = def.statusKey == activeFilter
    // The "all" chip (no status key) shows the total; the others their per-status count.
    val count = if (def.statusKey == null) totalCount else statusCounts[def.statusKey] ?: 0

    // Switching isActive fades the background and text colours over 200 ms instead of snapping.
    val bg by
      animateColorAsState(
        if (isActive) accentSoft else surfaceRaised,
        tween(200),
        label = "chip-bg",
      )
    val textColor by
      animateColorAsState(
        if (isActive) accent else textPrimary,
        tween(200),
        label = "chip-text",
      )
    // The shadow is applied before the clip so it is drawn outside the pill rather than cut off.
    // heightIn keeps the chip at least touch-target tall. The click lambda is remembered per
    // onFilterSelected and def, so it is rebuilt only when one of those changes.
    val chipModifier =
      Modifier
        .shadow(Elevation.card, Radius.pillShape)
        .bounceClick(
          pressedScale = 0.93f,
          onClick =
            remember(onFilterSelected, def) {
              { onFilterSelected(def.statusKey) }
            },
        )
        .clip(Radius.pillShape)
        .background(bg)
        .heightIn(min = Sizes.touchTarget)
        .padding(horizontal = Spacing.md, vertical = Spacing.sm)
    Row(
      modifier = chipModifier,
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
      // The dot is drawn only for definitions that carry a colour.
      if (def.dotColor != null) {
        Box(
          modifier =
            Modifier
              .size(10.dp)
              .clip(CircleShape)
              .background(def.dotColor),
        )
      }
      Text(
        text = stringResource(def.labelRes),
        fontSize = FontSize.body,
        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium,
        color = textColor,
      )
      // A zero count hides the badge, including a status missing from statusCounts.
      if (count > 0) {
        Box(
          modifier =
            Modifier
              .size(20.dp)
              .clip(CircleShape)
              .background(surfaceInset),
          contentAlignment = Alignment.Center,
        ) {
          // Counts above 99 are capped, so 150 shows "99+" and 7 shows "7". Tabular digits give
          // every number the same digit width.
          Text(
            text = if (count > 99) "99+" else count.toString(),
            color = textColor,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.Bold,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
          )
        }
      }
    }
  }
}
