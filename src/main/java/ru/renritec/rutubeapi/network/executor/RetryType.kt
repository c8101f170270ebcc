package ru.renritec.rutubeapi.network.executor

/**
 * How a failed request is retried.
 */
enum class RetryType {
    None
}
