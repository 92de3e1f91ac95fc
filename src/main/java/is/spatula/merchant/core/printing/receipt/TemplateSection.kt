/*
 * Holds one receipt template section as a serializable value; fields missing from the serialized
 * form take defaults, giving an enabled, non-bold, size-14 section.
 */
package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/**
 * The text fields and fieldSizes default to null, which keeps an absent value distinct from an
 * empty one.
 */
@Serializable
data class TemplateSection(
    val enabled: Boolean = true,
    val fontSize: Int = 14,
    val subToggles: Map<String, Boolean> = emptyMap(),
    val bold: Boolean = false,
    val fieldSizes: Map<String, Int>? = null,
    val storeName: String? = null,
    val abn: String? = null,
    val platformName: String? = null,
    val text: String? = null,
    val url: String? = null,
    val label: String? = null,
    val title: String? = null,
    val body: String? = null,
    val labelText: String? = null,
) {
    // Null when no toggle is stored for the key.
    fun sub(key: String): Boolean? = subToggles[key]
}
