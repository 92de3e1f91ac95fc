/*
 * Enum with four constants, whose ordinals run from LIVE at 0 to UNKNOWN at 3.
 */
package `is`.spatula.merchant.feature.takeover

enum class PickupLeadSource { LIVE, STORE, DEFAULT, UNKNOWN }
