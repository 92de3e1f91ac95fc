/*
 * Serializable record of one problem: title and minutesAgo are required, detail is optional.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SupportProblem(
    val title: String,
    val detail: String? = null,
    val minutesAgo: Int,
)
