package ru.renritec.rutubeapi.network.endpoint

/**
 * The server that requests are sent to: each request builds its URL on this base address.
 */
class Endpoint(val baseUrl: String)
