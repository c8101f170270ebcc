package ru.dorvolio.auth.data

/** The OAuth client the app signs in as, with the base64 SHA-1 of its signing certificate. */
class AuthClient(
    val clientId: String,
    val clientSecret: String,
    val signature: String?
)
