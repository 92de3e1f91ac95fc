/*
 * Draws an animated launch splash on one Canvas and calls onFinished when it ends. BrandSplash
 * holds fourteen Animatable values and an LED state. playTimeline drives them in a fixed order,
 * mixing suspending steps with launched parallel ones. The Canvas lambda reads them each frame and
 * passes them to drawAmbient, drawPrinter and drawDocket, which uses drawDocketInk and prog. A tap
 * cancels the timeline job and runs its own short exit. Every exit path checks and sets leaving
 * first, so only one of them goes on to call onFinished. FEED, KICKS, FLECKS, BARCODE and a header
 * layout measured once supply the motion and the printed content.
 */
package `is`.spatula.merchant.ui.components

import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import `is`.spatula.merchant.R
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Launch splash: a receipt printer slides in, prints a docket headed with the app's name, tears
 * it off, and the screen splits open. A tap skips ahead to the split; with animations turned off
 * the finished frame is shown briefly and faded out. [onFinished] runs once the splash is done.
 */
@Composable
fun BrandSplash(onFinished: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val bg = colorResource(R.color.brand_icon_background)
    // Read once: the app's label from the package manager becomes the docket header text.
    val appName = remember {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    }
    // True only when the system animator duration scale is exactly 0, with 1 assumed when the
    // setting is absent; remembered, so a later settings change does not switch paths.
    val reduceMotion = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Re-measured only when density changes; the name itself is remembered once above.
    val header = remember(density) { headerText(measurer, appName, density) }

    // Read only inside the draw lambda or graphicsLayer, so animating these redraws the Canvas
    // without recomposing. Progress values run 0 to 1; feed is docket length in dp, jolt a printer
    // offset in dp and sway an angle in degrees.
    val ambient = remember { Animatable(0f) }
    val printerIn = remember { Animatable(0f) }
    val heat = remember { Animatable(0f) }
    // One of LED_OFF, LED_AMBER or LED_GREEN, switched instantly while led animates the
    // brightness.
    val ledColour = remember { mutableIntStateOf(LED_OFF) }
    val led = remember { Animatable(0f) }
    val feed = remember { Animatable(0f) }
    val jolt = remember { Animatable(0f) }
    val sway = remember { Animatable(0f) }
    val taut = remember { Animatable(0f) }
    val tear = remember { Animatable(0f) }
    val flecks = remember { Animatable(0f) }
    val present = remember { Animatable(0f) }
    val fly = remember { Animatable(0f) }
    val split = remember { Animatable(0f) }
    val fade = remember { Animatable(0f) }

    val scope = rememberCoroutineScope()
    // Holds the running playTimeline job so a tap can cancel it; stays null on the reduced-motion
    // path.
    val timeline = remember { mutableStateOf<Job?>(null) }
    // Set by whichever exit starts first; the others see it and stand down.
    val leaving = remember { mutableStateOf(false) }

    // Keyed on Unit, so the sequence starts once when the splash enters composition.
    LaunchedEffect(Unit) {
        if (reduceMotion) {
            // Resolved final frame: printer in, LED green, docket fully fed.
            ambient.snapTo(1f)
            printerIn.snapTo(1f)
            heat.snapTo(0.35f)
            ledColour.intValue = LED_GREEN
            led.snapTo(1f)
            feed.snapTo(DOCKET_LEN)
            // Holds the finished frame for 900ms, then fades out unless a tap has already begun
            // leaving.
            delay(900)
            if (!leaving.value) {
                leaving.value = true
                fade.animateTo(1f, tween(220, easing = EaseOut)) // quick fade-out
                onFinished()
            }
        } else {
            // Launched as a child of the effect's scope and stored, so cancelling it also cancels
            // every animation playTimeline launched inside it.
            timeline.value = launch {
                playTimeline(
                    ambient, printerIn, heat, led, feed, sway, jolt, flecks, fly,
                    ledColour, taut, tear, present, split, view,
                    onFinished, leaving,
                )
            }
        }
    }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = 1f - fade.value }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Skip: settle the running beats and open the split.
                if (!leaving.value) {
                    // Set before anything suspends, so a second tap, the reduced-motion timer and
                    // the end of playTimeline all stand down.
                    leaving.value = true
                    // Stops the sequence and its launched children; the animations below then
                    // start from wherever each value stopped.
                    timeline.value?.cancel()
                    scope.launch {
                        // Only reachable during the reduced-motion 900ms hold; fades in 160ms
                        // instead of waiting.
                        if (reduceMotion) {
                            fade.animateTo(1f, tween(160, easing = EaseOut))
                            onFinished()
                        } else {
                            // These run in parallel and all end within 360ms, before the 40ms wait
                            // plus the 440ms split finish, so the scene has settled when
                            // onFinished runs.
                            launch { heat.animateTo(0f, tween(200)) }
                            launch { printerIn.animateTo(1f, tween(200)) }
                            launch { sway.animateTo(0f, tween(200)) }
                            launch { jolt.animateTo(0f, tween(200)) }
                            // A docket is drawn only once feed is above 0; finishing the tear
                            // first lets it detach before flying off.
                            if (feed.value > 0f && tear.value < 1f) {
                                launch { tear.animateTo(1f, tween(320, easing = EaseInOut)) }
                            }
                            launch { fly.animateTo(1f, tween(360, easing = EaseInOut)) }
                            delay(40)
                            split.animateTo(1f, tween(440, easing = EaseInOut))
                            onFinished()
                        }
                    }
                }
            },
    ) {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        // Every piece is laid out relative to this line at 75% of the canvas height.
        val slotY = h * 0.75f // the printer's paper slot

        // Responsive scale: fit the printer and docket to the canvas, a touch larger on tablets.
        val shortEdgeDp = minOf(w, h) / this.density
        // A short edge of 600dp or more allows the 1.08 boost.
        val short = shortEdgeDp >= 600f // small-tablet breakpoint
        // The printer body is 344dp wide, equal to DOCKET_LEN, so this keeps it inside the width
        // less 12dp per side. For a 411dp-wide phone: (411 − 24) / 344 ≈ 1.125.
        val fitW = (w / this.density - 24f) / DOCKET_LEN
        // Unscaled height, in dp, that must fit above the slot.
        val stackH = 364.63998f
        // Keeps the stack above the slot with 48dp to spare. For an 891dp-tall phone the slot sits
        // near 668dp, so fitH = (668 − 48) / 364.64 ≈ 1.70.
        val fitH = (slotY / this.density - 48f) / stackH
        val boost = if (short) 1.08f else 1.0f
        // Never above boost, so the scene only grows past 1 on tablets. A 411×891dp phone gets
        // min(1.0, 1.125, 1.70) = 1.0; a 360dp-wide phone gets (360 − 24) / 344 ≈ 0.977, set by
        // width.
        val sScale = minOf(boost, fitW, fitH)

        // The printer's top edge is 26dp above the slot, and the split line sits 14dp above that,
        // both scaled with the scene.
        val steelTop = slotY - 26.dp.toPx() * sScale - 14.dp.toPx() * sScale
        val sp = split.value
        // At sp = 1 the upper sheet rises by steelTop + 40dp, which puts its lower edge and its
        // 7dp teeth at least 33dp above the canvas top.
        val docketShift = -(steelTop + 40.dp.toPx()) * sp
        // The lower sheet drops by h − steelTop + 40dp, taking its upper edge from steelTop to
        // 40dp below the bottom; the printer follows through jy.
        val railShift = (h - steelTop + 40.dp.toPx()) * sp
        val lipW = 18.dp.toPx()
        val lipD = 7.dp.toPx()
        // Edge shadows fade in over the first 12% of the split; sp = 0.06 gives 0.5.
        val railAlpha = smoothstep(0f, 0.12f, sp)

        // Before the split the wall is one plain sheet; once it parts, each rail carries its
        // own shadow and its clipped share of the ambient.
        val amb = ambient.value
        // While closed, one rectangle and one ambient pass cover the canvas; after that the wall
        // is two zigzag-edged paths.
        if (sp == 0f) {
            drawRect(bg)
            drawAmbient(cx, slotY, amb)
        } else {
            // The upper sheet runs along the top edge and back right to left along a 7dp-deep
            // zigzag with 18dp teeth at steelTop.
            val top = Path().apply {
                moveTo(0f, 0f); lineTo(w, 0f); lineTo(w, steelTop)
                zigzag(this, w, 0f, steelTop, lipW, lipD)
                close()
            }
            // The shadow band starts at steelTop and extends 34dp below the sheet, moving with it.
            translate(top = docketShift) {
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = railAlpha * 0.32f), Color.Transparent),
                        startY = steelTop,
                        endY = steelTop + 34.dp.toPx(),
                    ),
                    topLeft = Offset(0f, steelTop),
                    size = Size(w, 34.dp.toPx()),
                )
                drawPath(top, bg)
                // Clipping the full-canvas ambient to each moved path makes the glow appear to
                // part with the wall.
                clipPath(top) {
                    drawAmbient(cx, slotY, amb)
                }
            }
            // Traced left to right along the zigzag at steelTop, then down to the canvas bottom.
            val bottom = Path().apply {
                moveTo(0f, steelTop); zigzag(this, 0f, w, steelTop, lipW, lipD)
                lineTo(w, h); lineTo(0f, h); close()
            }
            translate(top = railShift) {
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = railAlpha * 0.32f)),
                        startY = steelTop - 34.dp.toPx(),
                        endY = steelTop,
                    ),
                    topLeft = Offset(0f, steelTop - 34.dp.toPx()),
                    size = Size(w, 34.dp.toPx()),
                )
                drawPath(bottom, bg)
                clipPath(bottom) {
                    drawAmbient(cx, slotY, amb)
                }
            }
        }

        val pIn = printerIn.value
        // 70dp below rest when printerIn is 0, plus the jolt in dp, plus the split's downward
        // shift; pIn = 0.5 puts it 35dp low.
        val jy = 70.dp.toPx() * (1f - pIn) + jolt.value.dp.toPx() + railShift
        translate(top = jy) {
            // Scaling about the slot centre keeps the slot fixed while everything else resizes
            // around it.
            scale(sScale, sScale, Offset(cx, slotY)) {
                // printerIn doubles as the printer's alpha, so it fades in as it slides up.
                drawPrinter(bg, cx, slotY, pIn.coerceIn(0f, 1f), led.value, ledColour.intValue, heat.value)
            }
        }

        // Detached paper flecks, gravity in their wake.
        val fp = flecks.value
        // Flecks exist only mid-animation: at 0 they have not been cut and at 1 they have fallen
        // away.
        if (fp > 0f && fp < 1f) {
            // t runs from 0 to 0.62 as flecks goes from 0 to 1.
            val t = fp * 0.62f
            FLECKS.forEach { f ->
                val x = f.x.dp.toPx() * sScale + cx + f.vx.dp.toPx() * t
                // A projectile path from just above the slot under a 1400dp downward acceleration.
                // With vy = −260 a fleck peaks at t = 260 / 1400 ≈ 0.19, about 24dp up, and at t =
                // 0.62 sits −161 + 269 ≈ 108dp below its start.
                val y = slotY + jy - 2.dp.toPx() + f.vy.dp.toPx() * t + 1400.dp.toPx() * 0.5f * t * t
                // Spin is in degrees per unit of t about the fleck's own centre; alpha falls
                // linearly with fp.
                rotate(f.spin * t, Offset(x, y)) {
                    drawRect(
                        Paper.copy(alpha = (1f - fp) * 0.95f),
                        topLeft = Offset(x - f.size.dp.toPx() / 2, y - 1.dp.toPx()),
                        size = Size(f.size.dp.toPx(), 2.dp.toPx()),
                    )
                }
            }
        }

        // The docket: fed out of the slot, torn off, presented, then flung up and away.
        val docketH = feed.value.dp.toPx()
        if (docketH > 0f) {
            val dw = PAPER_W.dp.toPx()
            val tr = tear.value
            val pr = present.value
            val fl = fly.value
            // The unscaled docket, bottom on the slot and growing upward by feed; the scale below
            // sizes it to match the printer.
            val r = Rect(cx - dw / 2, slotY - docketH, cx + dw / 2, slotY)
            // Until torn off, the docket rides along with the printer.
            val dShift = -(10.dp.toPx() * taut.value) - 8.dp.toPx() * pr -
                (slotY + 120.dp.toPx()) * fl + (if (tr < 1f) jy - railShift else 0f)
            // It lifts 10dp as the paper pulls taut, 8dp when presented, and slotY + 120dp at full
            // fly. Until tear reaches 1 it also follows the printer's slide and jolt, minus the
            // split shift; after that, later jolts leave it in place.
            translate(top = dShift) {
                scale(sScale, sScale, Offset(cx, slotY)) {
                    // Sway tilts the paper about the slot; present straightens it back.
                    rotate(sway.value * (1f - pr), Offset(cx, slotY)) {
                        // Tearing tilts it up to −4° about its lower left corner, undone as it is
                        // presented; flying adds up to −8°.
                        val dTilt = -4f * tr * (1f - pr) - 8f * fl
                        rotate(dTilt, Offset(r.left, slotY)) {
                            // It grows 5% when presented and a further 25% while flying, reaching
                            // 1.30 at present = 1 and fly = 1.
                            val grow = pr * 0.05f + 1f + 0.25f * fl
                            scale(grow, grow, r.center) {
                                // Opacity holds at 1 for the first 60% of the fly, then eases to
                                // 0; fl = 0.8 gives 0.5.
                                val fadeOut = 1f - smoothstep(0.6f, 1f, fl)
                                if (tr == 0f) {
                                    // Still in the printer: hide whatever is below the slot.
                                    clipRect(0f, -h, size.width, slotY) {
                                        drawDocket(r, header, 0f, slotY, fadeOut)
                                    }
                                } else {
                                    // Once tearing starts there is no clip and no slotY, so all
                                    // the ink shows while the torn edge eats in from the right.
                                    drawDocket(r, header, tr, null, fadeOut)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ---- The film --------------------------------------------------------------------------

private suspend fun CoroutineScope.playTimeline(
    ambient: Animatable<Float, AnimationVector1D>,
    printerIn: Animatable<Float, AnimationVector1D>,
    heat: Animatable<Float, AnimationVector1D>,
    led: Animatable<Float, AnimationVector1D>,
    feed: Animatable<Float, AnimationVector1D>,
    sway: Animatable<Float, AnimationVector1D>,
    jolt: Animatable<Float, AnimationVector1D>,
    flecks: Animatable<Float, AnimationVector1D>,
    fly: Animatable<Float, AnimationVector1D>,
    ledColour: MutableIntState,
    taut: Animatable<Float, AnimationVector1D>,
    tear: Animatable<Float, AnimationVector1D>,
    present: Animatable<Float, AnimationVector1D>,
    split: Animatable<Float, AnimationVector1D>,
    view: View,
    onFinished: () -> Unit,
    leaving: MutableState<Boolean>,
) {
    // 1. Idle.
    ambient.animateTo(1f, tween(180))
    // Each plain animateTo suspends until it is done, so steps run in order; work wrapped in
    // launch runs beside the next steps as a child of the timeline job and is cancelled with it.
    printerIn.animateTo(1f, tween(650, easing = EaseOut))
    // 2–3. Keying: the LED lights amber, the head warms, then the LED turns green.
    led.animateTo(1f, tween(120))
    ledColour.intValue = LED_AMBER
    launch { heat.animateTo(1f, tween(170)) }
    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    // Amber holds for 350ms while heat rises in parallel over its first 170ms.
    delay(350)
    ledColour.intValue = LED_GREEN
    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    // 4. Feed and print: one step per line, the printer kicking with each.
    launch { sway.animateTo(1f, tween(1900, easing = EaseInOut)) }
    // Both FEED and KICKS hold 14 entries read by the same index, so KICKS needs at least as many
    // entries as FEED. Feed and pause times sum to 1285ms, under the 1900ms sway, which is still
    // running when step 6 reverses it.
    FEED.forEachIndexed { i, (to, feedMs, pauseMs) ->
        launch { jolt.animateTo(KICKS[i], tween(65, easing = EaseOut)) }
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // Targets are cumulative, ending at 344, the same DOCKET_LEN the reduced-motion path snaps
        // to.
        feed.animateTo(to, tween(feedMs, easing = EaseOut))
        // A new animateTo on the same Animatable cancels a kick still running, and the next step's
        // kick cancels this return the same way.
        launch { jolt.animateTo(0f, tween(80, easing = EaseOut)) }
        delay(pauseMs.toLong())
    }
    // 5. Print done: LED back to steady amber.
    ledColour.intValue = LED_AMBER
    // 6. Cut.
    sway.animateTo(0f, tween(240))
    // Heat fades and the printer dips to 6dp in the background; jolt stays at 6 for the rest of
    // the sequence.
    launch { heat.animateTo(0f, tween(450)) }
    launch { jolt.animateTo(6f, tween(130, easing = FastOutSlowInEasing)) }
    ledColour.intValue = LED_OFF
    // The cut holds the timeline for the 660ms fleck fall.
    flecks.animateTo(1f, tween(660))
    // 7. Tear: the paper pulls taut, ticking, then parts and is presented.
    val clock = launch {
        taut.animateTo(1f, tween(60))
        repeat(4) {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            delay(110)
        }
    }
    delay(150)
    launch { present.animateTo(1f, tween(360, easing = EaseOut)) }
    // Tear (170ms) and present (360ms) both start 150ms after the pull.
    val parted = launch { tear.animateTo(1f, tween(170, easing = EaseOut)) }
    delay(85)
    // Stops the ticking mid-tear; one last tick marks the parting.
    clock.cancel()
    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    // Waits out the tear's remaining 85ms or so before the 150ms pause and the fly.
    parted.join()
    delay(150)
    fly.animateTo(1f, tween(360, easing = EaseInOut))
    // 8. Reveal: the rails part.
    if (leaving.value) return
    leaving.value = true
    // taut relaxes alongside the split; 10ms later the rails open over 440ms, and onFinished runs
    // once they are fully apart.
    launch { taut.animateTo(0f, tween(240, easing = EaseInOut)) }
    delay(10)
    split.animateTo(1f, tween(440, easing = EaseInOut))
    onFinished()
}

// Shared easings: a strong ease-out and a symmetric ease-in-out.
internal val EaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
internal val EaseInOut = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)

/** Spring from a damping ratio and a response period: stiffness = (2π / response)². */
internal fun appleSpring(
    damping: Float,
    response: Float,
    threshold: Float = 0.0005f,
): AnimationSpec<Float> = spring(damping, (2f * PI.toFloat() / response).pow(2), threshold)

// ---- Splash geometry -------------------------------------------------------------------

private fun smoothstep(a: Float, b: Float, x: Float): Float {
    // Clamped ease: 0 at or below a, 1 at or above b, with zero slope at both ends. Midway gives
    // 0.5; a quarter of the way gives 0.15625.
    val t = ((x - a) / (b - a)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

/**
 * Linear blend of all four channels: t = 0 gives a, 1 gives b, and 0.24 moves 24% of the way
 * toward b.
 */
private fun mix(a: Color, b: Color, t: Float) = Color(
    red = a.red + (b.red - a.red) * t,
    green = a.green + (b.green - a.green) * t,
    blue = a.blue + (b.blue - a.blue) * t,
    alpha = a.alpha + (b.alpha - a.alpha) * t,
)

/** A zigzag strip on the horizontal edge y: alternating teeth of depth [depth]. */
private fun zigzag(path: Path, x0: Float, x1: Float, y: Float, tooth: Float, depth: Float) {
    // Expects the path's current point at (x0, y). Steps half a tooth at a time toward x1 in
    // either direction, alternating between y + depth and y.
    var x = x0
    var up = true
    val dir = if (x1 > x0) 1f else -1f
    while ((x1 - x) * dir > 0) {
        x += dir * tooth / 2
        // Clamps the last step to x1. With x0 = 0, x1 = 20 and tooth 18 the points are (9, y +
        // depth), (18, y) and (20, y + depth), then the closing line to (20, y).
        if ((x1 - x) * dir < 0) x = x1
        path.lineTo(x, if (up) y + depth else y)
        up = !up
    }
    // Ends on the edge line whichever height the last tooth stopped at.
    path.lineTo(x1, y)
}

/**
 * Final fed length in dp; fitW also divides by it, and it matches the printer body's 344dp width.
 */
private const val DOCKET_LEN = 344f
/**
 * Docket width in dp, narrower than the 272dp slot.
 */
private const val PAPER_W = 240f

/**
 * Jolt targets in dp for each FEED step, alternating sign so the printer rocks down and up.
 */
internal val KICKS = floatArrayOf(8f, -6f, 7f, -8f, 5f, -7f, 6f, -5f, 7f, -6f, 5f, -7f, 6f, -4f)

// LED states.
private const val LED_OFF = 0
/**
 * drawPrinter tints amber and green; any other value, including LED_OFF, takes the body colour.
 */
private const val LED_AMBER = 1
private const val LED_GREEN = 2

// ---- Ink and paper ---------------------------------------------------------------------

private val Ink = Color(0xFF26282C)
/**
 * Used for the docket, the flecks and the light band cut through the first ink bar.
 */
private val Paper = Color(0xFFFFFDF8)

/** The ambient light: a warm glow above the slot plus a dark vignette. */
private fun DrawScope.drawAmbient(cx: Float, slotY: Float, a: Float) {
    // Nothing is drawn before the ambient starts; both layers scale their alpha with a, up to 0.22
    // at a = 1.
    if (a <= 0f) return
    val amber = Color(0xFFFFD9A8)
    // A warm glow centred at 55% of the slot's height, reaching 62% of the canvas's longer side.
    drawRect(
        Brush.radialGradient(
            listOf(amber.copy(alpha = a * 0.22f), Color.Transparent),
            center = Offset(cx, slotY * 0.55f),
            radius = size.maxDimension * 0.62f,
        ),
    )
    // A vignette, clear within 55% of a radius of 75% of the longer side, darkening toward the
    // edges.
    drawRect(
        Brush.radialGradient(
            0.55f to Color.Transparent,
            1f to Color.Black.copy(alpha = a * 0.22f),
            center = Offset(cx, size.height * 0.5f),
            radius = size.maxDimension * 0.75f,
        ),
    )
}

/** The printer: body, sheen, paper slot with heat glow, tear bar, vents and status LED. */
private fun DrawScope.drawPrinter(bg: Color, cx: Float, slotY: Float, alpha: Float, led: Float, ledColour: Int, heat: Float) {
    // All sizes are unscaled dp inside the caller's sScale transform; the body spans from 26dp
    // above the slot to 104dp below it.
    val ph = 130.dp.toPx()
    val pw = 344.dp.toPx()
    val steel = slotY - 26.dp.toPx()
    val body = Rect(cx - pw / 2, steel, cx + pw / 2, ph + steel)
    val radius = CornerRadius(28.dp.toPx())
    // Body colour: the background darkened 24%. The marks, tear bar and LED off shade blend from
    // it, and the slot from bg.
    val brand = mix(bg, Color.Black, 0.24f)

    // The shadow goes first, 8dp lower; every shape takes alpha, so the whole printer fades with
    // printerIn.
    drawRoundRect(Color.Black.copy(alpha = 0.22f), body.topLeft + Offset(0f, 8.dp.toPx()), body.size, radius, alpha = alpha)
    drawRoundRect(brand, body.topLeft, body.size, radius, alpha = alpha)
    // Top sheen.
    drawRoundRect(
        Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.18f), Color.Transparent), startY = body.top, endY = body.top + 22.dp.toPx()),
        body.topLeft, Size(body.width, 22.dp.toPx()), radius, alpha = alpha,
    )
    // The paper slot: dark, glowing while the head is hot.
    val throatW = 272.dp.toPx()
    val throatH = 10.dp.toPx()
    val throatLeft = cx - throatW / 2
    drawRoundRect(
        mix(bg, Color.Black, 0.66f), Offset(throatLeft, slotY - throatH / 2), Size(throatW, throatH),
        CornerRadius(throatH / 2), alpha = alpha,
    )

    // Skipped when cold; heat scales the glow and the hot line from nothing to full.
    if (heat > 0f) {
        val warm = Color(0xFFFFB04A)
        // Squash the glow vertically so it spreads along the slot.
        scale(1f, 0.32f, Offset(cx, slotY)) {
            drawCircle(
                Brush.radialGradient(colors = listOf(warm.copy(alpha = heat * 0.55f), Color.Transparent), center = Offset(cx, slotY), radius = throatW * 0.62f),
                throatW * 0.62f, Offset(cx, slotY), alpha = alpha,
            )
        }
        // A 3dp hot line inset 8dp from each end, brightest in the middle and fading out at both
        // ends.
        drawRoundRect(
            Brush.horizontalGradient(
                0f to Color.Transparent,
                0.2f to warm.copy(alpha = heat),
                0.5f to Color(0xFFFFE2B0).copy(alpha = heat),
                0.8f to warm.copy(alpha = heat),
                1f to Color.Transparent,
                startX = throatLeft, endX = cx + throatW / 2,
            ),
            topLeft = Offset(throatLeft + 8.dp.toPx(), slotY - 1.5f.dp.toPx()),
            size = Size(throatW - 16.dp.toPx(), 3.dp.toPx()),
            cornerRadius = CornerRadius(1.5f.dp.toPx()),
            alpha = alpha,
        )
    }

    // The serrated tear bar just below the slot.
    val lipW = 6.dp.toPx()
    val lipD = 3.dp.toPx()
    val lipY = slotY + 7.dp.toPx()
    val lipL = throatLeft + lipW
    val lipR = cx + throatW / 2 - lipW
    val probe = Path().apply {
        moveTo(lipL, lipY)
        zigzag(this, lipL, lipR, lipY, 6.dp.toPx(), lipD)
        lineTo(lipR, lipY - 1.5f.dp.toPx())
        lineTo(lipL, lipY - 1.5f.dp.toPx())
        close()
    }
    drawPath(probe, mix(brand, Color.White, 0.28f), alpha = alpha)

    // Panel marks: three short inset bars.
    repeat(3) { i ->
        drawRoundRect(
            mix(brand, Color.Black, 0.25f),
            Offset(body.left + 30.dp.toPx(), slotY + (i * 9 + 40).dp.toPx()),
            Size(44.dp.toPx(), 3.dp.toPx()), CornerRadius(1.5f.dp.toPx()), alpha = alpha,
        )
    }

    // Status LED: amber or green with a halo while lit, dark when off.
    val ledPos = Offset(body.right - 34.dp.toPx(), slotY + 42.dp.toPx())
    val tint = when (ledColour) { LED_AMBER -> Color(0xFFFBBF24); LED_GREEN -> Color(0xFF4ADE80); else -> brand }
    // The halo shows only for a lit state with some brightness.
    if (ledColour != LED_OFF && led > 0f) {
        drawCircle(
            Brush.radialGradient(listOf(tint.copy(alpha = led * 0.45f), Color.Transparent), center = ledPos, radius = 12.dp.toPx()),
            12.dp.toPx(), ledPos, alpha = alpha,
        )
    }
    // The dot blends from the tint at led = 1 to a darker body shade at led = 0.
    drawCircle(mix(tint, mix(brand, Color.Black, 0.2f), 1f - led), 4.dp.toPx(), ledPos, alpha = alpha)
}

/** The docket: paper with shadows and edge shading, the header, and the printed ink bars. */
private fun DrawScope.drawDocket(r: Rect, header: TextLayoutResult, tear: Float, slotY: Float?, alpha: Float) {
    // A fully faded docket, at the end of the fly, is not drawn.
    if (alpha <= 0f) return
    // The paper, its torn bottom edge eating in from the right as tear goes 0..1.
    val cut = r.right - r.width * tear
    val paper = Path().apply {
        moveTo(r.left, r.top); lineTo(r.right, r.top); lineTo(r.right, r.bottom)
        // Teeth 4dp tall, ending at r.bottom with 9dp per tooth, run from the right edge to cut;
        // the rest of the bottom joins straight to the lower left corner.
        if (tear > 0f) zigzag(this, r.right, cut, r.bottom - 4.dp.toPx(), 9.dp.toPx(), 4.dp.toPx())
        lineTo(r.left, r.bottom)
        close()
    }
    // Two soft drop shadows under the paper.
    for ((rise, a) in listOf(7f to 0.05f, 3.5f to 0.07f)) {
        // Two wider, fainter rectangles 5dp lower: 7dp extra per side at 5%, and 3.5dp at 7%,
        // scaled by the docket's alpha.
        translate(top = 5.dp.toPx()) {
            drawRect(Color.Black.copy(alpha = a * alpha), r.topLeft - Offset(rise.dp.toPx(), 0f), Size(r.width + 2 * rise.dp.toPx(), r.height))
        }
    }
    drawPath(paper, Paper, alpha = alpha)
    // Shading and ink are clipped to the paper, so the torn teeth cut through them too.
    clipPath(paper) {
        drawRect(
            Brush.horizontalGradient(
                0f to Color.Black.copy(alpha = 0.08f),
                0.12f to Color.Transparent, 0.88f to Color.Transparent,
                1f to Color.Black.copy(alpha = 0.08f),
                startX = r.left, endX = r.right,
            ),
            r.topLeft, r.size, alpha = alpha,
        )
        // Only while in the printer: a 28dp band darkens the paper just above the slot.
        slotY?.let {
            drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.16f)), startY = it - 28.dp.toPx(), endY = it),
                Offset(r.left, it - 28.dp.toPx()), Size(r.width, 28.dp.toPx()), alpha = alpha,
            )
        }

        drawDocketInk(r, header, slotY, alpha)
    }
}

private fun DrawScope.drawDocketInk(r: Rect, header: TextLayoutResult, slotY: Float?, alpha: Float) {
    // Each line of ink appears only once it has come out of the slot.
    val x = r.left
    // The docket width back in dp, 240 for PAPER_W, because every bar position below is given in
    // dp.
    val w = r.width.toDp().value
    val pad = 18f
    // Content runs from pad = 18 to inner = 222 on the 240dp paper.
    val inner = w - pad
    // Lines fade in over the first 12dp after clearing the slot.
    val lead = 12.dp.toPx()
    val headerTop = r.top + 30.dp.toPx() - header.size.height / 2f
    val headerP = prog(slotY, lead, headerTop + header.size.height)
    if (headerP > 0f) {
        drawText(header, topLeft = Offset(r.center.x - header.size.width / 2f, headerTop), alpha = alpha * headerP)
    }

    // Arguments are dp offsets from the paper's top left; each bar's reveal is judged by its own
    // bottom edge.
    fun bar(dx: Float, dy: Float, width: Float, height: Float, opacity: Float = 1f, colour: Color = Ink) {
        val top = r.top + dy.dp.toPx()
        val p = prog(slotY, lead, top + height.dp.toPx())
        if (p <= 0f) return
        drawRoundRect(
            colour.copy(alpha = opacity * p), Offset(x + dx.dp.toPx(), top),
            Size(width.dp.toPx(), height.dp.toPx()), CornerRadius(1.5f.dp.toPx()), alpha = alpha,
        )
    }
    fun centred(dy: Float, width: Float, height: Float, opacity: Float = 1f, colour: Color = Ink) =
        bar((w - width) / 2, dy, width, height, opacity, colour)
    // 6dp dashes every 10dp from 18: 21 dashes, at dx = 18 through 218.
    fun dashes(dy: Float) {
        var dx = pad
        while (dx < inner) {
            bar(dx, dy, 6f, 1.5f, 0.4f)
            dx += 10f
        }
    }
    // A receipt row: a 14 × 10 block at the margin, a name bar at 42dp and a price bar ending at
    // inner.
    fun item(dy: Float, nameW: Float, priceW: Float) {
        bar(pad, dy, 14f, 10f)
        bar(42f, dy, nameW, 9f, 0.85f)
        bar(inner - priceW, dy, priceW, 9f, 0.85f)
    }

    // The Paper-coloured bar sits inside this dark one, cutting a 6dp light band through its
    // middle.
    centred(52f, 104f, 18f)
    centred(58f, 64f, 6f, colour = Paper)
    centred(80f, 140f, 7f, 0.42f)
    centred(92f, 92f, 7f, 0.42f)
    dashes(110f)
    item(124f, 120f, 34f)
    bar(42f, 138f, 82f, 6f, 0.4f)
    bar(42f, 150f, 60f, 6f, 0.4f)
    item(170f, 146f, 34f)
    item(192f, 98f, 30f)
    bar(42f, 206f, 72f, 6f, 0.4f)
    item(226f, 128f, 34f)
    dashes(248f)
    bar(pad, 262f, 54f, 7f, 0.45f)
    bar(inner - 40f, 262f, 40f, 7f, 0.45f)
    bar(pad, 276f, 64f, 14f)
    bar(inner - 62f, 276f, 62f, 14f)
    // Barcode: even entries are bars, odd ones gaps, within a centred 136dp band.
    var bx = (w - 136f) / 2
    for (i in BARCODE.indices) {
        val m = BARCODE[i]
        // Odd modules only advance bx, leaving gaps.
        if (i % 2 == 0) bar(bx, 304f, m * 1.2f, 24f, 0.9f)
        bx += m * 1.2f + 1.4f
        if (bx > (w + 136f) / 2) break
    }
}

/** How much of a line whose bottom edge is at [bottom] has come out of the slot: 0 until it
 *  reaches [slotY], 1 once [lead] past it; always 1 when there is no slot. */
private fun prog(slotY: Float?, lead: Float, bottom: Float): Float =
    slotY?.let { smoothstep(0f, lead, it - bottom) } ?: 1f

// ---- Splash data -----------------------------------------------------------------------

/** Feed steps, one per printed line: (docket length fed in dp, feed time in ms, pause in ms). */
private val FEED = listOf(
    Triple(26f, 70, 60), Triple(48f, 60, 50), Triple(72f, 60, 40), Triple(98f, 70, 40),
    Triple(118f, 50, 30), Triple(146f, 60, 30), Triple(170f, 55, 30), Triple(196f, 55, 30),
    Triple(222f, 55, 30), Triple(246f, 55, 30), Triple(268f, 50, 30), Triple(292f, 55, 30),
    Triple(318f, 60, 30), Triple(344f, 70, 0),
)

/**
 * x is an unscaled dp offset from the centre at launch; vx and vy are velocities in dp per unit of
 * t; spin is degrees per unit of t; size is the fleck's length in dp, and each fleck is 2dp thick.
 */
private data class Fleck(val x: Float, val vx: Float, val vy: Float, val spin: Float, val size: Float)

/**
 * Eight flecks spread from +96 to −110dp, all launched upward (negative vy) before gravity brings
 * them down.
 */
private val FLECKS = listOf(
    Fleck(96f, 70f, -260f, 720f, 4f), Fleck(70f, 30f, -320f, -540f, 3f), Fleck(44f, -20f, -220f, 900f, 5f),
    Fleck(10f, 10f, -300f, -800f, 3f), Fleck(-22f, -40f, -250f, 600f, 4f), Fleck(-58f, -60f, -330f, -700f, 3f),
    Fleck(-90f, -90f, -210f, 820f, 4f), Fleck(-110f, -30f, -280f, -620f, 3f),
)

// Barcode module widths, bars and gaps alternating.
private val BARCODE = floatArrayOf(
    2f, 1f, 3f, 1f, 1f, 2f, 3f, 1f, 2f, 1f, 1f, 3f, 2f, 1f, 2f, 1f, 3f, 1f,
    1f, 2f, 2f, 1f, 3f, 1f, 2f, 1f, 1f, 2f, 3f, 1f, 2f, 1f, 1f, 3f, 1f, 2f,
)

/** The docket header: the app's label in bold monospace, shrunk to fit 204dp (not below 14)
 *  and ellipsized if it still does not fit. */
private fun headerText(measurer: TextMeasurer, name: String, density: Density): TextLayoutResult {
    // The width cap in whole pixels; the final measurement is constrained to it.
    val maxWidth = with(density) { (204f).dp.roundToPx() }
    fun measureAt(sp: Float) = measurer.measure(name, headerTextStyle(density, sp), maxLines = 1, softWrap = false)
    val natural = measureAt(22f)
    // Shrinks in proportion to how far the width at 22 overshoots the cap, never below 14; a name
    // twice the cap width gives about 10.6, raised to 14.
    val fitted = if (natural.size.width > maxWidth) {
        (maxWidth * 21.119999f / natural.size.width).coerceAtLeast(14f)
    } else {
        22f
    }
    // Measured again at the chosen size on one line, ellipsized if even that does not fit.
    return measurer.measure(
        name, headerTextStyle(density, fitted),
        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
        constraints = Constraints(maxWidth = maxWidth),
    )
}

/**
 * Sizes are given as dp converted to sp, and Dp.toSp divides by the font scale, so the header
 * keeps the same pixel height whatever the user's font scale.
 */
private fun headerTextStyle(density: Density, sp: Float) = TextStyle(
    color = Ink, fontSize = with(density) { sp.dp.toSp() },
    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
)
