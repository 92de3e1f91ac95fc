/*
 * Serializable record of one floor object's id, type, position, size, rotation and optional label.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are absent; size defaults to 40
 * by 40.
 */
@Serializable
data class FloorObject(
    val id: String = "",
    val type: String = "",
    val floorX: Double = 0.0,
    val floorY: Double = 0.0,
    val floorWidth: Double = 40.0,
    val floorHeight: Double = 40.0,
    val floorRotation: Double = 0.0,
    val label: String? = null,
)
