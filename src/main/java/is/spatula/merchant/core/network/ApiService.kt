/*
 * Declares the Retrofit contract that the merchant POS client uses to reach its backend, and every
 * member is a suspending HTTP call. Each path is relative, so it resolves against the base URL the
 * Retrofit instance is built with, and that base must end in a slash. Most calls return the
 * ApiResponse wrapper, deserialised by the instance's converter; a non-2xx status then surfaces as
 * a thrown HttpException. The four receipt-render calls instead return a raw
 * Response<ResponseBody>, so their callers check the status and close the streamed body
 * themselves. Routes sit under pos/ for device, order, menu, store and marketplace work, and under
 * foh/ for floor plans and seating.
 */
package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.network.models.ActiveDeliveryDto
import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.AuthorizeActionRequest
import `is`.spatula.merchant.core.network.models.AuthorizeActionResponse
import `is`.spatula.merchant.core.network.models.BookingDto
import `is`.spatula.merchant.core.network.models.BookingsResponse
import `is`.spatula.merchant.core.network.models.BusyRequest
import `is`.spatula.merchant.core.network.models.BusyResponse
import `is`.spatula.merchant.core.network.models.CloseStoreRequest
import `is`.spatula.merchant.core.network.models.CourierDispatchAtRequest
import `is`.spatula.merchant.core.network.models.CourierQuoteDto
import `is`.spatula.merchant.core.network.models.CreatePrinterRequest
import `is`.spatula.merchant.core.network.models.DeliveryZoneDto
import `is`.spatula.merchant.core.network.models.DiningTable
import `is`.spatula.merchant.core.network.models.DriverShiftTotalsDto
import `is`.spatula.merchant.core.network.models.EmailReceiptRequest
import `is`.spatula.merchant.core.network.models.EmailReceiptResponse
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.network.models.EphemeralKeyDto
import `is`.spatula.merchant.core.network.models.EphemeralKeyRequest
import `is`.spatula.merchant.core.network.models.EscalateCourierDto
import `is`.spatula.merchant.core.network.models.EscalateCourierRequest
import `is`.spatula.merchant.core.network.models.FcmSubscribeRequest
import `is`.spatula.merchant.core.network.models.FeatureFlagsDto
import `is`.spatula.merchant.core.network.models.FloorPlanLayout
import `is`.spatula.merchant.core.network.models.FloorPlanSummary
import `is`.spatula.merchant.core.network.models.FohAssignTableRequest
import `is`.spatula.merchant.core.network.models.FohStatusRequest
import `is`.spatula.merchant.core.network.models.FohWalkInRequest
import `is`.spatula.merchant.core.network.models.MarketplaceAcceptRequest
import `is`.spatula.merchant.core.network.models.MarketplaceDenyRequest
import `is`.spatula.merchant.core.network.models.MarketplaceOkResponse
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import `is`.spatula.merchant.core.network.models.MarketplacePrepTimeDto
import `is`.spatula.merchant.core.network.models.MarketplacePrepTimeRequest
import `is`.spatula.merchant.core.network.models.MarketplaceReadyTimeRequest
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusDto
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusRequest
import `is`.spatula.merchant.core.network.models.MenuCategoryDto
import `is`.spatula.merchant.core.network.models.MenuModifierDto
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.core.network.models.MenuVariantDto
import `is`.spatula.merchant.core.network.models.OperatingHoursDto
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.OrderMessageDto
import `is`.spatula.merchant.core.network.models.PairDeviceRequest
import `is`.spatula.merchant.core.network.models.PairDeviceResponse
import `is`.spatula.merchant.core.network.models.PauseProductRequest
import `is`.spatula.merchant.core.network.models.PauseSizeRequest
import `is`.spatula.merchant.core.network.models.PosDriverDto
import `is`.spatula.merchant.core.network.models.PrintCommandRequest
import `is`.spatula.merchant.core.network.models.PrinterCodeDto
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.PrinterReportRequest
import `is`.spatula.merchant.core.network.models.PrinterReportResponse
import `is`.spatula.merchant.core.network.models.PushSubscribeRequest
import `is`.spatula.merchant.core.network.models.ReceiptTemplateConfigResponse
import `is`.spatula.merchant.core.network.models.ReceiptTemplateListResponse
import `is`.spatula.merchant.core.network.models.ReceiptTemplateResponse
import `is`.spatula.merchant.core.network.models.RefundDto
import `is`.spatula.merchant.core.network.models.RefundHistoryDto
import `is`.spatula.merchant.core.network.models.RefundRequest
import `is`.spatula.merchant.core.network.models.ResumeSizeRequest
import `is`.spatula.merchant.core.network.models.RevertOrderStatusRequest
import `is`.spatula.merchant.core.network.models.RunningBehindRequest
import `is`.spatula.merchant.core.network.models.SandboxCardDto
import `is`.spatula.merchant.core.network.models.SandboxCardRequest
import `is`.spatula.merchant.core.network.models.SandboxCardSetDto
import `is`.spatula.merchant.core.network.models.SendMessageRequest
import `is`.spatula.merchant.core.network.models.StoreDto
import `is`.spatula.merchant.core.network.models.StoreSettingsDto
import `is`.spatula.merchant.core.network.models.StoreStatusDto
import `is`.spatula.merchant.core.network.models.SupportReportRequest
import `is`.spatula.merchant.core.network.models.SupportReportResponse
import `is`.spatula.merchant.core.network.models.TenantDto
import `is`.spatula.merchant.core.network.models.TestOrderRequest
import `is`.spatula.merchant.core.network.models.TestOrderResponse
import `is`.spatula.merchant.core.network.models.TodayStatsDto
import `is`.spatula.merchant.core.network.models.UnpairRequest
import `is`.spatula.merchant.core.network.models.UnreadChatDto
import `is`.spatula.merchant.core.network.models.UpdateBookingStatusRequest
import `is`.spatula.merchant.core.network.models.UpdateDeliveryZoneRequest
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest
import `is`.spatula.merchant.core.network.models.UpdatePrepTimeRequest
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest
import `is`.spatula.merchant.core.network.models.UpdateSettingsRequest
import `is`.spatula.merchant.core.network.models.UpdateStoreRequest
import `is`.spatula.merchant.core.network.models.VerifyPinRequest
import `is`.spatula.merchant.core.network.models.VerifyPinResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiService {

    @POST("pos/pair")
    suspend fun pairDevice(@Body request: PairDeviceRequest): ApiResponse<PairDeviceResponse>

    /**
     * Typed ApiResponse<Unit>, so a caller learns only whether the unpair succeeded; a non-2xx
     * reply throws rather than returning a value.
     */
    @POST("pos/unpair")
    suspend fun unpairDevice(@Body request: UnpairRequest): ApiResponse<Unit>

    /**
     * The PIN check result comes back as VerifyPinResponse; a non-2xx reply throws, so a rejected
     * PIN only reaches the caller as data if the server answers 2xx.
     */
    @POST("pos/verify-pin")
    suspend fun verifyPin(@Body request: VerifyPinRequest): ApiResponse<VerifyPinResponse>

    @POST("pos/heartbeat")
    suspend fun heartbeat(): ApiResponse<Unit>

    /**
     * Registers a push token through the fcm-subscribe route; the push-subscribe route below is a
     * separate registration with its own request type.
     */
    @POST("pos/fcm-subscribe")
    suspend fun subscribeFcm(@Body request: FcmSubscribeRequest): ApiResponse<Unit>

    @POST("pos/push-subscribe")
    suspend fun subscribePush(@Body request: PushSubscribeRequest): ApiResponse<Unit>

    /**
     * The unsubscribe calls carry no body, unlike their subscribe counterparts.
     */
    @POST("pos/push-unsubscribe")
    suspend fun unsubscribePush(): ApiResponse<Unit>

    @POST("pos/fcm-unsubscribe")
    suspend fun unsubscribeFcm(): ApiResponse<Unit>

    /**
     * Only success or failure comes back, so the caller gets no result data for the sent print
     * command.
     */
    @POST("pos/print-command")
    suspend fun sendPrintCommand(@Body request: PrintCommandRequest): ApiResponse<Unit>

    /**
     * Null query values are left out of the URL, while limit and offset are always sent. For
     * example, getOrders() requests pos/orders?limit=200&offset=0, and getOrders(status = "x")
     * adds status=x in front of them.
     */
    @GET("pos/orders")
    suspend fun getOrders(
        @Query("status") status: String? = null,
        @Query("limit") limit: Int = 200,
        @Query("offset") offset: Int = 0,
        @Query("since") since: String? = null,
    ): ApiResponse<List<OrderDto>>

    /**
     * Returns a list in the wrapper; an empty list is a valid result, not an error.
     */
    @GET("pos/orders/active-deliveries")
    suspend fun getActiveDeliveries(): ApiResponse<List<ActiveDeliveryDto>>

    @GET("pos/drivers")
    suspend fun getDrivers(): ApiResponse<List<PosDriverDto>>

    /**
     * A single totals object rather than a per-driver list.
     */
    @GET("pos/driver-shift-totals")
    suspend fun getDriverShiftTotals(): ApiResponse<DriverShiftTotalsDto>

    /**
     * The id is URL-encoded into one path segment, so a value containing '/' is sent as %2F and
     * does not add a segment.
     */
    @GET("pos/orders/{id}")
    suspend fun getOrder(@Path("id") orderId: String): ApiResponse<OrderDto>

    /**
     * Returns the order as the server holds it after the change, which lets a caller replace its
     * local copy instead of patching it.
     */
    @PATCH("pos/orders/{id}/status")
    suspend fun updateOrderStatus(
        @Path("id") orderId: String,
        @Body request: UpdateOrderStatusRequest,
    ): ApiResponse<OrderDto>

    /**
     * Same shape as updateOrderStatus: PATCH with a body, answered by the updated OrderDto.
     */
    @PATCH("pos/orders/{id}/prep-time")
    suspend fun updatePrepTime(
        @Path("id") orderId: String,
        @Body request: UpdatePrepTimeRequest,
    ): ApiResponse<OrderDto>

    /**
     * Unlike the status and prep-time calls, this answers with Unit, so no refreshed order comes
     * back.
     */
    @POST("pos/orders/{id}/running-behind")
    suspend fun sendRunningBehind(
        @Path("id") orderId: String,
        @Body request: RunningBehindRequest,
    ): ApiResponse<Unit>

    /**
     * Uses POST rather than PATCH and names its path parameter id, but it still returns the
     * updated OrderDto.
     */
    @POST("pos/orders/{id}/revert-status")
    suspend fun revertOrderStatus(
        @Path("id") id: String,
        @Body request: RevertOrderStatusRequest,
    ): ApiResponse<OrderDto>

    /**
     * Takes no order id or body, so the request names no orders; which orders it affects is not
     * chosen by the client.
     */
    @POST("pos/orders/auto-complete")
    suspend fun autoCompleteOrders(): ApiResponse<Unit>

    /**
     * Returns one stats object for the day; the request sends no date.
     */
    @GET("pos/orders/today-stats")
    suspend fun getTodayStats(): ApiResponse<TodayStatsDto>

    /**
     * Each UnreadChatDto is one entry in the returned list; an empty list means nothing is unread.
     */
    @GET("pos/orders/unread-chats")
    suspend fun getUnreadChats(): ApiResponse<List<UnreadChatDto>>

    /**
     * The message list and sendOrderMessage share one path and differ only in HTTP method.
     */
    @GET("pos/orders/{id}/messages")
    suspend fun getOrderMessages(@Path("id") orderId: String): ApiResponse<List<OrderMessageDto>>

    /**
     * Returns the created message, so a caller can append it without refetching the thread.
     */
    @POST("pos/orders/{id}/messages")
    suspend fun sendOrderMessage(
        @Path("id") orderId: String,
        @Body request: SendMessageRequest,
    ): ApiResponse<OrderMessageDto>

    /**
     * A PATCH with no body on the messages/read sub-path of the same order.
     */
    @PATCH("pos/orders/{id}/messages/read")
    suspend fun markMessagesRead(@Path("id") orderId: String): ApiResponse<Unit>

    // Printer endpoints
    @GET("pos/printers")
    suspend fun getPrinters(): ApiResponse<List<PrinterDto>>

    /**
     * Creating a printer returns the stored PrinterDto, including whatever the server filled in.
     */
    @POST("pos/printers")
    suspend fun createPrinter(@Body request: CreatePrinterRequest): ApiResponse<PrinterDto>

    /**
     * Uses PUT, not PATCH, and returns the printer as saved.
     */
    @PUT("pos/printers/{id}")
    suspend fun updatePrinter(
        @Path("id") printerId: String,
        @Body request: UpdatePrinterRequest,
    ): ApiResponse<PrinterDto>

    /**
     * Deletion answers with Unit, so only success or failure comes back.
     */
    @DELETE("pos/printers/{id}")
    suspend fun deletePrinter(@Path("id") printerId: String): ApiResponse<Unit>

    /**
     * When template is omitted the request goes to pos/orders/{id}/print?template=receipt.
     */
    @POST("pos/orders/{id}/print")
    suspend fun printOrder(
        @Path("id") orderId: String,
        @Query("template") template: String = "receipt",
    ): ApiResponse<Unit>

    // Server-rendered receipt PNG, streamed back as raw bytes (no JSON
    // wrapper). width is the paper width in pixels.
    @Streaming
    @GET("pos/receipt/render")
    suspend fun renderReceiptPng(
        @Query("orderId") orderId: String,
        @Query("templateId") templateId: String?,
        @Query("width") width: Int,
        @Query("lang") lang: String? = null,
    ): Response<ResponseBody>

    // Server-rendered ESC/POS command bytes, streamed back raw — sibling
    // to renderReceiptPng.
    @Streaming
    @GET("pos/receipt/render-escpos")
    suspend fun renderReceiptEscPos(
        @Query("orderId") orderId: String,
        @Query("templateId") templateId: String?,
        @Query("width") width: Int,
        @Query("lang") lang: String? = null,
    ): Response<ResponseBody>

    /**
     * The same render with no orderId. templateId has no default and must be passed, and a null
     * leaves it out of the query; the caller still owns and must close the streamed body.
     */
    @Streaming
    @GET("pos/receipt/render-test")
    suspend fun renderReceiptPngTest(
        @Query("templateId") templateId: String?,
        @Query("width") width: Int,
        @Query("lang") lang: String? = null,
    ): Response<ResponseBody>

    // Raster (packed-bitmap) variant of the server-rendered receipt.
    @Streaming
    @GET("pos/receipt/render-raster")
    suspend fun renderReceiptRaster(
        @Query("orderId") orderId: String,
        @Query("templateId") templateId: String?,
        @Query("width") width: Int,
        @Query("lang") lang: String? = null,
    ): Response<ResponseBody>

    /**
     * pos/receipt-template and the pos/receipt/template path below are different routes with
     * different response types.
     */
    @GET("pos/receipt-template")
    suspend fun getReceiptTemplate(): ApiResponse<ReceiptTemplateResponse>

    /**
     * Note the slash: this is pos/receipt/template, separate from pos/receipt-template above.
     */
    @GET("pos/receipt/template")
    suspend fun getReceiptTemplateConfig(): ApiResponse<ReceiptTemplateConfigResponse>

    /**
     * Fetches the list of templates, whose ids are the kind of value the render calls accept as
     * templateId.
     */
    @GET("pos/receipt-templates")
    suspend fun getReceiptTemplates(): ApiResponse<ReceiptTemplateListResponse>

    @GET("pos/printer-code")
    suspend fun getPrinterCode(): ApiResponse<PrinterCodeDto>

    /**
     * A POST to regenerate returns the new PrinterCodeDto, which replaces whatever getPrinterCode
     * returned before.
     */
    @POST("pos/printer-code/regenerate")
    suspend fun regeneratePrinterCode(): ApiResponse<PrinterCodeDto>

    /**
     * Takes no body and no id; only success or failure comes back.
     */
    @POST("pos/lock")
    suspend fun lockDevice(): ApiResponse<Unit>

    // Receipt flow endpoints
    @POST("pos/test-order")
    suspend fun sendTestOrder(@Body request: TestOrderRequest): ApiResponse<TestOrderResponse>

    /**
     * Answers with an EmailReceiptResponse rather than Unit.
     */
    @POST("pos/orders/{id}/email-receipt")
    suspend fun emailReceipt(
        @Path("id") orderId: String,
        @Body request: EmailReceiptRequest,
    ): ApiResponse<EmailReceiptResponse>

    /**
     * The report goes in SupportReportRequest and the reply in SupportReportResponse.
     */
    @POST("pos/support-report")
    suspend fun sendSupportReport(@Body request: SupportReportRequest): ApiResponse<SupportReportResponse>

    // Printer health report
    @POST("pos/printers/{id}/report")
    suspend fun reportPrintAttempt(
        @Path("id") printerId: String,
        @Body body: PrinterReportRequest,
    ): ApiResponse<PrinterReportResponse>

    // Feature flags
    @GET("pos/feature-flags")
    suspend fun getFeatureFlags(): ApiResponse<FeatureFlagsDto>

    /**
     * The floor-plan and table routes sit under foh/ instead of pos/, but go through this same
     * service and base URL.
     */
    @GET("foh/floor-plans")
    suspend fun getFloorPlans(): ApiResponse<List<FloorPlanSummary>>

    @GET("foh/floor-plans/{planId}/layout")
    suspend fun getFloorPlanLayout(@Path("planId") planId: String): ApiResponse<FloorPlanLayout>

    /**
     * Returns all tables as one list; the request sends no plan id or filter.
     */
    @GET("foh/tables")
    suspend fun getFohTables(): ApiResponse<List<DiningTable>>

    // FOH walk-in, booking status and table-assign endpoints
    @POST("foh/walk-in")
    suspend fun fohCreateWalkIn(@Body request: FohWalkInRequest): ApiResponse<BookingDto>

    /**
     * The foh/ booking routes use the placeholder bookingId and FohStatusRequest, while the pos/
     * booking status call below uses id and UpdateBookingStatusRequest.
     */
    @PATCH("foh/bookings/{bookingId}/status")
    suspend fun fohUpdateBookingStatus(
        @Path("bookingId") bookingId: String,
        @Body request: FohStatusRequest,
    ): ApiResponse<BookingDto>

    /**
     * Seating a booking at a table returns the updated BookingDto.
     */
    @PATCH("foh/bookings/{bookingId}/table")
    suspend fun fohAssignTable(
        @Path("bookingId") bookingId: String,
        @Body request: FohAssignTableRequest,
    ): ApiResponse<BookingDto>

    // ── Bookings ────────────────────────────────────────────────────────────
    @GET("pos/bookings")
    suspend fun getBookings(
        @Query("date") date: String? = null,
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100,
    ): ApiResponse<BookingsResponse>

    /**
     * Single-booking fetch on the pos/ side, keyed by the id placeholder.
     */
    @GET("pos/bookings/{id}")
    suspend fun getBooking(@Path("id") bookingId: String): ApiResponse<BookingDto>

    /**
     * The pos/ counterpart of fohUpdateBookingStatus, with its own request type.
     */
    @PATCH("pos/bookings/{id}/status")
    suspend fun updateBookingStatus(
        @Path("id") bookingId: String,
        @Body request: UpdateBookingStatusRequest,
    ): ApiResponse<BookingDto>

    // ── Store status ────────────────────────────────────────────────────────
    @GET("pos/store/status")
    suspend fun getStoreStatus(): ApiResponse<StoreStatusDto>

    /**
     * Uses PUT and returns its own BusyResponse rather than a refreshed StoreStatusDto.
     */
    @PUT("pos/store/busy")
    suspend fun setBusy(@Body request: BusyRequest): ApiResponse<BusyResponse>

    /**
     * The request and response are AuthorizeActionRequest and AuthorizeActionResponse; no order or
     * booking id is in the path.
     */
    @POST("pos/authorize-action")
    suspend fun authorizeAction(
        @Body request: AuthorizeActionRequest,
    ): ApiResponse<AuthorizeActionResponse>

    /**
     * Returns the updated OrderDto after setting the courier dispatch time.
     */
    @PATCH("pos/orders/{id}/courier-dispatch-at")
    suspend fun updateCourierDispatchAt(
        @Path("id") orderId: String,
        @Body body: CourierDispatchAtRequest,
    ): ApiResponse<OrderDto>

    // Pause / resume menu items from the POS
    @POST("pos/menu/products/{pid}/pause")
    suspend fun pauseProduct(
        @Path("pid") productId: String,
        @Body request: PauseProductRequest,
    ): ApiResponse<MenuProductDto>

    /**
     * Resume calls carry no body, while their pause counterparts send a PauseProductRequest.
     */
    @POST("pos/menu/products/{pid}/resume")
    suspend fun resumeProduct(
        @Path("pid") productId: String,
    ): ApiResponse<MenuProductDto>

    /**
     * Variant pauses reuse PauseProductRequest, and both the pid and vid placeholders must be
     * supplied.
     */
    @POST("pos/menu/products/{pid}/variants/{vid}/pause")
    suspend fun pauseVariant(
        @Path("pid") productId: String,
        @Path("vid") variantId: String,
        @Body request: PauseProductRequest,
    ): ApiResponse<MenuVariantDto>

    /**
     * Returns the updated variant rather than its parent product.
     */
    @POST("pos/menu/products/{pid}/variants/{vid}/resume")
    suspend fun resumeVariant(
        @Path("pid") productId: String,
        @Path("vid") variantId: String,
    ): ApiResponse<MenuVariantDto>

    /**
     * Modifiers also reuse PauseProductRequest and are addressed by modifier id alone, with no
     * product in the path.
     */
    @POST("pos/menu/modifiers/{mid}/pause")
    suspend fun pauseModifier(
        @Path("mid") modifierId: String,
        @Body request: PauseProductRequest,
    ): ApiResponse<MenuModifierDto>

    /**
     * Returns the modifier as updated.
     */
    @POST("pos/menu/modifiers/{mid}/resume")
    suspend fun resumeModifier(
        @Path("mid") modifierId: String,
    ): ApiResponse<MenuModifierDto>

    // Bulk pause / resume of a size across a category
    @POST("pos/menu/categories/{cid}/pause-size")
    suspend fun pauseSizeInCategory(
        @Path("cid") categoryId: String,
        @Body request: PauseSizeRequest,
    ): ApiResponse<Unit>

    /**
     * Unlike the per-item resume calls, this bulk resume does send a body, ResumeSizeRequest, and
     * it answers with Unit.
     */
    @POST("pos/menu/categories/{cid}/resume-size")
    suspend fun resumeSizeInCategory(
        @Path("cid") categoryId: String,
        @Body request: ResumeSizeRequest,
    ): ApiResponse<Unit>

    // Menu categories
    @GET("pos/menu/categories")
    suspend fun getMenuCategories(): ApiResponse<List<MenuCategoryDto>>

    // Menu products
    @GET("pos/menu/products")
    suspend fun getMenuProducts(): ApiResponse<List<MenuProductDto>>

    // ── EOD report ───────────────────────────────────────────────────────────
    @GET("pos/reports/end-of-day")
    suspend fun getEodReport(
        @Query("date") date: String? = null,
    ): ApiResponse<EodReportDto>

    // ── Delivery zones ────────────────────────────────────────────────────────
    @GET("pos/delivery-zones")
    suspend fun getDeliveryZones(): ApiResponse<List<DeliveryZoneDto>>

    /**
     * Updating a zone uses PUT and returns the saved DeliveryZoneDto.
     */
    @PUT("pos/delivery-zones/{id}")
    suspend fun updateDeliveryZone(
        @Path("id") zoneId: String,
        @Body request: UpdateDeliveryZoneRequest,
    ): ApiResponse<DeliveryZoneDto>

    // ── Shipday courier dispatch ──────────────────────────────────────────────
    @POST("pos/orders/{id}/dispatch-shipday")
    suspend fun dispatchShipday(
        @Path("id") orderId: String,
    ): ApiResponse<Unit>

    // ── Store info ────────────────────────────────────────────────────────────
    @GET("pos/store")
    suspend fun getStore(): ApiResponse<StoreDto>

    // ── Operating hours ────────────────────────────────────────────────────
    @GET("pos/hours")
    suspend fun getHours(): ApiResponse<List<OperatingHoursDto>>

    /**
     * Tenant details come as one TenantDto; the request sends no id.
     */
    @GET("pos/tenant")
    suspend fun getTenant(): ApiResponse<TenantDto>

    // ── Refunds ────────────────────────────────────────────────────────────
    @POST("pos/orders/{id}/refund")
    suspend fun refundOrder(
        @Path("id") orderId: String,
        @Body request: RefundRequest,
    ): ApiResponse<RefundDto>

    /**
     * The refund history comes back as one RefundHistoryDto, not a list.
     */
    @GET("pos/orders/{id}/refunds")
    suspend fun getRefunds(@Path("id") orderId: String): ApiResponse<RefundHistoryDto>

    // ── Courier quote ──────────────────────────────────────────────────────
    @POST("pos/orders/{id}/courier-quote")
    suspend fun courierQuote(@Path("id") orderId: String): ApiResponse<CourierQuoteDto>

    // ── Sandbox card ───────────────────────────────────────────────────────
    @GET("pos/courier-billing/sandbox-card")
    suspend fun getSandboxCard(): ApiResponse<SandboxCardDto>

    /**
     * Shares its path with getSandboxCard and differs only by method; it replies with
     * SandboxCardSetDto, not SandboxCardDto.
     */
    @POST("pos/courier-billing/sandbox-card")
    suspend fun setSandboxCard(@Body request: SandboxCardRequest): ApiResponse<SandboxCardSetDto>

    // ── Courier escalation ─────────────────────────────────────────────────
    @POST("pos/orders/{id}/escalate-courier")
    suspend fun escalateCourier(
        @Path("id") orderId: String,
        @Body request: EscalateCourierRequest,
    ): ApiResponse<EscalateCourierDto>

    /**
     * The ephemeral key is created from the request body alone, and the DTO comes back inside the
     * ApiResponse wrapper.
     */
    @POST("pos/stripe/ephemeral-key")
    suspend fun createStripeEphemeralKey(
        @Body request: EphemeralKeyRequest,
    ): ApiResponse<EphemeralKeyDto>

    // ── Settings ───────────────────────────────────────────────────────────
    @GET("pos/settings")
    suspend fun getSettings(): ApiResponse<StoreSettingsDto>

    /**
     * Returns the full settings after the PATCH, so a caller can replace its cached copy.
     */
    @PATCH("pos/settings")
    suspend fun updateSettings(@Body request: UpdateSettingsRequest): ApiResponse<StoreSettingsDto>

    /**
     * updateStore and closeStore send a PATCH to the same pos/store route and differ only in the
     * body type serialised.
     */
    @PATCH("pos/store")
    suspend fun updateStore(@Body request: UpdateStoreRequest): ApiResponse<StoreDto>

    /**
     * Same route and method as updateStore; only CloseStoreRequest is sent.
     */
    @PATCH("pos/store")
    suspend fun closeStore(@Body request: CloseStoreRequest): ApiResponse<StoreDto>

    // ── Marketplace POS-side ──────────────────────────────────────────────
    @GET("pos/marketplace/orders")
    suspend fun getMarketplaceOrders(): ApiResponse<List<MarketplaceOrderDto>>

    /**
     * Every marketplace order action answers with MarketplaceOkResponse, whatever the action.
     */
    @POST("pos/marketplace/orders/{id}/accept")
    suspend fun acceptMarketplaceOrder(
        @Path("id") id: String,
        @Body request: MarketplaceAcceptRequest,
    ): ApiResponse<MarketplaceOkResponse>

    /**
     * Deny and cancel both send MarketplaceDenyRequest and differ only in the path's final
     * segment.
     */
    @POST("pos/marketplace/orders/{id}/deny")
    suspend fun denyMarketplaceOrder(
        @Path("id") id: String,
        @Body request: MarketplaceDenyRequest,
    ): ApiResponse<MarketplaceOkResponse>

    /**
     * Reuses MarketplaceDenyRequest rather than a cancel-specific type.
     */
    @POST("pos/marketplace/orders/{id}/cancel")
    suspend fun cancelMarketplaceOrder(
        @Path("id") id: String,
        @Body request: MarketplaceDenyRequest,
    ): ApiResponse<MarketplaceOkResponse>

    /**
     * Marking an order ready carries no body; only the id in the path identifies the order.
     */
    @POST("pos/marketplace/orders/{id}/ready")
    suspend fun markMarketplaceOrderReady(
        @Path("id") id: String,
    ): ApiResponse<MarketplaceOkResponse>

    /**
     * Sets an order's ready time through MarketplaceReadyTimeRequest and gets back only
     * MarketplaceOkResponse.
     */
    @POST("pos/marketplace/orders/{id}/ready-time")
    suspend fun updateMarketplaceReadyTime(
        @Path("id") id: String,
        @Body request: MarketplaceReadyTimeRequest,
    ): ApiResponse<MarketplaceOkResponse>

    /**
     * The prep-time GET and POST share one path; the POST returns the stored
     * MarketplacePrepTimeDto.
     */
    @GET("pos/marketplace/store-prep-time")
    suspend fun getMarketplacePrepTime(): ApiResponse<MarketplacePrepTimeDto>

    @POST("pos/marketplace/store-prep-time")
    suspend fun setMarketplacePrepTime(
        @Body request: MarketplacePrepTimeRequest,
    ): ApiResponse<MarketplacePrepTimeDto>

    /**
     * The store-status pair follows the same pattern: GET reads, and POST writes and returns the
     * resulting status.
     */
    @GET("pos/marketplace/store-status")
    suspend fun getMarketplaceStoreStatus(): ApiResponse<MarketplaceStoreStatusDto>

    /**
     * Returns the status as stored after the write.
     */
    @POST("pos/marketplace/store-status")
    suspend fun setMarketplaceStoreStatus(
        @Body request: MarketplaceStoreStatusRequest,
    ): ApiResponse<MarketplaceStoreStatusDto>

}
