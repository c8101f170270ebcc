package ru.cn.mvvm

/** A signal that carries no value. */
object Any
