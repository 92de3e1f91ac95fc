/*
 * Turns one order into the bytes of an ESC/POS receipt. `render` picks a language pack, a paper
 * width and a column count, then writes the shared opening: code table, blank feed, cancel or
 * refund banner and kitchen alerts. It then hands one `EscPosDoc` to the invoice, simple or
 * compact layout, chosen by the template's `textLayout`, and ends with the big-order alert, a feed
 * and a cut. Every helper writes into that same doc, so bold, size, reverse, underline and
 * double-strike are shared state that each helper turns on and back off before it returns. Text is
 * flattened with `EscPosDoc.toAscii` before it is measured, and money arrives as integer minor
 * units formatted by `moneyBare` or `moneyThermal`.
 */
package `is`.spatula.merchant.core.printing.receipt

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Renders a receipt to a raw ESC/POS byte[] on the device, in one of three
 * layouts (invoice / compact / simple), plus the cancel / refund banner,
 * kitchen alerts and the big-order alert.
 */
object OnDeviceReceiptRenderer {

    /**
     * Width of the quantity column in item rows, and the indent used for labels, notes and
     * removals so they line up under the item name. For example, a quantity of "2" is padded to "2
     * " before the name starts.
     */
    private const val QTY_COL = 4
    /**
     * Blank columns kept inside each end of a `cRevBar` band, so the text never touches the edge
     * of the inverted band. On 48 columns this leaves 44 columns for text.
     */
    private const val BAR_GUTTER = 2
    /**
     * Marker used before modifier bullets, and the character repeated across the width for the
     * rules around the kitchen alerts.
     */
    private const val BULLET = "*"

    /**
     * Currency codes whose amounts print with no decimals; for these the stored integer is the
     * amount itself, not hundredths. So 1500 prints as "1,500" (grouping per locale) instead of
     * "15.00". Matching is case-insensitive because `isZeroDecimal` uppercases the code first.
     */
    private val ZERO_DECIMAL = setOf(
        "BIF", "CLP", "DJF", "GNF", "JPY", "KMF", "KRW", "MGA", "PYG", "RWF",
        "UGX", "VND", "VUV", "XAF", "XOF", "XPF",
    )

    /**
     * Matches a colon at the very end together with any whitespace around it, so "Notes : " and
     * "Notes:" both become "Notes". Pack labels are stripped this way before the code adds its own
     * colon or right-aligns a value.
     */
    private val TRAILING_COLON = Regex("\\s*:\\s*$")

    /**
     * Returns the complete byte stream for one receipt; the order of the writes below is the order
     * in which things appear on paper.
     */
    fun render(input: ReceiptRenderInput): ByteArray {
        val store = input.store
        val tmpl = input.template
        val order = input.order
        val langCode = input.lang
        // Template label overrides are layered over the language pack, so every `pack[...]` lookup
        // in the layouts sees the overridden text.
        val pack = ReceiptLanguagePack.forLang(langCode).withOverrides(tmpl.labelOverrides)
        // Any `paperWidth` other than exactly "w58" is treated as 80 mm paper. The usable column
        // count for each width comes from `EscPosDoc.columnsFor`, and every layout measures
        // against that number.
        val width = if (input.paperWidth == "w58") 58 else 80
        val cols = EscPosDoc.columnsFor(width)
        val doc = EscPosDoc()

        // `init` is written before anything else, so it is the first command in the stream and
        // precedes the code-table switch and all text.
        doc.init()
        // ESC t 16: select character code table 16 for non-English packs.
        if (langCode != "en") {
            doc.raw(0x1B, 0x74, 16)
        }

        // 0. Blank feed before the ticket: ticketHolder / 24 lines, at least one.
        val ticketHolder = tmpl.ticketHolder
        // Null and 0 both skip the feed. Example: 60 gives 60 / 24 = 2.5, which rounds to 3 lines;
        // 5 gives about 0.21, which rounds to 0 and is raised to 1 by max. A negative value also
        // gets the one-line minimum.
        if (ticketHolder != null && ticketHolder != 0) {
            doc.feed(max(1, (ticketHolder / 24.0).roundToInt()))
        }

        // 1. Cancel / refund banner, with the cancel reason when there is one.
        if (hasText(order.cancellationReason) || hasText(order.refundedAt)) {
            // A refund wins over a cancellation for the banner title: when `refundedAt` has text
            // the banner says `refundIssued`, even if a cancel reason is also set. The title band
            // is printed at double height.
            centerBar(doc, pack[if (hasText(order.refundedAt)) "refundIssued" else "cancelled"], cols, big = true)
            if (hasText(order.cancellationReason)) {
                // The reason goes in a second, normal-height inverted band, after the pack's
                // `cancelReason` label. It is shown for refunds too whenever a reason is present.
                centerBar(doc, "${pack["cancelReason"]} ${order.cancellationReason}", cols)
            }
            gap(doc)
        }

        // 1b. Kitchen alerts — custom fields, gift recipient + message and the
        // staff note, printed before the order body.
        invKitchenAlerts(doc, order, pack, cols)

        // Any `textLayout` value other than "compact" or "simple" falls through to the invoice
        // layout, so an unknown value still prints a full receipt.
        if (tmpl.textLayout == "compact") {
            renderCompactLayout(doc, tmpl, store, order, cols, pack)
        } else if (tmpl.textLayout == "simple") {
            renderSimpleLayout(doc, tmpl, store, order, cols, pack)
        } else {
            renderInvoiceLayout(doc, tmpl, store, order, cols, pack)
        }

        // 7. Big-order alert
        if (tmpl.bigOrderThreshold > 0) {
            // A null total counts as 0. Since the threshold must be above 0 to reach this point,
            // an order with no total never gets the alert. A total exactly equal to the threshold
            // does trigger it.
            val total = order.total ?: 0
            if (total >= tmpl.bigOrderThreshold) {
                gap(doc)
                center(doc, pack["bigOrder"], cols, bold = true)
            }
        }

        // Feeds four blank lines before the cut command; `build` then returns everything written
        // to the doc.
        doc.feed(4).cut()
        return doc.build()
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun magH(fontSize: Int): Int = if (fontSize >= 22) 3 else if (fontSize >= 18) 2 else 1

    /**
     * Case-insensitive membership test against `ZERO_DECIMAL`, so "jpy" and "JPY" behave the same
     * in both money formatters.
     */
    private fun isZeroDecimal(currency: String): Boolean = currency.uppercase() in ZERO_DECIMAL

    /**
     * Falls back to English only when `forLanguageTag` throws. A malformed tag does not throw: the
     * parser returns whatever locale it can build, so the fallback does not cover that case.
     */
    private fun localeOf(store: ReceiptStore): Locale =
        runCatching { Locale.forLanguageTag(store.locale) }.getOrDefault(Locale.ENGLISH)

    /** Amount without a currency symbol; 0 decimals for zero-decimal
     *  currencies, 2 otherwise. */
    private fun moneyBare(cents: Int?, store: ReceiptStore): String {
        // Null prints as an empty string. `invKv` then prints nothing at all, and `cRow` prints
        // only its left text.
        if (cents == null) return ""
        // The sign is removed here and added back later as a plain leading minus, so the locale's
        // own negative pattern is never used. Widening to Long before `abs` keeps `Int.MIN_VALUE`
        // from staying negative.
        val neg = cents < 0
        val abs = abs(cents.toLong())
        val digits = if (isZeroDecimal(store.currency)) 0 else 2
        // Example: 1234 in a two-decimal currency is 1234 / 100.0 = 12.34, printed "12.34" in
        // English or "12,34" in German. 1234 JPY is divided by 1 and prints "1,234".
        val divisor = if (isZeroDecimal(store.currency)) 1.0 else 100.0
        val formatted = try {
            val nf = NumberFormat.getNumberInstance(localeOf(store))
            nf.minimumFractionDigits = digits
            nf.maximumFractionDigits = digits
            nf.format(abs / divisor)
        } catch (e: Exception) {
            // If building or applying the locale formatter throws, a fixed ROOT-locale format with
            // no grouping is used instead, for example "12.34" or "1234".
            String.format(Locale.ROOT, "%.${digits}f", abs / divisor)
        }
        return (if (neg) "-" else "") + formatted
    }

    /** Amount with a currency symbol prefix (or the currency code when the
     *  symbol isn't printable ASCII); 0 or 2 decimals as in [moneyBare]. */
    internal fun moneyThermal(cents: Int?, store: ReceiptStore): String {
        if (cents == null) return ""
        val neg = cents < 0
        val abs = abs(cents.toLong())
        val digits = if (isZeroDecimal(store.currency)) 0 else 2
        val divisor = if (isZeroDecimal(store.currency)) 1.0 else 100.0
        // The symbol is looked up for the store's locale. An unknown currency code makes
        // `getInstance` throw, and the raw code is used as the symbol instead.
        val symbol = try {
            Currency.getInstance(store.currency).getSymbol(localeOf(store))
        } catch (e: Exception) { store.currency }
        // A symbol is used directly, with no space after it, only if it is non-empty and every
        // character is printable ASCII. Anything else, such as "€", is replaced by the currency
        // code and a space. So a "$" symbol gives "$12.34", while a non-ASCII symbol gives "EUR
        // 12.34".
        val prefix = if (symbol.isNotEmpty() && symbol.all { it.code in 0x20..0x7E }) symbol
        else "${store.currency} "
        val amount = try {
            val nf = NumberFormat.getNumberInstance(localeOf(store))
            nf.minimumFractionDigits = digits
            nf.maximumFractionDigits = digits
            nf.format(abs / divisor)
        } catch (e: Exception) { String.format(Locale.ROOT, "%.${digits}f", abs / divisor) }
        // The minus goes before the symbol or code: -1234 in a two-decimal currency whose symbol
        // is "$" gives "-$12.34".
        return (if (neg) "-" else "") + prefix + amount
    }

    private fun hasText(s: String?): Boolean = !s.isNullOrEmpty()

    /**
     * Builds the label for one tax rate given in basis points, using the store's tax name or "Tax"
     * when that is empty. Example: 1000 becomes 10.0 percent and prints as "VAT (10% …)"; 1025
     * prints "10.25%". The pack's `taxIncluded` text goes after the percent sign.
     */
    private fun taxLabel(rateBasisPoints: Int, store: ReceiptStore, pack: ReceiptLanguagePack): String {
        val taxName = store.taxName.orEmpty()
        val name = if (taxName.isNotEmpty()) taxName else "Tax"
        val percent = rateBasisPoints / 100.0
        // Whole percentages go through Long so they print without ".0": 1500 basis points gives
        // "15". A rate such as 750 keeps its decimal and gives "7.5".
        val rateStr = if (percent == floor(percent)) percent.toLong().toString() else percent.toString()
        return "$name (${rateStr.replace(Regex("\\.0+$"), "")}% ${pack["taxIncluded"]})"
    }

    /** Word-wraps the ASCII-flattened text; words longer than the width are
     *  hard-split. Returns at least one line. */
    internal fun wrap(text: String, width: Int): List<String> {
        // Widths are counted on the flattened text, which is also what gets printed. Text that
        // already fits, or a width of 0 or less, is returned unwrapped as a single line.
        val flat = EscPosDoc.toAscii(text)
        if (width <= 0 || flat.length <= width) return listOf(flat)
        val lines = mutableListOf<String>()
        var cur = ""
        for (w in flat.split(" ")) {
            var word = w
            // A word longer than the width first flushes the current line, then is cut into pieces
            // of exactly that width. Example with width 5 and "abcdefghij xy": "abcde" is emitted,
            // "fghij" becomes the current line, and adding "xy" would make 8 > 5. The result is
            // "abcde", "fghij", "xy".
            while (word.length > width) {
                if (cur.isNotEmpty()) {
                    lines.add(cur)
                    cur = ""
                }
                lines.add(word.substring(0, width))
                word = word.substring(width)
            }
            if (cur.isEmpty()) {
                cur = word
            } else if (cur.length + 1 + word.length <= width) {
                cur = "$cur $word"
            } else {
                lines.add(cur)
                cur = word
            }
        }
        if (cur.isNotEmpty()) lines.add(cur)
        // Always returns at least one element, so callers can read the first line without checking
        // for an empty list.
        return if (lines.isNotEmpty()) lines else listOf("")
    }

    /**
     * Zero or negative counts give an empty string instead of making `repeat` throw, so callers
     * can pass computed gaps without clamping them.
     */
    private fun spaces(n: Int): String = if (n > 0) " ".repeat(n) else ""

    /**
     * Returns the prefix of `s` up to `end` characters. An end past the length returns the whole
     * string, and an end of 0 or less returns "", never counting back from the end.
     */
    private fun jsSlice(s: String, end: Int): String {
        val e = min(end, s.length)
        return if (e <= 0) "" else s.substring(0, max(0, e))
    }

    /** Wraps ASCII-flattened text to the column width; empty text feeds one line. */
    private fun line(doc: EscPosDoc, text: String, cols: Int) {
        val t = EscPosDoc.toAscii(text)
        // Text that is empty after flattening writes a single raw line feed, so a blank value
        // still takes up one line.
        if (t.isEmpty()) { doc.raw(0x0A); return }
        for (l in wrap(t, cols)) doc.line(l)
    }

    private fun gap(doc: EscPosDoc) {
        // Blank separation between sections is one raw line feed byte, written without any style
        // change.
        doc.raw(0x0A)
    }

    /** Inverted title band, optionally doubled height. */
    private fun centerBar(doc: EscPosDoc, text: String, cols: Int, big: Boolean = false) {
        val t = EscPosDoc.toAscii(text)
        // Spare columns are split with the odd one on the right. Example on 48 columns: 10
        // characters leave 38, padded 19 + 19; 11 characters leave 37, padded 18 left and 19
        // right. The padding makes the inverted band span the full line.
        val space = max(0, cols - t.length)
        val left = space / 2
        val padded = spaces(left) + t + spaces(space - left)
        doc.reverse(true).bold(true)
        if (big) doc.size(1, 2)
        // Text wider than the line is cut to `cols` instead of being wrapped, so a banner always
        // stays on a single line.
        doc.line(jsSlice(padded, cols))
        // Size is reset only when it was raised, while bold and reverse are always switched off,
        // so the caller gets normal text back.
        if (big) doc.size(1, 1)
        doc.bold(false).reverse(false)
    }

    /** Centred text, optionally bold, big and inverted. */
    private fun center(
        doc: EscPosDoc,
        text: String,
        cols: Int,
        bold: Boolean = false,
        big: Boolean = false,
        invert: Boolean = false,
    ) {
        // Centring is left to the printer's alignment instead of padding; the text is still
        // wrapped to `cols`. Alignment goes back to left at the end because the other helpers pad
        // their lines by hand.
        doc.align("center")
        if (invert) doc.reverse(true)
        if (bold) doc.bold(true)
        if (big) doc.size(1, 2)
        for (ln in wrap(text, cols)) doc.line(ln)
        if (big) doc.size(1, 1)
        if (bold) doc.bold(false)
        if (invert) doc.reverse(false)
        doc.align("left")
    }

    /** Full-width run of [ch]. */
    private fun rule(doc: EscPosDoc, ch: String, cols: Int) {
        // Expects `ch` to be a single character: it is repeated exactly `cols` times to fill the
        // line.
        doc.line(ch.repeat(cols))
    }

    private fun stripColon(s: String): String = s.replace(TRAILING_COLON, "")

    /** Dashed separator line. */
    private fun dashSep(doc: EscPosDoc, cols: Int) {
        // Repeats "- " enough times to cover the width, then cuts to `cols`. 48 columns use 24
        // pairs, exactly 48 characters; 33 columns use 17 pairs, 34 characters, cut to 33 ending
        // in "-".
        doc.line(jsSlice("- ".repeat(ceil(cols / 2.0).toInt()), cols))
    }

    /** Label left, value pushed hard right; a value that doesn't fit goes on
     *  indented lines below the label. Nothing is printed for an empty value. */
    private fun invKv(doc: EscPosDoc, label: String, value: String, cols: Int) {
        // The label loses its trailing colon and none is added back; the right-aligned value alone
        // separates the two.
        val l = EscPosDoc.toAscii(stripColon(label))
        val r = EscPosDoc.toAscii(value)
        if (r.isEmpty()) return
        // A pair fits when at least one space remains between label and value. On 32 columns,
        // "Due" and "ASAP" fit with 25 spaces between them. A 40-character address does not fit,
        // so the label prints alone and the address wraps at 30 columns, indented by two spaces.
        if (l.length + 1 + r.length <= cols) {
            doc.line(l + spaces(cols - l.length - r.length) + r)
        } else {
            doc.line(l)
            for (w in wrap(r, max(1, cols - 2))) doc.line("  $w")
        }
    }

    /** Qty column + long name, price right, hanging indent. */
    private fun invItemRow(doc: EscPosDoc, qty: String, name: String, price: String, cols: Int) {
        // The quantity is cut to 4 characters, then padded to 4, so "12" becomes "12  " and the
        // name always starts at the same column.
        val q = jsSlice(EscPosDoc.toAscii(qty), QTY_COL).padEnd(QTY_COL)
        val p = EscPosDoc.toAscii(price)
        val n = EscPosDoc.toAscii(name)
        val nameColW = cols - QTY_COL
        // The name is wrapped to the name column minus the price and one space, and that narrower
        // width applies to every wrapped line, not just the first. Example on 48 columns with
        // "$12.34": the name column is 44, so the name wraps at 37.
        val lines = wrap(n, max(1, nameColW - if (p.isNotEmpty()) p.length + 1 else 0))
        val first = lines.getOrElse(0) { "" }
        // Padding pushes the price to the right edge, with at least one space when there is a
        // price. Example: a 20-character first line with a 6-character price in a 44-column name
        // area gets 18 spaces. With no price the padding may be 0.
        val pad = max(if (p.isNotEmpty()) 1 else 0, nameColW - first.length - p.length)
        doc.bold(true)
        doc.line(jsSlice(q + first + spaces(pad) + p, cols))
        // Continuation lines are indented by the quantity width so they hang under the name. The
        // whole row, continuations included, is printed bold.
        for (rest in lines.drop(1)) doc.line(spaces(QTY_COL) + rest)
        doc.bold(false)
    }

    /** Bold underlined label indented under the item row; wraps long names. */
    private fun invLabel(doc: EscPosDoc, text: String, cols: Int) {
        doc.bold(true).underline(1)
        // Every wrapped line is indented by the quantity width, and the wrap width is reduced by
        // the same amount so the indented lines still fit.
        for (ln in wrap(text, max(1, cols - QTY_COL))) doc.line(spaces(QTY_COL) + ln)
        doc.underline(0).bold(false)
    }

    /**
     * Bulleted detail line. The first line is six spaces, the bullet and a space; continuation
     * lines use eight spaces so they align after "* ". The text wraps at `cols` - 8, matching both
     * 8-column prefixes.
     */
    private fun invBullet(doc: EscPosDoc, text: String, cols: Int) {
        val lines = wrap(EscPosDoc.toAscii(text), max(1, cols - 8))
        val indent = spaces(QTY_COL + 2)
        doc.line("$indent$BULLET ${lines.getOrNull(0).orEmpty()}")
        for (ln in lines.drop(1)) doc.line(spaces(QTY_COL + 4) + ln)
    }

    /** Half-and-half side suffix. */
    private fun sideLabel(side: String?, pack: ReceiptLanguagePack): String = when (side) {
        "left" -> " [${pack["firstHalf"]}]"
        "right" -> " [${pack["secondHalf"]}]"
        else -> ""
    }

    /** Modifiers grouped under each group header, each bulleted with its price,
     *  then an indented modifier note (`→ note`). */
    private fun invModifiers(
        doc: EscPosDoc,
        mods: List<ReceiptModifier>?,
        store: ReceiptStore,
        pack: ReceiptLanguagePack,
        cols: Int,
    ) {
        if (mods.isNullOrEmpty()) return
        // Modifiers with no name are dropped. The `LinkedHashMap` keeps groups in the order their
        // first named modifier appears, and modifiers keep their input order within a group. So
        // two groups that alternate in the input print as two separate blocks.
        val byGroup = LinkedHashMap<String, MutableList<ReceiptModifier>>()
        for (m in mods) {
            if (!hasText(m.modifierName)) continue
            byGroup.getOrPut(m.modifierGroupName) { mutableListOf() }.add(m)
        }
        for ((groupName, groupMods) in byGroup) {
            // A group with an empty name prints its bullets with no header line.
            if (hasText(groupName)) invLabel(doc, groupName, cols)
            for (m in groupMods) {
                // Zero-priced modifiers show no price; others get " (+price)" in thermal format. A
                // quantity above 1 adds a prefix such as "2x Cheese", and a half side adds a
                // bracketed suffix.
                val priceStr = if (m.price != 0) " (+${moneyThermal(m.price, store)})" else ""
                val qtyStr = if (m.quantity > 1) "${m.quantity}x " else ""
                val side = sideLabel(m.halfSide, pack)
                invBullet(doc, "$qtyStr${m.modifierName}$priceStr$side", cols)
                val note = m.note?.trim()
                // The note is trimmed first, so a note of only whitespace is skipped. Otherwise it
                // prints as a separate bullet starting with an arrow.
                if (hasText(note)) invBullet(doc, "  → $note", cols)
            }
        }
    }

    /** Custom fields, gift recipient / message and staff note in bold between
     *  rules of [BULLET]. */
    private fun invKitchenAlerts(doc: EscPosDoc, order: ReceiptOrder, pack: ReceiptLanguagePack, cols: Int) {
        // Alerts are collected first, so the rules and the trailing gap print only when at least
        // one exists. The order is: custom fields that have a value, gift recipient, gift message,
        // then the staff note. Each one is written as "label: value".
        val alerts = mutableListOf<String>()
        for (f in order.customFields ?: emptyList()) {
            if (hasText(f.value)) alerts.add("${f.label}: ${f.value}")
        }
        if (hasText(order.giftRecipientName)) alerts.add("${stripColon(pack["giftFor"])}: ${order.giftRecipientName}")
        if (hasText(order.giftMessage)) alerts.add("${stripColon(pack["giftMessage"])}: ${order.giftMessage}")
        if (hasText(order.staffNotes)) alerts.add("${stripColon(pack["staffNote"])}: ${order.staffNotes}")
        if (alerts.isEmpty()) return
        rule(doc, BULLET, cols)
        doc.bold(true)
        // Each alert goes through `line`, so long values wrap to the width and stay bold between
        // the two `BULLET` rules.
        for (a in alerts) line(doc, a, cols)
        doc.bold(false)
        rule(doc, BULLET, cols)
        gap(doc)
    }

    /** Bold ALL-CAPS removal rows, not numbered. */
    private fun invRemovals(doc: EscPosDoc, item: ReceiptOrderItem, pack: ReceiptLanguagePack, cols: Int) {
        val removed = item.removedIngredients
        // Removals with no name are skipped. The whole string, including the indent and the pack's
        // "without" word, is uppercased. For example, a pack word "No", name "onion" and the left
        // side give "    NO ONION [" followed by the first-half label in upper case and "]".
        if (removed.isNullOrEmpty()) return
        doc.bold(true)
        for (r in removed) {
            if (!hasText(r.name)) continue
            val side = sideLabel(r.side, pack)
            // The indent is part of the text passed to `line`, so only the first wrapped line is
            // indented and any continuation starts at column 0.
            line(doc, "${spaces(QTY_COL)}${pack["without"]} ${r.name}$side".uppercase(), cols)
        }
        doc.bold(false)
    }

    /** Indented notes line. */
    private fun invNotes(doc: EscPosDoc, text: String, pack: ReceiptLanguagePack, cols: Int) {
        // Same first-line-only indent as removals. The pack's notes label is stripped of its
        // colon, and a colon and space are added before the text.
        line(doc, "${spaces(QTY_COL)}${stripColon(pack["notes"])}: $text", cols)
    }

    /** centerSized(): centre + bold + a width×height multiplier. */
    private fun centerSized(doc: EscPosDoc, text: String, cols: Int, w: Int, h: Int) {
        doc.align("center").bold(true).size(w, h)
        // Wraps at `cols` divided by the width multiplier, because wider characters fit fewer per
        // line: 48 columns at w = 2 wrap at 24. The max keeps a w of 0 from dividing by zero.
        for (ln in wrap(text, max(1, cols / max(1, w)))) doc.line(ln)
        doc.size(1, 1).bold(false).align("left")
    }

    /** Runs [fn] at height multiplier [h]. */
    private fun atH(doc: EscPosDoc, h: Int, fn: () -> Unit) {
        // Only heights above 1 send size commands. Width stays at 1, and the size is reset to 1x1
        // after `fn` runs.
        if (h > 1) doc.size(1, h)
        fn()
        if (h > 1) doc.size(1, 1)
    }

    /** Runs [fn] at height multiplier [h]; on wide paper the width is doubled
     *  too and [fn] gets the narrowed column count. */
    private fun atItems(doc: EscPosDoc, h: Int, cols: Int, fn: (Int) -> Unit) {
        // At height 1 no size command is sent and `fn` gets the full width. Otherwise the width is
        // doubled only when there are at least 48 columns, and `fn` lays out to `cols` / w.
        // Example: 48 columns at height 2 send size(2, 2) and give 24 layout columns. 32 columns
        // send size(1, 2) and keep 32.
        if (h <= 1) { fn(cols); return }
        val w = if (cols >= 48) 2 else 1
        doc.size(w, h)
        fn(cols / w)
        doc.size(1, 1)
    }

    /** Which callout sub-items show: `showPhone` is opt-in, everything else
     *  defaults on. */
    private fun calloutShows(section: TemplateSection, key: String): Boolean {
        // A disabled section shows nothing. `showPhone` must be explicitly true; every other key
        // shows unless it is explicitly false, so a null value counts as on.
        if (!section.enabled) return false
        return if (key == "showPhone") section.sub("showPhone") == true else section.sub(key) != false
    }

    /** An order number counts when it is non-empty and not "0". */
    private fun orderNumberTruthy(n: String): Boolean = n.isNotEmpty() && n != "0"

    /** Customer callout line: `#ORDER NUMBER - CUSTOMER`, each sub-toggle
     *  honored. */
    private fun calloutText(section: TemplateSection, order: ReceiptOrder, customer: String): String {
        // Empty parts are dropped before joining: number only gives "#42", name only gives "Ann
        // Lee", and both give "#42 - Ann Lee". Neither gives "", which the invoice layout reads as
        // no callout.
        if (!section.enabled) return ""
        val number =
            if (calloutShows(section, "showOrderNumber") && orderNumberTruthy(order.orderNumber)) {
                "#${order.orderNumber}"
            } else ""
        val name = if (calloutShows(section, "showCustomerName")) customer else ""
        return listOf(number, name).filter { it.isNotEmpty() }.joinToString(" - ")
    }

    /** Translated service name, or the raw order type. */
    private fun serviceLabel(pack: ReceiptLanguagePack, orderType: String): String =
        pack.services[orderType]?.takeIf { it.isNotEmpty() } ?: orderType

    /** Customer first + last name. */
    private fun customerName(order: ReceiptOrder): String {
        // No customer gives an empty name. Blank first or last names are filtered out so no stray
        // space appears.
        val c = order.customer ?: return ""
        return listOf(c.firstName, c.lastName).filter { hasText(it) }.joinToString(" ")
    }

    private fun jsEntries(map: Map<String, Int>): List<Pair<String, Int>> {
        // JS object key order: integer-like keys ascending first, then the
        // others in the map's order.
        val ints = map.keys.filter { it.toLongOrNull()?.toString() == it }.sortedBy { it.toLong() }
        // A key counts as integer-like only if it survives a round trip through Long unchanged, so
        // "7" qualifies but "07", "+7" and "7.5" stay with the others. Example: keys "1000",
        // "abc", "500" come out as "500", "1000", "abc". A null value maps to 0.
        val others = map.keys.filterNot { it.toLongOrNull()?.toString() == it }
        return (ints + others).map { it to (map[it] ?: 0) }
    }

    // ── Layout A: invoice (receipt-lite) ───────────────────────────────────

    private fun renderInvoiceLayout(
        doc: EscPosDoc,
        t: ReceiptTemplate,
        store: ReceiptStore,
        order: ReceiptOrder,
        cols: Int,
        pack: ReceiptLanguagePack,
    ) {
        // The invoice layout prints the store header, customer callout, order metadata, item
        // table, totals and footer. Each section takes its height and double-strike from its own
        // template section.
        val storeH = t.storeHeader
        val items = t.items
        val customerCallout = t.customerCallout
        val customer = order.customer

        // Font sizes map to height multipliers through `magH`: 22 and up gives 3, 18 to 21 gives
        // 2, and below that gives 1. The width multiplier is 2 only when the header height is 2 or
        // more, and only the tax-invoice line uses it.
        val headerSize = magH(storeH.fontSize)
        val nameMul = if (headerSize >= 2) 2 else 1
        val couponSize = magH(t.orderDetails.fontSize)
        val itemsSize = magH(items.fontSize)
        val footerSize = magH(t.contactDetails.fontSize)
        val headerBold = storeH.bold
        val couponBold = t.orderDetails.bold
        val itemsBold = items.bold
        val footerBold = t.contactDetails.bold

        // 2. Store header — TAX INVOICE stripe, store name, abn
        if (headerBold) doc.doubleStrike(true)
        // `showTaxInvoice` is opt-in and must be true. `showStoreName` and `showAbn` below are
        // opt-out and show unless false.
        if (storeH.sub("showTaxInvoice") == true) {
            centerSized(doc, pack["taxInvoice"], cols, nameMul, headerSize)
        }
        // A non-empty template store name overrides the store's own name. The same value is reused
        // in the footer.
        val storeName = storeH.storeName.takeIf { !it.isNullOrEmpty() } ?: store.name
        if (hasText(storeName) && storeH.sub("showStoreName") != false) {
            centerSized(doc, storeName, cols, 1, headerSize)
        }
        if (hasText(storeH.abn) && storeH.sub("showAbn") != false) {
            // The ABN line prints at normal size and weight even when the header above it is
            // enlarged.
            center(doc, "ABN - ${storeH.abn}", cols)
        }
        rule(doc, "=", cols)
        gap(doc)
        // Double-strike covers the whole header, including the "=" rule and the gap after it.
        if (headerBold) doc.doubleStrike(false)

        // 3. Customer callout hero
        val calloutLine = calloutText(customerCallout, order, customerName(order))
        if (calloutLine.isNotEmpty()) {
            // The callout prints bold at a height of at least 2, even when its font size maps to
            // 1. Size is reset before the phone, so the phone prints at normal height.
            doc.bold(true).size(1, max(2, magH(customerCallout.fontSize)))
            line(doc, calloutLine, cols)
            doc.size(1, 1).bold(false)
            // Here the phone appears only when `showPhone` is true and the callout line is not
            // empty. The metadata rows add it only when `showPhone` is off, so it prints in at
            // most one place.
            if (calloutShows(customerCallout, "showPhone") && hasText(customer?.phone)) {
                line(doc, customer!!.phone!!, cols)
            }
            gap(doc)
        }

        // 4. Coupon metadata: delivery block + service/due/placed key/values.
        if (couponBold) doc.doubleStrike(true)
        // The delivery block is shown only for delivery orders that have an address. It is drawn
        // at the order-details height, and the address and its notes wrap to the full width.
        val deliveryAddr = if (order.orderType == "delivery") order.delivery?.address else null
        if (hasText(deliveryAddr)) {
            val notes = order.delivery?.addressNotes
            if (couponSize > 1) doc.size(1, couponSize)
            doc.bold(true); line(doc, stripColon(pack["delivery"]), cols); doc.bold(false)
            line(doc, deliveryAddr!!, cols)
            if (hasText(notes)) line(doc, notes!!, cols)
            if (couponSize > 1) doc.size(1, 1)
            gap(doc)
        }
        data class KV(val label: String, val value: String)
        val metaRows = mutableListOf<KV>()
        // The due row always prints: a scheduled order with a label shows that label, and anything
        // else shows the pack's asap text.
        val scheduledValue = if (order.isScheduled && hasText(order.scheduledForLabel)) {
            order.scheduledForLabel!!
        } else pack["asap"]
        metaRows.add(KV(pack["due"], scheduledValue))
        metaRows.add(KV(pack["serviceType"], serviceLabel(pack, order.orderType)))
        if (hasText(order.placedAt)) metaRows.add(KV(pack["placed"], order.placedAt!!))
        // `fulfillmentTime` is preferred; `estimatedTime` is used only when it is null or empty.
        // Delivery orders label the row as estimated delivery time, all others as estimated ready
        // time.
        val upcoming = order.fulfillmentTime.takeIf { !it.isNullOrEmpty() } ?: order.estimatedTime
        if (hasText(upcoming)) {
            val key = if (order.orderType == "delivery") "estDeliveryTime" else "estReadyTime"
            metaRows.add(KV(pack[key], upcoming!!))
        }
        // The leave-by row needs a delivery order, the drive-time section enabled, and a non-empty
        // `leaveBy` value.
        if (order.orderType == "delivery" && t.driveTime.enabled) {
            val leaveBy = order.driveTime?.leaveBy
            if (hasText(leaveBy)) metaRows.add(KV(pack["leaveBy"], leaveBy!!))
        }
        if (hasText(order.paymentMethod)) {
            val pm = order.paymentMethod!!
            // A payment method code is translated through the pack when the pack has a non-empty
            // entry for it; otherwise the raw code prints.
            metaRows.add(KV(pack["paymentMethodLabel"], pack.paymentMethods[pm].takeIf { !it.isNullOrEmpty() } ?: pm))
        }
        // Any status other than exactly "paid", including null, prints as not paid. This row is
        // always added.
        metaRows.add(KV(pack["paymentStatusLabel"], if (order.paymentStatus == "paid") pack["paid"] else pack["notPaid"]))
        if (hasText(order.customerComment)) metaRows.add(KV(pack["notes"], order.customerComment!!))
        if (hasText(customer?.phone) && !calloutShows(customerCallout, "showPhone")) {
            metaRows.add(KV(pack["phone"], customer!!.phone!!))
        }
        // Each row is sized on its own so the dashed separators stay at normal height, and no
        // separator follows the last row. A row whose value is empty prints nothing through
        // `invKv` but still gets a separator.
        metaRows.forEachIndexed { i, row ->
            if (couponSize > 1) doc.size(1, couponSize)
            invKv(doc, row.label, row.value, cols)
            if (couponSize > 1) doc.size(1, 1)
            if (i < metaRows.size - 1) dashSep(doc, cols)
        }
        gap(doc)
        if (couponBold) doc.doubleStrike(false)

        // 5. Items
        if (itemsBold) doc.doubleStrike(true)
        val totals = t.cartTotal
        // Cart-total settings take priority: the items section is consulted only when the
        // cart-total key is null. Each flag hides its content only on an explicit false.
        val hideAddonNames = items.sub("showAddonNames") == false
        val hideFees = (totals.sub("showFeesAndTaxes") ?: items.sub("showFeesAndTaxes")) == false
        val hideTotal = (totals.sub("showTotal") ?: items.sub("showTotal")) == false

        // Column header, sized like the item rows.
        atItems(doc, itemsSize, cols) { c ->
            invItemRow(doc, pack["qty"], pack["item"], stripColon(pack["price"]), c)
        }
        // The column-header row above goes through `atItems` like the item rows, so its columns
        // match theirs. The "=" rule under it is full width at normal size.
        rule(doc, "=", cols)
        // A deal group prints once, at the first item carrying its id; later members are skipped
        // through `renderedDeals`. `prevWasItem` starts true so the first entry gets no leading
        // gap. It is set false after every entry, so each later entry is preceded by a blank line.
        val renderedDeals = HashSet<String>()
        var prevWasItem = true
        for (item in order.items) {
            val dealId = item.dealGroupId
            if (hasText(dealId)) {
                if (renderedDeals.contains(dealId)) continue
                renderedDeals.add(dealId!!)
                if (!prevWasItem) gap(doc)
                // Members are gathered from the whole order, including items before this one. The
                // deal name, price and savings each come from the first member that has them.
                val dItems = order.items.filter { it.dealGroupId == dealId }
                val dealName = dItems.firstOrNull { hasText(it.dealName) }?.dealName ?: ""
                val dealPrice = dItems.firstOrNull { it.dealPrice != null }?.dealPrice ?: 0
                val dealSavings = dItems.firstOrNull { (it.dealSavings ?: 0) > 0 }?.dealSavings ?: 0
                // The deal row uses the current item's quantity and the deal price; a deal with no
                // price prints zero money.
                atItems(doc, itemsSize, cols) { c ->
                    invItemRow(doc, "${item.quantity}", dealName, moneyThermal(dealPrice, store), c)
                }
                if (dealSavings > 0) {
                    val savingsLeft = "${pack["savings"]} ${moneyThermal(dealSavings, store)}"
                    atItems(doc, itemsSize, cols) { c -> invNotes(doc, savingsLeft, pack, c) }
                }
                for (di in dItems) {
                    gap(doc)
                    // Each member is an underlined label: a quantity prefix above 1, the variant
                    // after a dash, and a positive upcharge in brackets. For example: "2x Pizza -
                    // Large (+$3.00)".
                    val qtyPrefix = if (di.quantity > 1) "${di.quantity}x " else ""
                    val nm = if (hasText(di.variantName)) "${di.productName} - ${di.variantName}" else di.productName
                    val label = if ((di.variantUpcharge ?: 0) > 0) {
                        "$qtyPrefix$nm (+${moneyThermal(di.variantUpcharge, store)})"
                    } else "$qtyPrefix$nm"
                    atItems(doc, itemsSize, cols) { c ->
                        invLabel(doc, label, c)
                        // Half-and-half members get an extra notes line naming both halves, with
                        // "?" for a missing side. It prints only when at least one side is named.
                        if (di.isHalfHalf && (hasText(di.halfLeftProductName) || hasText(di.halfRightProductName))) {
                            invNotes(
                                doc,
                                "${pack["firstHalf"]}: ${di.halfLeftProductName ?: "?"} / " +
                                    "${pack["secondHalf"]}: ${di.halfRightProductName ?: "?"}",
                                pack,
                                c,
                            )
                        }
                        if (!hideAddonNames) invModifiers(doc, di.modifiers, store, pack, c)
                        invRemovals(doc, di, pack, c)
                        if (hasText(di.notes)) invNotes(doc, di.notes!!, pack, c)
                    }
                }
                prevWasItem = false
            } else if (!item.isHalfHalf) {
                if (!prevWasItem) gap(doc)
                val nm = if (hasText(item.variantName)) "${item.productName} - ${item.variantName}" else item.productName
                atItems(doc, itemsSize, cols) { c ->
                    invItemRow(doc, "${item.quantity}", nm, moneyThermal(item.totalPrice, store), c)
                    if (!hideAddonNames) invModifiers(doc, item.modifiers, store, pack, c)
                    invRemovals(doc, item, pack, c)
                    if (hasText(item.notes)) invNotes(doc, item.notes!!, pack, c)
                }
                prevWasItem = false
            } else {
                if (!prevWasItem) gap(doc)
                // A half-and-half item is titled with the pack's half-and-half name, plus the
                // variant if there is one. Its two halves are listed underneath as a label before
                // the usual modifiers, removals and notes.
                val nm = if (hasText(item.variantName)) "${pack["halfAndHalf"]} - ${item.variantName}" else pack["halfAndHalf"]
                atItems(doc, itemsSize, cols) { c ->
                    invItemRow(doc, "${item.quantity}", nm, moneyThermal(item.totalPrice, store), c)
                    invLabel(doc, "${item.halfLeftProductName ?: "?"} / ${item.halfRightProductName ?: "?"}", c)
                    if (!hideAddonNames) invModifiers(doc, item.modifiers, store, pack, c)
                    invRemovals(doc, item, pack, c)
                    if (hasText(item.notes)) invNotes(doc, item.notes!!, pack, c)
                }
                prevWasItem = false
            }
        }
        gap(doc)
        rule(doc, "=", cols)

        // 6. Totals
        data class Sum(val label: String, val value: String)
        val summary = mutableListOf<Sum>()
        // When fees are hidden, only the total can remain. Null or zero charges are skipped, but
        // the subtotal prints whenever it is non-null, even at 0.
        if (!hideFees) {
            order.subtotal?.let { summary.add(Sum(pack["subtotal"], moneyThermal(it, store))) }
            if (order.deliveryFee != null && order.deliveryFee != 0) summary.add(Sum(pack["deliveryFee"], moneyThermal(order.deliveryFee, store)))
            if (order.tipAmount != null && order.tipAmount != 0) summary.add(Sum(pack["tip"], moneyThermal(order.tipAmount, store)))
            if (order.customFeeAmount != null && order.customFeeAmount != 0) summary.add(Sum(pack["serviceFee"], moneyThermal(order.customFeeAmount, store)))
            // Discounts are stored as positive amounts; the leading minus is added here.
            if (order.discountAmount != null && order.discountAmount != 0) summary.add(Sum(pack["discount"], "-${moneyThermal(order.discountAmount, store)}"))
            // Tier-perk and reward discounts are summed into a single rewards row, with null
            // counting as 0.
            val perkReward = (order.tierPerkDiscount ?: 0) + (order.rewardDiscount ?: 0)
            if (perkReward != 0) summary.add(Sum(pack["rewards"], "-${moneyThermal(perkReward, store)}"))
            // Tax rows follow the key order from `jsEntries`. A key that is not an integer is
            // treated as rate 0, and zero amounts are skipped.
            order.taxBreakdown?.let { tb ->
                for ((k, v) in jsEntries(tb)) {
                    if (v != 0) summary.add(Sum(taxLabel(k.toIntOrNull() ?: 0, store, pack), moneyThermal(v, store)))
                }
            }
        }
        // Every summary row gets a dashed separator, including the last one before the total.
        for (s in summary) {
            invKv(doc, s.label, s.value, cols)
            dashSep(doc, cols)
        }
        if (!hideTotal && order.total != null) {
            // The total is bold at double height; only the height changes, so label and value
            // still measure against `cols`.
            doc.bold(true).size(1, 2)
            invKv(doc, pack["total"], moneyThermal(order.total, store), cols)
            doc.size(1, 1).bold(false)
        }
        rule(doc, "=", cols)
        if (itemsBold) doc.doubleStrike(false)

        gap(doc)

        // 7. Footer — centered store name and phone at the contact size
        if (footerBold) doc.doubleStrike(true)
        // The footer reuses the header's store name, so a template override shows here too. The
        // contact size and boldness apply to both lines.
        if (hasText(storeName)) {
            if (footerSize > 1) doc.size(1, footerSize)
            center(doc, storeName!!, cols, bold = true)
            if (footerSize > 1) doc.size(1, 1)
        }
        if (hasText(store.phone)) {
            if (footerSize > 1) doc.size(1, footerSize)
            center(doc, store.phone!!, cols)
            if (footerSize > 1) doc.size(1, 1)
        }
        if (footerBold) doc.doubleStrike(false)
    }

    // ── Layout B: simple ───────────────────────────────────────────────────

    /** Reverse name block left, code block right. */
    private fun simpleNameCodeRow(doc: EscPosDoc, name: String, code: String, cols: Int) {
        // A blank name becomes "?" so the inverted block is never empty. Each block gets one space
        // on both sides.
        var n = EscPosDoc.toAscii(name).trim()
        if (n.isEmpty()) n = "?"
        val c = EscPosDoc.toAscii(code).trim()
        var nameBlock = " $n "
        val codeBlock = if (c.isNotEmpty()) " $c " else ""
        // If both blocks plus one space don't fit, only the name block is cut, to `cols` minus the
        // code minus one, but never below 3. Example on 32 columns: a 7-wide code " #1234 " and a
        // 30-wide name give 38 > 32, so the name is cut to 24 and 1 space remains.
        if (nameBlock.length + codeBlock.length + 1 > cols) {
            nameBlock = jsSlice(nameBlock, max(3, cols - codeBlock.length - 1))
        }
        val pad = max(1, cols - nameBlock.length - codeBlock.length)
        doc.size(1, 2).bold(true)
        // The blocks are written without line breaks so both share one double-height line, which
        // ends with a raw line feed.
        doc.reverse(true).text(nameBlock).reverse(false)
        doc.text(spaces(pad))
        if (codeBlock.isNotEmpty()) doc.reverse(true).text(codeBlock).reverse(false)
        doc.raw(0x0A)
        doc.size(1, 1).bold(false)
    }

    /**
     * The simple layout prints a name-and-service header, a name/number row, paid status, delivery
     * address and notes. Then come the items and totals without any cart-level styling, and
     * finally the timings and store contact.
     */
    private fun renderSimpleLayout(
        doc: EscPosDoc,
        t: ReceiptTemplate,
        store: ReceiptStore,
        order: ReceiptOrder,
        cols: Int,
        pack: ReceiptLanguagePack,
    ) {
        val storeH = t.storeHeader
        val items = t.items
        val itemsSize = magH(items.fontSize)
        val storeName = storeH.storeName.takeIf { !it.isNullOrEmpty() } ?: store.name

        // 1. Header: store name LEFT, order type RIGHT.
        if (hasText(storeName) && storeH.sub("showStoreName") != false) {
            doc.bold(true)
            // The service label is uppercased. It sits inside the same `showStoreName` check, so
            // turning the store name off also drops the service label.
            doc.twoCol(storeName!!, serviceLabel(pack, order.orderType).uppercase(), cols)
            doc.bold(false)
        }
        // The name/number row after this gap always prints. Callout toggles do not apply here, and
        // the number keeps its "#" even when it is empty or "0".
        gap(doc)

        // 2. Name / order-number row (reverse blocks).
        simpleNameCodeRow(doc, customerName(order), "#${order.orderNumber}", cols)

        // 3. Paid / Not paid line.
        val paid = order.paymentStatus == "paid"
        // Anything other than exactly "paid" prints the not-paid text.
        line(doc, if (paid) pack["paid"] else pack["notPaid"], cols)
        gap(doc)

        // 4. Delivery address block (delivery only).
        val deliveryAddr = if (order.orderType == "delivery") order.delivery?.address else null
        if (hasText(deliveryAddr)) {
            doc.bold(true); line(doc, stripColon(pack["delivery"]), cols); doc.bold(false)
            line(doc, deliveryAddr!!, cols)
            if (hasText(order.delivery?.addressNotes)) line(doc, order.delivery!!.addressNotes!!, cols)
            gap(doc)
        }

        // 4b. Order notes at the item size.
        if (hasText(order.customerComment)) {
            // Customer notes are laid out at the items size, while the dash separator after them
            // stays at normal size.
            atItems(doc, itemsSize, cols) { c -> invKv(doc, pack["notes"], order.customerComment!!, c) }
            dashSep(doc, cols)
        }

        // 5. Items at the template's item size.
        val totals = t.cartTotal
        val hideAddonNames = items.sub("showAddonNames") == false
        val hideFees = (totals.sub("showFeesAndTaxes") ?: items.sub("showFeesAndTaxes")) == false
        val hideTotal = (totals.sub("showTotal") ?: items.sub("showTotal")) == false

        atItems(doc, itemsSize, cols) { c ->
            invItemRow(doc, pack["qty"], pack["item"], stripColon(pack["price"]), c)
        }
        dashSep(doc, cols)
        val renderedDeals = HashSet<String>()
        var prevWasItem = true
        for (item in order.items) {
            val dealId = item.dealGroupId
            if (hasText(dealId)) {
                if (renderedDeals.contains(dealId)) continue
                renderedDeals.add(dealId!!)
                if (!prevWasItem) gap(doc)
                val dItems = order.items.filter { it.dealGroupId == dealId }
                // Unlike the invoice layout, the deal row takes its name and price from the
                // current item only: a null name prints empty and a null price prints zero. No
                // savings line is shown.
                atItems(doc, itemsSize, cols) { c ->
                    invItemRow(doc, "${item.quantity}", item.dealName ?: "", moneyThermal(item.dealPrice ?: 0, store), c)
                }
                for (di in dItems) {
                    gap(doc)
                    var nm = if (hasText(di.variantName)) "${di.productName} - ${di.variantName}" else di.productName
                    // A positive variant upcharge is appended to the member name as " (+price)".
                    // Members carry no separate half-and-half line in this layout.
                    if ((di.variantUpcharge ?: 0) > 0) nm += " (+${moneyThermal(di.variantUpcharge, store)})"
                    atItems(doc, itemsSize, cols) { c ->
                        invLabel(doc, nm, c)
                        if (!hideAddonNames) invModifiers(doc, di.modifiers, store, pack, c)
                        invRemovals(doc, di, pack, c)
                        if (hasText(di.notes)) invNotes(doc, di.notes!!, pack, c)
                    }
                }
                prevWasItem = false
            } else if (!item.isHalfHalf) {
                if (!prevWasItem) gap(doc)
                val nm = if (hasText(item.variantName)) "${item.productName} - ${item.variantName}" else item.productName
                atItems(doc, itemsSize, cols) { c ->
                    invItemRow(doc, "${item.quantity}", nm, moneyThermal(item.totalPrice, store), c)
                    if (!hideAddonNames) invModifiers(doc, item.modifiers, store, pack, c)
                    invRemovals(doc, item, pack, c)
                    if (hasText(item.notes)) invNotes(doc, item.notes!!, pack, c)
                }
                prevWasItem = false
            } else {
                if (!prevWasItem) gap(doc)
                val nm = if (hasText(item.variantName)) "${pack["halfAndHalf"]} - ${item.variantName}" else pack["halfAndHalf"]
                atItems(doc, itemsSize, cols) { c ->
                    invItemRow(doc, "${item.quantity}", nm, moneyThermal(item.totalPrice, store), c)
                    invLabel(doc, "${item.halfLeftProductName ?: "?"} / ${item.halfRightProductName ?: "?"}", c)
                    if (!hideAddonNames) invModifiers(doc, item.modifiers, store, pack, c)
                    invRemovals(doc, item, pack, c)
                    if (hasText(item.notes)) invNotes(doc, item.notes!!, pack, c)
                }
                prevWasItem = false
            }
        }
        gap(doc)

        // 6. Totals — dash separators
        dashSep(doc, cols)
        // Totals print at normal size with no separators between rows. A dashed line appears
        // before the total only when the total prints.
        if (!hideFees) {
            order.subtotal?.let { invKv(doc, pack["subtotal"], moneyThermal(it, store), cols) }
            if (order.deliveryFee != null && order.deliveryFee != 0) invKv(doc, pack["deliveryFee"], moneyThermal(order.deliveryFee, store), cols)
            if (order.tipAmount != null && order.tipAmount != 0) invKv(doc, pack["tip"], moneyThermal(order.tipAmount, store), cols)
            if (order.customFeeAmount != null && order.customFeeAmount != 0) invKv(doc, pack["serviceFee"], moneyThermal(order.customFeeAmount, store), cols)
            if (order.discountAmount != null && order.discountAmount != 0) invKv(doc, pack["discount"], "-${moneyThermal(order.discountAmount, store)}", cols)
            val perkReward = (order.tierPerkDiscount ?: 0) + (order.rewardDiscount ?: 0)
            if (perkReward != 0) invKv(doc, pack["rewards"], "-${moneyThermal(perkReward, store)}", cols)
            order.taxBreakdown?.let { tb ->
                for ((k, v) in jsEntries(tb)) {
                    if (v != 0) invKv(doc, taxLabel(k.toIntOrNull() ?: 0, store, pack), moneyThermal(v, store), cols)
                }
            }
        }
        if (!hideTotal && order.total != null) {
            dashSep(doc, cols)
            doc.bold(true).size(1, 2)
            invKv(doc, pack["total"], moneyThermal(order.total, store), cols)
            doc.size(1, 1).bold(false)
        }

        gap(doc)

        // 7. Footer ("Placed" / scheduled-for timings + store info).
        if (hasText(order.placedAt)) line(doc, "${stripColon(pack["placed"])} ${order.placedAt}", cols)
        // A scheduled label wins; otherwise `fulfillmentTime` is used, then `estimatedTime`.
        // Delivery orders label it as estimated delivery time, all others with the pack's due
        // label, and it prints after the placed time.
        val scheduledLabel: String? = if (order.isScheduled && hasText(order.scheduledForLabel)) {
            order.scheduledForLabel
        } else {
            order.fulfillmentTime.takeIf { !it.isNullOrEmpty() } ?: order.estimatedTime
        }
        if (hasText(scheduledLabel)) {
            val key = if (order.orderType == "delivery") "estDeliveryTime" else "due"
            line(doc, "${stripColon(pack[key])} $scheduledLabel", cols)
        }
        gap(doc)
        // The store name and phone close the ticket, centred. The name is bold, and neither line
        // depends on the contact-details section.
        if (hasText(storeName)) center(doc, storeName!!, cols, bold = true)
        if (hasText(store.phone)) center(doc, store.phone!!, cols)
    }

    // ── Layout C: compact ──────────────────────────────────────────────────

    /** Left text with the right text pushed to the edge; the left text wraps
     *  when both don't fit on one line. */
    private fun cRow(doc: EscPosDoc, left: String, right: String, cols: Int, bold: Boolean = false) {
        // Both texts are flattened before measuring, and the whole row is bold when `bold` is set.
        val l = EscPosDoc.toAscii(left)
        val r = EscPosDoc.toAscii(right)
        if (bold) doc.bold(true)
        // With no right text, the left text simply wraps at full width.
        if (r.isEmpty()) {
            for (ln in wrap(l, cols)) doc.line(ln)
            if (bold) doc.bold(false)
            return
        }
        // If they don't fit, the left text wraps to leave room for the right text plus a space,
        // and the right text is placed on the last wrapped line. Example on 32 columns with
        // "12.50": the left text wraps at 26.
        if (l.length + 1 + r.length <= cols) {
            doc.line(l + spaces(cols - l.length - r.length) + r)
        } else {
            val wrapped = wrap(l, max(1, cols - r.length - 1))
            for (ln in wrapped.dropLast(1)) doc.line(ln)
            val last = wrapped.lastOrNull().orEmpty()
            doc.line(last + spaces(max(1, cols - last.length - r.length)) + r)
        }
        if (bold) doc.bold(false)
    }

    /** Reverse-video bar with left and right text inside a gutter; a long left
     *  text is truncated so the right text stays whole. */
    private fun cRevBar(doc: EscPosDoc, left: String, right: String, cols: Int, big: Boolean) {
        // The inner width is the space between the gutters: 48 columns give 44. A left text too
        // long for "left, space, right" is cut to the inner width minus the right text minus 1,
        // and trailing spaces are trimmed.
        val inner = max(1, cols - BAR_GUTTER * 2)
        val r = EscPosDoc.toAscii(right)
        var l = EscPosDoc.toAscii(left)
        if (l.length + 1 + r.length > inner) l = jsSlice(l, max(1, inner - r.length - 1)).trimEnd()
        val space = max(1, inner - l.length - r.length)
        // The padded string is normally exactly `cols` wide. The final slice keeps it to one line
        // if the right text alone is wider than the inner width.
        val padded = spaces(BAR_GUTTER) + l + spaces(space) + r + spaces(BAR_GUTTER)
        doc.reverse(true).bold(true)
        if (big) doc.size(1, 2)
        doc.line(jsSlice(padded, cols))
        if (big) doc.size(1, 1)
        doc.bold(false).reverse(false)
    }

    /** Takes words to fill the first line; the rest is returned for wrapping. */
    private fun splitFirstLine(text: String, firstWidth: Int): Pair<String, String> {
        // Empty words from repeated spaces are discarded, so the rest is rejoined with single
        // spaces. Example at width 12: "Large Pepperoni Pizza" gives "Large" and "Pepperoni
        // Pizza".
        val words = EscPosDoc.toAscii(text).split(" ").filter { it.isNotEmpty() }.toMutableList()
        var first = ""
        while (words.isNotEmpty()) {
            val next = if (first.isEmpty()) words[0] else "$first ${words[0]}"
            if (next.length <= firstWidth) { first = next; words.removeAt(0) } else break
        }
        // If even the first word is wider than `firstWidth`, it is taken anyway, so the first line
        // may run past the width rather than come back empty.
        if (first.isEmpty() && words.isNotEmpty()) first = words.removeAt(0)
        return first to words.joinToString(" ")
    }

    /** Parent row — `2x Item Name` + price right; the rest wraps indented. */
    private fun cItem(doc: EscPosDoc, qty: Int, name: String, price: String, cols: Int) {
        val prefix = "${qty}x "
        val col1 = cols - prefix.length
        // The first line leaves room for the quantity prefix and, when there is a price, the price
        // plus two spaces. On 32 columns with "2x " and "12.50", that is 32 - 3 - 7 = 22. The rest
        // wraps at `cols` - 3, indented three spaces.
        val (head, rest) = splitFirstLine(name, max(1, col1 - if (price.isEmpty()) 0 else price.length + 2))
        doc.bold(true)
        val first = prefix + head
        // The max keeps at least one space before the price even when the first line ran long.
        doc.line(if (price.isEmpty()) first else first + spaces(max(1, cols - first.length - price.length)) + price)
        if (rest.isNotEmpty()) for (ln in wrap(rest, max(1, cols - 3))) doc.line("   $ln")
        doc.bold(false)
    }

    /** An indented line under an item, price right. */
    private fun cMod(doc: EscPosDoc, text: String, price: String, cols: Int, indent: Int = 3) {
        val pad = spaces(indent)
        val col1 = cols - indent
        // Same first-line split as `cItem`, but at the given indent. Continuation lines get two
        // more spaces and wrap at the width left after the indent, minus 2.
        val (head, rest) = splitFirstLine(text, max(1, col1 - if (price.isEmpty()) 0 else price.length + 2))
        val first = pad + head
        doc.line(if (price.isEmpty()) first else first + spaces(max(1, cols - first.length - price.length)) + price)
        if (rest.isNotEmpty()) for (ln in wrap(rest, max(1, col1 - 2))) doc.line("$pad  $ln")
    }

    /** Centred text in font B, with the column count scaled by 42/32. */
    private fun cSmallCenter(doc: EscPosDoc, text: String, cols: Int) {
        val flat = EscPosDoc.toAscii(text)
        if (flat.isEmpty()) return
        // Font B fits more characters per line, so the wrap width is scaled by 42/32 using integer
        // maths: 32 columns give 42, 48 give 63. Font and alignment are both restored afterwards.
        val smallCols = cols * 42 / 32
        doc.font('B').align("center")
        for (ln in wrap(flat, smallCols)) doc.line(ln)
        doc.align("left").font('A')
    }

    /** Product (or half-and-half) name with the variant in parentheses. */
    private fun cItemName(item: ReceiptOrderItem, pack: ReceiptLanguagePack): String {
        // Half-and-half items use the pack's half-and-half name; a variant is added in brackets,
        // as in "Pizza (Large)".
        val base = if (item.isHalfHalf) pack["halfAndHalf"] else item.productName
        return if (hasText(item.variantName)) "$base (${item.variantName})" else base
    }

    /** Modifiers each on their own price-right line, removals in bold UPPER,
     *  then the item note. */
    private fun cItemExtras(
        doc: EscPosDoc,
        item: ReceiptOrderItem,
        store: ReceiptStore,
        pack: ReceiptLanguagePack,
        cols: Int,
        indent: Int,
    ) {
        // Modifier prices use `moneyBare` without a symbol, and zero prices print blank. A
        // modifier note goes on its own line two columns deeper than the modifier.
        for (m in item.modifiers ?: emptyList()) {
            if (!hasText(m.modifierName)) continue
            val qtyStr = if (m.quantity > 1) "${m.quantity}x " else ""
            val value = if (m.price != 0) moneyBare(m.price, store) else ""
            cMod(doc, "$qtyStr${m.modifierName}${sideLabel(m.halfSide, pack)}", value, cols, indent)
            if (hasText(m.note?.trim())) cMod(doc, "→ ${m.note!!.trim()}", "", cols, indent + 2)
        }
        // Removals are bold and uppercased, each on its own line at the same indent as the
        // modifiers; nameless entries are skipped.
        item.removedIngredients?.takeIf { it.isNotEmpty() }?.let { removed ->
            doc.bold(true)
            for (r in removed) {
                if (!hasText(r.name)) continue
                val side = sideLabel(r.side, pack)
                cMod(doc, "${pack["without"]} ${r.name}$side".uppercase(), "", cols, indent)
            }
            doc.bold(false)
        }
        // The item note comes last, after the pack's notes label with its colon stripped and a
        // colon and space added.
        if (hasText(item.notes)) cMod(doc, "${stripColon(pack["notes"])}: ${item.notes}", "", cols, indent)
    }

    /**
     * The compact layout prints a store block, a service and slot bar, the customer lines, the
     * delivery destination, items, a notes panel, totals, the payment block and the footer. Prices
     * use the bare format except for the total.
     */
    private fun renderCompactLayout(
        doc: EscPosDoc,
        t: ReceiptTemplate,
        store: ReceiptStore,
        order: ReceiptOrder,
        cols: Int,
        pack: ReceiptLanguagePack,
    ) {
        val storeH = t.storeHeader
        val customer = order.customer
        val storeName = storeH.storeName.takeIf { !it.isNullOrEmpty() } ?: store.name

        // Store name.
        if (storeH.enabled) {
            // Here the whole store-header section gates the name, where the other layouts check
            // `showStoreName`.
            if (hasText(storeName)) center(doc, storeName!!, cols, bold = true)
        }
        if (t.contactDetails.enabled) {
            // Address and phone are joined with three spaces and printed small and centred; either
            // one may be absent.
            val contact = listOf(store.address, store.phone).filter { hasText(it) }.joinToString("   ")
            if (hasText(contact)) cSmallCenter(doc, contact, cols)
        }
        gap(doc)

        // Service + fulfillment slot bar.
        val servicePart = serviceLabel(pack, order.orderType)
        // The slot falls back from `fulfillmentTime` to `estimatedTime`, then to empty. With no
        // slot, the bar shows only the service on the left.
        val slotPart = order.fulfillmentTime.takeIf { !it.isNullOrEmpty() }
            ?: order.estimatedTime.takeIf { !it.isNullOrEmpty() } ?: ""
        cRevBar(
            doc,
            servicePart.uppercase(),
            if (slotPart.isEmpty()) "" else "${stripColon(pack["due"]).uppercase()} $slotPart",
            cols,
            big = true,
        )

        // Customer block: name + order no. on one tall line.
        val callout = t.customerCallout
        val name = customerName(order).uppercase()
        val showName = calloutShows(callout, "showCustomerName")
        val leftName = if (showName) name else ""
        val number =
            if (calloutShows(callout, "showOrderNumber") && orderNumberTruthy(order.orderNumber)) {
                "#${order.orderNumber}"
            } else ""
        // The row prints only when the callout is enabled and the name or the number is non-empty.
        // The name is uppercased, and `cRow` puts the number at the right edge, bold at a height
        // of at least 2.
        if (callout.enabled && (leftName.isNotEmpty() || number.isNotEmpty())) {
            doc.size(1, max(2, magH(callout.fontSize)))
            cRow(doc, leftName, number, cols, bold = true)
            doc.size(1, 1)
        }
        if (hasText(order.placedAt)) {
            cRow(doc, stripColon(pack["placed"]), order.placedAt!!, cols)
        }
        // In this layout the phone prints whenever the customer has one; `showPhone` is not
        // checked.
        if (hasText(customer?.phone)) cRow(doc, stripColon(pack["phone"]), customer!!.phone!!, cols)
        if (order.orderType == "delivery" && t.driveTime.enabled) {
            val leaveBy = order.driveTime?.leaveBy
            if (hasText(leaveBy)) cRow(doc, stripColon(pack["leaveBy"]).uppercase(), leaveBy!!, cols, bold = true)
        }
        rule(doc, "-", cols)

        // Delivery destination.
        if (order.orderType == "delivery") {
            val addr = order.delivery?.address
            if (hasText(addr)) {
                cRow(doc, addr!!, "", cols, bold = true)
                val notes = order.delivery?.addressNotes
                if (hasText(notes)) cRow(doc, notes!!, "", cols)
                rule(doc, "-", cols)
            }
        }

        // Items — qty stamped left; mods/notes indented under their parent line.
        val renderedDeals = HashSet<String>()
        // Entries are printed back to back with no gaps. As in the other layouts, each deal group
        // prints once, at its first member.
        for (item in order.items) {
            val dealId = item.dealGroupId
            if (hasText(dealId)) {
                if (renderedDeals.contains(dealId)) continue
                renderedDeals.add(dealId!!)
                val dItems = order.items.filter { it.dealGroupId == dealId }
                val dealPrice = dItems.firstOrNull { it.dealPrice != null }?.dealPrice
                val dealName = dItems.firstOrNull { hasText(it.dealName) }?.dealName ?: ""
                // A deal with no price on any member shows no price text, instead of zero.
                cItem(doc, item.quantity, dealName, if (dealPrice != null) moneyBare(dealPrice, store) else "", cols)
                val savings = dItems.firstOrNull { (it.dealSavings ?: 0) > 0 }?.dealSavings ?: 0
                if (savings > 0) cMod(doc, "${pack["savings"]} ${moneyBare(savings, store)}", "", cols)
                for (di in dItems) {
                    // The member's price column shows a non-zero variant upcharge, else a non-zero
                    // total price, else blank. Example: an upcharge of 300 with a total of 1200
                    // shows "3.00".
                    val unit = when {
                        di.variantUpcharge != null && di.variantUpcharge != 0 -> di.variantUpcharge
                        di.totalPrice != 0 -> di.totalPrice
                        else -> 0
                    }
                    val qtyStr = if (di.quantity > 1) "${di.quantity}x " else ""
                    cMod(doc, "$qtyStr${cItemName(di, pack)}", if (unit != 0) moneyBare(unit, store) else "", cols)
                    if (di.isHalfHalf && (hasText(di.halfLeftProductName) || hasText(di.halfRightProductName))) {
                        // Halves print as "1/2 X / 1/2 Y" at indent 5, the same depth as the
                        // member's extras.
                        cMod(doc, "1/2 ${di.halfLeftProductName ?: "?"} / 1/2 ${di.halfRightProductName ?: "?"}", "", cols, indent = 5)
                    }
                    cItemExtras(doc, di, store, pack, cols, indent = 5)
                }
            } else {
                // Plain and half-and-half items share `cItem` with their total price.
                // Half-and-half adds a line naming the halves at indent 3, before the extras.
                cItem(doc, item.quantity, cItemName(item, pack), moneyBare(item.totalPrice, store), cols)
                if (item.isHalfHalf) cMod(doc, "${item.halfLeftProductName ?: "?"} / ${item.halfRightProductName ?: "?"}", "", cols)
                cItemExtras(doc, item, store, pack, cols, indent = 3)
            }
        }
        rule(doc, "-", cols)

        // Notes panel, bold when present.
        val notesLines = mutableListOf<String>()
        // The panel gathers, in this order, the customer comment, the staff note, and custom
        // fields that have a value. It prints only when at least one exists.
        if (hasText(order.customerComment)) notesLines.add(order.customerComment!!)
        if (hasText(order.staffNotes)) notesLines.add(order.staffNotes!!)
        for (f in order.customFields ?: emptyList()) {
            if (hasText(f.value)) notesLines.add("${f.label}: ${f.value}")
        }
        if (notesLines.isNotEmpty()) {
            doc.bold(true)
            line(doc, stripColon(pack["notes"]).uppercase(), cols)
            for (ln in notesLines) line(doc, ln, cols)
            doc.bold(false)
            rule(doc, "-", cols)
        }

        // Totals.
        if (order.subtotal != null) cRow(doc, stripColon(pack["subtotal"]).uppercase(), moneyBare(order.subtotal, store), cols)
        if (order.deliveryFee != null && order.deliveryFee != 0) cRow(doc, stripColon(pack["deliveryFee"]).uppercase(), moneyBare(order.deliveryFee, store), cols)
        if (order.discountAmount != null && order.discountAmount != 0) cRow(doc, stripColon(pack["discount"]).uppercase(), "-${moneyBare(order.discountAmount, store)}", cols)
        val perkReward = (order.tierPerkDiscount ?: 0) + (order.rewardDiscount ?: 0)
        if (perkReward != 0) cRow(doc, stripColon(pack["rewards"]).uppercase(), "-${moneyBare(perkReward, store)}", cols)
        if (order.tipAmount != null && order.tipAmount != 0) cRow(doc, stripColon(pack["tip"]).uppercase(), moneyBare(order.tipAmount, store), cols)
        if (order.customFeeAmount != null && order.customFeeAmount != 0) cRow(doc, stripColon(pack["serviceFee"]).uppercase(), moneyBare(order.customFeeAmount, store), cols)
        order.taxBreakdown?.let { tb ->
            for ((rate, value) in jsEntries(tb)) {
                if (value != 0) cRow(doc, taxLabel(rate.toIntOrNull() ?: 0, store, pack).uppercase(), moneyBare(value, store), cols)
            }
        }
        gap(doc)
        doc.size(1, 2)
        // The total row always prints, bold at double height. A null total formats as "", so
        // `cRow` then prints the label alone.
        cRow(doc, stripColon(pack["total"]).uppercase(), moneyThermal(order.total, store), cols, bold = true)
        doc.size(1, 1)
        gap(doc)

        // Payment block.
        if (t.isPaid.enabled) {
            // Only an exact "paid" counts as paid. Paid orders get a tall bold row with the
            // uppercased method on the right; all others get a big inverted not-paid bar with the
            // method inside it.
            val paid = order.paymentStatus == "paid"
            var methodLabel = ""
            if (hasText(order.paymentMethod)) {
                val pm = order.paymentMethod!!
                methodLabel = pack.paymentMethods[pm].takeIf { !it.isNullOrEmpty() } ?: pm
            }
            if (paid) {
                doc.size(1, 2)
                cRow(doc, stripColon(pack["paid"]).uppercase(), methodLabel.uppercase(), cols, bold = true)
                doc.size(1, 1)
            } else {
                cRevBar(doc, stripColon(pack["notPaid"]).uppercase(), methodLabel.uppercase(), cols, big = true)
            }
            gap(doc)
        }

        // Footer
        if (t.footer.enabled) {
            // The footer text prints small and centred through `cSmallCenter`, only when the
            // footer section is enabled and the text is non-empty.
            val footerText = t.footer.text
            if (hasText(footerText)) cSmallCenter(doc, footerText!!, cols)
        }
    }
}
