/*
 * Amounts are in minor units: 1999 formats as $19.99 and compacts to $20, while 1249 compacts to
 * $12.
 */
package `is`.spatula.merchant.core.locale

import org.junit.Assert.assertEquals
import org.junit.Test

class StoreLocaleTest {

    @Test
    fun moneyFollowsTheStoreCurrencyAndRoundsWhenCompact() {
        val aud = StoreLocale.fromApi("en-AU", "Australia/Sydney", "AUD")
        assertEquals("$19.99", aud.formatMoney(1999))
        assertEquals("$20", aud.formatMoneyCompact(1999))
        assertEquals("$12", aud.formatMoneyCompact(1249))
        val eur = StoreLocale.fromApi("de-DE", "Europe/Berlin", "EUR")
        // The German format puts a no-break space before the euro sign, which replace turns into a
        // plain space.
        assertEquals("12,50 €", eur.formatMoney(1250).replace('\u00a0', ' '))
        // An unknown zone makes fromApi return the default locale.
        assertEquals(StoreLocale.default, StoreLocale.fromApi("en-AU", "Mars/Base", "AUD"))
    }
}
