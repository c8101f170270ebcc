package ru.renritec.rutubeapi.network.executor.exception

/**
 * A reply that could not be parsed into the request's response class.
 */
class RtParseException(message: String?, cause: Throwable? = null) : Exception(message, cause)
