// Part of the API server stand-in (see ApiStandIn.kt): the receipt render endpoints. Each builds
// the receipt's text lines from the order, store and template it is asked for, then answers them
// as ESC/POS text, as a PNG (java.awt + javax.imageio) or as an ESC/POS raster of that picture.
package `is`.spatula.merchant.stubs.server

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject

private class Line(val text: String, val center: Boolean = false, val bold: Boolean = false)

/** Paper geometry: `width` is millimetres (58/80, up to 120) or pixels (the app sends 384/576). */
private class Paper(width: Int) {
    val px: Int
    val cols: Int

    init {
        if (width <= 0) invalid("width must be positive", "INVALID_WIDTH")
        if (width <= 120) {
            px = width * 8
            cols = if (width <= 58) 32 else 48
        } else {
            px = width
            cols = if (width <= 384) 32 else 48
        }
    }
}

private fun money(cents: Int): String = (if (cents < 0) "-" else "") + "$" + "%d.%02d".format(kotlin.math.abs(cents) / 100, kotlin.math.abs(cents) % 100)

private fun twoCol(left: String, right: String, cols: Int): String {
    val room = (cols - right.length - 1).coerceAtLeast(1)
    val l = if (left.length > room) left.take(room) else left
    return l + " ".repeat((cols - l.length - right.length).coerceAtLeast(1)) + right
}

private fun StandInState.receiptLines(order: JsonObject, template: JsonObject?, cols: Int, title: String?): List<Line> {
    val kitchen = template?.str("kind") == "kitchen"
    val rule = Line("-".repeat(cols))
    val at = parseInstant(order.str("createdAt"))?.atZone(zone)?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")).orEmpty()
    val type = order.str("orderType").orEmpty().replace('_', ' ').uppercase()
    val out = mutableListOf(Line(store.str("name").orEmpty(), center = true, bold = true))
    if (!kitchen) listOfNotNull(store.str("address"), store.str("phone")).forEach { out += Line(it.take(cols), center = true) }
    listOfNotNull(title, if (kitchen) "KITCHEN" else null).forEach { out += Line(it, center = true, bold = true) }
    out += rule
    out += Line(twoCol("Order #${order.int("orderNumber") ?: 0}", type, cols), bold = true)
    out += Line(twoCol(order.str("customerName").orEmpty(), at, cols))
    order.str("scheduledFor")?.let { s -> parseInstant(s)?.atZone(zone)?.let { out += Line("Scheduled: " + it.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))) } }
    order.obj("deliveryAddress")?.let { a ->
        a.str("address")?.let { out += Line(it.take(cols)) }
        a.str("tableNumber")?.let { out += Line("Table $it", bold = true) }
    }
    out += rule
    for (item in order.objs("items")) {
        val name = item.str("productName").orEmpty() + (item.str("variantName")?.let { " ($it)" } ?: "")
        val left = "${item.int("quantity") ?: 1} x $name"
        out += Line(if (kitchen) left.take(cols) else twoCol(left, money(item.int("totalPrice") ?: 0), cols), bold = kitchen)
        item.objs("modifiers").forEach { m -> out += Line("   + " + (m.str("name") ?: m.str("modifierName")).orEmpty()) }
        item.objs("removedIngredients").forEach { r -> out += Line("   - no " + r.str("name").orEmpty()) }
        item.str("notes")?.let { out += Line("   Note: $it") }
    }
    order.str("specialInstructions")?.let { out += Line("Note: $it") }
    out += rule
    if (!kitchen) {
        out += Line(twoCol("Subtotal", money(order.int("subtotal") ?: 0), cols))
        order.int("deliveryFee")?.takeIf { it != 0 }?.let { out += Line(twoCol("Delivery fee", money(it), cols)) }
        order.int("discountAmount")?.takeIf { it != 0 }?.let { out += Line(twoCol("Discount", money(-it), cols)) }
        order.int("tipAmount")?.takeIf { it != 0 }?.let { out += Line(twoCol("Tip", money(it), cols)) }
        out += Line(twoCol("TOTAL", money(order.int("total") ?: 0), cols), bold = true)
        out += Line(twoCol("Includes $taxLabel", money(order.int("taxAmount") ?: 0), cols))
        out += Line("${order.str("paymentMethod").orEmpty().uppercase()} - ${order.str("paymentStatus").orEmpty().uppercase()}")
        receipt.str("footer")?.let { out += Line(it.take(cols), center = true) }
    }
    return out
}

private fun escPos(lines: List<Line>): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1B, 0x40)) // ESC @: initialise
    for (l in lines) {
        out.write(byteArrayOf(0x1B, 0x61, if (l.center) 1 else 0)) // ESC a: alignment
        out.write(byteArrayOf(0x1B, 0x45, if (l.bold) 1 else 0)) // ESC E: bold
        out.write(l.text.toByteArray(Charsets.ISO_8859_1))
        out.write(0x0A)
    }
    out.write(byteArrayOf(0x1B, 0x64, 4)) // ESC d 4: feed
    out.write(byteArrayOf(0x1D, 0x56, 0x00)) // GS V 0: cut
    return out.toByteArray()
}

private fun picture(lines: List<Line>, paper: Paper): BufferedImage {
    if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
    var size = 28
    val probe = BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics()
    while (size > 6 && probe.getFontMetrics(Font(Font.MONOSPACED, Font.BOLD, size)).stringWidth("M".repeat(paper.cols)) > paper.px - 8) size--
    probe.dispose()
    val plain = Font(Font.MONOSPACED, Font.PLAIN, size)
    val bold = Font(Font.MONOSPACED, Font.BOLD, size)
    val lineHeight = (size * 1.3).toInt()
    val image = BufferedImage(paper.px, lineHeight * (lines.size + 2), BufferedImage.TYPE_BYTE_GRAY)
    val g = image.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    g.color = Color.BLACK
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
    lines.forEachIndexed { i, l ->
        g.font = if (l.bold) bold else plain
        val w = g.fontMetrics.stringWidth(l.text)
        val x = if (l.center) ((paper.px - w) / 2).coerceAtLeast(0) else 4
        g.drawString(l.text, x, lineHeight * (i + 1) + g.fontMetrics.ascent / 2)
    }
    g.dispose()
    return image
}

private fun png(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

/** The picture as ESC/POS `GS v 0` raster bands (dark pixels are dots), between ESC @ and a cut. */
private fun raster(image: BufferedImage): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1B, 0x40))
    val bytesPerRow = (image.width + 7) / 8
    for (top in 0 until image.height step 255) {
        val rows = minOf(255, image.height - top)
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(), rows.toByte(), 0))
        for (y in top until top + rows) for (bx in 0 until bytesPerRow) {
            var b = 0
            for (bit in 0 until 8) {
                val x = bx * 8 + bit
                if (x < image.width && (image.getRGB(x, y) and 0xFF) < 128) b = b or (0x80 shr bit)
            }
            out.write(b)
        }
    }
    out.write(byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0x00))
    return out.toByteArray()
}

private fun StandInState.template(id: String?): JsonObject? =
    id?.let { tid -> receipt.objs("templates").firstOrNull { it.str("id") == tid } ?: notFound("Template $tid") }

private fun StandInState.renderLines(c: Call, test: Boolean): Pair<List<Line>, Paper> {
    val paper = Paper(c.query("width")?.toIntOrNull() ?: invalid("width is required", "INVALID_WIDTH"))
    val template = template(c.query("templateId"))
    val order = if (test) {
        // A sample order for the test print: built like a test order, not kept.
        createOrder("pickup", test = true, customerName = "Sample Customer").also { orders.remove(it.str("id")) }
    } else {
        order(c.query("orderId") ?: invalid("orderId is required"))
    }
    return receiptLines(order, template, paper.cols, if (test) "TEST PRINT" else null) to paper
}

internal fun renderRoutes(s: StandInState): List<Route> = listOf(
    Route("GET", "pos/receipt/render", null) { c -> s.renderLines(c, false).let { (l, p) -> Raw("image/png", png(picture(l, p))) } },
    Route("GET", "pos/receipt/render-test", null) { c -> s.renderLines(c, true).let { (l, p) -> Raw("image/png", png(picture(l, p))) } },
    Route("GET", "pos/receipt/render-escpos", null) { c -> Raw("application/octet-stream", escPos(s.renderLines(c, false).first)) },
    Route("GET", "pos/receipt/render-raster", null) { c ->
        s.renderLines(c, false).let { (l, p) -> Raw("application/octet-stream", raster(picture(l, p))) }
    },
)
