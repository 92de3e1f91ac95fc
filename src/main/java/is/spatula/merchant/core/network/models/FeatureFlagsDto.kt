/*
 * Holds on/off switches that kotlinx.serialization decodes from, or encodes to, a serialized
 * object, binding each property to a snake_case key through @SerialName. The class has no
 * behaviour of its own; callers just read the properties after decoding.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlagsDto(
    @SerialName("direct_print_enabled") val directPrintEnabled: Boolean = true,
    @SerialName("partial_refunds_enabled") val partialRefundsEnabled: Boolean = true,
    @SerialName("running_behind_enabled") val runningBehindEnabled: Boolean = true,
    @SerialName("order_chat_enabled") val orderChatEnabled: Boolean = false,
    @SerialName("pos_email_receipt_enabled") val posEmailReceiptEnabled: Boolean = false,
    @SerialName("order_status_revert_enabled") val orderStatusRevertEnabled: Boolean = false,
    @SerialName("merchant_printer_watch_enabled") val merchantPrinterWatchEnabled: Boolean = false,
    @SerialName("merchant_star_ticket_grid_enabled") val merchantStarTicketGridEnabled: Boolean = false,
    @SerialName("merchant_print_survives_close_enabled") val merchantPrintSurvivesCloseEnabled: Boolean = false,
    @SerialName("merchant_close_reopens_enabled") val merchantCloseReopensEnabled: Boolean = false,
    @SerialName("merchant_problem_banners_enabled") val merchantProblemBannersEnabled: Boolean = false,
    @SerialName("merchant_prep_time_fallback_enabled") val merchantPrepTimeFallbackEnabled: Boolean = false,
    @SerialName("merchant_printer_office_filter_enabled") val merchantPrinterOfficeFilterEnabled: Boolean = false,
    @SerialName("merchant_docket_splash_enabled") val merchantDocketSplashEnabled: Boolean = true,
    @SerialName("merchant_health_check_enabled") val merchantHealthCheckEnabled: Boolean = true,
    @SerialName("merchant_get_help_enabled") val merchantGetHelpEnabled: Boolean = true,
)
