package `is`.spatula.merchant.feature.menu

/** Pause state of a size section: none, some or all of its products paused. */
internal enum class SizePauseState { NONE, SOME, ALL }
