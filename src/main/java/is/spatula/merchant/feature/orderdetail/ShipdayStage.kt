/*
 * Lists seven stages in order, from NOT_DISPATCHED through DELIVERED, then FAILED.
 */
package `is`.spatula.merchant.feature.orderdetail

enum class ShipdayStage { NOT_DISPATCHED, DISPATCHING, ASSIGNED, PICKED_UP, ON_THE_WAY, DELIVERED, FAILED }
