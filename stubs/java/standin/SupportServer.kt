// Stand-in for the solution loader's back end (not to be had here): discovery, handshake, status
// commands, notifications, telemetry and ping on 127.0.0.1. It answers each endpoint with what
// stubs/data/support.json holds for it (${base} becomes its own address), keeps every request it is
// sent in `received`, and points the SDK's discovery setting at itself.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

object SupportServer {
    /** Each request as "METHOD /path body". */
    @JvmField
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Endpoint name (discovery, handshake, status, notifications, telemetry, ping) to the body it answers. */
    lateinit var data: JsonObject

    private var server: HttpServer? = null
    private var base = ""

    @JvmStatic
    fun start() {
        server?.stop(0)
        data = JsonParser.parseString(File("stubs/data/support.json").readText()).asJsonObject
        received.clear()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
        server = http
        base = "http://127.0.0.1:${http.address.port}"
        System.setProperty("solutionloader.discovery.url", "$base/api/discovery")
    }

    /** /api/discovery/{domain}/{hashKey}, /api/v1/{endpoint}[/{deviceId}] */
    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val line = "${exchange.requestMethod} $path $body".trim()
        received.add(line)
        println("support-server $line")
        val endpoint = path.split("/").getOrNull(if (path.startsWith("/api/discovery/")) 2 else 3)
        val answer = endpoint?.let { data.get(it) }?.toString()?.replace("\${base}", base)
        val bytes = (answer ?: "{}").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
