package `is`.spatula.merchant.feature.settings

/** What the Found step connects to. */
sealed interface FoundPick {
    /** The device's built-in printer. */
    data object BuiltIn : FoundPick

    /**
     * Target given by address and port; paperWidthMm may be null.
     */
    data class Address(val address: String, val port: Int, val suggestedName: String, val paperWidthMm: Int?) : FoundPick
}
