package ru.dorvolio.auth.data

/** Who the app acts as at one auth service, with the token it sends there. */
sealed class Account(val token: Token) {

    /** A signed-in user. */
    class Personal(val username: String?, val accountId: Long, token: Token) : Account(token)

    /** A device that has not signed in. */
    class Anonymous(token: Token) : Account(token)
}
