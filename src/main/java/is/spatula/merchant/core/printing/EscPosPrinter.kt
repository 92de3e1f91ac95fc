package `is`.spatula.merchant.core.printing

/**
 * Replaces every occurrence of [defaultId] in [ids] with null. Returns [ids]
 * unchanged when there is no default.
 */
fun unpinDefaultTemplate(ids: List<String>, defaultId: String?): List<String?> {
    // For example, ["a", "b", "a"] with default "a" gives [null, "b", null].
    if (defaultId == null) return ids
    return ids.map { if (it == defaultId) null else it }
}
