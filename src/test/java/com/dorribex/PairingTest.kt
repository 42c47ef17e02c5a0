/*
 * Drives the real app, signed in as a fresh user, to check three things: scanning an Ed25519 owner
 * key to pair, showing and unpairing it on the Profile screen, and pushing a signed bot bundle to
 * PiStandIn. Each test instance makes its own key, and scan() hands its PEM text back to the app
 * as a zxing scan result. The push test then rebuilds the signed bytes from the bundle the Pi
 * received. It checks the hash and verifies the signature against the paired public key.
 */
package com.dorribex

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dorribex.consciousness.Canonical
import com.dorribex.stubs.Db
import com.dorribex.stubs.PiStandIn
import com.dorribex.stubs.StandInRunner
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.StringWriter
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 9, jobs 11, 12 and 13: pairing this phone, the Profile screen, and pushing a bot to the Pi. */
@RunWith(StandInRunner::class)
class PairingTest {
    private val session = AppSession()
    private val compose = mainActivityRule()
    /**
     * appRules puts the session rule outside the compose rule, so the user exists and is signed in
     * before MainActivity launches. session.userId is set only by that rule, so it is read inside
     * test bodies.
     */
    @get:Rule val rules = appRules(session, compose)

    /**
     * JUnit builds a new instance for each test method, so every test pairs a different, freshly
     * generated key.
     */
    private val key = Ed25519PrivateKeyParameters(SecureRandom())
    private val publicKey = key.generatePublicKey().encoded
    /**
     * A PKCS#8 PrivateKeyInfo wrapped as a PEM "PRIVATE KEY" block; this is the text the scan
     * delivers when it should pair.
     */
    private val pem = StringWriter().also { w ->
        PemWriter(w).use { it.writeObject(PemObject("PRIVATE KEY", PrivateKeyInfoFactory.createPrivateKeyInfo(key).encoded)) }
    }.toString()

    /**
     * Gives lowercase hex with two digits per byte; for example, byte 0x0a becomes "0a". The tests
     * compare its first 16 characters with the fingerprint on screen and the whole string with the
     * bundle's hash.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Answers the pair screen's scan as the scanner app would: a result for zxing's CaptureActivity. */
    private fun scan(text: String) {
        // onNode fails unless exactly one clickable node has "scan" in its text.
        compose.onNode(hasClickAction() and hasText("scan", substring = true)).performClick()
        compose.runOnIdle {
            val activity = shadowOf(compose.activity)
            // Takes the intent most recently started for a result. The assert makes sure it
            // targets CaptureActivity before RESULT_OK is fed back with the text under zxing's
            // Intents.Scan.RESULT extra.
            val started = activity.nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, started.intent.component?.className)
            activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }
    }

    /**
     * Goes through the OnBackPressedDispatcher on the UI thread, so the app's registered back
     * callbacks run as they would for a system back.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun profileShowsTheCallsignAndTheScanPairsAndUnpairs() {
        Db.insert("profiles", mapOf("id" to session.userId, "callsign" to "dj neon"))
        compose.waitForText("PICK A BOT TO TALK TO")
        compose.onNodeWithContentDescription("profile").performClick()
        compose.waitForText("DJ NEON")
        compose.onNodeWithText(session.email).assertExists()
        compose.onNodeWithText("not paired").assertExists()

        compose.onNodeWithText("RE-PAIR / IMPORT KEY").performClick()
        scan(pem)
        // The fingerprint shown is the first 16 hex characters of the SHA-256 of the 32-byte raw
        // public key.
        compose.waitForText(sha256(publicKey).take(16))
        // owner_keys must hold the raw public key as unpadded base64url: 32 bytes become 43
        // characters.
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)
        waitForRows("owner_keys") { rows -> rows.any { it["user_id"] == session.userId && it["ed25519_public_key"] == b64 } }
        scan("hello")
        compose.waitForText("That QR isn't a valid Ed25519 owner key.")
        // A scan that is not a key shows the error but leaves the earlier pairing and its
        // fingerprint in place.
        compose.onNodeWithText(sha256(publicKey).take(16)).assertExists()

        back()
        compose.waitForText("owner key paired ✓")
        compose.onNodeWithText("RE-PAIR / IMPORT KEY").performClick()
        compose.onNodeWithText("unpair (delete on this phone)").performClick()
        back()
        compose.waitForText("not paired")
    }

    @Test fun pushAsksForAKeyFirstThenSendsASignedBundle() {
        val botId = insertBot(session.userId, "ROBO", "archetype" to "shredder", "sass_mode" to true)
        compose.waitForText("PICK A BOT TO TALK TO")
        compose.onNodeWithText("BOTS").performClick()
        compose.waitForText("not paired — go to pair tab")

        fun push() {
            compose.waitForText("ROBO") // the list loads after the header shows
            compose.onNodeWithText("ROBO").performClick()
            compose.waitForText("CHAT WITH ROBO") // the detail list shows once the bot has loaded
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("PUSH CONSCIOUSNESS"))
            compose.onNodeWithText("Pi host", substring = true).performTextReplacement("127.0.0.1")
            compose.onNodeWithText("PUSH CONSCIOUSNESS").performClick()
        }
        push()
        // Without a paired key the push is refused before anything is sent. The same push()
        // succeeds after pairing.
        compose.waitForText("pair your owner key first", substring = true)
        compose.onNodeWithContentDescription("back").performClick()

        compose.waitForText("not paired — go to pair tab")
        compose.onNodeWithContentDescription("back").performClick() // the Bots tab's arrow opens the pair screen
        scan(pem)
        back()
        compose.waitForText("owner key paired ✓")
        push()
        compose.waitForText("pushed ✓", substring = true)

        // lastBundle is the raw JSON of the last POST the Pi accepted; !! fails the test if none
        // arrived.
        val bundle = Json.parseToJsonElement(PiStandIn.lastBundle!!).jsonObject
        assertEquals(botId, bundle["bot"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        val hash = bundle["hash"]!!.jsonPrimitive.content
        // The success line shows the first 12 characters of the hash followed by an ellipsis.
        compose.onNodeWithText("pushed ✓  ${hash.take(12)}…", substring = true).assertExists()
        // The signed bytes are the canonical JSON of the bundle with "hash" and "signature"
        // removed. The hash must be their SHA-256 hex, and the base64url signature must verify
        // over the same bytes.
        val signed = Canonical.canonicalize(JsonObject(bundle - "hash" - "signature")).toByteArray()
        assertEquals(sha256(signed), hash)
        val signature = Base64.getUrlDecoder().decode(bundle["signature"]!!.jsonPrimitive.content)
        val verifier = Ed25519Signer().apply { init(false, key.generatePublicKey()); update(signed, 0, signed.size) }
        assertTrue(verifier.verifySignature(signature))
    }
}
