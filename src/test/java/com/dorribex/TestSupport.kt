package com.dorribex

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dorribex.net.Supabase
import com.dorribex.stubs.Db
import com.dorribex.stubs.Users
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

const val PASSWORD = "party-on-5000"
private val seq = AtomicInteger()

/**
 * The counter keeps emails unique within a JVM, and nanoTime keeps them unique when another run
 * restarts the counter.
 */
fun newEmail() = "user${seq.incrementAndGet()}.${System.nanoTime()}@test.example"

/** A fresh user in the stand-in, signed in (or not) before MainActivity starts. */
class AppSession(private val signedIn: Boolean = true) : ExternalResource() {
    val email = newEmail()
    /**
     * Set in before(). Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var userId: String

    override fun before() {
        userId = Users.create(email, PASSWORD)
        runBlocking {
            // The client lives as long as the sandbox, so a session from an earlier test is dropped.
            Supabase.client.auth.clearSession()
            // With signedIn false, the client starts with no session, since the one from the last
            // test was just cleared.
            if (signedIn) Supabase.client.auth.signInWith(Email) { email = this@AppSession.email; password = PASSWORD }
        }
    }
}

/** The session rule around MainActivity's compose rule, so the app starts with that session. */
fun appRules(session: AppSession, compose: AndroidComposeTestRule<*, *>): RuleChain =
    RuleChain.outerRule(session).around(compose)

fun mainActivityRule() = createAndroidComposeRule<MainActivity>()

/**
 * waitUntil throws ComposeTimeoutException if no node matches within timeoutMs.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.waitForNoText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** Polls the stand-in's store until [check] holds. */
fun waitForRows(table: String, timeoutMs: Long = 20_000, check: (List<Map<String, Any?>>) -> Boolean): List<Map<String, Any?>> {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        val rows = Db.rows(table)
        if (check(rows)) return rows
        // This runs only after a failed check, so rows that match at the deadline still pass. The
        // failure message lists the last rows seen.
        check(System.currentTimeMillis() < end) { "no matching rows in $table: $rows" }
        Thread.sleep(100)
    }
}

/** Stores a bot row for [userId] and returns its id. */
fun insertBot(userId: String, name: String, vararg fields: Pair<String, Any?>): String =
    Db.insert("bots", mapOf("user_id" to userId, "bot_name" to name) + fields)["id"] as String
