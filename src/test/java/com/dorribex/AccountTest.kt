/*
 * UI tests of the account flow, run with StandInRunner against the app's main activity.
 * AccountTest starts signed out and drives the sign-in form through its visible labels;
 * StoredSessionTest starts signed in and expects the shell straight away. Each test class builds
 * its starting state from an AppSession handed to appRules together with the compose rule.
 */
package com.dorribex

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorribex.stubs.StandInRunner
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 1 and 2: start, sign up, sign in (and its error), sign out. */
@RunWith(StandInRunner::class)
class AccountTest {
    private val session = AppSession(signedIn = false)
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(session, compose)

    private fun fill(email: String, password: String) {
        // performTextReplacement replaces the whole field, so fill can run twice in one test
        // without the new text being added to the old.
        compose.onNodeWithText("email").performTextReplacement(email)
        compose.onNodeWithText("password").performTextReplacement(password)
    }

    @Test fun signUpReachesTheShellAndSignOutReturnsToSignIn() {
        compose.waitForText("SIGN IN")
        fill(newEmail(), PASSWORD)
        compose.onNodeWithText("CREATE ACCOUNT").performClick()
        // The shell is recognised by this heading, and then all five tab labels must exist.
        compose.waitForText("PICK A BOT TO TALK TO")
        listOf("CHAT", "GROUPS", "FEED", "HISTORY", "BOTS").forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithContentDescription("profile").performClick()
        compose.waitForText("SIGN OUT")
        compose.onNodeWithText("SIGN OUT").performClick()
        compose.waitForText("CREATE ACCOUNT")
    }

    /**
     * After a rejected login, the same SIGN IN button must be enabled again, which shows busy was
     * reset, and a second attempt with the right password must reach the shell.
     */
    @Test fun wrongPasswordShowsTheErrorAndTheFormIsUsableAgain() {
        compose.waitForText("SIGN IN")
        fill(session.email, "not-the-password")
        compose.onNodeWithText("SIGN IN").performClick()
        compose.waitForText("Invalid login credentials", substring = true)
        compose.onNodeWithText("SIGN IN").assertIsEnabled()

        fill(session.email, PASSWORD)
        compose.onNodeWithText("SIGN IN").performClick()
        compose.waitForText("PICK A BOT TO TALK TO")
    }
}

/** Job 1: a stored session goes straight to the shell. */
@RunWith(StandInRunner::class)
class StoredSessionTest {
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(AppSession(signedIn = true), compose)

    @Test fun aStoredSessionStartsInTheShell() {
        compose.waitForText("PICK A BOT TO TALK TO")
        // A signed-in session with no bots is expected to show the shell's empty list text.
        compose.onNodeWithText("no robots yet").assertExists()
    }
}
