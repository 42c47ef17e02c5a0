package com.dorribex.auth

/** Tiny auth session model. */
sealed interface AuthState {
    /**
     * Initial state until the stored session has been checked, so the UI shows neither screen too
     * early.
     */
    data object Loading : AuthState
    data object SignedIn : AuthState
    data object SignedOut : AuthState
}
