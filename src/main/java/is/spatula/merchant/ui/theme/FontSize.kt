package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.unit.sp

/**
 * Semantic type scale (sp).
 */
object FontSize {
    /** Tiny annotations, metadata */
    val micro = 10.sp

    /** Small tags, status labels */
    val tag = 11.sp

    /** Captions, secondary text */
    val caption = 12.sp

    /** Body text */
    val body = 13.sp

    /** Standard labels, button text */
    val label = 14.sp

    /** Emphasized labels */
    val emphasis = 16.sp

    /** Section headings */
    val heading = 20.sp

    /** Page titles / headlines */
    val headline = 24.sp

    /** Large display numbers */
    val display = 32.sp
}
