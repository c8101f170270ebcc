package ru.dorvolio.auth.data

/** An access token and the moment, in epoch milliseconds, after which the server refuses it. */
class Token(val accessToken: String, val expiresAt: Long) {

    val isExpired: Boolean
        get() = System.currentTimeMillis() >= expiresAt
}
