// Stand-in for the HTTP servers the app calls (NetworkDataSource): the licence server that verifies
// subscriptions and products, and the Bing and Mapbox snap-to-roads APIs. It is not a copy of any of
// them: the licence stand-in answers every purchase as not active, and the snap stand-in answers with
// the points it was sent, in the response format of the API asked.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object StandInServer {

    // NetworkDataSource's default base URL points at this port.
    const val DEFAULT_PORT = 8765

    /**
     * Serves on this machine until the process ends; the port is the first argument, else
     * DEFAULT_PORT.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: DEFAULT_PORT)
        println("Stand-in server listening on http://localhost:${server.address.port}/")
    }

    /**
     * Starts serving on the loopback address and returns the server; port 0 takes a free port
     * (server.address.port tells which). stop(0) ends it.
     */
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/api/") { exchange -> handle(exchange, ::verifyPurchase) }
        server.createContext("/REST/v1/Routes/SnapToRoad") { exchange -> handle(exchange, ::snapBing) }
        server.createContext("/matching/v5/mapbox/") { exchange -> handle(exchange, ::snapMapbox) }
        server.start()
        return server
    }

    private class Answer(val status: Int, val body: JsonObject)

    private fun handle(exchange: HttpExchange, answer: (HttpExchange) -> Answer) {
        try {
            val result = try {
                answer(exchange)
            } catch (e: Exception) {
                Answer(400, JsonObject().apply { addProperty("error", e.toString()) })
            }
            val bytes = result.body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(result.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    /**
     * GET /api/subscription/{token} and GET /api/product/{productId}/{token}: always not active.
     */
    private fun verifyPurchase(exchange: HttpExchange): Answer {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val known = exchange.requestMethod == "GET" &&
            ((parts.size == 3 && parts[1] == "subscription") || (parts.size == 4 && parts[1] == "product"))
        if (!known) return Answer(404, JsonObject().apply { addProperty("error", "not found") })
        return Answer(200, JsonObject().apply {
            addProperty("orderId", "")
            addProperty("active", false)
        })
    }

    /**
     * POST /REST/v1/Routes/SnapToRoad with {"points":[{"latitude":..,"longitude":..}],...}: the
     * points come back as the snapped points of one resource.
     */
    private fun snapBing(exchange: HttpExchange): Answer {
        if (exchange.requestMethod != "POST") return Answer(405, JsonObject())
        val request = JsonParser.parseString(exchange.requestBody.reader(Charsets.UTF_8).readText()).asJsonObject
        val snappedPoints = JsonArray()
        request.getAsJsonArray("points").forEach { point ->
            val p = point.asJsonObject
            snappedPoints.add(JsonObject().apply {
                add("coordinate", JsonObject().apply {
                    addProperty("latitude", p.get("latitude").asDouble)
                    addProperty("longitude", p.get("longitude").asDouble)
                })
            })
        }
        val resource = JsonObject().apply { add("snappedPoints", snappedPoints) }
        val resourceSet = JsonObject().apply { add("resources", JsonArray().apply { add(resource) }) }
        return Answer(200, JsonObject().apply {
            add("resourceSets", JsonArray().apply { add(resourceSet) })
            addProperty("statusCode", 200)
        })
    }

    /**
     * GET /matching/v5/mapbox/{profile}/{lng,lat;lng,lat...}: the points come back as tracepoints.
     */
    private fun snapMapbox(exchange: HttpExchange): Answer {
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (exchange.requestMethod != "GET" || parts.size != 5) {
            return Answer(422, JsonObject().apply { addProperty("code", "InvalidInput") })
        }
        val tracepoints = JsonArray()
        parts[4].split(';').forEach { pair ->
            val (longitude, latitude) = pair.split(',').map { it.trim().toDouble() }
            tracepoints.add(JsonObject().apply {
                add("location", JsonArray().apply {
                    add(longitude)
                    add(latitude)
                })
            })
        }
        // The Mapbox Map Matching API also returns a matchings array and more fields per
        // tracepoint. This answer has only code and tracepoints, and each tracepoint holds only
        // its location.
        return Answer(200, JsonObject().apply {
            addProperty("code", "Ok")
            add("tracepoints", tracepoints)
        })
    }
}
