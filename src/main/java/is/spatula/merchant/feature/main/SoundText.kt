/*
 * Groups three Int values named title, detail and action.
 */
package `is`.spatula.merchant.feature.main

data class SoundText(
    val title: Int,
    val detail: Int,
    val action: Int
)
