package `is`.spatula.merchant.feature.map

/** Click handler of a filter chip: reports the chip's status key. */
internal class MapScreenFloatingFilterChipClick(
    private val onFilterSelected: (String?) -> Unit,
    private val chip: FilterChipDef
) : () -> Unit {
    override fun invoke() {
        // The caller receives only the status key, not the chip.
        onFilterSelected(chip.statusKey)
    }
}
