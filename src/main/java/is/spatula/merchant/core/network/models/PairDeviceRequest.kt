package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

// ── Request DTOs ──────────────────────────────────────────────────────────────

@Serializable
data class PairDeviceRequest(val pairingCode: String)
