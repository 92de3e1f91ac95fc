/*
 * Gives any Context holder the OrderEvents instance from the Hilt singleton component, resolved
 * through the application context.
 */
package `is`.spatula.merchant.core.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import `is`.spatula.merchant.core.events.OrderEvents

@EntryPoint
@InstallIn(SingletonComponent::class)
interface OrderEventsEntryPoint {
    fun orderEvents(): OrderEvents
}

/**
 * Re-resolves the entry point on every read, so callers that need it often can keep the result.
 */
val Context.orderEvents: OrderEvents
    get() = EntryPointAccessors
        .fromApplication(applicationContext, OrderEventsEntryPoint::class.java)
        .orderEvents()
