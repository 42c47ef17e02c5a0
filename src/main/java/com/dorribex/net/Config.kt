package com.dorribex.net

import com.dorribex.BuildConfig

/**
 * Supabase project settings, filled in by the build from local.properties
 * (PARTYBOT_SUPABASE_URL, PARTYBOT_SUPABASE_ANON_KEY).
 */
object Config {
    /**
     * Read once, when Config is first used. A blank URL or key leaves isConfigured false.
     */
    val supabaseUrl: String = BuildConfig.SUPABASE_URL
    val supabaseAnonKey: String = BuildConfig.SUPABASE_ANON_KEY

    /** Both settings are needed before any client is built. */
    val isConfigured: Boolean get() = supabaseUrl.isNotBlank() && supabaseAnonKey.isNotBlank()
}
