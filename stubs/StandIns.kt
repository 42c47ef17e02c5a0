// Starts every stand-in a run needs (phone keystore, Supabase, web API, Pi), and the Robolectric
// runner that starts them before the app and shares one copy of their state with the tests.
package com.dorribex.stubs

import java.util.prefs.Preferences
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

object StandIns {
    private var started = false

    /** Idempotent: keystore provider, Supabase, web API and Pi stand-ins; clears a stored Supabase session each call. */
    @Synchronized fun start() {
        clearStoredSession()
        if (started) return
        StandInKeyStore.install()
        SupabaseStandIn.start()
        WebApiStandIn.start()
        PiStandIn.start()
        started = true
    }

    /**
     * supabase-kt (-jvm) saves its session with multiplatform-settings in java.util.prefs'
     * Preferences.userRoot(), key "sb-<host:port with . and / as ->-session" (here
     * "sb-127-0-0-1:54321-session", beside "...-supabase_code_verifier"). Removing them means a session
     * from an earlier run never signs a freshly built client in.
     */
    fun clearStoredSession() {
        val root = Preferences.userRoot()
        val prefixes = listOf("sb-127-0-0-1:${SupabaseStandIn.PORT}", "sb-localhost:${SupabaseStandIn.PORT}")
        root.keys().filter { k -> prefixes.any { k.startsWith(it) } }.forEach(root::remove)
        root.flush()
    }
}

/** Robolectric runner for the app's tests: starts the stand-ins and keeps com.dorribex.stubs out of the sandbox. */
class StandInRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StandIns.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.dorribex.stubs.")
            .build()
}
