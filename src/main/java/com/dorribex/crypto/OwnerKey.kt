/*
 * Wraps an Ed25519 private key read from PEM and signs messages with it as base64url. parse
 * validates the PEM and key type before construction; the public key, its encodings and
 * fingerprint are rederived from the private key on every read.
 */
package com.dorribex.crypto

import android.util.Base64
import java.io.IOException
import java.io.StringReader
import java.security.MessageDigest
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.util.io.pem.PemReader

// base64url, no padding, no line wraps
private const val B64URL = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

/**
 * Ed25519 owner keypair via BouncyCastle.
 * The private key is stored as PEM; the public key is derived from it.
 */
class OwnerKey private constructor(
    val pem: String,
    private val priv: Ed25519PrivateKeyParameters
) {
    val rawPublicKey: ByteArray get() = priv.generatePublicKey().encoded
    val publicKeyB64Url: String get() = Base64.encodeToString(rawPublicKey, B64URL)

    /** first 16 hex chars of sha256(pubkey) */
    val fingerprint: String
        get() = MessageDigest.getInstance("SHA-256").digest(rawPublicKey).joinToString("") { "%02x".format(it) }.substring(0, 16)

    fun signBase64Url(message: ByteArray): String {
        // init(true, ...) puts the signer in signing mode, and the whole message is fed in one
        // update.
        val signer = Ed25519Signer().apply { init(true, priv); update(message, 0, message.size) }
        return Base64.encodeToString(signer.generateSignature(), B64URL)
    }

    companion object {
        @Throws(IOException::class)
        fun parse(pem: String): OwnerKey {
            // readPemObject returns null when no PEM block is found, which becomes
            // IllegalArgumentException rather than IOException.
            val content = PemReader(StringReader(pem.trim())).readPemObject()?.content
                ?: throw IllegalArgumentException("not a PEM key")
            val params = PrivateKeyFactory.createKey(PrivateKeyInfo.getInstance(content))
            // Any other key type is rejected here, so priv is always Ed25519.
            val priv = params as? Ed25519PrivateKeyParameters
                ?: throw IllegalArgumentException("not an Ed25519 key")
            return OwnerKey(pem.trim(), priv)
        }
    }
}
