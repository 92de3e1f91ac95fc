package `is`.spatula.merchant.core.printing.receipt

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.use
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Rasterizes the receipt to a bitmap by painting `assets/receipt/index.html`
 * inside an offscreen [WebView], then grabbing the frame with `View.draw` once
 * the page has signalled it's done.
 *
 * Design notes:
 *  - **Software layer** so `View.draw(Canvas)` captures the page deterministically.
 *  - **No zoom/viewport shrink-to-fit**: `loadWithOverviewMode` + `useWideViewPort`
 *    are off and `textZoom` is pinned to 100. The WebView width is set to the paper
 *    width.
 *  - **Readiness is event-based** (plus a short bounded settle), not a fixed sleep:
 *    `SpatulaReceipt.render()` returns the height; we poll `fontsReady()` to confirm
 *    the fonts applied, re-measure, then confirm the new layout has PAINTED via a
 *    two-rAF token, and draw — bounded by a hard timeout. A blank/half-blank frame
 *    returns null so the caller can fall back.
 *
 * **Serialized**: a single shared WebView must never be driven by two renders at
 * once — its document would swap and produce a blank. [render] takes [mutex].
 */
@Singleton
class WebViewReceiptRenderer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttp: OkHttpClient,
) {
    /**
     * Null fields are left out of the payload, while defaulted fields such as timeFormat are
     * always sent.
     */
    private val json = Json { encodeDefaults = true; explicitNulls = false }

    /** Payload mirror of the renderer's `Props`. */
    @Serializable
    data class Props(
        val store: ReceiptStore,
        val template: ReceiptTemplate,
        val order: ReceiptOrder,
        val lang: String,
        val paperWidth: String,
        /** "12h" / "24h" time format. */
        val timeFormat: String = "12h",
    )

    /** Serializes every WebView render/capture (single shared WebView). Without
     *  it two renders would interleave and the WebView's document would swap
     *  mid-capture → blank receipts. */
    private val mutex = Mutex()

    /**
     * Read and written only inside synchronized(logoCache).
     */
    private val logoCache = HashMap<String, String?>()

    /**
     * Read and written only on the main thread: in ensureLoaded, in renderOnMain and in WebView
     * callbacks.
     */
    private var webView: WebView? = null
    private var loaded: CompletableDeferred<Boolean>? = null
    /** Monotonic token for [awaitPaint]; the page echoes it after a real rAF. */
    private var paintToken = 0L

    /** Build + load the page ahead of time so the first print is fast. */
    suspend fun warm() {
        // Errors and timeouts are only logged, and a later render retries the load.
        runCatching { withTimeoutOrNull(LOAD_TIMEOUT_MS) { ensureLoaded() } }
            .onFailure { Log.d(TAG, "warm failed: ${it.message}") }
    }

    /**
     * Render [props] to a bitmap at [widthDots] px wide, or null on any failure.
     * Main-thread orchestration; the per-step `evaluateJavascript` calls are small
     * and the heavy font/image work happens asynchronously inside the page.
     */
    suspend fun render(props: Props, widthDots: Int): Bitmap? = mutex.withLock {
        // The timeout covers both waiting for the page load and the render itself. On expiry the
        // result is null.
        withTimeoutOrNull(RENDER_TIMEOUT_MS) {
            runCatching {
                if (!ensureLoaded()) return@runCatching null
                renderOnMain(props, widthDots)
            }.onFailure { Log.w(TAG, "render failed: ${it.message}") }.getOrNull()
        }
    }

    /**
     * Fetch [url] and return an inline `data:` URL for the page's `<img>`, or
     * null. Inlining avoids any cross-origin fetch from the `file://` page.
     */
    suspend fun logoDataUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // A cached null is returned as-is; containsKey tells a remembered failure apart from an
        // unseen URL.
        synchronized(logoCache) { if (logoCache.containsKey(url)) return logoCache[url] }
        // Per-URL memo, including failures, so a dead URL isn't fetched again.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                okHttp.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val body = response.body ?: return@use null
                    // Bounded: an oversized content-length is rejected before allocating.
                    if (body.contentLength() > LOGO_MAX_BYTES) return@use null
                    val bytes = body.bytes()
                    if (bytes.isEmpty() || bytes.size > LOGO_MAX_BYTES) return@use null
                    // The Content-Type header is used only if it names an image type. Otherwise
                    // the URL suffix decides, and anything unrecognised becomes PNG.
                    val mime = response.header("Content-Type")
                        ?.substringBefore(';')?.trim()
                        ?.takeIf { it.startsWith("image/") }
                        ?: when {
                            // The suffix is matched against the whole URL, so a trailing query
                            // string falls through to the PNG default.
                            url.endsWith(".png", true) -> "image/png"
                            url.endsWith(".webp", true) -> "image/webp"
                            url.endsWith(".jpg", true) || url.endsWith(".jpeg", true) -> "image/jpeg"
                            url.endsWith(".svg", true) -> "image/svg+xml"
                            else -> "image/png"
                        }
                    "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                }
            }.onFailure { Log.d(TAG, "logo fetch failed: ${it.message}") }.getOrNull()
        }
        // Two concurrent calls for the same URL can both fetch; the last result written stays.
        synchronized(logoCache) { logoCache[url] = result }
        return result
    }

    // ---- internals ----

    private suspend fun ensureLoaded(): Boolean = withContext(Dispatchers.Main.immediate) {
        // The WebView is created once and reused. A failed load is retried by reloading into the
        // same instance.
        val wv = webView ?: createWebView().also { webView = it }
        // loadUrl runs only when a new deferred is created, so repeat calls while a load is
        // pending just wait on it.
        val d = loaded ?: CompletableDeferred<Boolean>().also {
            loaded = it
            wv.loadUrl(PAGE_URL)
        }
        val ok = withTimeoutOrNull(LOAD_TIMEOUT_MS) { d.await() } ?: false
        // A failed or timed-out load is retried on the next call.
        if (!ok) loaded = null
        ok
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val wv = WebView(context)
        wv.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            @Suppress("DEPRECATION") allowFileAccessFromFileURLs = true
            @Suppress("DEPRECATION") allowUniversalAccessFromFileURLs = true
            loadWithOverviewMode = false
            useWideViewPort = false
            textZoom = 100
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        wv.setBackgroundColor(Color.WHITE)
        wv.webViewClient = object : WebViewClient() {
            // complete() is a no-op once the deferred is already completed, so a finish that
            // follows a main-frame error stays false.
            override fun onPageFinished(v: WebView?, url: String?) { loaded?.complete(true) }
            // Complete FALSE on a main-frame error so ensureLoaded returns fast
            // instead of burning the full LOAD_TIMEOUT.
            override fun onReceivedError(v: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Sub-resource failures, such as a missing image, do not fail the page load.
                if (req?.isForMainFrame == true) {
                    Log.w(TAG, "page load error: ${err?.description}")
                    loaded?.complete(false)
                }
            }
        }
        // Surface real JS/parse errors instead of swallowing them — if the page
        // renders blank the device log names the cause.
        wv.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage?): Boolean {
                if (m != null && m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.w(TAG, "js: ${m.message()} @${m.lineNumber()}")
                }
                // Returning true marks every console message as handled, so only ERROR-level
                // messages reach the log.
                return true
            }
        }
        return wv
    }

    /**
     * Run [script] and return its JSON-stringified result (outer quotes stripped),
     * resuming suspendingly instead of pumping the main looper.
     */
    private suspend fun evalJs(wv: WebView, script: String): String =
        suspendCancellableCoroutine { cont ->
            wv.evaluateJavascript(script) { raw ->
                // evaluateJavascript hands back a JSON-encoded string.
                val s = raw ?: "null"
                // Only the outer quotes are stripped and inner escapes stay as they are. Numbers
                // and booleans come back unquoted, so "true" and numeric heights compare directly.
                val unwrapped = if (s.length >= 2 && s.startsWith('"') && s.endsWith('"'))
                    s.substring(1, s.length - 1) else s
                // The callback can arrive after a timeout has cancelled the wait, and then there
                // is nothing to resume.
                if (cont.isActive) cont.resume(unwrapped)
            }
        }

    private fun layoutTo(wv: WebView, wPx: Int, hPx: Int) {
        wv.measure(
            View.MeasureSpec.makeMeasureSpec(wPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(hPx, View.MeasureSpec.EXACTLY),
        )
        wv.layout(0, 0, wPx, hPx)
    }

    private suspend fun renderOnMain(props: Props, widthDots: Int): Bitmap? =
        withContext(Dispatchers.Main.immediate) {
            val wv = webView ?: return@withContext null
            val density = context.resources.displayMetrics.density
            // Dots are multiplied by display density so the layout width in device pixels maps
            // one-to-one onto the page's CSS width. For example, 576 dots at density 2.0 gives a
            // 1152 px wide view.
            val wCss = (widthDots * density).roundToInt() // dots → CSS px, density-aware on any device

            // Starting height cap (CSS px) for the first auto-size pass.
            layoutTo(wv, wCss, (800 * density).roundToInt())
            // JSONObject.quote wraps the JSON text as a quoted, escaped string literal, so the
            // page receives a string rather than an object literal.
            val propsArg = JSONObject.quote(json.encodeToString(Props.serializer(), props))
            val h1 = evalJs(wv, "SpatulaReceipt.render($propsArg)").toDoubleOrNull()?.roundToInt()
                ?.takeIf { it > 0 }
                ?: run { Log.w(TAG, "render() returned no height"); return@withContext null }

            // Fonts are cached after first use, so this settles fast, but an uncached
            // face needs a moment to swap in — wait for it (bounded).
            var ticks = 0
            // The tick check runs first, so there are at most 20 fontsReady() calls and about 2 s
            // of delay. After that the height is measured even if fonts never reported ready.
            while (ticks++ < FONT_WAIT_TICKS && evalJs(wv, "SpatulaReceipt.fontsReady()") != "true") {
                delay(100)
            }

            // Re-measure after fonts swap in, because glyph metrics can change the height. If the
            // result is not numeric, keep the first height.
            var h2 = evalJs(wv, "SpatulaReceipt.height()").toDoubleOrNull()?.roundToInt() ?: h1
            // CSS height scaled by density and never below 1. For example, 1200 at density 2.0
            // gives 2400 px.
            val hPx = max(1, (h2 * density).roundToInt())

            layoutTo(wv, wCss, hPx)
            // Gate on the painted frame (render → layout → rAF → paint settled),
            // not a fixed sleep.
            if (!awaitPaint(wv)) {
                Log.w(TAG, "new frame never painted — falling back")
                clearDocument(wv); return@withContext null
            }
            // Sized to the exact layout set above, so the draw fills the whole bitmap.
            val bmp = Bitmap.createBitmap(wCss, hPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // Flatten onto opaque white so translucent page areas read back as
            // white rather than transparent.
            canvas.drawColor(Color.WHITE)
            wv.draw(canvas)
            // Runs right after capture, before the blank checks, so every return path after
            // drawing leaves the page cleared.
            clearDocument(wv) // lightweight job reset — keeps the loaded page/fonts
            // Sanity gate: detect a near-blank frame and return null so the caller
            // can fall back instead of printing nothing.
            if (isBlank(bmp)) { Log.w(TAG, "captured a blank page ($wCss×$hPx) — falling back"); bmp.recycle(); return@withContext null }
            // A bottom-blank render is a broken layout — return null as well.
            if (isBottomBlank(bmp)) { Log.w(TAG, "captured a half page ($wCss×$hPx) — falling back"); bmp.recycle(); return@withContext null }
            // Normalize to the requested dots width; height follows.
            val out = if (wCss != widthDots) {
                // Converts the device-pixel height back by density so the aspect ratio holds. For
                // example, 2400 px at density 2.0 gives 1200.
                val scaledH = max(1, (hPx / density).roundToInt())
                // The unscaled bitmap is recycled once scaled; if no scaling is needed, it is
                // returned as-is.
                Bitmap.createScaledBitmap(bmp, widthDots, scaledH, true).also { bmp.recycle() }
            } else bmp
            Log.d(TAG, "rendered ${out.width}×${out.height} (css ${widthDots}×$h2, density $density)")
            out
        }

    /** Resume once the page has PAINTED the new frame (so the next `View.draw`
     *  captures it). The page sets `__spPaint = token` after two
     *  `requestAnimationFrame`s; we poll it, then give one more frame for the
     *  layer to land. Bounded so a gone/busy WebView can't wedge the caller —
     *  returns false and the caller falls back. */
    private suspend fun awaitPaint(wv: WebView): Boolean {
        // Each call uses a fresh token and clears __spPaint first, so a value left over from an
        // earlier job never matches.
        val token = ++paintToken
        evalJs(
            wv,
            "(function(t){window.__spPaint=0;" +
                "requestAnimationFrame(function(){requestAnimationFrame(function(){window.__spPaint=t;});});" +
                "return 'ok';})($token)",
        )
        var waited = 0L
        // At most 2500 / 50 = 50 polls before giving up.
        while (waited < PAINT_WAIT_MAX_MS) {
            delay(PAINT_POLL_MS)
            waited += PAINT_POLL_MS
            val painted = evalJs(wv, "window.__spPaint").toLongOrNull()
            // 16 ms is about one frame at 60 Hz.
            if (painted == token) { delay(16); return true } // one frame for paint → View layer
        }
        return false
    }

    /** Reset the page to a clean idle state between jobs (keeps the loaded page
     *  + cached fonts) so a prior job's fields can't bleed into the next. */
    private suspend fun clearDocument(wv: WebView) {
        runCatching {
            evalJs(
                wv,
                "(function(){try{if(window.SpatulaReceipt&&SpatulaReceipt.clear)SpatulaReceipt.clear();}catch(e){}return 'ok';})()",
            )
        }
    }

    /**
     * Bottom-blank detector: samples ONLY the bottom band (88–100% height) of
     * frames at least 600 px tall; any sampled pixel with an average channel
     * below 200 counts as content.
     */
    private fun isBottomBlank(b: Bitmap): Boolean {
        // Short receipts are not checked for a blank bottom.
        if (b.height < 600) return false
        // The band starts at 88% of the height and samples about 64 columns on every second row.
        // For example, a 1152×2400 bitmap gives dx = 18 and rows 2112 to 2398.
        val y0 = (b.height * 0.88).toInt(); val dx = maxOf(1, b.width / 64)
        var y = y0
        while (y < b.height) {
            var x = 0
            while (x < b.width) {
                val c = b.getPixel(x, y)
                // An average channel value below 200 counts as ink.
                if ((Color.red(c) + Color.green(c) + Color.blue(c)) / 3 < 200) return false
                x += dx
            }
            y += 2
        }
        return true
    }

    /** Writes [b] as a PNG to the cache dir for debugging. */
    private fun dumpForInspection(b: Bitmap) {
        runCatching {
            FileOutputStream(File(context.cacheDir, "receipt-debug.png")).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** True if [b] is (nearly) all-white — a sparse sample: any pixel with
     *  meaningful darkness means there IS content → not blank. */
    private fun isBlank(b: Bitmap): Boolean {
        // Samples about 64 columns by 200 rows. For example, 1152×2400 gives dx = 18 and dy = 12.
        val dx = maxOf(1, b.width / 64); val dy = maxOf(1, b.height / 200)
        var y = 0
        while (y < b.height) {
            var x = 0
            while (x < b.width) {
                val c = b.getPixel(x, y)
                // A channel sum below 384 means an average below 128, so only clearly dark pixels
                // count as content.
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 384) return false
                x += dx
            }
            y += dy
        }
        return true
    }

    companion object {
        private const val TAG = "WebViewReceipt"
        private const val PAGE_URL = "file:///android_asset/receipt/index.html"
        private const val LOAD_TIMEOUT_MS = 8_000L
        private const val RENDER_TIMEOUT_MS = 6_000L
        // Max fontsReady() polls (100 ms apart) before measuring anyway.
        private const val FONT_WAIT_TICKS = 20
        // awaitPaint: a painted frame lands within a rAF, well under these bounds.
        private const val PAINT_POLL_MS = 50L
        private const val PAINT_WAIT_MAX_MS = 2500L
        private const val LOGO_MAX_BYTES = 2_000_000L
    }
}
