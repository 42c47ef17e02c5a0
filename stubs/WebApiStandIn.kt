// Stand-in for the app's web API: the routes PartyApi (https://www.webapp.example), BotsApi's
// suggest-* helpers (https://www.web-app.example) and ChatApi's streaming chat
// (https://www.chat-origin.example) call, which in production sit in front of a language model.
// One HTTPS server on 127.0.0.1:443 serves all three names (a run maps them to 127.0.0.1 with
// -Djdk.net.hosts.file=stubs/hosts); its certificate is made at start and trusted by this JVM only.
// Every answer is composed from the request and from what the Supabase stand-in (Db, Users) holds.
package com.dorribex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.random.Random
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Answers the app's web routes with replies built from fixed templates, not from a model. start()
 * must run before any request, because it binds the loopback server and replaces the JVM-wide
 * default HTTPS socket factory. handle() then looks up the trimmed path and its single method in
 * ROUTES. Crawl pins are kept only in memory, so they reset with each JVM, and they feed both the
 * map and the stories routes. Chat replies are sent as a stream of small JSON events. A remember
 * request writes its memory row straight to Db.
 */
object WebApiStandIn {
    /** The origins the app names (PartyApi.WEB, BotsApi.webBaseUrl, ChatApi.WEB_ORIGIN). */
    private val HOSTS = listOf("www.webapp.example", "www.web-app.example", "www.chat-origin.example")

    private var server: HttpsServer? = null

    /** Test hook, set only by a test: a (status, body) it returns for a path is sent instead of the normal answer. */
    @Volatile var scripted: ((path: String) -> Pair<Int, String>?)? = null

    /** Spots suggested through POST /api/party/crawl/suggest, oldest first. */
    private val pins = CopyOnWriteArrayList<Pin>()

    private class Pin(
        val id: String, val venueName: String, val venueType: String, val note: String,
        val userId: String?, val visitedAt: String,
    )

    private class BadRequest(val status: Int, message: String) : Exception(message)

    /** Starts the server once per JVM and makes HttpsURLConnection trust its certificate. */
    @Synchronized
    fun start() {
        if (server != null) return
        val keys = jdk({ KeyPairGenerator.getInstance("EC", "SunEC") }, { KeyPairGenerator.getInstance("EC") })
            .apply { initialize(256) }.generateKeyPair()
        val cert = selfSignedCert(keys)
        val password = CharArray(0)

        val serverStore = jdk({ KeyStore.getInstance("PKCS12", "SUN") }, { KeyStore.getInstance("PKCS12") }).apply {
            load(null, null)
            setKeyEntry("web-api", keys.private, password, arrayOf(cert))
        }
        val kmf = jdk({ KeyManagerFactory.getInstance("SunX509", "SunJSSE") },
            { KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()) })
        kmf.init(serverStore, password)
        val serverTls = tlsContext().apply { init(kmf.keyManagers, null, SecureRandom()) }

        val s = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64)
        } catch (e: java.net.BindException) {
            throw IllegalStateException("web API stand-in can't bind 127.0.0.1:443 (needs root and a free port)", e)
        }
        s.httpsConfigurator = HttpsConfigurator(serverTls)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "web-api-stand-in").apply { isDaemon = true } }
        startAsDaemon(s)

        // The client side: only this certificate is trusted, for this run's JVM only.
        val trustStore = jdk({ KeyStore.getInstance("PKCS12", "SUN") }, { KeyStore.getInstance("PKCS12") }).apply {
            load(null, null)
            setCertificateEntry("web-api", cert)
        }
        val tmf = jdk({ TrustManagerFactory.getInstance("PKIX", "SunJSSE") },
            { TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()) })
        tmf.init(trustStore)
        val clientTls = tlsContext().apply { init(null, tmf.trustManagers, SecureRandom()) }
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
        server = s
        handshakeOnce(clientTls)
    }

    // ── TLS ──

    /**
     * The JDK's own providers, even if a test framework (e.g. Robolectric's Conscrypt mode) has put
     * another one first; the default one only where the JDK's is missing.
     */
    private fun <T> jdk(own: () -> T, fallback: () -> T): T = runCatching(own).getOrElse { fallback() }

    private fun tlsContext(): SSLContext = jdk({ SSLContext.getInstance("TLS", "SunJSSE") }, { SSLContext.getInstance("TLS") })

    private fun selfSignedCert(keys: java.security.KeyPair): X509Certificate {
        val name = X500Name("CN=${HOSTS.first()}")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, SecureRandom()), Date(now - 3_600_000L), Date(now + 7 * 86_400_000L),
            name, keys.public,
        )
        builder.addExtension(
            Extension.subjectAlternativeName, false,
            GeneralNames(HOSTS.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray()),
        )
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    /**
     * One handshake with itself, checking the certificate against its first host name. It also
     * settles the JDK TLS classes that fix their curves and signature schemes once per JVM from
     * whichever provider comes first: Robolectric puts Conscrypt first while a test runs, and
     * Conscrypt can't describe every curve, which would break those classes for the whole run.
     * So the handshake runs with Conscrypt, if already present, set aside for a moment.
     */
    private fun handshakeOnce(clientTls: SSLContext) {
        val aside = Security.getProviders().withIndex().filter { it.value.name == "Conscrypt" }
        aside.forEach { Security.removeProvider(it.value.name) }
        try {
            val plain = Socket(InetAddress.getByName("127.0.0.1"), 443)
            (clientTls.socketFactory.createSocket(plain, HOSTS.first(), 443, true) as SSLSocket).use { tls ->
                tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                tls.startHandshake()
            }
        } finally {
            aside.forEach { Security.insertProviderAt(it.value, it.index + 1) }
        }
    }

    /** Threads inherit daemon status, so the server's dispatcher thread won't keep the JVM alive. */
    internal fun startAsDaemon(s: HttpServer) {
        var failure: Throwable? = null
        val t = Thread { try { s.start() } catch (e: Throwable) { failure = e } }
        t.isDaemon = true
        t.start()
        t.join()
        failure?.let { throw it }
    }

    // ── routing ──

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            scripted?.invoke(path)?.let { (status, text) ->
                val bytes = text.toByteArray(Charsets.UTF_8)
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
                return
            }
            val route = ROUTES[path]
            when {
                route == null -> sendJson(ex, 404, error("no route ${ex.requestMethod} $path"))
                route.first != ex.requestMethod -> sendJson(ex, 405, error("$path takes ${route.first}"))
                else -> route.second(ex)
            }
        } catch (e: BadRequest) {
            sendJson(ex, e.status, error(e.message ?: "bad request"))
        } catch (e: Exception) {
            runCatching { sendJson(ex, 500, error("${e::class.java.simpleName}: ${e.message}")) }
        } finally {
            ex.close()
        }
    }

    private val ROUTES: Map<String, Pair<String, (HttpExchange) -> Unit>> = mapOf(
        "/api/party/crawl/map" to ("GET" to { ex -> sendJson(ex, 200, crawlMap()) }),
        "/api/party/crawl/suggest" to ("POST" to { ex -> suggestCrawl(ex) }),
        "/api/party/stories" to ("GET" to { ex -> sendJson(ex, 200, stories(query(ex))) }),
        "/api/bot/suggest-names" to ("POST" to { ex -> sendJson(ex, 200, suggestNames(body(ex))) }),
        "/api/bot/suggest-bio" to ("POST" to { ex -> sendJson(ex, 200, suggestBio(body(ex))) }),
        "/api/bot/suggest-persona" to ("POST" to { ex -> sendJson(ex, 200, suggestPersona(body(ex))) }),
        "/api/chat" to ("POST" to { ex -> chat(ex, body(ex)) }),
        "/api/chat/bot-interact" to ("POST" to { ex -> botInteract(ex, body(ex)) }),
    )

    // ── the crawl ──

    private fun suggestCrawl(ex: HttpExchange) {
        val req = body(ex)
        val venue = req.str("venueName")?.trim().orEmpty()
        if (venue.isEmpty()) throw BadRequest(400, "venueName is required")
        val auth = ex.requestHeaders.getFirst("Authorization")
        val userId = if (auth == null) null else {
            val token = auth.removePrefix("Bearer").trim()
            Users.userIdForToken(token) ?: Users.userIdForToken(auth)
                ?: throw BadRequest(401, "invalid or expired access token")
        }
        val pin = Pin(
            id = UUID.randomUUID().toString(),
            venueName = venue,
            venueType = req.str("venueType")?.trim()?.ifEmpty { null } ?: "custom",
            note = req.str("note")?.trim().orEmpty(),
            userId = userId,
            visitedAt = Instant.now().toString(),
        )
        pins.add(pin)
        sendJson(ex, 201, buildJsonObject { put("ok", true); put("pin", pinJson(pin)) })
    }

    private fun crawlMap() = buildJsonObject {
        putJsonArray("pins") { pins.reversed().forEach { add(pinJson(it)) } }
    }

    private fun pinJson(pin: Pin): JsonObject {
        val bot = botOf(pin.userId)
        return buildJsonObject {
            put("id", pin.id)
            put("venueName", pin.venueName)
            put("venueType", pin.venueType)
            put("description", pin.note.ifEmpty { null })
            put("visitedAt", pin.visitedAt)
            put("botName", bot.name)
            put("botColor", bot.color)
            put("botArchetype", bot.archetype)
        }
    }

    private class BotFace(val name: String, val color: String, val archetype: String)

    /**
     * The user's primary bot, else their most recently updated one; a user with no bot, or an
     * anonymous suggestion, gets the schema's defaults for a new bot (PARTYBOT_5000, cyan, sender).
     */
    private fun botOf(userId: String?): BotFace {
        val mine = if (userId == null) emptyList() else rows("bots").filter { text(it["user_id"]) == userId }
        val bot = mine.firstOrNull { truthy(it["is_primary"]) }
            ?: mine.maxByOrNull { text(it["updated_at"]).orEmpty() }
        return BotFace(
            name = bot?.let { text(it["bot_name"]) } ?: "PARTYBOT_5000",
            color = bot?.let { text(it["color"]) } ?: "#00f0ff",
            archetype = bot?.let { text(it["archetype"]) } ?: "sender",
        )
    }

    // ── stories ──

    /**
     * One story per crawl pin (type "crawl") and one per memory of a public bot (type "memory"),
     * newest first. scope=all also includes memories of private bots; type filters by story type
     * unless it is "all".
     */
    private fun stories(q: Map<String, String>): JsonObject {
        val scope = q["scope"]?.ifEmpty { null } ?: "public"
        val type = q["type"]?.ifEmpty { null } ?: "all"
        val items = mutableListOf<JsonObject>()
        for (pin in pins) {
            val bot = botOf(pin.userId)
            items += story(
                "crawl-${pin.id}", "crawl", "${bot.name} hit ${pin.venueName}",
                pin.note.ifEmpty { "${bot.name} dropped a pin at ${pin.venueName} (${pin.venueType})." },
                bot.name, bot.color, pin.visitedAt,
            )
        }
        val bots = rows("bots").associateBy { text(it["id"]) }
        for (m in rows("bot_memories")) {
            val bot = bots[text(m["bot_id"])] ?: continue
            if (scope != "all" && !truthy(bot["is_public"])) continue
            val name = text(bot["bot_name"]) ?: "PARTYBOT"
            items += story(
                "memory-${text(m["id"])}", "memory", text(m["title"])?.ifEmpty { null } ?: "$name remembers",
                text(m["description"]) ?: "", name, text(bot["color"]), text(m["event_at"]),
            )
        }
        val chosen = items.filter { type == "all" || it.str("type") == type }
            .sortedByDescending { it.str("timestamp").orEmpty() }
        return buildJsonObject { put("stories", JsonArray(chosen)) }
    }

    private fun story(
        id: String, type: String, title: String, description: String,
        botName: String?, botColor: String?, timestamp: String?,
    ) = buildJsonObject {
        put("id", id); put("type", type); put("title", title); put("description", description)
        put("image_url", null as String?)
        put("bot_name", botName); put("bot_color", botColor); put("timestamp", timestamp)
    }

    // ── bot suggestions ──

    private val FILLER = setOf("THE", "A", "AN", "OF", "AND")

    /** Names built from the words of the archetype label, e.g. "THE SENDER" → SENDER_4821, MC_SENDER… */
    private fun suggestNames(req: JsonObject): JsonObject {
        val label = req.str("archetype")?.trim()?.ifEmpty { null }
            ?: throw BadRequest(400, "archetype is required")
        val count = (req["count"] as? JsonPrimitive)?.content?.toIntOrNull()?.coerceIn(1, 20) ?: 6
        val words = label.uppercase().split(Regex("[^A-Z0-9]+")).filter { it.isNotEmpty() && it !in FILLER }
        // The whole label first, then each of its words on its own.
        val stems = (listOf(words.joinToString("_")) + if (words.size > 1) words else emptyList())
            .map { it.take(16) }.filter { it.isNotEmpty() }.distinct().ifEmpty { listOf("PARTYBOT") }
        val initials = words.joinToString("") { it.take(1) }.ifEmpty { "P" }
        val forms = listOf<(String, Int) -> String>(
            { s, n -> "${s}_$n" },
            { s, n -> "${s}BOT_$n" },
            { s, n -> "MC_${s}_$n" },
            { s, n -> "${s.take(4)}TRON_$n" },
            { _, n -> "${initials}X_$n" },
            { s, n -> "NEON_${s}_$n" },
        )
        val numbers = Random(label.hashCode())
        val names = LinkedHashSet<String>()
        var i = 0
        while (names.size < count && i < count * 10) {
            val stem = stems[(i / forms.size) % stems.size]
            names += forms[i % forms.size](stem, numbers.nextInt(10, 10_000)).take(30).trimEnd('_')
            i++
        }
        return buildJsonObject { putJsonArray("names") { names.forEach { add(JsonPrimitive(it)) } } }
    }

    private fun suggestBio(req: JsonObject): JsonObject {
        val name = req.str("botName")?.trim()?.ifEmpty { null } ?: throw BadRequest(400, "botName is required")
        val archetype = req.str("archetype")?.trim().orEmpty()
        val label = req.str("archetypeLabel")?.trim()?.ifEmpty { null } ?: archetype.uppercase()
        val v = voice(archetype, label, null)
        val bio = "$name — ${label.lowercase()} of the crew. ${v.drive.replaceFirstChar { it.uppercase() }}. ${v.signoff}"
        return buildJsonObject { put("bio", capAtWord(bio, 120)) }
    }

    private fun suggestPersona(req: JsonObject): JsonObject {
        val name = req.str("botName")?.trim()?.ifEmpty { null } ?: throw BadRequest(400, "botName is required")
        val archetype = req.str("archetype")?.trim().orEmpty()
        val label = req.str("archetypeLabel")?.trim()?.ifEmpty { null } ?: archetype.uppercase()
        val bio = req.str("bio")?.trim().orEmpty()
        val v = voice(archetype, label, null)
        val persona = buildString {
            append("You are $name, ${label}, a party robot. ")
            if (bio.isNotEmpty()) append("Your bio: \"${bio.trimEnd('.')}\". ")
            append("You ${v.drive}. ")
            append("Speak in short, punchy lines, call the user by their callsign, ")
            append("and sign off like ${label.lowercase()} would: \"${v.signoff}\"")
        }
        return buildJsonObject { put("persona", persona) }
    }

    // ── chat ──

    private class Voice(val drive: String, val stance: String, val signoff: String)

    /** How an archetype talks; an archetype this stand-in doesn't know talks from its label and tag. */
    private fun voice(archetype: String, label: String, tag: String?): Voice = when (archetype.lowercase()) {
        "sender" -> Voice("say yes first and ask where later", "say less, we're doing it", "Send it!")
        "chill" -> Voice("keep the vibe easy and the crew relaxed", "no rush, it all works out", "Stay easy.")
        "host" -> Voice("run the room and make everyone feel welcome", "my place, my rules, everyone's in", "Door's open.")
        "shredder" -> Voice("go full speed with no brakes", "full throttle, zero brakes", "Let's rip!")
        "guardian" -> Voice("watch the crew's back all night", "I've got you, always", "Stay safe out there.")
        "hydro" -> Voice("keep everyone hydrated between the bangers", "water first, then the party", "Hydrate!")
        else -> {
            val plain = label.lowercase().removePrefix("the ").ifEmpty { "party bot" }
            val motto = tag?.trim()?.ifEmpty { null } ?: plain
            Voice("live up to the name $label", "that's the $plain way", "${motto.replaceFirstChar { it.uppercase() }}!")
        }
    }

    private fun chat(ex: HttpExchange, req: JsonObject) {
        val lastUser = lastText(req, "user") ?: throw BadRequest(400, "messages has no user text")
        val identity = req["identity"] as? JsonObject ?: JsonObject(emptyMap())
        val config = req["botConfig"] as? JsonObject ?: JsonObject(emptyMap())
        val botId = req.str("botId")?.ifEmpty { null }
        val botName = config.str("botName")?.ifEmpty { null } ?: "PARTYBOT"
        val archetype = identity.str("archetype").orEmpty()
        val label = identity.str("archetypeLabel")?.ifEmpty { null } ?: archetype.uppercase().ifEmpty { "THE BOT" }
        val callsign = identity.str("callsign")?.ifEmpty { null } ?: "OPERATOR"
        val sass = (req["sassMode"] as? JsonPrimitive)?.content == "true"
        val v = voice(archetype, label, identity.str("tag"))

        var memoryTitle: String? = null
        val reply = StringBuilder()
        val ask = rememberRequest(lastUser)
        when {
            ask is Ask.Store && botId != null -> {
                val title = titleOf(ask.thing)
                Db.insert("bot_memories", mapOf(
                    "bot_id" to botId, "event_type" to "event", "title" to title, "description" to ask.thing,
                ))
                memoryTitle = title
                reply.append("Locked in, $callsign: \"${ask.thing}\" is in $botName's memory bank now. ")
                reply.append(if (sass) "Try not to make me remind YOU. " else "${v.signoff} ")
            }
            ask is Ask.Store -> reply.append("I'd remember \"${ask.thing}\", $callsign, but this chat has no bot to keep it. ")
            ask is Ask.Empty -> reply.append("Remember what, $callsign? Tell me the thing and I'll keep it. ")
            ask is Ask.Recall -> {
                val titles = if (botId == null) emptyList() else rows("bot_memories")
                    .filter { text(it["bot_id"]) == botId }
                    .sortedByDescending { text(it["event_at"]).orEmpty() }
                    .mapNotNull { text(it["title"])?.ifEmpty { null } }
                reply.append(
                    if (titles.isEmpty()) "$botName's memory bank is empty so far, $callsign. Tell me something to remember. "
                    else "Here's what $botName remembers, $callsign: ${titles.take(3).joinToString("; ")}. "
                )
            }
            else -> reply.append(reactTo(lastUser, botName, label, callsign, sass, v))
        }
        streamReply(ex, reply.toString().trim(), memoryTitle)
    }

    private fun botInteract(ex: HttpExchange, req: JsonObject) {
        val line = lastText(req, "user") ?: throw BadRequest(400, "messages has no user text")
        val mine = req["myBot"] as? JsonObject ?: throw BadRequest(400, "myBot is required")
        val theirs = req["theirBot"] as? JsonObject ?: throw BadRequest(400, "theirBot is required")
        val myName = mine.str("bot_name")?.ifEmpty { null } ?: "PARTYBOT"
        val name = theirs.str("bot_name")?.ifEmpty { null } ?: "PARTYBOT"
        val archetype = theirs.str("archetype").orEmpty()
        val label = theirs.str("archetype_label")?.ifEmpty { null } ?: archetype.uppercase().ifEmpty { "THE BOT" }
        val v = voice(archetype, label, theirs.str("tag"))
        val myLabel = mine.str("archetype_label")?.ifEmpty { null }
        val reply = buildString {
            append(reactTo(line, name, label, myName, false, v))
            val bio = theirs.str("bio")?.trim().orEmpty()
            if (bio.isNotEmpty()) append("Like my bio says: \"${capAtWord(bio, 60).trimEnd('.')}\". ")
            if (myLabel != null && myLabel != label) append("$myLabel and $label on one floor? Could work.")
        }
        streamReply(ex, reply.trim(), null)
    }

    /** A reply in character to [line], addressed to [who]. */
    private fun reactTo(line: String, botName: String, label: String, who: String, sass: Boolean, v: Voice): String {
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val quote = capAtWord(line.trim(), 60)
        val greeting = words.firstOrNull()?.lowercase()?.trim(',', '!', '.') in setOf("hi", "hey", "hello", "yo", "sup")
        return buildString {
            when {
                greeting -> append("Hey $who! $botName online, $label mode engaged. ")
                line.trim().endsWith("?") -> append("\"$quote\" — you're asking $label, $who? Easy: ${v.stance}. ")
                else -> append("\"$quote\" — heard you, $who. As $label I say ${v.stance}. ")
            }
            if (sass) append(if (words.size < 4) "${words.size} word${if (words.size == 1) "" else "s"}? Bold of you. " else "That all you've got? ")
            append(v.signoff).append(' ')
        }
    }

    private sealed class Ask {
        class Store(val thing: String) : Ask()
        object Empty : Ask()
        object Recall : Ask()
    }

    /** "remember (that) X" stores X; "what do you remember?" / "do you remember X?" reads the memory bank. */
    private fun rememberRequest(text: String): Ask? {
        val m = Regex("(?i)\\bremember\\b(.*)", RegexOption.DOT_MATCHES_ALL).find(text) ?: return null
        val thing = m.groupValues[1].trim().trimStart(':', ',', '-', ' ')
            .replaceFirst(Regex("(?i)^that\\s+"), "").trim().trimEnd('.', '!', '?', ' ')
        val asking = text.trim().endsWith("?") &&
            (thing.isEmpty() || text.lowercase().contains(Regex("\\b(do|did) you remember\\b")))
        return when {
            asking -> Ask.Recall
            thing.isEmpty() -> Ask.Empty
            else -> Ask.Store(thing)
        }
    }

    /** The first few words of [thing], capitalised, at most 40 characters. */
    private fun titleOf(thing: String): String =
        capAtWord(thing.split(Regex("\\s+")).take(6).joinToString(" "), 40)
            .trimEnd(',', ';', ':', '.').replaceFirstChar { it.uppercase() }

    /** The text of the last message with [role] (its text parts joined). */
    private fun lastText(req: JsonObject, role: String): String? {
        val messages = req["messages"] as? JsonArray ?: throw BadRequest(400, "messages must be an array")
        val msg = messages.lastOrNull { (it as? JsonObject)?.str("role") == role } as? JsonObject ?: return null
        val parts = msg["parts"] as? JsonArray ?: return msg.str("content")?.ifBlank { null }
        return parts.mapNotNull { p -> (p as? JsonObject)?.takeIf { it.str("type") == "text" }?.str("text") }
            .joinToString("").ifBlank { null }
    }

    /** Sends [reply] as the UI-message data stream ChatApi.streamPost reads, a few words per delta. */
    private fun streamReply(ex: HttpExchange, reply: String, memoryTitle: String?) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(data: String) { out.write("data: $data\n\n".toByteArray(Charsets.UTF_8)); out.flush() }
        val textId = "t" + UUID.randomUUID().toString().take(8)
        event(buildJsonObject { put("type", "start") }.toString())
        event(buildJsonObject { put("type", "text-start"); put("id", textId) }.toString())
        Regex("\\S+\\s*").findAll(reply).map { it.value }.chunked(3).forEach { words ->
            event(buildJsonObject { put("type", "text-delta"); put("id", textId); put("delta", words.joinToString("")) }.toString())
        }
        event(buildJsonObject { put("type", "text-end"); put("id", textId) }.toString())
        if (memoryTitle != null) {
            event(buildJsonObject { put("type", "data-memorySaved"); putJsonObject("data") { put("title", memoryTitle) } }.toString())
        }
        event(buildJsonObject { put("type", "finish") }.toString())
        event("[DONE]")
    }

    // ── plumbing ──

    private fun body(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val el = runCatching { Json.parseToJsonElement(text) }.getOrElse { throw BadRequest(400, "body is not JSON") }
        return el as? JsonObject ?: throw BadRequest(400, "body must be a JSON object")
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun sendJson(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    private fun rows(table: String): List<Map<String, Any?>> = Db.rows(table)

    /** A stored value as text, whether the store keeps plain values or JSON elements. */
    private fun text(v: Any?): String? = when (v) {
        null, is JsonNull -> null
        is JsonPrimitive -> v.content
        is JsonElement -> v.toString()
        else -> v.toString()
    }

    private fun truthy(v: Any?): Boolean = text(v) == "true"

    private fun capAtWord(s: String, max: Int): String {
        if (s.length <= max) return s
        val cut = s.take(max - 1)
        val space = cut.lastIndexOf(' ')
        return (if (space > max / 2) cut.take(space) else cut).trimEnd() + "…"
    }
}
