package com.dorribex.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** The key at rest, on-device, in encrypted prefs (AES-256-GCM master key). */
object OwnerKeyStore {
    private const val FILE = "partybot_secure"
    private const val KEY_PEM = "owner_pem"
    private lateinit var prefs: SharedPreferences

    /**
     * Must run before any other member; otherwise prefs is uninitialized and access throws.
     */
    fun init(context: Context) {
        val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        prefs = EncryptedSharedPreferences.create(
            context, FILE, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * apply writes asynchronously, so a crash right after may lose the save.
     */
    fun save(pem: String) = prefs.edit().putString(KEY_PEM, pem).apply()

    /**
     * A stored PEM that no longer parses yields null rather than an exception.
     */
    fun load(): OwnerKey? = prefs.getString(KEY_PEM, null)
        ?.let { runCatching { OwnerKey.parse(it) }.getOrNull() }

    /** true when a PEM is stored; it is not parsed here */
    fun isPaired(): Boolean = prefs.contains(KEY_PEM)

    fun clear() = prefs.edit().remove(KEY_PEM).apply()
}
