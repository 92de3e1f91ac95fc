package `is`.spatula.merchant.feature.settings

/**
 * Notification-sound choice: the sound's key and the string resource of its
 * label.
 */
internal data class SoundOption(val key: String, val labelRes: Int)
