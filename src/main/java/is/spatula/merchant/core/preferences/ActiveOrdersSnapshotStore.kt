package `is`.spatula.merchant.core.preferences

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import `is`.spatula.merchant.core.network.models.OrderDto
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Disk-backed snapshot of the active orders list.
 *
 * Scoped per store, so a snapshot written for one store is never returned
 * for another.
 */
@Singleton
class ActiveOrdersSnapshotStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Lenient parsing lets snapshots with extra or mistyped fields still load, instead of
     * collapsing to an empty list.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false; encodeDefaults = true }

    @Serializable
    private data class Snapshot(val storeId: String = "", val rows: List<OrderDto> = emptyList())

    private val file: File get() = File(context.filesDir, FILE_NAME)

    /**
     * Returns an empty list on any read/parse failure, when no snapshot
     * exists, or when the snapshot belongs to another store.
     */
    fun load(storeId: String?): List<OrderDto> {
        /**
         * Without a store id nothing can be matched, so load returns empty and save writes
         * nothing.
         */
        if (storeId.isNullOrBlank()) return emptyList()
        return runCatching {
            if (!file.exists()) return emptyList()
            val snapshot = json.decodeFromString<Snapshot>(file.readText())
            // A snapshot written for a different store counts as absent.
            if (snapshot.storeId != storeId) emptyList() else snapshot.rows
        }.getOrElse { e ->
            Log.w(TAG, "Snapshot unreadable, ignoring: ${e.message}")
            emptyList()
        }
    }

    fun save(storeId: String?, rows: List<OrderDto>) {
        if (storeId.isNullOrBlank()) return
        runCatching {
            // Writing to a temp file and renaming keeps a crash mid-write from truncating the
            // previous snapshot.
            val tmp = File(context.filesDir, "$FILE_NAME.tmp")
            tmp.writeText(json.encodeToString(Snapshot(storeId, rows)))
            if (!tmp.renameTo(file)) {
                // Rename failed — copy the contents over instead.
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }.onFailure { e ->
            Log.w(TAG, "Snapshot save failed: ${e.message}")
        }
    }

    fun clear() {
        runCatching { file.delete() }
    }

    private companion object {
        const val TAG = "ActiveOrdersSnapshot"
        const val FILE_NAME = "active_orders_snapshot.json"
    }
}
