package com.dorribex.net

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest

/** The one Supabase client of the app (auth + database), built on first use. */
object Supabase {
    /**
     * Thread-safe lazy: one client per process, built with whatever Config holds at first use and
     * never rebuilt.
     */
    val client: SupabaseClient by lazy {
        createSupabaseClient(Config.supabaseUrl, Config.supabaseAnonKey) {
            install(Auth)
            install(Postgrest)
        }
    }
}
