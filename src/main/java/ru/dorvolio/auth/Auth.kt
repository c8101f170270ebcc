package ru.dorvolio.auth

import android.content.Context

import ru.dorvolio.auth.data.AuthClient

/** Sign-in of the app's accounts. [init] runs first, when the application is attached. */
object Auth {

    private lateinit var context: Context
    lateinit var client: AuthClient
        private set

    fun init(context: Context, client: AuthClient) {
        this.context = context
        this.client = client
    }
}
