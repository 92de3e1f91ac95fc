/*
 * Formats money, times and dates for one store from its locale, timezone and currency. Each call
 * builds a fresh NumberFormat or DateTimeFormatter. Date methods first move the instant into the
 * store timezone and return an empty string if formatting throws. fromApi builds an instance from
 * API strings and falls back to default when they can't be parsed.
 */
package `is`.spatula.merchant.core.locale

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale

/**
 * Encapsulates the store's locale-dependent formatting (currency, date, time).
 * Provided to composables via CompositionLocal.
 */
data class StoreLocale(
    val locale: Locale,
    val timezone: ZoneId,
    val currency: Currency,
) {
    /**
     * Takes integer cents and divides by 100.0, so 1250 formats as 12.50 in the store currency.
     */
    fun formatMoney(cents: Int): String {
        // The currency is set after fetching the locale's instance, so the store currency replaces
        // the locale's own.
        val format = NumberFormat.getCurrencyInstance(locale)
        format.currency = currency
        return format.format(cents / 100.0)
    }

    fun formatMoneyCompact(cents: Int): String {
        val format = NumberFormat.getCurrencyInstance(locale)
        format.currency = currency
        // Dropping fractions rounds with the default half-even mode: 1250 cents shows 12, 1350
        // shows 14.
        format.maximumFractionDigits = 0
        return format.format(cents / 100.0)
    }

    fun formatTime(instant: Instant): String {
        return runCatching {
            val zoned = instant.atZone(timezone)
            // SHORT style gives hours and minutes in the locale's usual form.
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(locale)
                .format(zoned)
        }.getOrDefault("")
    }

    fun formatDateTime(instant: Instant): String {
        return runCatching {
            val zoned = instant.atZone(timezone)
            // Medium-length date followed by a short time.
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale)
                .format(zoned)
        }.getOrDefault("")
    }

    fun formatDayOfWeek(instant: Instant): String {
        return runCatching {
            val zoned = instant.atZone(timezone)
            // EEE yields the abbreviated weekday name in the store locale.
            DateTimeFormatter.ofPattern("EEE", locale).format(zoned)
        }.getOrDefault("")
    }

    /** Short localized time formatter that the caller can reuse. */
    fun shortTimeFormatter(): DateTimeFormatter =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)

    /** Returns the Instant for midnight today in the store's timezone. */
    fun todayStart(): Instant =
        LocalDate.now(timezone).atStartOfDay(timezone).toInstant()

    fun formatReceiptTimestamp(instant: Instant): String {
        return runCatching {
            val zoned = instant.atZone(timezone)
            // Fixed 24-hour numeric pattern; the store locale is not applied, only its timezone.
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(zoned)
        }.getOrDefault("")
    }

    companion object {
        val default = StoreLocale(
            locale = Locale.forLanguageTag("en-AU"),
            timezone = ZoneId.of("Australia/Sydney"),
            currency = Currency.getInstance("AUD"),
        )

        /**
         * An invalid timezone or currency code makes the whole result default. A tag with no
         * language, such as an empty one, keeps the parsed zone and currency but uses en-AU.
         */
        fun fromApi(locale: String, timezone: String, currency: String): StoreLocale = runCatching {
            StoreLocale(
                locale = Locale.forLanguageTag(locale).takeIf { it.language.isNotEmpty() } ?: default.locale,
                timezone = ZoneId.of(timezone),
                currency = Currency.getInstance(currency),
            )
        }.getOrDefault(default)
    }
}
