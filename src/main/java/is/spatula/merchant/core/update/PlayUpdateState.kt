package `is`.spatula.merchant.core.update

/** Play Core update state, collapsed to what the UI needs. */
sealed interface PlayUpdateState {
    data object Idle : PlayUpdateState
    /**
     * progress runs from 0 to 1, or is -1 when the size is unknown.
     */
    data class Downloading(val progress: Float) : PlayUpdateState
    data object ReadyToInstall : PlayUpdateState
}
