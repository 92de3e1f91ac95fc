package `is`.spatula.merchant.core.printing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import dagger.hilt.android.qualifiers.ApplicationContext

import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.PrinterReportRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.preferences.EodPrintConfig

import java.time.LocalTime

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Sends print jobs to the device's built-in Sunmi thermal printer via
 * the `woyou.aidlservice.jiuiv5` AIDL service.
 *
 *  - The driver only exists on Sunmi hardware, so every public call is
 *    gated by [SunmiDeviceDetector].
 *  - AIDL is asynchronous (callbacks); the dispatcher bridges to
 *    coroutines via [CompletableDeferred] so callers only see a
 *    suspending call.
 *  - The ServiceConnection lives as long as this singleton, so the
 *    binding is reused across prints.
 */
@Singleton
class SunmiInternalPrinter @Inject constructor(
    @ApplicationContext private val context: Context,
    /** Receives the outcome of every EOD / prep-docket print attempt. */
    private val api: ApiService,
) {
    private var service: IWoyouService? = null
    private val bindMutex = Mutex()
    /**
     * Non-null while a bind is in flight, and also after a bind timed out without connecting.
     */
    private var pendingBind: CompletableDeferred<IWoyouService>? = null

    /** Scope for fire-and-forget print-attempt reports. */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val svc = IWoyouService.Stub.asInterface(binder)
            // Set service before completing the deferred so a waiter resuming on the result finds
            // it cached. Nulling pendingBind makes a later rebind create a new deferred.
            service = svc
            pendingBind?.complete(svc)
            pendingBind = null
            Log.d(TAG, "Sunmi printer service connected")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // With service null, the next ensureBound goes through the bind path again.
            service = null
            Log.d(TAG, "Sunmi printer service disconnected")
            // pendingBind is left as is, so a bind in flight can still
            // complete the same deferred.
        }
    }

    /**
     * Push raw ESC/POS bytes to the embedded thermal printer in a
     * single `sendRAWData` call.
     *
     * Fails when not running on a Sunmi device, when the service can't
     * be bound, or when the call isn't acknowledged with isSuccess=true
     * within [OP_TIMEOUT_MS].
     */
    suspend fun sendRaw(payload: ByteArray): Result<Unit> {
        if (!SunmiDeviceDetector.isSunmiPrinterAvailable(context)) {
            return Result.failure(
                IllegalStateException("Not running on a Sunmi device: sunmi_internal printers can only print here")
            )
        }
        return runCatching {
            val svc = ensureBound() ?: error("Could not bind Sunmi printer service within ${BIND_TIMEOUT_MS}ms")
            awaitOp("sendRAWData(${payload.size}B)") { cb -> svc.sendRAWData(payload, cb) }
        }.also { result ->
            result.onFailure { Log.w(TAG, "Sunmi send failed", it) }
        }
    }

    /**
     * Print a short test ticket (header, model, serial, state, time)
     * using the Sunmi driver's text APIs instead of ESC/POS bytes.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun printTest(printer: PrinterDto): Result<Unit> {
        if (!SunmiDeviceDetector.isSunmiPrinterAvailable(context)) {
            return Result.failure(IllegalStateException("Not running on a Sunmi device"))
        }
        return runCatching {
            val svc = ensureBound() ?: return Result.failure(IllegalStateException("Could not bind Sunmi service"))

            // Sync probe first: a failing `printerSerialNo` query aborts
            // the test before anything is written. Model and state are
            // read best-effort; `updatePrinterState` is only logged and
            // printed on the ticket, never used as a pass/fail gate.
            val serialNo = try { svc.printerSerialNo } catch (t: Throwable) {
                // A failed serial read aborts before any alignment or text is sent, so nothing is
                // printed.
                throw RuntimeException("Sync probe getPrinterSerialNo() failed: ${t.message ?: t::class.simpleName}", t)
            }
            // A null or failed model read prints as a blank value.
            val printerModal = runCatching { svc.printerModal }.getOrNull().orEmpty()
            // -1 marks a state that couldn't be read. It is printed as is and doesn't fail the
            // test.
            val printerState = runCatching { svc.updatePrinterState() }.getOrNull() ?: -1
            Log.d(TAG, "Sunmi sync probe ok — serial=$serialNo model=$printerModal state=$printerState")

            val header = context.getString(`is`.spatula.merchant.R.string.sunmi_test_header)
            val modelLabel = context.getString(`is`.spatula.merchant.R.string.sunmi_test_model)
            val serialLabel = context.getString(`is`.spatula.merchant.R.string.sunmi_test_serial)
            val stateLabel = context.getString(`is`.spatula.merchant.R.string.sunmi_test_state)
            val timeLabel = context.getString(`is`.spatula.merchant.R.string.sunmi_test_time)

            // Each op is awaited before the next is dispatched, so every text line follows the
            // alignment set before it. Here 1 is center and 0 is left.
            awaitOp("setAlignment(center)") { cb -> svc.setAlignment(1, cb) }
            awaitOp("printText(header)") { cb -> svc.printText("$header\n\n", cb) }
            awaitOp("setAlignment(left)") { cb -> svc.setAlignment(0, cb) }
            awaitOp("printText(model)") { cb -> svc.printText("$modelLabel  $printerModal\n", cb) }
            awaitOp("printText(serial)") { cb -> svc.printText("$serialLabel $serialNo\n", cb) }
            awaitOp("printText(state)") { cb -> svc.printText("$stateLabel  $printerState\n", cb) }
            awaitOp("printText(time)") { cb ->
                svc.printText("$timeLabel   ${LocalTime.now().withSecond(0).withNano(0)}\n", cb)
            }
            awaitOp("lineWrap(3)") { cb -> svc.lineWrap(3, cb) }
        }.also { result ->
            result.onFailure { Log.w(TAG, "Sunmi test print failed", it) }
        }
    }

    /**
     * Build the EOD report ESC/POS bytes and send them to the Sunmi
     * printer in a single sendRAWData call. The outcome is reported
     * to the backend.
     */
    suspend fun printEodReport(
        printer: PrinterDto,
        report: EodReportDto,
        storeName: String,
        storeLocale: StoreLocale,
        config: EodPrintConfig = EodPrintConfig(),
    ): Result<Unit> {
        if (!SunmiDeviceDetector.isSunmiPrinterAvailable(context)) {
            // Unlike sendRaw and printTest, the EOD and prep-docket paths report the non-Sunmi
            // failure to the backend as well.
            reportAttempt(printer.id, success = false, error = "Not running on a Sunmi device, cannot print EOD report")
            return Result.failure(IllegalStateException("Not running on a Sunmi device, cannot print EOD report"))
        }
        // Only 58 and 80 are accepted. Any other width, for example 76 or 0, is printed as 58.
        val paperWidth = printer.paperWidth.takeIf { it == 58 || it == 80 } ?: 58
        val strings = ReceiptStrings.forLocale(storeLocale.locale)
        val payload = ReceiptBuilder.buildEodReceipt(
            report,
            storeName,
            paperWidth,
            storeLocale,
            strings,
            true,
            config,
        )
        return runCatching {
            val svc = ensureBound() ?: error("Could not bind Sunmi printer service within ${BIND_TIMEOUT_MS}ms")
            awaitOp("sendRAWData(EOD, ${payload.size}B)") { cb -> svc.sendRAWData(payload, cb) }
        }.onSuccess {
            reportAttempt(printer.id, success = true, error = null)
        }.onFailure { t ->
            Log.w(TAG, "Sunmi EOD print failed", t)
            // Anonymous exception classes have a null simpleName, so the chain can end at
            // "unknown".
            val msg = t.message ?: t::class.simpleName ?: "unknown"
            reportAttempt(printer.id, success = false, error = msg)
        }
    }

    /**
     * Push the pre-built prep-docket ESC/POS bytes to the Sunmi
     * driver: one bind + one sendRAWData. An empty payload succeeds
     * without printing. The outcome is reported to the backend.
     */
    suspend fun printPrepDockets(
        printer: PrinterDto,
        payload: ByteArray,
    ): Result<Unit> {
        if (!SunmiDeviceDetector.isSunmiPrinterAvailable(context)) {
            reportAttempt(printer.id, success = false, error = "Not running on a Sunmi device, cannot print prep dockets")
            return Result.failure(IllegalStateException("Not running on a Sunmi device, cannot print prep dockets"))
        }
        // An empty payload returns before binding and sends no attempt report.
        if (payload.isEmpty()) return Result.success(Unit)
        return runCatching {
            val svc = ensureBound() ?: error("Could not bind Sunmi printer service within ${BIND_TIMEOUT_MS}ms")
            awaitOp("sendRAWData(prep, ${payload.size}B)") { cb -> svc.sendRAWData(payload, cb) }
        }.onSuccess {
            reportAttempt(printer.id, success = true, error = null)
        }.onFailure { t ->
            Log.w(TAG, "Sunmi prep-docket print failed", t)
            val msg = t.message ?: t::class.simpleName ?: "unknown"
            reportAttempt(printer.id, success = false, error = msg)
        }
    }

    /**
     * Bind to the driver service if we aren't already, then hand
     * back the IWoyouService handle. Throws when both bind attempts
     * are refused or the service doesn't connect within
     * [BIND_TIMEOUT_MS].
     */
    private suspend fun ensureBound(): IWoyouService? = bindMutex.withLock {
        // Fast path: an already connected service is returned without binding.
        service?.let { return@withLock it }

        // Reuses a deferred left by an earlier timed-out attempt, so onServiceConnected can still
        // complete it.
        val deferred = pendingBind ?: run {
            val d = CompletableDeferred<IWoyouService>()
            pendingBind = d
            // Explicit-package intent first; the bare-action intent is
            // only tried when that bind is refused.
            val explicitBound = runCatching {
                context.bindService(
                    Intent(SUNMI_ACTION).setPackage(SUNMI_PACKAGE),
                    connection,
                    Context.BIND_AUTO_CREATE,
                )
            }.onFailure { Log.w(TAG, "bindService(action+package) threw", it) }.getOrDefault(false)
            Log.d(TAG, "bindService(action+package) → $explicitBound")
            // The bare-action intent is tried only when the explicit-package bind returned false
            // or threw.
            if (!explicitBound) {
                val bareBound = runCatching {
                    context.bindService(
                        Intent(SUNMI_ACTION),
                        connection,
                        Context.BIND_AUTO_CREATE,
                    )
                }.onFailure { Log.w(TAG, "bindService(bare action) threw", it) }.getOrDefault(false)
                Log.d(TAG, "bindService(bare action) → $bareBound")
                if (!bareBound) {
                    d.completeExceptionally(
                        IllegalStateException(
                            "bindService refused both intent shapes. The Sunmi printer driver may be missing or hidden by package visibility",
                        ),
                    )
                    // Cleared so the next ensureBound starts a fresh bind attempt instead of
                    // re-awaiting a failed deferred.
                    pendingBind = null
                }
            }
            // If `onServiceConnected` fires before the await below, the
            // deferred is already complete and `.await()` returns at once.
            d
        }

        // The mutex stays held during this wait, so concurrent callers queue for up to 5 s each. A
        // timeout leaves pendingBind set, so the next call waits on the same in-flight bind rather
        // than issuing another bindService. A refused bind surfaces here as the exception stored
        // in the deferred.
        withTimeoutOrNull(BIND_TIMEOUT_MS) { deferred.await() }
            ?: error("Sunmi service didn't connect within ${BIND_TIMEOUT_MS}ms. The driver may be installed but not running")
    }

    /**
     * Bridge a single AIDL call to a coroutine: dispatch the call with
     * an [ICallback] and suspend until its `onRunResult` lands. A
     * timeout after [OP_TIMEOUT_MS], an isSuccess=false result or a
     * raised exception surfaces as an exception.
     */
    private suspend fun awaitOp(label: String, dispatch: (ICallback) -> Unit) {
        val deferred = CompletableDeferred<Boolean>()
        val cb = object : ICallback.Stub() {
            override fun onRunResult(isSuccess: Boolean) {
                // Only the first of onRunResult or onRaiseException settles the deferred. Any
                // later callback for the same op is ignored.
                deferred.complete(isSuccess)
            }
            override fun onRaiseException(code: Int, msg: String?) {
                deferred.completeExceptionally(
                    RuntimeException("Sunmi op '$label' raised code=$code msg=${msg ?: ""}")
                )
            }
            override fun onPrintResult(code: Int, msg: String?) {
                // Not used.
            }
            override fun onReturnString(result: String?) {
                // Not used.
            }
        }
        // Wraps a synchronous failure from the AIDL call with the op label, keeping the original
        // as the cause.
        runCatching { dispatch(cb) }.onFailure { t ->
            throw RuntimeException("Sunmi op '$label' threw during dispatch: ${t.message ?: t::class.simpleName}", t)
        }
        // The deferred holds a non-null Boolean, so null here means only a timeout. An explicit
        // false is handled by the check below.
        val ok = withTimeoutOrNull(OP_TIMEOUT_MS) { deferred.await() }
            ?: throw RuntimeException("Sunmi op '$label' timed out after ${OP_TIMEOUT_MS}ms")
        if (!ok) throw RuntimeException("Sunmi op '$label' returned isSuccess=false")
    }

    /**
     * Best-effort report of a print attempt's outcome to the backend,
     * used by the EOD and prep-docket paths. Errors are swallowed.
     */
    private fun reportAttempt(printerId: String, success: Boolean, error: String?) {
        // Runs on its own IO scope, so the caller's Result never waits on the report. The
        // SupervisorJob keeps one failed report from cancelling the others.
        reportScope.launch {
            runCatching {
                safeApiCallSimple {
                    api.reportPrintAttempt(
                        printerId,
                        PrinterReportRequest(
                            success,
                            error?.take(500),
                        ),
                    )
                }
            }
            // Failures are ignored.
        }
    }

    companion object {
        private const val TAG = "SunmiInternalPrinter"
        private const val SUNMI_PACKAGE = "woyou.aidlservice.jiuiv5"
        // Bind-intent action of the Sunmi printer service.
        private const val SUNMI_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
        private const val BIND_TIMEOUT_MS = 5_000L
        /**
         * printTest sends nine awaited ops, so in the worst case it can wait 90 s after binding.
         */
        private const val OP_TIMEOUT_MS = 10_000L
    }
}
