package ru.dorvolio.monad

/** A value that may be absent: [Some] holds it, [None] stands for its absence. */
sealed class Option<out T> {

    object None : Option<Nothing>()

    data class Some<out T>(val value: T) : Option<T>()

    fun isNotEmpty(): Boolean = this is Some

    fun valueOrNull(): T? = (this as? Some)?.value

    fun valueOrThrow(): T = (this as? Some)?.value ?: throw NoSuchElementException("Option is empty")
}
