package com.dorribex

import com.dorribex.model.Bot
import com.dorribex.net.BotsApi
import com.dorribex.net.ChatApi
import com.dorribex.net.PartyApi
import com.dorribex.net.PartyBotException
import com.dorribex.stubs.Db
import com.dorribex.stubs.StandInRunner
import com.dorribex.stubs.WebApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Issue 11 (jobs 4, 9, 15): ChatApi's stream, PartyApi's stories, BotsApi.duplicateBot. */
@RunWith(StandInRunner::class)
class NetRulesTest {
    @get:Rule val session = AppSession()

    /**
     * Scripting is global, so it is cleared after each test and the next one gets the default
     * replies.
     */
    @After fun unscript() { WebApiStandIn.scripted = null }

    private fun answer(path: String, status: Int, body: String) {
        WebApiStandIn.scripted = { p -> if (p == path) status to body else null }
    }

    private fun chat(pieces: MutableList<String> = mutableListOf()) =
        ChatApi.chat(Bot(id = "b1", userId = session.userId), "ACE", listOf("user" to "hi")) { pieces += it }

    @Test fun theStreamJoinsTextPiecesSkipsNonObjectsAndStopsAtDone() {
        // Each piece is framed as a server-sent event: "data: " plus the piece plus a blank line.
        // "not json" and "[1,2]" must be skipped, and the delta after [DONE] must never reach the
        // reply.
        answer("/api/chat", 200, listOf(
            """{"type":"start"}""", """{"type":"text-delta","delta":"Hel"}""", "not json", "[1,2]",
            """{"type":"text","text":"lo there"}""", """{"type":"data-memorySaved","data":{"title":"Disco"}}""",
            "[DONE]", """{"type":"text-delta","delta":" AFTER"}""",
        ).joinToString("") { "data: $it\n\n" })
        val pieces = mutableListOf<String>()
        // Only the text pieces join into the reply ("Hel" + "lo there"). The memory title comes
        // from data.title of the data-memorySaved event.
        assertEquals(ChatApi.ChatReply("Hello there", "Disco"), chat(pieces))
        assertEquals(listOf("Hel", "lo there"), pieces)
    }

    @Test fun aBlankReplyRaises() {
        // Whitespace-only text counts as a blank reply.
        answer("/api/chat", 200, "data: {\"type\":\"text-delta\",\"delta\":\"  \"}\n\ndata: [DONE]\n\n")
        assertThrows(PartyBotException::class.java) { chat() }
    }

    @Test fun aNon200ReplyRaisesWithAtMost200CharactersOfTheBody() {
        answer("/api/chat", 502, "x".repeat(300))
        val e = assertThrows(PartyBotException::class.java) { chat() }
        // The 300-character body is cut to its first 200 characters, behind the "HTTP 502: "
        // prefix.
        assertEquals("HTTP 502: " + "x".repeat(200), e.message)
    }

    @Test fun storiesFallBackFromStoriesToItems() = runBlocking {
        // An empty stories list falls back to items, and a non-empty one wins over items.
        answer("/api/party/stories", 200, """{"stories":[],"items":[{"id":"i1"}]}""")
        assertEquals(listOf("i1"), PartyApi.stories().map { it.id })
        answer("/api/party/stories", 200, """{"stories":[{"id":"s1"}],"items":[{"id":"i1"}]}""")
        assertEquals(listOf("s1"), PartyApi.stories().map { it.id })
    }

    @Test fun aNon200OrMalformedStoriesBodyGivesAnEmptyList() = runBlocking {
        val story = """{"stories":[{"id":"s1"}]}"""
        // 201 fails too, so only 200 is accepted. A stories field that is not an array gives an
        // empty list rather than an exception.
        for ((status, body) in listOf(201 to story, 500 to story, 200 to """{"stories":"soon"}""")) {
            answer("/api/party/stories", status, body)
            assertEquals("$status $body", emptyList<PartyApi.Story>(), PartyApi.stories())
        }
    }

    @Test fun aDuplicateIsCutTo30CharactersAndPrivate() = runBlocking {
        val id = insertBot(session.userId, "ABCDEFGHIJKLMNOPQRSTUVWXYZ01", "is_public" to true)
        val copy = BotsApi.duplicateBot(BotsApi.getBot(id)!!)
        val row = Db.rows("bots").single { it["id"] == copy.id }
        // The expected name is exactly 30 characters: the 28-character original, then "_C".
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ01_C", row["bot_name"])
        // The source bot is public, but its copy must not be.
        assertFalse(row["is_public"] as Boolean)
    }
}
