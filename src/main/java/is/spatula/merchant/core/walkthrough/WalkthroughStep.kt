package `is`.spatula.merchant.core.walkthrough

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds resource ids, not strings. Equality compares the ids and the icon.
 */
data class WalkthroughStep(
    /** String resource for the translated step title. */
    @StringRes val titleRes: Int,
    /** String resource for the translated step body. */
    @StringRes val bodyRes: Int,
    val icon: ImageVector,
)
