// Part of the API server stand-in (see ApiStandIn.kt): pairing, PINs, push records, feature flags,
// support reports, printers, receipt templates and the receipt renders.
package `is`.spatula.merchant.stubs.server

import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonObject

private fun StandInState.printer(id: String): JsonObject = printers[id] ?: notFound("Printer $id")

private fun StandInState.managerByPin(pin: String): JsonObject {
    val who = staffByPin(pin) ?: throw ApiFail(401, "INVALID_PIN", "Incorrect PIN")
    if (who.str("role") != "manager") throw ApiFail(403, "MANAGER_REQUIRED", "A manager PIN is required")
    return who
}

private fun StandInState.subscription(c: Call, kind: String, body: JsonObject?): Any? {
    val key = "${c.token}:$kind"
    if (body == null) pushSubscriptions.remove(key) else pushSubscriptions[key] = body.with("at" to nowIso())
    return null
}

internal fun deviceRoutes(s: StandInState): List<Route> = listOf(
    Route("POST", "pos/pair", null) { c ->
        val code = c.body.reqStr("pairingCode").trim()
        val codes = s.pairing.strs("codes") + listOfNotNull(s.pairing.str("demoCode"))
        if (code !in codes) invalid("That pairing code is not valid", "INVALID_CODE")
        val token = UUID.randomUUID().toString().replace("-", "")
        s.deviceTokens += token
        obj(
            "token" to token, "deviceId" to s.nextId("dev"), "deviceName" to (s.pairing.str("deviceName") ?: "Counter tablet"),
            "store" to obj("id" to s.store.str("id"), "name" to s.store.str("name"), "slug" to s.store.str("slug"),
                "tenantId" to s.store.str("tenantId"), "locale" to s.store.str("locale")),
            "branding" to s.pairing.obj("branding"),
        )
    },
    Route("POST", "pos/unpair", null) { c ->
        s.managerByPin(c.body.reqStr("pin"))
        s.deviceTokens -= c.token.orEmpty()
        null
    },
    Route("POST", "pos/verify-pin", null) { c ->
        val who = s.staffByPin(c.body.reqStr("pin")) ?: throw ApiFail(401, "INVALID_PIN", "Incorrect PIN")
        obj("staffId" to who.str("id"), "name" to who.str("name"), "role" to who.str("role"))
    },
    Route("POST", "pos/authorize-action", null) { c ->
        val action = c.body.reqStr("action")
        val who = s.staffByPin(c.body.reqStr("pin")) ?: throw ApiFail(401, "INVALID_PIN", "Incorrect PIN")
        if (who.str("role") != "manager") {
            obj("authorized" to false, "reason" to "A manager PIN is required", "staffId" to who.str("id"), "action" to action)
        } else {
            val token = "pvt_" + UUID.randomUUID().toString().replace("-", "")
            s.pinTokens[token] = obj("action" to action, "staffId" to who.str("id"),
                "expiresAt" to s.iso(s.now().plus(Duration.ofMinutes(5))))
            obj("authorized" to true, "staffId" to who.str("id"), "staffName" to who.str("name"), "staffRole" to who.str("role"),
                "action" to action, "pinVerificationToken" to token)
        }
    },
    Route("GET", "pos/feature-flags", null) { _ -> s.flags },
    Route("POST", "pos/fcm-subscribe", null) { c -> c.body.reqStr("fcmToken"); s.subscription(c, "fcm", c.body) },
    Route("POST", "pos/push-subscribe", null) { c -> c.body.reqStr("fcmToken"); s.subscription(c, "push", c.body) },
    Route("POST", "pos/fcm-unsubscribe", null) { c -> s.subscription(c, "fcm", null) },
    Route("POST", "pos/push-unsubscribe", null) { c -> s.subscription(c, "push", null) },
    Route("POST", "pos/support-report", null) { c ->
        c.body.reqStr("appVersion")
        val reference = "SUP-" + (100_000 + s.supportReports.size + 1)
        s.supportReports += c.body.with("reference" to reference, "receivedAt" to s.nowIso())
        obj("reference" to reference)
    },
    // Printers
    Route("GET", "pos/printers", null) { _ -> s.printers.values.toList() },
    Route("POST", "pos/printers", "orders") { c ->
        val b = c.body
        val type = b.str("connectionType") ?: "network"
        if (type == "network" && !b.has("ipAddress")) invalid("ipAddress is required for a network printer")
        val template = b.str("receiptTemplateId")
        val p = obj(
            "id" to s.nextId("prn"), "name" to b.reqStr("name"), "connectionType" to type, "ipAddress" to b.str("ipAddress"),
            "port" to (b.int("port") ?: if (type == "network") 9100 else null), "paperWidth" to (b.int("paperWidth") ?: 80),
            "isActive" to (b.bool("isActive") ?: true), "autoPrint" to false, "printCopies" to 1, "printReceipt" to true,
            "printKitchenTicket" to false, "receiptTemplateId" to template, "receiptTemplateIds" to listOfNotNull(template),
            "isDefault" to s.printers.isEmpty(), "createdAt" to s.nowIso(),
        )
        s.printers[p.str("id")!!] = p
        Created(p)
    },
    Route("PUT", "pos/printers/{id}", "orders") { c ->
        var p = s.printer(c.param("id"))
        val fields = listOf("name", "ipAddress", "port", "paperWidth", "receiptTemplateIds", "autoPrint", "printReceipt", "printKitchenTicket", "printCopies")
        p = p.merged(c.body.filterKeys { it in fields && c.body.has(it) })
        if (c.body.has("receiptTemplateIds")) p = p.with("receiptTemplateId" to p.strs("receiptTemplateIds").firstOrNull())
        if ((p.int("paperWidth") ?: 80) !in setOf(58, 80)) invalid("paperWidth must be 58 or 80")
        s.printers[c.param("id")] = p
        p
    },
    Route("DELETE", "pos/printers/{id}", "orders") { c ->
        s.printer(c.param("id"))
        s.printers.remove(c.param("id"))
        null
    },
    Route("POST", "pos/printers/{id}/report", null) { c ->
        val ok = c.body.reqBool("succeeded")
        s.printers[c.param("id")] = s.printer(c.param("id")).with("lastPrintOk" to ok, "lastPrintError" to c.body.str("error"), "lastPrintAt" to s.nowIso())
        s.printReports += c.body.with("printerId" to c.param("id"), "at" to s.nowIso())
        obj("reported" to true)
    },
    // Receipt templates
    Route("GET", "pos/receipt-template", null) { _ ->
        obj("config" to s.receipt.obj("config"), "enabled" to (s.receipt.bool("enabled") ?: true),
            "renderMode" to (s.receipt.str("renderMode") ?: "image"), "updatedAt" to s.receipt.str("updatedAt"))
    },
    Route("GET", "pos/receipt/template", null) { _ ->
        obj("config" to s.receipt.obj("design"), "renderMode" to (s.receipt.str("renderMode") ?: "image"),
            "updatedAt" to s.receipt.str("updatedAt"), "logoUrl" to s.store.str("logoUrl"),
            "store" to obj("name" to s.store.str("name"), "address" to s.store.str("address"), "phone" to s.store.str("phone"),
                "domain" to s.store.str("domain"), "currency" to s.store.str("currency"), "locale" to s.store.str("locale"),
                "country" to s.store.str("country"), "taxName" to s.taxLabel))
    },
    Route("GET", "pos/receipt-templates", null) { _ ->
        obj("enabled" to (s.receipt.bool("enabled") ?: true), "templates" to s.receipt.objs("templates").map {
            obj("id" to it.str("id"), "name" to it.str("name"), "renderMode" to (it.str("renderMode") ?: "image"), "updatedAt" to it.str("updatedAt"))
        })
    },
    Route("GET", "pos/printer-code", null) { _ -> obj("printerCode" to s.receipt.str("printerCode").orEmpty()) },
    Route("POST", "pos/printer-code/regenerate", null) { _ ->
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = "PRN-" + (1..4).map { alphabet.random() }.joinToString("")
        s.receipt = s.receipt.with("printerCode" to code)
        obj("printerCode" to code)
    },
) + renderRoutes(s)
