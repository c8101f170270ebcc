/*
 * Loads the channels of one rubric from ChannelsUseCase, turns each cursor the use case emits into
 * a list of ChannelItem and exposes that list through a ViewOutput. Loading starts in init and is
 * requested again by updateChannels. Opening a channel is passed to the router, and favorite
 * changes are passed to the use case.
 */
package ru.cn.tv.mobile.channels

import android.database.Cursor
import android.os.Bundle
import ru.cn.api.provider.cursor.ChannelCursor
import ru.cn.domain.channels.mobile.ChannelsUseCase
import ru.cn.domain.statistics.dorvolio.ErrorCode
import ru.cn.domain.statistics.dorvolio.TimeMeasure
import ru.cn.domain.statistics.dorvolio.TypeOfMeasure
import ru.cn.mvvm.view.RxViewModel
import ru.cn.mvvm.view.RxViewOutput
import ru.cn.mvvm.view.ViewOutput
import ru.cn.tv.mobile.Routable

class ChannelsViewModel(
    private val useCase: ChannelsUseCase,
    private val router: Routable,
    arguments: Bundle
) : RxViewModel() {
    private val channels = RxViewOutput<List<ChannelItem>>(this)
    /**
     * Bundle.getLong returns 0 when the key is absent, and 0 is also the value checked in
     * subscribeChannels.
     */
    private val rubricId = arguments.getLong("KEY_RUBRIC_ID")

    init {
        subscribeChannels()
    }

    private fun map(cursor: Cursor): List<ChannelItem> {
        // Only ChannelCursor is supported; any other Cursor fails this cast.
        val channels = cursor as ChannelCursor

        channels.moveToFirst()
        val items = mutableListOf<ChannelItem>()
        // An empty cursor yields an empty list.
        while (!channels.isAfterLast) {
            val channelId = channels.channelId
            val title = channels.title
            val image = channels.image
            // These flags are stored as integers, and only 1 counts as true.
            val favorite = channels.favourite == 1
            val hasSchedule = channels.hasSchedule == 1
            val isDenied = channels.isDenied
            val recordable = channels.recordable == 1
            val contractorId = channels.contractorId
            items.add(
                ChannelItem(
                    channelId,
                    String.format("%1\$s. ", channels.number.toString()) + title,
                    image,
                    favorite,
                    hasSchedule,
                    isDenied,
                    true,
                    contractorId
                )
            )
            channels.moveToNext()
        }

        // The cursor is closed once read, so each emitted cursor is used only once.
        cursor.close()

        if (items.isEmpty()) {
            val code = ErrorCode.EMPTY_CHANNELS_LIST
            val message = "Empty playlist for rubric = $rubricId"
        }

        return items
    }

    private fun subscribeChannels() {
        var timeMeasure: TimeMeasure? = null
        if (rubricId == 0L) {
            timeMeasure?.measureStart("channels")
        }
        channels.source(
            useCase.channels(rubricId)
                .doOnNext {
                    timeMeasure?.also {
                        it.measureEnd()

                        TypeOfMeasure.CHANNELS_LIST_LOAD_AND_DISPLAYING
                    }
                    timeMeasure = null
                }
                .map(this::map)
        )
    }

    fun channels(): ViewOutput<List<ChannelItem>> {
        return channels.asOutput()
    }

    fun openChannel(channelId: Long, title: String, isPaid: Boolean, contractorId: Long) {
        router.openChannel(channelId, title, isPaid, contractorId)
    }

    fun setFavorite(channelId: Long, favorite: Boolean) {
        useCase.setFavorite(channelId, favorite)
    }

    fun updateChannels() {
        // Subscribes again to the channels of the same rubric.
        subscribeChannels()
    }
}
