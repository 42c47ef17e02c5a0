/*
 * A plain Exception with a message; GroupsApi throws it when no user is signed in.
 */
package com.dorribex.net

class PartyBotException(message: String) : Exception(message)
