package com.dorribex

import com.dorribex.consciousness.Canonical
import com.dorribex.consciousness.Derive
import com.dorribex.consciousness.Pusher
import com.dorribex.crypto.OwnerKey
import com.dorribex.stubs.StandInRunner
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
private fun pem(der: ByteArray) =
    "-----BEGIN PRIVATE KEY-----\n${Base64.getMimeEncoder().encodeToString(der)}\n-----END PRIVATE KEY-----\n"

/** Issue 11 (job 11): Canonical and Derive, the rules under the consciousness bundle. */
class ConsciousnessRulesTest {
    @Test fun keyOrderNeverChangesTheCanonicalTextAtAnyDepth() {
        val a = json("""{"b":1,"a":{"d":[{"f":1,"e":{"h":2,"g":3}}],"c":"x"}}""")
        val b = json("""{"a":{"c":"x","d":[{"e":{"g":3,"h":2},"f":1}]},"b":1}""")
        val expected = """{"a":{"c":"x","d":[{"e":{"g":3,"h":2},"f":1}]},"b":1}"""
        assertEquals(expected, Canonical.canonicalize(a))
        assertEquals(expected, Canonical.canonicalize(b))
    }

    @Test fun sha256HexIsSixtyFourLowercaseHexDigits() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Canonical.sha256Hex("abc"))
    }

    @Test fun anUnknownArchetypeTakesHostsValues() {
        for (sass in listOf(false, true)) {
            assertEquals(Derive.motionProfile("host", sass), Derive.motionProfile("disco-ball", sass))
            assertEquals(Derive.voiceProfile("host", sass, null), Derive.voiceProfile("disco-ball", sass, null))
        }
    }

    @Test fun sassClampsSpeedsAtOneAndKeepsTheRadiusAtFifteenOrMore() {
        val shredder = Derive.motionProfile("shredder", true)
        assertEquals(1.0, shredder["base_speed"]!!.jsonPrimitive.content.toDouble(), 0.0)
        assertEquals(1.0, shredder["turn_aggression"]!!.jsonPrimitive.content.toDouble(), 0.0)
        assertEquals(18, shredder["react_radius_cm"]!!.jsonPrimitive.content.toInt())
    }

    @Test fun nullOrEmptyQuipsFallBackToTheArchetypesList() {
        val chill = """["staying low.","good vibes only.","we don't have to leave."]"""
        assertEquals(chill, Derive.voiceProfile("chill", false, null)["quip_pool"].toString())
        assertEquals(chill, Derive.voiceProfile("chill", false, emptyList())["quip_pool"].toString())
        assertEquals("""["mine"]""", Derive.voiceProfile("chill", false, listOf("mine"))["quip_pool"].toString())
    }
}

/** Issue 11 (jobs 11 and 12): Pusher.buildBundle's signing and OwnerKey.parse. */
@RunWith(StandInRunner::class)
class SigningRulesTest {
    private val priv = Ed25519PrivateKeyParameters(SecureRandom())
    private val key = OwnerKey.parse(pem(PrivateKeyInfoFactory.createPrivateKeyInfo(priv).encoded))

    @Test fun hashAndSignatureCoverTheBundleWithoutThoseTwoKeys() {
        val bundle = Pusher.buildBundle(key, json("""{"id":"b1","archetype":"chill","sass_mode":true}"""),
            JsonArray(listOf(json("""{"content":"likes disco"}"""))), "2030-01-01T00:00:00Z")
        val signable = Canonical.canonicalize(JsonObject(bundle - "hash" - "signature")).toByteArray()
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(signable)), bundle["hash"]!!.jsonPrimitive.content)
        val sig = Base64.getUrlDecoder().decode(bundle["signature"]!!.jsonPrimitive.content)
        val verifier = Ed25519Signer().apply { init(false, priv.generatePublicKey()); update(signable, 0, signable.size) }
        assertTrue(verifier.verifySignature(sig))
        assertEquals(Derive.motionProfile("chill", true), bundle["motion_profile"])
    }

    @Test fun missingBotFieldsFallBackToHostAndNoSass() {
        val bundle = Pusher.buildBundle(key, json("""{"id":"b1","sass_mode":null}"""), JsonArray(emptyList()), "t")
        assertEquals(Derive.motionProfile("host", false), bundle["motion_profile"])
        assertEquals(Derive.voiceProfile("host", false, null), bundle["voice_profile"])
    }

    @Test fun parseRejectsTextThatIsNotPemAndPemOfAnotherAlgorithm() {
        assertThrows(IllegalArgumentException::class.java) { OwnerKey.parse("owner key, honest") }
        val ec = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private.encoded
        assertThrows(IllegalArgumentException::class.java) { OwnerKey.parse(pem(ec)) }
    }

    @Test fun theFingerprintIsSixteenHexOfTheSha256OfThePublicKey() {
        val pub = priv.generatePublicKey().encoded
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(pub)).take(16), key.fingerprint)
    }
}
