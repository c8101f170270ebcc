package ru.renritec.rutubeapi.network.request.base

/**
 * The base of every API reply that a [BaseRequest] parses. A reply class needs a no-argument
 * constructor, so it can be built from its class.
 */
open class BaseResponse
