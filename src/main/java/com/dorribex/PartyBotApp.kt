package com.dorribex

import android.app.Application
import com.dorribex.crypto.OwnerKeyStore
import com.dorribex.net.Config
import com.dorribex.net.Supabase

class PartyBotApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The key store is set up at process start, before any activity or view model runs.
        OwnerKeyStore.init(this)
        // Build the client eagerly, but only once the config is filled in.
        if (Config.isConfigured) Supabase.client
    }
}
