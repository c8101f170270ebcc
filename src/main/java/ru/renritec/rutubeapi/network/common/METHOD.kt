package ru.renritec.rutubeapi.network.common

/**
 * The HTTP method of a request. POST sends the request's body.
 */
enum class METHOD {
    GET,
    POST
}
