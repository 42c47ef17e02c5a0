// Stand-in for the app's Supabase project (GoTrue auth at /auth/v1 and PostgREST at /rest/v1), as
// supabase-kt 3.2.6 calls it, served on http://127.0.0.1:54321 with the anon key "stand-in-anon-key".
// Tables, keys, defaults and seed rows come from supabase/schema.sql; everything is kept in memory.
@file:Suppress("UNCHECKED_CAST")

package com.dorribex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** An error answered the way PostgREST/Postgres would (status, SQLSTATE or PGRST code, message). */
class PgError(val status: Int, val code: String, message: String, val details: String? = null) :
    IllegalArgumentException(message)

/** An error answered the way GoTrue would: {"code": status, "error_code": ..., "msg": ...}. */
internal class AuthError(val status: Int, val errorCode: String, message: String) : RuntimeException(message)

internal enum class Kind { UUID, TEXT, INT, NUM, BOOL, TIME, JSON }

internal class Column(val name: String, val kind: Kind, val type: String, val notNull: Boolean, val default: Any?)

internal class Table(val name: String, val columns: LinkedHashMap<String, Column>, val key: List<String>) {
    val rows = mutableListOf<MutableMap<String, Any?>>()
    fun col(name: String) = columns[name] ?: throw PgError(400, "42703", "column ${this.name}.$name does not exist")
}

private object GenUuid
private object Now

/** JSON <-> plain Kotlin values (String, Long, Double, Boolean, null, List, Map). */
internal object J {
    fun parse(text: String): Any? = from(Json.parseToJsonElement(text))
    fun from(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.entries.associateTo(LinkedHashMap()) { it.key to from(it.value) }
        is JsonArray -> e.map { from(it) }
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.content.toDouble()
    }
    fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
        is Iterable<*> -> JsonArray(v.map { el(it) })
        else -> JsonPrimitive(v.toString())
    }
    fun text(v: Any?) = el(v).toString()
    fun copy(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap()) { it.key.toString() to copy(it.value) }
        is Iterable<*> -> v.map { copy(it) }
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        else -> v
    }
}

/** Reads `create table` and `insert into ... values` statements of supabase/schema.sql. */
internal object SchemaSql {
    private val typeEnd = setOf("primary", "not", "null", "default", "references", "unique", "check", "constraint", "generated", "collate")

    fun locate(): File {
        System.getProperty("standin.schema")?.let { return File(it) }
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            File(dir, "supabase/schema.sql").let { if (it.isFile) return it }
            dir = dir.parentFile
        }
        error("supabase/schema.sql not found above ${System.getProperty("user.dir")}")
    }

    /** Tokens: words (lower-cased), string literals kept as "'" + content, and single punctuation marks. */
    private fun tokenize(sql: String): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < sql.length) {
            val c = sql[i]
            when {
                c.isWhitespace() -> i++
                sql.startsWith("--", i) -> i = sql.indexOf('\n', i).let { if (it < 0) sql.length else it }
                c == '\'' -> {
                    val sb = StringBuilder("'"); i++
                    while (i < sql.length) {
                        if (sql[i] == '\'') { if (sql.getOrNull(i + 1) == '\'') { sb.append('\''); i += 2 } else { i++; break } }
                        else sb.append(sql[i++])
                    }
                    out += sb.toString()
                }
                c == '"' -> { val e = sql.indexOf('"', i + 1); out += sql.substring(i + 1, e); i = e + 1 }
                c.isLetterOrDigit() || c == '_' || (c == '-' && sql.getOrNull(i + 1)?.isDigit() == true) -> {
                    val s = i; i++
                    while (i < sql.length && (sql[i].isLetterOrDigit() || sql[i] == '_' || sql[i] == '.')) i++
                    out += sql.substring(s, i).lowercase()
                }
                else -> { out += c.toString(); i++ }
            }
        }
        return out
    }

    private fun kindOf(t: String) = when {
        t == "uuid" -> Kind.UUID
        t in setOf("int", "integer", "int2", "int4", "int8", "bigint", "smallint", "serial", "bigserial") -> Kind.INT
        t.startsWith("numeric") || t.startsWith("decimal") || t in setOf("real", "float4", "float8", "double precision") -> Kind.NUM
        t == "bool" || t == "boolean" -> Kind.BOOL
        t.startsWith("timestamp") -> Kind.TIME
        t == "json" || t == "jsonb" -> Kind.JSON
        else -> Kind.TEXT
    }

    /** Splits the tokens between [from] (an opening paren) and its closing paren at top-level commas. */
    private fun items(ts: List<String>, from: Int): Pair<List<List<String>>, Int> {
        val out = mutableListOf<List<String>>(); var cur = mutableListOf<String>(); var depth = 0; var i = from + 1
        while (i < ts.size) {
            val t = ts[i++]
            if (t == "(") depth++
            if (t == ")" && depth-- == 0) break
            if (t == "," && depth == 0) { out += cur; cur = mutableListOf() } else cur += t
        }
        if (cur.isNotEmpty()) out += cur
        return out to i
    }

    /** A literal or function default: 'text', number, true/false/null, gen_random_uuid(), now(). */
    private fun literal(ts: List<String>, i: Int): Any? {
        val t = ts[i]
        return when {
            t.startsWith("'") -> t.substring(1)
            t == "true" || t == "false" -> t == "true"
            t == "null" -> null
            t.first().isDigit() || t.first() == '-' -> t.toLongOrNull() ?: t.toDouble()
            t == "gen_random_uuid" || t == "uuid_generate_v4" -> GenUuid
            t == "now" || t == "current_timestamp" -> Now
            else -> error("schema.sql: unsupported value '$t'")
        }
    }

    fun load(db: MutableMap<String, Table>, sql: String) {
        val statements = mutableListOf<MutableList<String>>(mutableListOf())
        for (t in tokenize(sql)) if (t == ";") statements += mutableListOf<String>() else statements.last() += t
        for (ts in statements.filter { it.size > 2 }) {
            if (ts[0] == "create" && ts[1] == "table") {
                var i = 2
                if (ts[i] == "if") i += 3
                val name = ts[i].substringAfterLast('.')
                val cols = LinkedHashMap<String, Column>(); var key = listOf<String>()
                for (item in items(ts, i + 1).first) {
                    if (item[0] == "primary" || item[0] == "constraint") {
                        val p = item.indexOf("primary")
                        if (p >= 0) key = items(item, item.indexOf("(")).first.map { it[0] }
                        continue
                    }
                    // Unique, check, foreign-key and exclusion constraints are skipped.
                    // Column-level references, unique and check clauses are also ignored below,
                    // since only primary, not null and default are read. So this stub stores
                    // duplicate or dangling values that Postgres would reject.
                    if (item[0] in setOf("unique", "check", "foreign", "exclude")) continue
                    var j = 1; val type = mutableListOf<String>()
                    while (j < item.size && item[j] !in typeEnd && item[j] != "(") type += item[j++]
                    var notNull = false; var default: Any? = null
                    while (j < item.size) {
                        when {
                            item[j] == "primary" -> { key = listOf(item[0]); notNull = true }
                            item[j] == "not" && item.getOrNull(j + 1) == "null" -> notNull = true
                            item[j] == "default" -> default = literal(item, j + 1)
                        }
                        j++
                    }
                    val typeName = type.joinToString(" ")
                    cols[item[0]] = Column(item[0], kindOf(typeName), typeName, notNull, default)
                }
                db[name] = Table(name, cols, key)
            } else if (ts[0] == "insert" && ts[1] == "into") {
                val table = db[ts[2].substringAfterLast('.')] ?: error("schema.sql: insert into unknown table ${ts[2]}")
                val (names, end) = items(ts, 3)
                var i = end + 1 // after "values"
                while (i < ts.size && ts[i] == "(") {
                    val (vals, next) = items(ts, i)
                    Db.add(table, names.map { it[0] }.zip(vals.map { literal(it, 0) }).toMap(), null, true, Db.now())
                    i = next + if (ts.getOrNull(next) == ",") 1 else 0
                }
            }
        }
    }
}

/**
 * The stand-in's tables, for tests and the web-API stand-in. Signatures use only JDK/Kotlin types.
 * Values are kept as JSON-like Kotlin values: text/uuid as String, integers as Long, other numbers as
 * Double, booleans as Boolean, SQL NULL as null, timestamptz as ISO-8601 UTC strings (Instant.toString(),
 * microsecond precision); a jsonb column (bot_interactions.messages) holds its JSON parsed into
 * Map/List/String/Long/Double/Boolean/null, not its text. Rows handed out are copies.
 * Unknown tables/columns, NOT NULL and primary-key violations throw [PgError] (an IllegalArgumentException).
 */
object Db {
    private val tables = LinkedHashMap<String, Table>()

    /** Inserts [row] (column defaults for the columns it lacks) and returns a copy of the stored row. */
    @Synchronized fun insert(table: String, row: Map<String, Any?>): Map<String, Any?> =
        J.copy(add(table(table), row, null, true, now())) as Map<String, Any?>

    /** Snapshot copies of every row of [table], in insertion order. */
    @Synchronized fun rows(table: String): List<Map<String, Any?>> = table(table).rows.map { J.copy(it) as Map<String, Any?> }

    /** Sets [changes] on the row whose (single-column) primary key is [id]; returns the updated copy, or null if none. */
    @Synchronized fun update(table: String, id: String, changes: Map<String, Any?>): Map<String, Any?>? {
        val t = table(table)
        val key = t.key.singleOrNull() ?: throw PgError(400, "42P10", "table $table has no single-column primary key")
        val row = t.rows.firstOrNull { it[key] == coerce(t.col(key), id) } ?: return null
        return J.copy(set(t, row, changes)) as Map<String, Any?>
    }

    /** Drops every row and reloads the seed rows of schema.sql. */
    @Synchronized fun reset() {
        tables.clear()
        SchemaSql.load(tables, SchemaSql.locate().readText())
    }

    @Synchronized internal fun ensureLoaded() { if (tables.isEmpty()) reset() }

    internal fun tableOrNull(name: String): Table? { ensureLoaded(); return tables[name] }
    private fun table(name: String) = tableOrNull(name)
        ?: throw PgError(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")

    internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.MICROS).toString()

    /** A value as the column stores it, or the error Postgres gives for bad input. */
    internal fun coerce(c: Column, v: Any?): Any? {
        if (v == null) return null
        fun bad(): Nothing = throw PgError(400, if (c.kind == Kind.TIME) "22007" else "22P02",
            "invalid input syntax for type ${c.type}: \"${if (v is String) v else J.text(v)}\"")
        return when (c.kind) {
            Kind.UUID -> (v as? String)?.replace("-", "")?.lowercase()?.takeIf { it.length == 32 && it.all { ch -> ch in '0'..'9' || ch in 'a'..'f' } }
                ?.let { "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-${it.substring(16, 20)}-${it.substring(20)}" } ?: bad()
            Kind.TEXT -> if (v is String) v else if (v is Map<*, *> || v is Iterable<*>) J.text(v) else v.toString()
            Kind.INT -> when (v) {
                is Double, is Float -> (v as Number).toDouble().let { if (it % 1.0 == 0.0) it.toLong() else bad() }
                is Number -> v.toLong()
                is String -> v.trim().toLongOrNull() ?: bad()
                else -> bad()
            }
            Kind.NUM -> when (v) { is Long, is Double -> v; is Number -> J.copy(v); is String -> v.trim().toDoubleOrNull() ?: bad(); else -> bad() }
            Kind.BOOL -> when (v) {
                is Boolean -> v
                is String -> when (v.trim().lowercase()) { "true", "t", "yes", "on", "1" -> true; "false", "f", "no", "off", "0" -> false; else -> bad() }
                else -> bad()
            }
            Kind.TIME -> (v as? String)?.let { parseTime(it) }?.truncatedTo(ChronoUnit.MICROS)?.toString() ?: bad()
            Kind.JSON -> J.copy(v)
        }
    }

    private fun parseTime(s: String): Instant? = runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s.trim().replace(' ', 'T')).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC) }.getOrNull()

    /** Orders two non-null stored values of [c]. */
    internal fun compare(c: Column, a: Any, b: Any): Int = when (c.kind) {
        Kind.TIME -> Instant.parse(a as String).compareTo(Instant.parse(b as String))
        Kind.INT, Kind.NUM -> (a as Number).toDouble().compareTo((b as Number).toDouble())
        Kind.BOOL -> (a as Boolean).compareTo(b as Boolean)
        // JSON values here, and text and uuid values below, are compared as Kotlin strings by
        // UTF-16 code units. Postgres orders text by its collation and jsonb by its own type
        // rules, so sorted results and gt/lt filters on such columns can differ.
        Kind.JSON -> J.text(a).compareTo(J.text(b))
        else -> (a as String).compareTo(b as String)
    }

    private fun defaultOf(c: Column, now: String): Any? = when (val d = c.default) {
        GenUuid -> UUID.randomUUID().toString()
        Now -> now
        else -> coerce(c, d)
    }

    private fun checkRow(t: Table, row: Map<String, Any?>, except: Map<String, Any?>?) {
        for (c in t.columns.values) if (c.notNull && row[c.name] == null)
            throw PgError(400, "23502", "null value in column \"${c.name}\" of relation \"${t.name}\" violates not-null constraint")
        if (t.key.isNotEmpty() && t.rows.any { it !== except && t.key.all { k -> it[k] == row[k] } })
            throw PgError(409, "23505", "duplicate key value violates unique constraint \"${t.name}_pkey\"",
                "Key (${t.key.joinToString(", ")})=(${t.key.joinToString(", ") { row[it].toString() }}) already exists.")
    }

    /**
     * Builds and stores one row: given values for the given columns ([cols] = null: the keys of [given]);
     * a listed column absent from [given] takes its default when [missingDefault], else NULL; unlisted
     * columns take their defaults.
     */
    internal fun add(t: Table, given: Map<String, Any?>, cols: Collection<String>?, missingDefault: Boolean, now: String): MutableMap<String, Any?> {
        val row = build(t, given, cols, missingDefault, now)
        checkRow(t, row, null)
        t.rows += row
        return row
    }

    internal fun build(t: Table, given: Map<String, Any?>, cols: Collection<String>?, missingDefault: Boolean, now: String): MutableMap<String, Any?> {
        val listed = (cols ?: given.keys).toSet()
        for (k in listed) if (k !in t.columns)
            throw PgError(400, "PGRST204", "Could not find the '$k' column of '${t.name}' in the schema cache")
        val row = LinkedHashMap<String, Any?>()
        for (c in t.columns.values) row[c.name] = when {
            c.name in listed && given.containsKey(c.name) -> coerce(c, given[c.name])
            c.name in listed && !missingDefault -> null
            else -> defaultOf(c, now)
        }
        return row
    }

    /** Applies [changes] to [row] in place after checking them; returns the row. */
    internal fun set(t: Table, row: MutableMap<String, Any?>, changes: Map<String, Any?>): MutableMap<String, Any?> {
        val next = LinkedHashMap(row)
        for ((k, v) in changes) {
            val c = t.columns[k] ?: throw PgError(400, "PGRST204", "Could not find the '$k' column of '${t.name}' in the schema cache")
            next[k] = coerce(c, v)
        }
        checkRow(t, next, row)
        row.putAll(next)
        return row
    }
}

/** The stand-in's accounts: emails with salted PBKDF2 password hashes, and opaque bearer tokens. */
object Users {
    internal const val TOKEN_SECONDS = 3600L
    internal class User(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray,
                        val createdAt: String, var lastSignIn: String, val meta: Map<String, Any?>)
    internal class Session(val id: String, val userId: String, val access: String, val refresh: String, val expiresAt: Long)

    private val byEmail = LinkedHashMap<String, User>()
    private val sessions = LinkedHashMap<String, Session>() // by access token
    private val random = SecureRandom()

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    /**
     * A token is 32 random bytes in unpadded base64url, not a signed JWT as GoTrue issues. It
     * carries no claims such as sub or exp and resolves only through this object's session map.
     */
    private fun token() = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Registers a confirmed user; returns the new user's id. Throws [AuthError] if the email is taken or invalid. */
    fun create(email: String, password: String): String = signUp(email, password, emptyMap()).id

    /** The user id behind a live access token ("Bearer xyz" or "xyz"); null for the anon key or an unknown/expired token. */
    @Synchronized fun userIdForToken(bearer: String): String? =
        sessions[bearer.removePrefix("Bearer ").trim()]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.userId

    internal fun user(id: String) = synchronized(this) { byEmail.values.firstOrNull { it.id == id } }

    @Synchronized internal fun signUp(email: String, password: String, meta: Map<String, Any?>): User {
        val e = email.trim().lowercase()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(e))
            throw AuthError(400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.length < 6) throw AuthError(422, "weak_password", "Password should be at least 6 characters.")
        if (e in byEmail) throw AuthError(422, "user_already_exists", "User already registered")
        val salt = ByteArray(16).also(random::nextBytes)
        val now = Db.now()
        return User(UUID.randomUUID().toString(), e, salt, hash(password, salt), now, now, meta).also { byEmail[e] = it }
    }

    @Synchronized internal fun signIn(email: String, password: String): Session {
        val u = byEmail[email.trim().lowercase()]
        if (u == null || !MessageDigest.isEqual(u.hash, hash(password, u.salt)))
            throw AuthError(400, "invalid_credentials", "Invalid login credentials")
        u.lastSignIn = Db.now()
        return newSession(u.id, UUID.randomUUID().toString())
    }

    @Synchronized internal fun newSession(userId: String, sessionId: String): Session =
        Session(sessionId, userId, token(), token(), System.currentTimeMillis() + TOKEN_SECONDS * 1000).also { sessions[it.access] = it }

    /** Exchanges a refresh token (once) for a new session of the same login. */
    @Synchronized internal fun refresh(refreshToken: String): Session {
        val old = sessions.values.firstOrNull { it.refresh == refreshToken }
            ?: throw AuthError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        sessions.remove(old.access)
        return newSession(old.userId, old.id)
    }

    @Synchronized internal fun sessionFor(access: String) =
        sessions[access]?.takeIf { it.expiresAt > System.currentTimeMillis() }

    /** scope global: every login of the user; local: this one; others: the rest. */
    @Synchronized internal fun logout(s: Session, scope: String) {
        sessions.values.removeIf { it.userId == s.userId && when (scope) { "local" -> it.id == s.id; "others" -> it.id != s.id; else -> true } }
    }
}

/** The HTTP side: GoTrue's routes under /auth/v1 and PostgREST's under /rest/v1. */
object SupabaseStandIn {
    const val PORT = 54321
    const val URL = "http://127.0.0.1:$PORT"
    const val ANON_KEY = "stand-in-anon-key"

    private var server: HttpServer? = null

    /** Test hook, set only by a test: a (status, message) it returns for a method and path is answered as an error. */
    @Volatile var scripted: ((method: String, path: String) -> Pair<Int, String>?)? = null
    private val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict")

    private class Req(val ex: HttpExchange, val path: String, val params: List<Pair<String, String>>, val body: String) {
        fun param(k: String) = params.firstOrNull { it.first == k }?.second
        fun header(k: String): String? = ex.requestHeaders.getFirst(k)
        val bearer get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    }

    private class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap(), val hasBody: Boolean = true)

    /** Loads the schema and starts serving (once). */
    @Synchronized fun start() {
        if (server != null) return
        Db.ensureLoaded()
        val s = try { HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0) }
            catch (e: java.net.BindException) { throw IllegalStateException("127.0.0.1:$PORT is taken (another run of the stand-ins?)", e) }
        s.createContext("/auth/v1/") { serve(it, auth = true) }
        s.createContext("/rest/v1/") { serve(it, auth = false) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "supabase-stand-in").apply { isDaemon = true } }
        // The dispatcher thread inherits daemon-ness from the thread that starts the server.
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        server = s
    }

    private fun serve(ex: HttpExchange, auth: Boolean) {
        val reply = try {
            var path = ex.requestURI.path
            var raw = ex.requestURI.rawQuery.orEmpty()
            if ('?' in path) { raw = path.substringAfter('?') + (if (raw.isEmpty()) "" else "&$raw"); path = path.substringBefore('?') }
            val params = raw.split('&').filter { it.isNotEmpty() }.map {
                val k = it.substringBefore('='); val v = it.substringAfter('=', "")
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }
            val req = Req(ex, path, params, ex.requestBody.readBytes().toString(Charsets.UTF_8))
            scripted?.invoke(ex.requestMethod, path)?.let { (status, text) -> throw PgError(status, "$status", text) }
            if (auth) authRoute(req) else restRoute(req)
        } catch (e: AuthError) {
            Reply(e.status, mapOf("code" to e.status.toLong(), "error_code" to e.errorCode, "msg" to e.message))
        } catch (e: PgError) {
            if (auth) Reply(e.status, mapOf("message" to e.message))
            else Reply(e.status, mapOf("code" to e.code, "details" to e.details, "hint" to null, "message" to e.message))
        } catch (e: Exception) {
            Reply(if (e is kotlinx.serialization.SerializationException) 400 else 500,
                mapOf("code" to "PGRST102", "details" to null, "hint" to null, "message" to (e.message ?: e.toString())))
        }
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (!reply.hasBody) { ex.sendResponseHeaders(reply.status, -1); ex.close(); return }
        val bytes = J.text(reply.body).toByteArray()
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Refuses a request carrying neither the anon key nor a live user token; returns the user id or null (anon). */
    private fun caller(req: Req, auth: Boolean): String? {
        val apikey = req.header("apikey")
        val bearer = req.bearer
        if (apikey != null && apikey != ANON_KEY)
            throw PgError(401, "401", "Invalid API key")
        if (bearer != null && bearer != ANON_KEY) {
            Users.userIdForToken(bearer)?.let { return it }
            // GoTrue's sign-up/sign-in/refresh only need the API key; /user and /logout check the token themselves.
            if (!auth) throw PgError(401, "PGRST301", "JWT expired or invalid")
        }
        if (apikey == null && bearer != ANON_KEY) throw PgError(401, "401", "No API key found in request")
        return null
    }

    // ---- auth (GoTrue) ----

    private fun userJson(u: Users.User): Map<String, Any?> = linkedMapOf(
        "id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
        "email_confirmed_at" to u.createdAt, "phone" to "", "confirmed_at" to u.createdAt,
        "last_sign_in_at" to u.lastSignIn,
        "app_metadata" to mapOf("provider" to "email", "providers" to listOf("email")),
        "user_metadata" to u.meta + mapOf("email" to u.email, "email_verified" to true, "sub" to u.id),
        "identities" to listOf(linkedMapOf(
            "identity_id" to UUID.nameUUIDFromBytes(u.id.toByteArray()).toString(), "id" to u.id, "user_id" to u.id,
            "identity_data" to mapOf("email" to u.email, "email_verified" to true, "sub" to u.id),
            "provider" to "email", "last_sign_in_at" to u.lastSignIn, "created_at" to u.createdAt,
            "updated_at" to u.createdAt, "email" to u.email)),
        "created_at" to u.createdAt, "updated_at" to u.lastSignIn, "is_anonymous" to false,
    )

    private fun sessionJson(s: Users.Session): Map<String, Any?> = linkedMapOf(
        "access_token" to s.access, "token_type" to "bearer", "expires_in" to Users.TOKEN_SECONDS,
        "expires_at" to s.expiresAt / 1000, "refresh_token" to s.refresh,
        "user" to userJson(Users.user(s.userId)!!),
    )

    private fun bodyObject(req: Req): Map<String, Any?> =
        (if (req.body.isBlank()) null else J.parse(req.body)) as? Map<String, Any?>
            ?: throw AuthError(400, "bad_json", "Could not parse request body as JSON")

    private fun authRoute(req: Req): Reply {
        val route = req.path.removePrefix("/auth/v1/").trimEnd('/')
        val method = req.ex.requestMethod
        caller(req, auth = true)
        return when {
            route == "signup" && method == "POST" -> {
                val b = bodyObject(req)
                val u = Users.signUp(b["email"] as? String ?: "", b["password"] as? String ?: "",
                    (b["data"] as? Map<String, Any?>).orEmpty())
                Reply(200, sessionJson(Users.newSession(u.id, UUID.randomUUID().toString())))
            }
            route == "token" && method == "POST" -> {
                val b = bodyObject(req)
                when (req.param("grant_type")) {
                    "password" -> {
                        val email = b["email"] as? String; val password = b["password"] as? String
                        if (email.isNullOrBlank() || password.isNullOrEmpty())
                            throw AuthError(400, "validation_failed", "missing email or phone")
                        Reply(200, sessionJson(Users.signIn(email, password)))
                    }
                    "refresh_token" -> Reply(200, sessionJson(Users.refresh(b["refresh_token"] as? String ?: "")))
                    else -> throw AuthError(400, "unsupported_grant_type", "unsupported_grant_type")
                }
            }
            route == "user" && method == "GET" -> Reply(200, userJson(Users.user(signedIn(req).userId)!!))
            route == "logout" && method == "POST" -> {
                Users.logout(signedIn(req), req.param("scope") ?: "global")
                Reply(204, hasBody = false)
            }
            else -> throw AuthError(404, "not_found", "Not Found: $method /auth/v1/$route")
        }
    }

    private fun signedIn(req: Req): Users.Session = req.bearer?.let { Users.sessionFor(it) }
        ?: throw AuthError(403, "bad_jwt", "invalid claim: missing sub claim")

    // ---- rest (PostgREST) ----

    private class Filter(val col: Column, val op: String, val arg: String, val negate: Boolean)
    private class OrderBy(val col: Column, val desc: Boolean, val nullsFirst: Boolean)

    private fun filters(t: Table, req: Req): List<Filter> = req.params.filter { it.first !in reserved }.map { (k, v) ->
        if (k == "or" || k == "and" || k.startsWith("not.")) throw PgError(400, "PGRST100", "logic trees ($k) are not supported by this stand-in")
        val col = t.col(k)
        val negate = v.startsWith("not.")
        val rest = v.removePrefix("not.")
        val op = rest.substringBefore('.')
        // PostgREST also accepts operators such as cs, cd, ov, fts, match, imatch and isdistinct;
        // here they fail with PGRST100.
        if (op !in setOf("eq", "neq", "gt", "gte", "lt", "lte", "is", "in", "like", "ilike") || '.' !in rest)
            throw PgError(400, "PGRST100", "\"failed to parse filter ($v)\" (line 1, column ${v.length})")
        Filter(col, op, rest.substringAfter('.'), negate).also { f ->
            if (f.op == "in") inList(f.arg).forEach { Db.coerce(col, it) }
            else if (f.op != "is" && f.op != "like" && f.op != "ilike") filterValue(col, f.arg)
        }
    }

    private fun filterValue(c: Column, arg: String): Any? = if (c.kind == Kind.JSON) J.parse(arg) else Db.coerce(c, arg)

    /** `(a,"b,c",d)` → [a, b,c, d]. */
    private fun inList(arg: String): List<String> {
        if (!arg.startsWith("(") || !arg.endsWith(")")) throw PgError(400, "PGRST100", "\"failed to parse filter (in.$arg)\"")
        val out = mutableListOf<String>(); val cur = StringBuilder(); var quoted = false; var i = 1
        while (i < arg.length - 1) {
            val ch = arg[i++]
            when {
                ch == '\\' && quoted -> cur.append(arg[i++])
                ch == '"' -> quoted = !quoted
                ch == ',' && !quoted -> { out += cur.toString(); cur.clear() }
                else -> cur.append(ch)
            }
        }
        if (cur.isNotEmpty() || out.isNotEmpty()) out += cur.toString()
        return out
    }

    private fun matches(f: Filter, row: Map<String, Any?>): Boolean {
        val v = row[f.col.name]
        val r: Boolean? = when (f.op) {
            "is" -> when (f.arg.lowercase()) {
                "null", "unknown" -> v == null
                "true" -> v == true
                "false" -> v == false
                else -> throw PgError(400, "PGRST100", "\"failed to parse filter (is.${f.arg})\"")
            }
            "in" -> if (v == null) null else inList(f.arg).any { Db.compare(f.col, v, Db.coerce(f.col, it)!!) == 0 }
            "like", "ilike" -> if (v == null) null else Regex(f.arg.split('%', '*').joinToString(".*") {
                it.split('_').joinToString(".") { p -> Regex.escape(p) } }, if (f.op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet())
                .matches(v.toString())
            else -> if (v == null) null else {
                val c = Db.compare(f.col, v, filterValue(f.col, f.arg) ?: return false)
                when (f.op) { "eq" -> c == 0; "neq" -> c != 0; "gt" -> c > 0; "gte" -> c >= 0; "lt" -> c < 0; else -> c <= 0 }
            }
        }
        return r != null && r != f.negate // SQL: NOT NULL is still NULL, which selects nothing
    }

    private fun orders(t: Table, spec: String?): List<OrderBy> = spec.orEmpty().split(',').filter { it.isNotBlank() }.map {
        val parts = it.trim().split('.')
        val desc = "desc" in parts
        OrderBy(t.col(parts[0]), desc, if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc)
    }

    private fun sorted(rows: List<Map<String, Any?>>, by: List<OrderBy>): List<Map<String, Any?>> = rows.sortedWith { a, b ->
        for (o in by) {
            val x = a[o.col.name]; val y = b[o.col.name]
            val c = when {
                x == null && y == null -> 0
                x == null -> if (o.nullsFirst) -1 else 1
                y == null -> if (o.nullsFirst) 1 else -1
                else -> Db.compare(o.col, x, y).let { if (o.desc) -it else it }
            }
            if (c != 0) return@sortedWith c
        }
        0
    }

    /** `*`, `a,b`, `alias:col`, `col::cast` → (output name, column) pairs; embedded resources are refused. */
    private fun projection(t: Table, select: String?): List<Pair<String, Column>> {
        val items = select.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("*") }
        return items.flatMap { item ->
            if ('(' in item) throw PgError(400, "PGRST200",
                "Could not find a relationship between '${t.name}' and '${item.substringBefore('(').substringAfter(':')}' in the schema cache")
            if (item == "*") t.columns.values.map { it.name to it }
            else {
                val name = item.substringBefore("::")
                val alias = if (':' in name) name.substringBefore(':') else null
                val col = t.col(name.substringAfter(':').trim())
                listOf((alias?.trim() ?: col.name) to col)
            }
        }
    }

    private fun project(rows: List<Map<String, Any?>>, p: List<Pair<String, Column>>) =
        rows.map { r -> p.associateTo(LinkedHashMap()) { (n, c) -> n to J.copy(r[c.name]) } }

    private fun restRoute(req: Req): Reply {
        // The caller is only checked, and its user id is dropped. Any accepted request can read
        // and change every row of every table. Supabase instead applies whatever row-level
        // security policies the schema enables, and SchemaSql reads only create table and insert
        // statements.
        caller(req, auth = false)
        val name = req.path.removePrefix("/rest/v1/").trimEnd('/')
        // PostgREST runs database functions under rpc/; here every such call gets 404 PGRST202.
        if (name.startsWith("rpc/")) throw PgError(404, "PGRST202", "Could not find the function public.${name.removePrefix("rpc/")} in the schema cache")
        val t = Db.tableOrNull(name) ?: throw PgError(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")
        val prefer = req.header("Prefer").orEmpty().split(',').map { it.trim() }
        val representation = "return=representation" in prefer
        val proj = projection(t, req.param("select"))
        val flt = filters(t, req)
        val order = orders(t, req.param("order"))
        val limit = req.param("limit")?.let { it.toLongOrNull() ?: throw PgError(400, "PGRST100", "\"failed to parse limit ($it)\"") }
        if (limit != null && limit < 0) throw PgError(400, "PGRST103", "Limit should be greater than or equal to zero.")
        val offset = req.param("offset")?.toLongOrNull() ?: 0L
        fun answer(status: Int, rows: List<Map<String, Any?>>) =
            if (representation) Reply(if (status == 204) 200 else status, project(rows, proj)) else Reply(status, hasBody = false)

        return synchronized(Db) {
            val hit = { r: Map<String, Any?> -> flt.all { matches(it, r) } }
            when (req.ex.requestMethod) {
                "GET", "HEAD" -> {
                    val rows = sorted(t.rows.filter(hit), order).drop(offset.toInt()).let { if (limit != null) it.take(limit.toInt()) else it }
                    val range = if (rows.isEmpty()) "*/*" else "$offset-${offset + rows.size - 1}/*"
                    // The Accept header is never read, so this stub always returns an array.
                    // PostgREST returns a single object for application/vnd.pgrst.object+json, or
                    // 406 when the row count is not one. Prefer count is ignored too, so the
                    // Content-Range total is always "*".
                    Reply(200, project(rows, proj), mapOf("Content-Range" to range))
                }
                "POST" -> {
                    val parsed = J.parse(req.body)
                    val objects = (if (parsed is List<*>) parsed else listOf(parsed)).map {
                        it as? Map<String, Any?> ?: throw PgError(400, "PGRST102", "Empty or invalid json")
                    }
                    val cols = req.param("columns")?.split(',')?.map { it.trim().removeSurrounding("\"") }
                        ?: objects.firstOrNull()?.keys?.toList().orEmpty().also { first ->
                            if (objects.any { it.keys != first.toSet() }) throw PgError(400, "PGRST102", "All object keys must match")
                        }
                    val missingDefault = "missing=default" in prefer
                    val merge = prefer.firstOrNull { it.startsWith("resolution=") }?.substringAfter('=')
                    val conflict = req.param("on_conflict")?.split(',')?.map { it.trim() } ?: t.key
                    if (merge != null && conflict.toSet() != t.key.toSet())
                        throw PgError(400, "42P10", "there is no unique or exclusion constraint matching the ON CONFLICT specification")
                    val now = Db.now()
                    val built = objects.map { Db.build(t, it, cols, missingDefault, now) }
                    val out = mutableListOf<Map<String, Any?>>()
                    val undo = t.rows.map { it to LinkedHashMap(it) }
                    val before = t.rows.toList()
                    try {
                        for (row in built) {
                            val existing = if (merge == null) null else t.rows.firstOrNull { r -> conflict.all { r[it] == row[it] } }
                            when {
                                existing == null -> Db.add(t, row, null, true, now).let { out += it }
                                merge == "ignore-duplicates" -> Unit
                                else -> out += Db.set(t, existing, cols.associateWith { row[it] })
                            }
                        }
                    } catch (e: PgError) { // one statement: all rows or none
                        undo.forEach { (r, old) -> r.clear(); r.putAll(old) }
                        t.rows.clear(); t.rows.addAll(before)
                        throw e
                    }
                    answer(201, out)
                }
                "PATCH" -> {
                    val changes = J.parse(req.body) as? Map<String, Any?> ?: throw PgError(400, "PGRST102", "Empty or invalid json")
                    Db.build(t, changes, null, true, Db.now()) // unknown columns and bad values fail even when no row matches
                    val targets = t.rows.filter(hit)
                    val undo = targets.map { it to LinkedHashMap(it) }
                    try { targets.forEach { Db.set(t, it, changes) } }
                    catch (e: PgError) { undo.forEach { (r, old) -> r.clear(); r.putAll(old) }; throw e }
                    answer(204, targets)
                }
                "DELETE" -> {
                    val gone = t.rows.filter(hit)
                    t.rows.removeAll { r -> gone.any { it === r } }
                    answer(204, gone)
                }
                else -> throw PgError(405, "PGRST117", "Unsupported HTTP method: ${req.ex.requestMethod}")
            }
        }
    }
}
