package ru.dorvolio.reminder

/** The notification channel and icon that reminder notifications use. */
class RemindersConfig(
    val channelId: String,
    val channelName: String,
    val smallIcon: Int
)
