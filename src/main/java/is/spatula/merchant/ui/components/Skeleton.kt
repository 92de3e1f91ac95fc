package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised

/**
 * The shimmer background, a soft highlight band sweeping from left to right.
 *
 * The gradient is a band 0.6 of the travel wide, driven by the animated [shift] from -0.5 to 1.5
 * of the travel; the start and end colors are the same [surfaceInset] so the band has no hard edges.
 */
@Composable
private fun rememberSkeletonBrush(): Brush {
    // Every SkeletonBlock calls this, so each block runs its own infinite transition. Reading
    // shift here means the calling block recomposes on every animation frame.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // With Restart, shift jumps from 1 back to 0, so the band always travels left to right and
    // never sweeps back.
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1150, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "skeleton-shift",
    )
    // These offsets are in pixels, not dp, so the sweep length is the same pixel distance on every
    // screen density.
    val totalTravel = 1600f
    // 0.6 × 1600 gives a band 960 px wide.
    val bandWidth = totalTravel * 0.6f
    // shift runs 0 to 1, so x runs from -0.5 to 1.5 times totalTravel. At shift 0, x is -800 and
    // the band covers -800..160. At 0.5 it covers 800..1760, and at 1 it starts at 2400. Outside
    // start..end the default clamp repeats the edge color surfaceInset.
    val x = (shift * 2f - 0.5f) * totalTravel
    return Brush.linearGradient(
        colors = listOf(surfaceInset, border, surfaceInset),
        start = Offset(x, 0f),
        end = Offset(x + bandWidth, 0f),
    )
}

/**
 * One placeholder bar, a plain clipped [Box] filled with the shimmer band.
 *
 * Callers size it with [modifier] and set its corner via [shape]; the loading state stays
 * neutral (no semantic color) until the real content arrives.
 *
 * @param modifier size and position of the bar.
 * @param shape corner shape, defaulting to [Radius.tagShape].
 */
@Composable
fun SkeletonBlock(
    modifier: Modifier = Modifier,
    shape: Shape = Radius.tagShape,
) {
    val brush = rememberSkeletonBrush()
    Box(
        modifier =
            modifier
                .clip(shape)
                .drawBehind { drawRect(brush) },
    )
}

/**
 * Skeleton for one order card with a spine drawn down its left edge.
 *
 * Three stacked text bars and a button bar sit on the raised fill.
 */
@Composable
private fun OrderCardSkeleton() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(Sizes.orderCardSkeletonHeight)
                .clip(Radius.orderCardShape)
                .background(surfaceRaised)
                .drawBehind {
                    // This runs before the Row content draws, so the spine sits underneath it. The
                    // card's clip rounds the spine's left corners along with the card.
                    drawRect(
                        color = border,
                        size = size.copy(width = Sizes.orderCardSpine.toPx()),
                    )
                },
    ) {
        // The first padding clears the spine and the second adds the card inset. The content's
        // left inset is their sum, orderCardSpine + cardPaddingHorizontal.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = Sizes.orderCardSpine)
                    .padding(
                        horizontal = Spacing.cardPaddingHorizontal,
                        vertical = Spacing.cardPaddingVertical,
                    ),
            horizontalArrangement = Arrangement.spacedBy(Spacing.cardRowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives this column the width left after the 96 dp button and the row gap.
            // The fractional widths below are taken of that remaining width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // three text rows.
                SkeletonBlock(Modifier.height(12.dp).fillMaxWidth(0.35f))
                SkeletonBlock(Modifier.height(16.dp).fillMaxWidth(0.7f))
                SkeletonBlock(Modifier.height(11.dp).fillMaxWidth(0.5f))
            }
            // the button footprint.
            SkeletonBlock(
                modifier = Modifier.size(width = 96.dp, height = Sizes.touchTarget),
                shape = Radius.controlShape,
            )
        }
    }
}

/**
 * Skeleton layout for the order list.
 *
 * Five [OrderCardSkeleton]s stacked at the orderCardGap pitch between the listing gutters.
 *
 * @param modifier the caller decides the size.
 */
@Composable
fun OrderListSkeleton(modifier: Modifier = Modifier) {
    // fillMaxSize comes before padding, so the gutters and top inset eat into the full size rather
    // than adding to it.
    Column(
        modifier =
            modifier.fillMaxSize()
                .padding(horizontal = Spacing.listGutter)
                .padding(top = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.orderCardGap),
    ) {
        // The Column does not scroll, so cards that extend past the available height are not
        // reachable.
        repeat(5) { OrderCardSkeleton() }
    }
}

/**
 * Skeleton layout for the booking list.
 *
 * Six compact booking rows, each a code block, two text bars, and a chip footprint on a raised
 * fill.
 *
 * @param modifier the caller decides the size.
 */
@Composable
fun BookingListSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier =
            modifier.fillMaxSize()
                .padding(horizontal = Spacing.listGutter)
                .padding(top = Spacing.xxs),
        verticalArrangement = Arrangement.spacedBy(Spacing.orderCardGap),
    ) {
        repeat(6) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(Radius.orderCardShape)
                        .background(surfaceRaised)
                        .padding(
                            horizontal = Spacing.cardPaddingHorizontal,
                            vertical = Spacing.md,
                        ),
                horizontalArrangement = Arrangement.spacedBy(Spacing.cardRowGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed widths on the code block and chip leave the weighted text column to absorb
                // any change in row width.
                SkeletonBlock(Modifier.height(18.dp).width(48.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // two text bars.
                    SkeletonBlock(Modifier.height(15.dp).fillMaxWidth(0.55f))
                    SkeletonBlock(Modifier.height(11.dp).fillMaxWidth(0.4f))
                }
                // the chip footprint.
                SkeletonBlock(
                    modifier = Modifier.height(20.dp).width(76.dp),
                    shape = Radius.pillShape,
                )
            }
        }
    }
}

/**
 * Skeleton layout for the floor view.
 *
 * Two rows of two equally weighted blocks.
 *
 * @param modifier the caller decides the size.
 */
@Composable
fun FloorSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        repeat(2) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row width left after the lg gap in half. The two blocks
                // differ only in shape.
                SkeletonBlock(
                    modifier = Modifier.weight(1f).height(96.dp),
                    shape = Radius.cardShape,
                )
                SkeletonBlock(
                    modifier = Modifier.weight(1f).height(96.dp),
                    shape = Radius.sheetShape,
                )
            }
        }
    }
}

/**
 * Skeleton layout for the menu grid.
 *
 * Three rows of two product-card footprints in a two-column grid.
 *
 * @param modifier the caller decides the size.
 */
@Composable
fun MenuGridSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        repeat(3) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Both cells have weight 1, so the two columns stay equal width whatever their
                // content.
                repeat(2) {
                    Column(
                        modifier =
                            Modifier
                                .weight(1f)
                                .clip(Radius.cardShape)
                                .background(surfaceRaised)
                                .padding(Spacing.md),
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) {
                        SkeletonBlock(
                            Modifier.fillMaxWidth().height(64.dp),
                            shape = Radius.controlShape,
                        )
                        // name and meta bars.
                        SkeletonBlock(Modifier.height(14.dp).fillMaxWidth(0.8f))
                        SkeletonBlock(Modifier.height(12.dp).fillMaxWidth(0.4f))
                    }
                }
            }
        }
    }
}

/**
 * Skeleton layout for the map view.
 *
 * A block filling the remaining height above two card footprints.
 *
 * @param modifier the caller decides the size.
 */
@Composable
fun MapSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // the map canvas footprint, taking the height left above the cards.
        SkeletonBlock(
            Modifier.fillMaxWidth().weight(1f),
            shape = Radius.cardShape,
        )
        // A Column measures weighted children after unweighted ones, so these two cards are sized
        // first. The map block above gets whatever height is left, or zero if the cards use it
        // all.
        repeat(2) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(Radius.cardShape)
                        .background(surfaceRaised)
                        .padding(Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkeletonBlock(Modifier.size(36.dp), shape = Radius.pillShape)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // name and meta bars.
                    SkeletonBlock(Modifier.height(14.dp).fillMaxWidth(0.6f))
                    SkeletonBlock(Modifier.height(11.dp).fillMaxWidth(0.4f))
                }
            }
        }
    }
}

/**
 * Skeleton layout for Settings.
 *
 * Five full-width card bars stacked in a column.
 *
 * @param modifier the caller decides the size.
 */
@Composable
fun SettingsSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Total block height is 72 + 140 + 3 × 56 = 380 dp, plus four md gaps.
        SkeletonBlock(Modifier.fillMaxWidth().height(72.dp), shape = Radius.cardShape)
        SkeletonBlock(Modifier.fillMaxWidth().height(140.dp), shape = Radius.cardShape)
        SkeletonBlock(Modifier.fillMaxWidth().height(56.dp), shape = Radius.cardShape)
        SkeletonBlock(Modifier.fillMaxWidth().height(56.dp), shape = Radius.cardShape)
        SkeletonBlock(Modifier.fillMaxWidth().height(56.dp), shape = Radius.cardShape)
    }
}

/**
 * Skeleton layout for the order-detail screen.
 *
 * A header row above a control-shaped block and three card footprints.
 *
 * @param modifier the caller decides the size.
 */
@Composable
fun OrderDetailSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.blockGap),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // the header bar and the chip footprint.
            SkeletonBlock(Modifier.height(22.dp).fillMaxWidth(0.4f))
            // The weighted spacer takes all free width and pushes the chip against the row's right
            // edge.
            Spacer(Modifier.weight(1f))
            SkeletonBlock(
                Modifier.height(22.dp).width(88.dp),
                shape = Radius.pillShape,
            )
        }
        SkeletonBlock(Modifier.fillMaxWidth().height(56.dp), shape = Radius.controlShape)
        // three card footprints.
        SkeletonBlock(Modifier.fillMaxWidth().height(96.dp), shape = Radius.cardShape)
        SkeletonBlock(Modifier.fillMaxWidth().height(72.dp), shape = Radius.cardShape)
        SkeletonBlock(Modifier.fillMaxWidth().height(120.dp), shape = Radius.cardShape)
    }
}
