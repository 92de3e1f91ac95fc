/*
 * These are the steps of the store status sheet; CHOOSE is the back target.
 */
package `is`.spatula.merchant.ui.components

enum class StoreStatusStep { CHOOSE, PAUSE, CLOSE }
