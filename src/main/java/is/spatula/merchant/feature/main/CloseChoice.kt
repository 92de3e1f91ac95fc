/*
 * A closed set of three choices: Manual, one holding an Instant, one holding a LocalDate.
 */
package `is`.spatula.merchant.feature.main

import java.time.Instant
import java.time.LocalDate

internal sealed interface CloseChoice {
    data object Manual : CloseChoice
    data class Opening(val at: Instant) : CloseChoice
    data class PickedDate(val date: LocalDate) : CloseChoice
}
