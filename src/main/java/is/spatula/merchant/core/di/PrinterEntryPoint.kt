/*
 * Hands code that has only a Context the printer-related dependencies (status tracking, fixing,
 * relocation, Star printer preferences, ESC/POS output), the API service and the feature flags.
 * Each property resolves PrinterEntryPoint through the application context on every read.
 * printSurvivingClose reads the feature flags to decide whether cancelling a print's caller may
 * cut the print short.
 */
package `is`.spatula.merchant.core.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.preferences.StarPrinterPreferences
import `is`.spatula.merchant.core.printing.EscPosPrinter
import `is`.spatula.merchant.core.printing.PrinterFixer
import `is`.spatula.merchant.core.printing.PrinterRelocator
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Every accessor here needs a binding reachable from SingletonComponent, or Hilt fails at build
 * time.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PrinterEntryPoint {
    fun printerStatusTracker(): PrinterStatusTracker
    fun printerFixer(): PrinterFixer
    fun printerRelocator(): PrinterRelocator
    fun starPrinterPreferences(): StarPrinterPreferences
    fun escPosPrinter(): EscPosPrinter
    fun apiService(): ApiService
    fun featureFlagsRepository(): FeatureFlagsRepository
}

val Context.printerStatusTracker: PrinterStatusTracker
    get() = EntryPointAccessors
        .fromApplication(applicationContext, PrinterEntryPoint::class.java)
        .printerStatusTracker()

val Context.printerFixer: PrinterFixer
    get() = EntryPointAccessors
        .fromApplication(applicationContext, PrinterEntryPoint::class.java)
        .printerFixer()

val Context.printerRelocator: PrinterRelocator
    get() = EntryPointAccessors
        .fromApplication(applicationContext, PrinterEntryPoint::class.java)
        .printerRelocator()

val Context.starPrinterPreferences: StarPrinterPreferences
    get() = EntryPointAccessors
        .fromApplication(applicationContext, PrinterEntryPoint::class.java)
        .starPrinterPreferences()

val Context.escPosPrinter: EscPosPrinter
    get() = EntryPointAccessors
        .fromApplication(applicationContext, PrinterEntryPoint::class.java)
        .escPosPrinter()

/**
 * Resolves ApiService through PrinterEntryPoint rather than ApiEntryPoint, under a different
 * property name from Context.api.
 */
val Context.apiService: ApiService
    get() = EntryPointAccessors
        .fromApplication(applicationContext, PrinterEntryPoint::class.java)
        .apiService()

val Context.featureFlags: FeatureFlagsRepository
    get() = EntryPointAccessors
        .fromApplication(applicationContext, PrinterEntryPoint::class.java)
        .featureFlagsRepository()

/**
 * Runs a print [block] either normally or, when the print-survives-close
 * feature flag is on, inside [NonCancellable], so that cancelling the
 * calling scope (e.g. the screen being closed mid-request) does not abort
 * the in-flight print.
 */
suspend fun <T> Context.printSurvivingClose(block: suspend () -> T): T =
    if (featureFlags.current.value.merchantPrintSurvivesCloseEnabled)
        /**
         * The flag is read once per call, so a change takes effect on the next print. With the
         * flag on, cancelling the caller's scope does not interrupt the suspension points inside
         * block, which runs to completion.
         */
        withContext(NonCancellable) { block() }
    else
        block()
