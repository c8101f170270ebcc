package ru.renritec.rutubeapi.network.request.base

/**
 * Whether a request is sent with the user's authorisation.
 */
enum class RtRequestAuthMode {
    FORBIDDEN
}
