package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Window-width breakpoints for pane layout selection.
 */
object Breakpoints {
    /** Minimum width for the split shell: rail + list pane + detail pane. */
    val splitShell: Dp = Sizes.navRailWidth + Sizes.listPaneMin + Sizes.detailPaneMin

    /** Width at/above which browse panes show two columns. */
    val twoColumn: Dp = 720.dp

    /** Width at/above which settings shows two columns. */
    val settingsTwoColumn: Dp = 900.dp
}
