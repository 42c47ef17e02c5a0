// Stand-in for the phone's Android keystore: an in-memory "AndroidKeyStore" JCA provider (KeyStore +
// AES KeyGenerator, keys made by SunJCE) so androidx.security's MasterKey and EncryptedSharedPreferences
// work under Robolectric. KeyGenParameterSpec comes from Robolectric's sandbox class loader, so its
// keystoreAlias and keySize are read reflectively.
package com.dorribex.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object StandInKeyStore {
    const val NAME = "AndroidKeyStore"
    /**
     * Keys live only in this map, so they vanish when the JVM exits. The device keystore keeps
     * them across process restarts.
     */
    private val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    /** Registers the provider once per JVM. */
    @Synchronized fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "in-memory stand-in for the Android keystore") {
            init {
                putService(Svc(this, "KeyStore", NAME) { Store() })
                putService(Svc(this, "KeyGenerator", "AES") { Gen() })
            }
        })
    }

    private class Svc(p: Provider, type: String, alg: String, val make: () -> Any) :
        Provider.Service(p, type, alg, "${StandInKeyStore::class.java.name}\$$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it.first) } // like Android's, no password needed
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = (key as? SecretKey ?: throw KeyStoreException("only secret keys")) to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class Gen : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val p = params ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = p.javaClass.getMethod("getKeystoreAlias").invoke(p) as String
            size = (p.javaClass.getMethod("getKeySize").invoke(p) as Int).takeIf { it > 0 } ?: 256
        }
        /**
         * The key comes from SunJCE, so getEncoded returns its bytes; Android keystore keys keep
         * their material inside the keystore. The spec's purposes, block modes and paddings are
         * ignored here, and only the alias and key size are read.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
                .also { k -> alias?.let { keys[it] = k to Date() } }
    }
}
