/*
 * Stand-in for the shipping portal that the app talks to (the real one cannot be had here): a small
 * HTTP server on 127.0.0.1 that keeps users, sessions, shipments, tracking records, payments,
 * notifications and device tokens in memory, loads them from seed.json beside this file, and
 * computes every answer from that state. Paths and fields: shared/portal-api.md.
 */
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Portal(seed: File = File("stubs/portal/seed.json")) {
    class Failure(val status: Int, message: String) : Exception(message)

    val users = mutableMapOf<String, JSONObject>()
    val sessions = mutableMapOf<String, String>()
    val shipments = mutableListOf<JSONObject>()
    val tracking = mutableListOf<JSONObject>()
    val payments = mutableListOf<JSONObject>()
    val notifications = mutableListOf<JSONObject>()
    val tokens = mutableMapOf<String, String>()
    private var server: HttpServer? = null

    init {
        val data = JSONObject(seed.readText())
        data.getJSONArray("users").objects().forEach { users[it.getString("username")] = it }
        listOf("shipments" to shipments, "tracking" to tracking, "payments" to payments, "notifications" to notifications)
            .forEach { (key, list) -> list += data.getJSONArray(key).objects() }
    }

    /** Starts serving on a free port (or the given one) and returns the base URL the app uses. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/api") { exchange -> synchronized(this) { handle(exchange) } }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/api"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("safari_cargo_session=") }?.substringAfter("=")
        var status = 200
        val answer = JSONObject().put("success", true)
        try {
            val route = "${exchange.requestMethod} $path"
            if (route == "POST /login") {
                val user = login(body)
                val session = UUID.randomUUID().toString()
                sessions[session] = user.getString("username")
                exchange.responseHeaders.add("Set-Cookie", "safari_cargo_session=$session; Path=/; HttpOnly")
                answer.put("data", JSONObject().put("user", profile(user)))
            } else {
                val user = sessions[token]?.let { users[it] } ?: throw Failure(401, "Unauthenticated")
                answer.put("data", serve(route, user, token!!, query, body, answer))
            }
        } catch (e: Failure) {
            status = e.status
            answer.put("success", false).put("message", e.message)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun serve(route: String, user: JSONObject, token: String, query: Map<String, String>, body: JSONObject, answer: JSONObject): Any? {
        val username = user.getString("username")
        return when (route) {
            "POST /logout" -> sessions.remove(token).let { null }
            "GET /me" -> profile(user)
            "GET /notifications" -> JSONArray(
                notifications.filter { it.optString("to").let { to -> to.isEmpty() || to == username } }
                    .sortedByDescending { it.getString("created_at") }
                    .map { JSONObject().put("id", it.getInt("id")).put("title", it.getString("title")).put("message", it.getString("message")).put("created_at", it.getString("created_at")) }
            )
            "POST /notifications/register" -> body.optString("token").ifBlank { throw Failure(422, "Token is required") }
                .let { tokens[it] = username; null }
            "POST /notifications/unregister-device" -> tokens.remove(body.optString("token"))
                ?.let { null } ?: throw Failure(404, "Device token not found")
            "GET /dashboard/stats" -> JSONObject()
                .put("total_shipments", shipments.size)
                .put("active_shipments", shipments.count { it.getString("status") !in listOf(DELIVERED, "Cancelled") })
                .put("delivered_shipments", shipments.count { it.getString("status") == DELIVERED })
                .put("total_tracking", tracking.size)
            "GET /shipments" -> JSONArray(shipments.sortedByDescending { it.getInt("id") })
            "POST /shipments" -> createShipment(body)
            "GET /scan/lookup" -> lookup(query["code"].orEmpty()).let { (shipment, byBox) ->
                JSONObject().put("shipment_no", shipment.getString("shipment_no")).put("tracking_no", shipment.getString("tracking_no"))
                    .put("receiver_name", shipment.getString("receiver_name")).put("origin", shipment.getString("origin"))
                    .put("destination", shipment.getString("destination")).put("status", shipment.getString("status"))
                    .put("balance_due", money(balance(shipment))).put("canUpdate", byBox || shipment.getInt("boxes") <= 1)
            }
            "POST /scan/update" -> updateStatus(user, body, answer)
            "GET /payments/shipments" -> paymentRows(query)
            "GET /payments/summary" -> shipments.let { all ->
                JSONObject().put("total_amount", money(all.sumOf { it.getDouble("amount") }))
                    .put("paid_amount", money(all.sumOf { paid(it) }))
                    .put("due_amount", money(all.sumOf { balance(it).coerceAtLeast(0.0) }))
                    .put("partial_amount", money(all.filter { paid(it) > 0 && balance(it) > EPSILON }.sumOf { balance(it) }))
            }
            "GET /payments/history" -> shipments.firstOrNull { it.getInt("id").toString() == query["shipment_id"] }
                ?.let { shipment -> JSONArray(payments.filter { it.getInt("shipment_id") == shipment.getInt("id") }.sortedByDescending { it.getInt("id") }) }
                ?: throw Failure(404, "Shipment not found")
            "POST /payments" -> recordPayment(body, answer)
            else -> throw Failure(404, "Not found: $route")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw Failure(422, "Username na password vinahitajika")
        return users[username]?.takeIf { it.getString("password") == password }
            ?: throw Failure(401, "Username au password si sahihi")
    }

    private fun profile(user: JSONObject) = JSONObject().apply {
        listOf("username", "name", "email", "role", "branch").forEach { put(it, user.optString(it)) }
        put("can_update_status", user.optBoolean("can_update_status"))
    }

    private fun createShipment(body: JSONObject): JSONObject {
        val fields = listOf("customer_name", "receiver_name", "receiver_phone", "origin", "destination")
        fields.firstOrNull { body.optString(it).isBlank() }?.let {
            throw Failure(422, "The ${it.replace('_', ' ')} field is required.")
        }
        val mode = body.optString("mode")
        if (mode !in listOf("air", "sea")) throw Failure(422, "Mode must be air or sea.")
        val amount = body.optDouble("amount", 0.0)
        if (amount.isNaN() || amount <= 0) throw Failure(422, "The amount must be greater than zero.")
        val extras = body.optJSONArray("extras") ?: JSONArray()
        val id = (shipments.maxOfOrNull { it.getInt("id") } ?: 0) + 1
        val shipment = JSONObject().put("id", id).put("shipment_no", "SC-${1000 + id}").put("tracking_no", "TRK${1000 + id}")
            .put("mode", mode).put("status", "Pending").put("amount", amount).put("extras", extras)
            .put("boxes", extras.objects().sumOf { it.optInt("qty", 0) }.coerceAtLeast(1)).put("created_at", now())
        fields.forEach { shipment.put(it, body.getString(it).trim()) }
        shipments += shipment
        return shipment
    }

    /** The shipment a code names, and whether the code was one box's (`<tracking_no>-<n>`). */
    private fun lookup(code: String): Pair<JSONObject, Boolean> {
        shipments.firstOrNull { code.equals(it.getString("shipment_no"), true) || code.equals(it.getString("tracking_no"), true) }
            ?.let { return it to false }
        val box = code.substringAfterLast("-", "").toIntOrNull()
        return shipments.firstOrNull {
            box != null && code.substringBeforeLast("-").equals(it.getString("tracking_no"), true) && box in 1..it.getInt("boxes")
        }?.let { it to true } ?: throw Failure(404, "Code haijapatikana")
    }

    private fun updateStatus(user: JSONObject, body: JSONObject, answer: JSONObject): Any? {
        if (!user.optBoolean("can_update_status")) throw Failure(403, "Huna ruhusa ya kubadilisha status.")
        val (shipment, byBox) = lookup(body.optString("barcode").trim())
        val action = body.optString("scan_action")
        if (action !in SCANNER_STATUSES) throw Failure(422, "Status '$action' haikubaliki.")
        val location = body.optString("location").trim()
        if (location.isEmpty() || location != user.optString("branch")) throw Failure(422, "Location si branch yako.")
        if (!byBox && shipment.getInt("boxes") > 1) throw Failure(422, "Shipment hii ina boxes nyingi. Scan box moja moja.")
        shipment.put("status", action)
        tracking += JSONObject().put("shipment_id", shipment.getInt("id")).put("status", action).put("location", location).put("created_at", now())
        answer.put("message", "Status updated to $action")
        return null
    }

    private fun paymentRows(query: Map<String, String>): JSONArray {
        val q = query["q"].orEmpty().trim()
        val rows = shipments.filter { s ->
            when (query["mode"] ?: "all") {
                "delivered" -> s.getString("status") == DELIVERED
                "pending" -> s.getString("status") != DELIVERED
                "financial" -> paid(s) > 0
                else -> true
            }
        }.filter { s ->
            when (query["status"] ?: "all") {
                "Unpaid" -> paid(s) <= 0
                "Partial Paid" -> paid(s) > 0 && balance(s) > EPSILON
                "Paid" -> balance(s) <= EPSILON
                else -> true
            }
        }.filter { s -> q.isEmpty() || listOf("shipment_no", "tracking_no", "customer_name").any { s.getString(it).contains(q, true) } }
        return JSONArray(rows.sortedByDescending { it.getInt("id") }.map {
            JSONObject().put("id", it.getInt("id")).put("shipment_no", it.getString("shipment_no")).put("customer_name", it.getString("customer_name"))
                .put("amount", money(it.getDouble("amount"))).put("paid", money(paid(it))).put("paid_amount", money(paid(it))).put("balance", money(balance(it)))
        })
    }

    private fun recordPayment(body: JSONObject, answer: JSONObject): JSONObject {
        val shipment = shipments.firstOrNull { body.has("shipment_id") && it.getInt("id") == body.optInt("shipment_id", -1) }
            ?: throw Failure(422, "Chagua shipment kwanza.")
        val amount = body.optDouble("amount", 0.0)
        if (amount.isNaN() || amount <= 0) throw Failure(422, "Amount lazima iwe zaidi ya sifuri.")
        if (amount > balance(shipment) + EPSILON) throw Failure(422, "Amount inazidi balance ya OMR %.3f.".format(java.util.Locale.US, balance(shipment)))
        val id = (payments.maxOfOrNull { it.getInt("id") } ?: 0) + 1
        val payment = JSONObject().put("id", id).put("shipment_id", shipment.getInt("id")).put("payment_ref", "PAY-%05d".format(id))
            .put("amount", money(amount)).put("payment_method", body.optString("payment_method")).put("paid_by", body.optString("paid_by"))
            .put("remarks", body.optString("remarks")).put("payment_date", now())
        payments += payment
        answer.put("message", "Payment recorded")
        return payment
    }

    private fun paid(shipment: JSONObject) = payments.filter { it.getInt("shipment_id") == shipment.getInt("id") }.sumOf { it.getDouble("amount") }
    private fun balance(shipment: JSONObject) = money(shipment.getDouble("amount") - paid(shipment))
    private fun money(value: Double) = Math.round(value * 1000) / 1000.0
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    companion object {
        const val DELIVERED = "Delivered to Customer"
        const val EPSILON = 0.0005
        val SCANNER_STATUSES = listOf(
            "Collected", "Received at Warehouse", "Packed", "Loaded", "Departed", "In Transit", "Arrived at Destination",
            "Dispatched to Destination", "Received at Regional Branch", DELIVERED, "Pending", "Cancelled"
        )
    }
}
