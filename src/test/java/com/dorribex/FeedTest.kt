package com.dorribex

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import com.dorribex.stubs.StandInRunner
import com.dorribex.stubs.SupabaseStandIn
import com.dorribex.stubs.Users
import com.dorribex.stubs.WebApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Issue 7, job 7: the Feed lists other users' public bots; the user's primary bot talks to one. */
@RunWith(StandInRunner::class)
class FeedTest {
    private val session = AppSession()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(session, compose)

    @After fun unscript() {
        SupabaseStandIn.scripted = null
        WebApiStandIn.scripted = null
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("SEND").performClick()
    }

    private fun interaction() = waitForRows("bot_interactions") { r -> r.any { it["initiator_user_id"] == session.userId } }
        .single { it["initiator_user_id"] == session.userId }

    @Suppress("UNCHECKED_CAST")
    private fun lines(row: Map<String, Any?>) = (row["messages"] as List<Map<String, Any?>>).map {
        it["role"] to (it["parts"] as List<Map<String, Any?>>).single()["text"]
    }

    @Test fun talkToAnotherUsersPublicBotAsThePrimaryBot() {
        val theirs = insertBot(Users.create(newEmail(), PASSWORD), "VELVET_VOX", "is_public" to true,
            "archetype" to "chill", "archetype_label" to "THE CHILL", "bio" to "slow jams only")
        val mine = insertBot(session.userId, "ROCKET_ROB", "is_public" to true, "is_primary" to true,
            "archetype" to "shredder", "archetype_label" to "THE SHREDDER")
        insertBot(session.userId, "SIDE_KICK", "is_public" to true)

        compose.waitForText("PICK A BOT TO TALK TO")
        compose.onNodeWithText("FEED").performClick()
        compose.waitForText("VELVET_VOX")
        compose.onNodeWithText("ROCKET_ROB").assertDoesNotExist()
        compose.onNodeWithText("SIDE_KICK").assertDoesNotExist()

        compose.onNodeWithText("VELVET_VOX").performClick()
        compose.waitForText("you speak AS ROCKET_ROB — VELVET_VOX answers in character")
        send("hey velvet")
        compose.waitForText("Hey ROCKET_ROB! VELVET_VOX online, THE CHILL mode engaged", substring = true)
        compose.onNodeWithText("slow jams only", substring = true).assertExists()
        val row = interaction()
        assertEquals(listOf(mine, theirs), listOf(row["initiator_bot_id"], row["target_bot_id"]))
        assertEquals(listOf("user", "assistant"), lines(row).map { it.first })
        assertEquals("hey velvet", lines(row)[0].second)
        assertTrue(lines(row)[1].second.toString().startsWith("Hey ROCKET_ROB! VELVET_VOX online"))

        send("where to next?")
        compose.waitForText("you're asking THE CHILL", substring = true)
        val updated = interaction()
        assertEquals(row["id"], updated["id"])
        assertEquals(listOf("user", "assistant", "user", "assistant"), lines(updated).map { it.first })
        assertEquals("where to next?", lines(updated)[2].second)
    }

    @Test fun aFailedLoadOrExchangeShowsAWarningThatIsNeverSentOrSaved() {
        insertBot(Users.create(newEmail(), PASSWORD), "LOFI_LOU", "is_public" to true)
        insertBot(session.userId, "BASS_BARB", "is_primary" to true)
        compose.waitForText("PICK A BOT TO TALK TO")
        compose.onNodeWithText("FEED").performClick()
        compose.waitForText("LOFI_LOU")

        SupabaseStandIn.scripted = { _, path -> if (path == "/rest/v1/bots") 503 to "bots offline" else null }
        compose.onNodeWithText("LOFI_LOU").performClick()
        compose.waitForText("bots offline", substring = true)
        SupabaseStandIn.scripted = null
        compose.onNodeWithContentDescription("back").performClick()
        compose.waitForText("LOFI_LOU")
        compose.onNodeWithText("LOFI_LOU").performClick()
        compose.waitForText("you speak AS BASS_BARB — LOFI_LOU answers in character")

        WebApiStandIn.scripted = { p -> if (p == "/api/chat/bot-interact") 500 to "model down" else null }
        send("hey lou")
        compose.waitForText("⚠ HTTP 500: model down")
        WebApiStandIn.scripted = null
        send("still there?")
        val row = interaction()
        assertEquals(listOf("user", "user", "assistant"), lines(row).map { it.first })
        assertEquals(listOf("hey lou", "still there?"), lines(row).take(2).map { it.second })
    }
}
