package ru.cn.tv.mobile.channels

/** A row of the channel list. isPaid marks a channel the user has no access to yet. */
data class ChannelItem(
    val channelId: Long,
    val title: String,
    val image: String?,
    val favorite: Boolean,
    val hasSchedule: Boolean,
    val isPaid: Boolean,
    val isAvailable: Boolean,
    val contractorId: Long
)
