package ru.dorvolio.mediascope

/** The device type reported to the audience measurement. */
enum class MediaScopeDeviceType {
    ANDROID
}
