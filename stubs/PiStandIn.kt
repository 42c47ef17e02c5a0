// Stand-in for the robot: the Raspberry Pi on the LAN that consciousness/Pusher.push POSTs the
// signed consciousness bundle to (http://HOST:8080/consciousness). Plain HTTP on 127.0.0.1:8080;
// the user types 127.0.0.1 as the Pi host. It keeps the last bundle it accepted so a run can check it.
package com.dorribex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonNull

object PiStandIn {
    /** Raw text of the last bundle accepted by POST /consciousness; null until one arrives. */
    @Volatile
    var lastBundle: String? = null

    private var server: HttpServer? = null

    /** Starts the server once per JVM. */
    @Synchronized
    fun start() {
        if (server != null) return
        val s = try {
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8080), 16)
        } catch (e: java.net.BindException) {
            throw IllegalStateException("Pi stand-in can't bind 127.0.0.1:8080 (port in use?)", e)
        }
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "pi-stand-in").apply { isDaemon = true } }
        WebApiStandIn.startAsDaemon(s)
        server = s
    }

    private fun handle(ex: HttpExchange) {
        try {
            val (status, reply) = when {
                ex.requestURI.path != "/consciousness" -> 404 to "no such endpoint: ${ex.requestURI.path}"
                ex.requestMethod != "POST" -> 405 to "POST a signed bundle to /consciousness"
                else -> accept(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            }
            val bytes = reply.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    /** Checks the bundle is a JSON object with a hash and a signature, keeps it, and acknowledges its hash. */
    private fun accept(body: String): Pair<Int, String> {
        val bundle = runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject
            ?: return 400 to "bundle is not a JSON object"
        fun field(key: String) = (bundle[key] as? JsonPrimitive)?.takeUnless { it is JsonNull || !it.isString }
            ?.content?.takeIf { it.isNotBlank() }
        val hash = field("hash") ?: return 400 to "bundle has no hash"
        field("signature") ?: return 400 to "bundle has no signature"
        lastBundle = body
        return 200 to "accepted ${hash.take(12)}"
    }
}
