package ru.renritec.rutubeapi.network.request.base

import java.util.UUID

/**
 * An id that no other request shares.
 */
fun createUniqueId(): String = UUID.randomUUID().toString()
