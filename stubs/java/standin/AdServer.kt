// Stand-in for the ad back end (init/config, auction, geo, event tracking, metrics, win/loss): a
// loopback HTTP server serving what stubs/data/ads.json holds and keeping every request it is sent.
// start() points the SDK's init server at it (system property cloudx.initServerUrl); the config it
// answers points every other endpoint at it too.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object AdServer {

    /** One request the server was sent, with the status it answered. */
    data class Received(val path: String, val body: String, val status: Int)

    private var server: HttpServer? = null
    private var port = 0
    private val failures = ConcurrentHashMap<String, Int>()
    private val received = CopyOnWriteArrayList<Received>()
    private lateinit var data: JSONObject

    private val baseUrl get() = "http://127.0.0.1:$port"

    /** Starts the server (once; again on the same port after [stop]) and returns its base URL. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        if (server != null) return baseUrl
        data = JSONObject(File(System.getProperty("adserver.data") ?: "stubs/data/ads.json").readText())
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "AdServer").apply { isDaemon = true } }
            start()
        }
        port = server!!.address.port
        System.setProperty("cloudx.initServerUrl", "$baseUrl/sdk")
        return baseUrl
    }

    /** Stops answering: the SDK then finds its server down. */
    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Answers [status] to every request to [path] from now on; 0 answers normally again. */
    @JvmStatic
    fun failWith(path: String, status: Int) {
        if (status == 0) failures.remove(path) else failures[path] = status
    }

    /** Bodies of the requests to [path] that were answered with a 2xx status. */
    @JvmStatic
    fun received(path: String): List<String> = received.filter { it.path == path && it.status in 200..299 }.map { it.body }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val appKey = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, answer) = failures[path]?.let { it to null } ?: when (path) {
            "/sdk" -> config(appKey, exchange)
            "/bid" -> if (appKey != null && data.getJSONObject("apps").has(appKey)) bid(JSONObject(body)) else 401 to null
            "/geo" -> {
                data.getJSONObject("geo").let { geo -> geo.keys().forEach { exchange.responseHeaders.add(it, geo.getString(it)) } }
                200 to null
            }
            "/events", "/metrics", "/winloss" -> 200 to null
            else -> 404 to null
        }
        received.add(Received(path, body, status))
        val bytes = answer?.toString()?.toByteArray()
        if (bytes == null) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun config(appKey: String?, exchange: HttpExchange): Pair<Int, JSONObject?> {
        val app = appKey?.let { data.getJSONObject("apps").optJSONObject(it) } ?: return 401 to null
        app.optString("status").takeIf { it.isNotEmpty() }?.let { status ->
            exchange.responseHeaders.add("X-CloudX-Status", status)
            return 204 to null
        }
        val config = JSONObject(data.getJSONObject("config").toString())
            .put("accountId", app.getString("accountId"))
            .put("appId", app.getString("appId"))
            .put("sessionId", UUID.randomUUID().toString())
            .put("auctionEndpointUrl", "$baseUrl/bid")
            .put("geoEndpointUrl", "$baseUrl/geo")
            .put("trackingEndpointUrl", "$baseUrl/events")
            .put("metricsEndpointUrl", "$baseUrl/metrics")
            .put("winLossEndpointUrl", "$baseUrl/winloss")
        return 200 to config
    }

    /** The auction for the request's ad unit (imp[0].tagid): its bids, best price first; none is no fill. */
    private fun bid(request: JSONObject): Pair<Int, JSONObject?> {
        val adUnitId = request.getJSONArray("imp").getJSONObject(0).getString("tagid")
        val offers = data.getJSONObject("bids").optJSONArray(adUnitId) ?: JSONArray()
        if (offers.length() == 0) return 204 to null
        val ranked = (0 until offers.length()).map { offers.getJSONObject(it) }.sortedByDescending { it.getDouble("price") }
        val seatbid = JSONArray()
        ranked.forEachIndexed { i, offer ->
            val bid = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("impid", "1")
                .put("price", offer.getDouble("price"))
                .put("adm", offer.getString("adm"))
                .put("ext", JSONObject().put("cloudx", JSONObject().put("rank", i + 1).put("adapter_extras", offer.optJSONObject("adapterExtras") ?: JSONObject())))
            seatbid.put(JSONObject().put("seat", offer.getString("network")).put("bid", JSONArray().put(bid)))
        }
        return 200 to JSONObject().put("id", request.optString("id", UUID.randomUUID().toString())).put("seatbid", seatbid)
    }
}
