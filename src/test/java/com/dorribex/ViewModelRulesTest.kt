/*
 * Exercises ChatViewModel and RoomViewModel directly, without UI, against the stubbed backend.
 * Their work resumes on the main looper, so waitFor keeps idling it while polling a condition. The
 * shared scripted hooks inject HTTP errors or hold requests, and @After clears them and cancels
 * both view-model scopes so nothing leaks into the next test. One test orders a send against the
 * chat-resume lookup by holding server requests on latches.
 */
package com.dorribex

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.dorribex.chat.ChatTurn
import com.dorribex.chat.ChatViewModel
import com.dorribex.groups.RoomViewModel
import com.dorribex.stubs.Db
import com.dorribex.stubs.StandInRunner
import com.dorribex.stubs.SupabaseStandIn
import com.dorribex.stubs.WebApiStandIn
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 11 (jobs 4 and 6): ChatViewModel's send rules and RoomViewModel's merge and bot-reply rules. */
@RunWith(StandInRunner::class)
class ViewModelRulesTest {
    @get:Rule val session = AppSession()
    private val chat = ChatViewModel()
    private val room = RoomViewModel()

    /**
     * The scripted hooks live on objects shared by every test, so a hook left set would fail later
     * tests. Cancelling the scopes stops pending sends and room polling.
     */
    @After fun stop() {
        WebApiStandIn.scripted = null
        SupabaseStandIn.scripted = null
        chat.viewModelScope.cancel()
        room.viewModelScope.cancel()
    }

    /** Runs the main looper until [done] holds (the view models resume there after network calls). */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun openChat() {
        chat.load(insertBot(session.userId, "RULEBOT"), null)
        waitFor("the bot") { chat.bot.value != null }
    }

    @Test fun blankSendsAndSendsWhileBusyAreDropped() {
        openChat()
        // A whitespace-only message adds no turn.
        chat.send("   ")
        assertEquals(emptyList<ChatTurn>(), chat.turns.value)
        chat.send("hi there")
        chat.send("me again")
        // Right after the first send, the turns already hold the user turn and an empty assistant
        // placeholder; the second send, made while busy, adds nothing.
        assertEquals(listOf(ChatTurn("user", "hi there"), ChatTurn("assistant", "")), chat.turns.value)
        waitFor("the reply") { !chat.busy.value }
        // Still two turns after the reply, so the reply filled the placeholder rather than adding
        // a turn.
        assertEquals(2, chat.turns.value.size)
        assertTrue(chat.turns.value[1].text.isNotBlank())
    }

    @Test fun aFailedReplyBecomesAWarningTurn() {
        openChat()
        // Only /api/chat is answered with 500; returning null for other paths lets them run
        // normally. The warning turn reads "⚠ HTTP 500: " followed by the response body.
        WebApiStandIn.scripted = { p -> if (p == "/api/chat") 500 to "model down" else null }
        chat.send("hi there")
        waitFor("the reply") { !chat.busy.value }
        assertEquals(ChatTurn("error", "⚠ HTTP 500: model down"), chat.turns.value.last())
    }

    @Test fun aBotThatFailsToLoadShowsAWarning() {
        // The hook makes SupabaseStandIn throw PgError(503, …) for the bots table, so loading
        // fails. The single warning turn must contain the body text.
        SupabaseStandIn.scripted = { _, path -> if (path == "/rest/v1/bots") 503 to "bots offline" else null }
        chat.load(insertBot(session.userId, "RULEBOT"), null)
        waitFor("the warning") { chat.turns.value.isNotEmpty() }
        assertEquals("error", chat.turns.value.single().role)
        assertTrue("bots offline" in chat.turns.value.single().text)
    }

    @Test fun aSendDuringTheResumeLookupKeepsItsTurns() {
        val botId = insertBot(session.userId, "RULEBOT")
        // An earlier session with one stored message gives load something to resume, which the
        // send must not pull in.
        val old = Db.insert("chat_sessions", mapOf("user_id" to session.userId, "bot_id" to botId))["id"]
        Db.insert("chat_messages", mapOf("session_id" to old, "user_id" to session.userId, "role" to "user", "content" to "an old turn"))
        // Holds the resume lookup (GET) and the new session's creation (POST) until the test lets them go.
        val lookup = CountDownLatch(1)
        val create = CountDownLatch(1)
        // The hook blocks the server thread until its latch opens, for at most 20 s, then returns
        // null so the request proceeds normally. That server runs a four-thread pool, so two held
        // requests still leave threads free.
        SupabaseStandIn.scripted = { method, path ->
            if (path == "/rest/v1/chat_sessions") (if (method == "GET") lookup else create).await(20, TimeUnit.SECONDS)
            null
        }
        chat.load(botId, null)
        waitFor("the bot") { chat.bot.value != null }
        chat.send("fresh start")
        lookup.countDown()
        // Idles for two wall-clock seconds so the resume result can arrive and apply before the
        // session creation is released. The turns must then be only the fresh send and its reply.
        val resumed = System.currentTimeMillis() + 2_000
        waitFor("the resume") { System.currentTimeMillis() > resumed }
        create.countDown()
        waitFor("the reply") { !chat.busy.value }
        assertEquals(ChatTurn("user", "fresh start"), chat.turns.value.first())
        assertEquals(listOf("user", "assistant"), chat.turns.value.map { it.role })
    }

    /**
     * Every post uses handle ZED and an explicit created_at, so order comes from the timestamp and
     * not from insertion.
     */
    private fun post(group: String, body: String, at: String, vararg more: Pair<String, Any?>) =
        Db.insert("group_messages", mapOf("group_id" to group, "body" to body, "handle" to "ZED", "created_at" to at) + more)

    private fun bodies() = room.messages.value.map { it.body }

    @Test fun aMessageRepeatedAcrossPollsShowsOnceInCreatedAtOrder() {
        val group = Db.insert("party_groups", mapOf("name" to "RULE ROOM"))["id"] as String
        // "second" is inserted after the first poll, with a timestamp between the two already
        // shown. "first" and "third" come back again in every poll, yet each must appear once, in
        // created_at order.
        post(group, "first", "2030-01-01T00:00:01Z")
        post(group, "third", "2030-01-01T00:00:03Z")
        room.enter(group)
        waitFor("the first poll") { bodies().size == 2 }
        post(group, "second", "2030-01-01T00:00:02Z")
        // Advances the main looper's clock by three seconds, so a poll scheduled within that time
        // runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor("the next poll") { bodies().size >= 3 }
        assertEquals(listOf("first", "second", "third"), bodies())
    }

    @Test fun theBotAnswersOnlyAUsersPost() {
        insertBot(session.userId, "ROOMBOT", "is_primary" to true)
        val group = Db.insert("party_groups", mapOf("name" to "BOT ROOM"))["id"] as String
        // Bot lines are the room's rows flagged is_bot; the user's post and the asBot post are
        // told apart by that flag.
        fun botLines() = Db.rows("group_messages").filter { it["group_id"] == group && it["is_bot"] == true }
        room.enter(group)
        waitFor("my bot") { room.myBot.value != null }
        room.send("hey crew", asBot = false)
        waitFor("the bot's answer") { botLines().isNotEmpty() && !room.botTyping.value }
        room.send("beep boop", asBot = true)
        waitFor("the bot's post") { "beep boop" in bodies() }
        waitFor("no typing") { !room.botTyping.value }
        // One answer to the user's post plus the bot's own post makes two. Posting as the bot must
        // not trigger another answer.
        assertEquals(2, botLines().size)
    }
}
