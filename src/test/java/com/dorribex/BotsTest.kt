/*
 * UI tests of the Bots tab, the bot detail screen and the memory bank, run with StandInRunner.
 * Each test seeds or reads stored rows by table name, drives the screens through their visible
 * text, and checks both what is shown and what was written. SupabaseStandIn.scripted can answer
 * chosen requests with an error; unscript clears it after every test, so an error script cannot
 * carry over into the next test.
 */
package com.dorribex

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorribex.bots.BotListScreen
import com.dorribex.stubs.Db
import com.dorribex.stubs.StandInRunner
import com.dorribex.stubs.SupabaseStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue 8, jobs 8, 9 and 10: the Bots tab, bot detail (create, edit, duplicate, delete) and the memory bank. */
@RunWith(StandInRunner::class)
class BotsTest {
    private val session = AppSession()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(session, compose)

    @After fun unscript() { SupabaseStandIn.scripted = null }

    private fun openBotsTab() {
        compose.waitForText("PICK A BOT TO TALK TO")
        compose.onNodeWithText("BOTS").performClick()
        compose.waitForText("DESIGN A NEW BOT")
    }

    /**
     * Expects exactly one scrollable node on screen; onNode fails when none or several match.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollAction()).performScrollToNode(matcher)

    /**
     * Scrolls the target into view before clicking it, so the click lands on a node that is on
     * screen.
     */
    private fun tap(text: String) {
        scrollTo(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Matches the toggleable node whose vertical centre lies within the label's bounds, which is
     * the switch on the label's row: a label spanning y 400..440 matches a switch centred at y 420
     * but not one centred at y 500.
     */
    private fun switchBeside(label: String): SemanticsMatcher {
        val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        return isToggleable() and SemanticsMatcher("switch beside $label") { it.boundsInRoot.center.y in row.top..row.bottom }
    }

    /**
     * single throws unless exactly one bots row has this user_id and bot_name, so it also fails on
     * duplicates.
     */
    private fun bot(name: String) = Db.rows("bots").single { it["user_id"] == session.userId && it["bot_name"] == name }

    @Test fun designEditDuplicateAndDeleteABot() {
        openBotsTab()
        compose.onNodeWithText("DESIGN A NEW BOT").performClick()
        // The generated name is known only by its prefix, so the full text is read back from the
        // node and used from then on.
        compose.waitForText("MC_SENDER_", substring = true)
        val name = compose.onNodeWithText("MC_SENDER_", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithText("✨ AI BIO").performClick()
        compose.waitForText("$name — the sender of the crew", substring = true)
        tap("tall")
        scrollTo(hasText("primary bot"))
        compose.onNode(switchBeside("primary bot")).performClick()
        tap("create bot")

        compose.waitForText("edit bot")
        // The wait asks for is_primary being true as well as the name, so the row is read only
        // once it has been saved as primary; single then insists on exactly one row with that
        // name.
        val row = waitForRows("bots") { rows -> rows.any { it["bot_name"] == name && it["is_primary"] == true } }
            .single { it["bot_name"] == name }
        assertEquals(session.userId, row["user_id"])
        assertEquals("tall", row["body_type"])
        assertEquals("THE SENDER", row["archetype_label"])
        // startsWith, because the generated bio may continue past its fixed opening.
        assertTrue((row["bio"] as String).startsWith("$name — the sender of the crew"))

        scrollTo(hasText("tag"))
        // Combining the label with hasSetTextAction picks the editable tag field and not some
        // other "tag" text.
        compose.onNode(hasText("tag") and hasSetTextAction()).performTextReplacement("afterparty only")
        tap("save changes")
        compose.waitForText("saved ✓")
        assertEquals("afterparty only", bot(name)["tag"])

        tap("⧉ DUPLICATE")
        // The copy is expected to be named after the original with "_COPY" added, and to be stored
        // with is_public false.
        val copy = "${name}_COPY"
        compose.waitForText("CHAT WITH $copy")
        assertEquals(false, bot(copy)["is_public"])

        tap("delete")
        compose.waitForText("delete $copy?")
        // With the dialog open, this tap on the exact text "delete" confirms the deletion.
        compose.onNodeWithText("delete").performClick()
        compose.waitForText("DESIGN A NEW BOT")
        compose.waitForText(name)
        // The original must still show ★ next to its name, so it stayed primary after its copy was
        // deleted.
        compose.onNode(hasText("★") and hasText(name)).assertExists()
        compose.waitForNoText(copy)
        assertFalse(Db.rows("bots").any { it["bot_name"] == copy })
    }

    /** Width 320dp: wider, a text field in a dialog never lets Compose idle under Robolectric (robolectric#8460). */
    @Config(qualifiers = "w320dp-h900dp")
    @Test fun detailOpensChatAndTheMemoryBankWhichEditsAndDeletes() {
        // Two memories for ZED, and only the first has a description; dance has the later
        // event_at.
        val botId = insertBot(session.userId, "ZED")
        val dance = Db.insert("bot_memories", mapOf("bot_id" to botId, "title" to "first dance", "description" to "at 2am", "event_at" to "2026-01-02T00:00:00Z"))
        val shoe = Db.insert("bot_memories", mapOf("bot_id" to botId, "title" to "lost shoe", "event_at" to "2026-01-01T00:00:00Z"))
        openBotsTab()
        compose.waitForText("ZED")
        compose.onNodeWithText("ZED").performClick()
        compose.waitForText("CHAT WITH ZED")
        compose.onNodeWithText("CHAT WITH ZED").performClick()
        compose.waitForText("← BACK")
        compose.onNodeWithText("← BACK").performClick()
        compose.waitForText("🧠 MEMORY BANK")
        compose.onNodeWithText("🧠 MEMORY BANK").performClick()
        // The count has no plural handling, so after one deletion it reads "1 things".
        compose.waitForText("2 things ZED remembers")

        // The "more" menus are indexed in display order; index 1 is expected to be the shoe, which
        // holds only if the memory with the later event_at is listed first.
        compose.onAllNodesWithContentDescription("more")[1].performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("1 things ZED remembers")
        // The deleted memory must also be gone from the stored rows, not just from the screen.
        assertFalse(Db.rows("bot_memories").any { it["id"] == shoe["id"] })

        compose.onAllNodesWithContentDescription("more")[0].performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.waitForText("edit memory")
        compose.onNode(hasText("first dance") and hasSetTextAction()).performTextReplacement("last dance")
        compose.onNodeWithText("save").performClick()
        compose.waitForNoText("edit memory")
        // Checks the stored title first and the redrawn text second, so both the write and the UI
        // update are verified.
        waitForRows("bot_memories") { rows -> rows.any { it["id"] == dance["id"] && it["title"] == "last dance" } }
        compose.waitForText("last dance")
    }

    @Test fun aReloadAfterAFailedLoadShowsTheBots() {
        insertBot(session.userId, "BACK_AGAIN")
        compose.waitForText("PICK A BOT TO TALK TO")
        var reload by mutableIntStateOf(0)
        // Only requests to /rest/v1/bots get a 503 with the body "bots offline"; the lambda
        // returns null for every other path.
        SupabaseStandIn.scripted = { _, path -> if (path == "/rest/v1/bots") 503 to "bots offline" else null }
        // Replaces the whole activity content with BotListScreen alone, whose refreshKey reads the
        // mutable reload state, so bumping reload is the only thing that can trigger another load.
        compose.runOnUiThread { compose.activity.setContent { BotListScreen(auth = viewModel(), refreshKey = reload, onOpenBot = {}) } }
        compose.waitForText("bots offline", substring = true)
        SupabaseStandIn.scripted = null
        // The script is cleared before the key changes so the reload takes the normal path;
        // reload++ inside runOnIdle changes the state once Compose is idle, which recomposes
        // BotListScreen with a new refreshKey.
        compose.runOnIdle { reload++ }
        compose.waitForText("BACK_AGAIN")
        // The old error text must be gone, not just the bots shown alongside it.
        compose.onNodeWithText("bots offline", substring = true).assertDoesNotExist()
    }
}
