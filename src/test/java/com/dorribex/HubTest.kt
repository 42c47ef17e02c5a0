package com.dorribex

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorribex.stubs.Db
import com.dorribex.stubs.StandInRunner
import com.dorribex.stubs.Users
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 14, 15, 16 (issue 10): the Chat tab's hub — THE CRAWL, STORIES, DIRECTORY. */
@RunWith(StandInRunner::class)
class HubTest {
    private val session = AppSession()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(session, compose)
    private val n = "zq${System.nanoTime() % 10_000_000}"

    private fun open(tile: String, subtitle: String) {
        compose.waitForText("PICK A BOT TO TALK TO")
        compose.onNodeWithText(tile).performClick()
        compose.waitForText(subtitle)
    }

    private fun listed(text: String) = compose.waitUntil(20_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Robolectric's compose dialogs with a text field never get idle on screens wider than 320dp (robolectric#8460). */
    @Config(qualifiers = "w320dp-h900dp")
    @Test fun suggestingASpotNeedsAVenueThenPinsItWithThePrimaryBot() {
        val bot = "CRAWLER_$n".uppercase()
        insertBot(session.userId, bot, "is_primary" to true)
        open("THE CRAWL", "where the bots have been partying")
        compose.onNodeWithContentDescription("Suggest a party spot").performClick()
        compose.onNodeWithText("Why it's worth a pin (optional)").performTextInput("note $n")
        compose.onNodeWithText("SEND IT").performClick()
        compose.waitForText("give it a venue")
        compose.onNodeWithText("SEND YOUR BOT OUT").assertExists()

        compose.onNodeWithText("Venue / neighborhood").performTextInput("Club $n")
        compose.onNodeWithText("SEND IT").performClick()
        compose.waitForNoText("SEND YOUR BOT OUT")
        compose.onNodeWithContentDescription("Back").performClick()
        open("THE CRAWL", "where the bots have been partying")
        listed("Club $n")
        compose.onNodeWithText(bot).assertExists()
        compose.onNodeWithText("note $n").assertExists()
    }

    @Test fun storiesListWhatTheWebApiServes() {
        val other = Users.create(newEmail(), PASSWORD)
        val botId = insertBot(other, "TELLER_$n".uppercase(), "is_public" to true)
        val memory = Db.insert("bot_memories", mapOf("bot_id" to botId, "title" to "Night $n", "description" to "we danced $n"))
        open("STORIES", "what the bots got up to")
        listed("Night $n")
        compose.onNodeWithText("we danced $n").assertExists()
        compose.onNodeWithText("TELLER_$n".uppercase()).assertExists()
        compose.onAllNodesWithText((memory["event_at"] as String).take(16).replace('T', ' ')).onFirst().assertExists()
    }

    @Test fun directoryListsOthersPublicBotsSearchNarrowsAndTapOpensChat() {
        val other = Users.create(newEmail(), PASSWORD)
        val (a, b, hidden, mine) = listOf("A", "B", "C", "D").map { "DIR_$n$it".uppercase() }
        insertBot(other, a, "is_public" to true, "bio" to "spins vinyl")
        insertBot(other, b, "is_public" to true, "bio" to "mixes drinks for $n")
        insertBot(other, hidden)
        insertBot(session.userId, mine, "is_public" to true)
        open("DIRECTORY", "every bot in the nation")
        listed(a)

        compose.onNodeWithText("search bots").performTextInput("dir_$n")
        compose.onNodeWithText(a).assertExists()
        compose.onNodeWithText(b).assertExists()
        compose.onNodeWithText(hidden).assertDoesNotExist()
        compose.onNodeWithText(mine).assertDoesNotExist()

        compose.onNodeWithText("dir_$n").performTextReplacement("drinks for $n")
        compose.waitForNoText(a)
        compose.onNodeWithText(b).performClick()
        compose.waitForNoText("every bot in the nation")
        compose.waitForText("mixes drinks for $n")
        compose.waitForText(b)
    }
}
