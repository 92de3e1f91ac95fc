// Part of the API server stand-in (see ApiStandIn.kt): small helpers for reading and building
// kotlinx.serialization JsonObject trees, which is how the stand-in keeps its state.
package `is`.spatula.merchant.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** A failed request: answered as `{"success":false,"error":{"code","message"}}` with [status]. */
internal class ApiFail(val status: Int, val code: String, message: String) : RuntimeException(message)

internal fun notFound(what: String): Nothing = throw ApiFail(404, "NOT_FOUND", "$what not found")

internal fun invalid(message: String, code: String = "VALIDATION_ERROR"): Nothing =
    throw ApiFail(400, code, message)

/** Converts plain Kotlin values (String, Number, Boolean, List, Map, null) to a JSON tree. */
internal fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    else -> JsonPrimitive(toString())
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap<String, JsonElement>().apply { pairs.forEach { (k, v) -> put(k, v.toJson()) } })

/** A copy with [pairs] set (a null value is written as JSON null). */
internal fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap(this).apply { pairs.forEach { (k, v) -> put(k, v.toJson()) } })

/** A copy with every key of [other] set to its value there. */
internal fun JsonObject.merged(other: Map<String, JsonElement>): JsonObject =
    JsonObject(LinkedHashMap(this).apply { putAll(other) })

internal fun JsonObject.without(vararg keys: String): JsonObject =
    JsonObject(LinkedHashMap(this).apply { keys.forEach { remove(it) } })

private fun JsonObject.prim(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

internal fun JsonObject.str(key: String): String? = prim(key)?.contentOrNull
internal fun JsonObject.int(key: String): Int? = prim(key)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }
internal fun JsonObject.long(key: String): Long? = prim(key)?.longOrNull
internal fun JsonObject.double(key: String): Double? = prim(key)?.doubleOrNull
internal fun JsonObject.bool(key: String): Boolean? = prim(key)?.booleanOrNull
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.objs(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
internal fun JsonObject.strs(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content } ?: emptyList()

/** True when the key is present with a non-null value. */
internal fun JsonObject.has(key: String): Boolean = this[key] != null && this[key] !is JsonNull

/** Required fields of a request body: a missing one is a 400 VALIDATION_ERROR. */
internal fun JsonObject.reqStr(key: String): String = str(key) ?: invalid("$key is required")
internal fun JsonObject.reqInt(key: String): Int = int(key) ?: invalid("$key is required")
internal fun JsonObject.reqBool(key: String): Boolean = bool(key) ?: invalid("$key is required")
