/*
 * Wraps Supabase email and password auth for the UI through three flows: session state, last error
 * message and a busy flag. State stays Loading until auth initialization finishes, then becomes
 * SignedIn or SignedOut based on the current user. Sign-in and sign-up go through run, while
 * sign-out ignores failures.
 */
package com.dorribex.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorribex.net.Supabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Supabase Auth: email + password sign-in, plus a live session flag.
 */
class AuthViewModel : ViewModel() {
    private val client: SupabaseClient = Supabase.client

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    init {
        viewModelScope.launch {
            client.auth.awaitInitialization()
            _state.value = if (client.auth.currentUserOrNull() != null)
                AuthState.SignedIn else AuthState.SignedOut
        }
    }

    fun signIn(email: String, password: String): Job = run("sign in failed") {
        client.auth.signInWith(Email) {
            this.email = email.trim()
            this.password = password
        }
        // Reached only if signInWith returns without throwing; an exception skips this line and
        // leaves the state unchanged.
        _state.value = AuthState.SignedIn
    }

    fun signUp(email: String, password: String): Job = run("sign up failed") {
        // No session after sign-up means the email must be confirmed first.
        client.auth.signUpWith(Email) {
            this.email = email.trim()
            this.password = password
        }
        if (client.auth.currentUserOrNull() != null) {
            _state.value = AuthState.SignedIn
        } else {
            // The hint goes into the error flow even though sign-up succeeded, and the state stays
            // as it was.
            _error.value = "Check your email to confirm, then sign in."
        }
    }

    fun signOut(): Job = viewModelScope.launch {
        // Remote sign-out errors are swallowed, so the state always ends up SignedOut.
        runCatching { client.auth.signOut() }
        _state.value = AuthState.SignedOut
    }

    /**
     * Clears the old error and sets busy first, uses failMsg when an exception has no message, and
     * resets busy in finally.
     */
    private fun run(failMsg: String, block: suspend () -> Unit): Job =
        viewModelScope.launch {
            _error.value = null; _busy.value = true
            try { block() }
            catch (e: Exception) { _error.value = e.message ?: failMsg }
            finally { _busy.value = false }
        }
}
