/*
 * Exposes a StoreLocale to composables, falling back to StoreLocale.default.
 */
package `is`.spatula.merchant.core.locale

import androidx.compose.runtime.staticCompositionLocalOf

val LocalStoreLocale = staticCompositionLocalOf { StoreLocale.default }
