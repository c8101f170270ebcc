/*
 * Shows a list of channels in a RecyclerView, each row with a title, logo, paid marker, favorite
 * toggle and the title and progress of the current telecast. setItems replaces the data, and
 * ViewHolder.bind fills each row from it. Row taps go to the action callback and favorite taps go
 * to the favorite callback. While the adapter is attached, a main-thread Runnable rebinds every
 * row each 30 seconds with a payload, which makes each holder's CurrentTelecastLoader reload.
 * setChecked marks at most one row as activated.
 */
package ru.cn.tv.mobile.channels

import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import ru.cn.tv.R

class ChannelAdapter(
    private val action: (ChannelItem) -> Unit,
    private val favorite: (Long, Boolean) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    private val items = mutableListOf<ChannelItem>()
    /**
     * Position of the single activated row, or NO_POSITION when none; it is a position rather than
     * an id, and setItems leaves it unchanged.
     */
    private var checkedIndex = RecyclerView.NO_POSITION
    private val handler = Handler(Looper.getMainLooper())
    /**
     * 30 seconds, used both as the first delay after attaching and as the period between
     * refreshes.
     */
    private val delay = TimeUnit.SECONDS.toMillis(30)

    // Periodically refresh the current telecast of every visible item
    private val refresh = object: Runnable {
        override fun run() {
            // The non-null payload 1 routes each row to the three-argument onBindViewHolder, which
            // reloads the current telecast.
            notifyItemRangeChanged(0, itemCount, 1)
            // The runnable reposts itself while the adapter is attached to a list.
            handler.postDelayed(this, delay)
        }
    }

    init {
        // getItemId returns channelId, so channel ids should be unique within items for stable ids
        // to hold.
        setHasStableIds(true)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Starts the refresh cycle; onDetachedFromRecyclerView removes the pending post, which
        // ends the reposting.
        handler.postDelayed(refresh, delay)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        handler.removeCallbacks(refresh)
    }

    override fun getItemCount(): Int =
        items.size

    override fun getItemId(position: Int): Long {
        return items[position].channelId
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], favorite)
        holder.itemView.isActivated = position == checkedIndex
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The base implementation performs the full two-argument bind, so a payload refresh also
        // rebinds the text, logo and favorite state before the telecast is reloaded.
        super.onBindViewHolder(holder, position, payloads)

        if (payloads.isNotEmpty()) {
            holder.telecastLoader.load()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        val holder = ViewHolder(view)
        // The listener reads holder.item at click time, so it follows whatever item the holder was
        // last bound to.
        view.setOnClickListener {
            action(holder.item)
        }

        return holder
    }

    fun setChecked(channelId: Long, check: Boolean) {
        val position = items.indexOfFirst { it.channelId == channelId }

        // indexOfFirst returns -1 for an unknown id, which equals NO_POSITION, so such calls
        // change nothing.
        if (position == RecyclerView.NO_POSITION) return

        val prev = checkedIndex
        // With check false the highlight is cleared whichever row holds it; both the old and the
        // new row are notified so one highlight disappears and the other appears.
        checkedIndex = if (check) position else RecyclerView.NO_POSITION
        if (prev != RecyclerView.NO_POSITION) {
            notifyItemChanged(prev)
        }
        notifyItemChanged(position)
    }

    fun setItems(items: List<ChannelItem>) {
        this.items.clear()
        this.items.addAll(items)
        // The whole list is redrawn, with no diffing between old and new items.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on every bind; reading it before the first bind throws IllegalStateException.
         */
        var item by Delegates.notNull<ChannelItem>()
        /**
         * Each holder owns one loader, whose telecastTitle callback writes the telecast title and
         * progress into this row.
         */
        val telecastLoader: CurrentTelecastLoader = object : CurrentTelecastLoader(itemView.context) {
            override fun telecastTitle(title: String?, time: Long, duration: Long) {
                itemView.findViewById<TextView>(R.id.telecast).text = title
                setProgress(time, duration)
            }
        }

        fun bind(item: ChannelItem, favorite: (Long, Boolean) -> Unit) {
            this.item = item

            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<ImageView>(R.id.access_indicator).visibility =
                if (item.isPaid) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.archiveView).visibility = View.GONE

            // Re-enabled on every bind, because a favorite tap disables it until the row is bound
            // again with updated data.
            itemView.findViewById<ImageView>(R.id.favoriteView).isEnabled = true
            itemView.findViewById<ImageView>(R.id.favoriteView).isActivated = item.favorite
            itemView.findViewById<ImageView>(R.id.favoriteView).contentDescription = if (item.favorite) {
                itemView.context.getString(R.string.channels_remove_from_favorite)
            } else {
                itemView.context.getString(R.string.channels_add_to_favorite)
            }
            itemView.findViewById<ImageView>(R.id.favoriteView).setOnClickListener {
                // Passes the channel's current favorite value, not the new one; the icon is then
                // flipped ahead of the data and disabled to block repeated taps.
                favorite(item.channelId, item.favorite)
                itemView.findViewById<ImageView>(R.id.favoriteView).isEnabled = false
                itemView.findViewById<ImageView>(R.id.favoriteView).isActivated = !item.favorite
            }

            Picasso.with(itemView.context)
                .load(item.image)
                .placeholder(R.drawable.ic_channels_stub)
                .error(R.drawable.ic_channel_no_logo)
                .into(itemView.findViewById<ImageView>(R.id.image))

            // Clears progress left over from the previous item bound to this reused holder.
            setProgress(0, 0)

            // Only positive channel ids with a schedule query a telecast; otherwise the loader is
            // reset and the text cleared, so a recycled row shows nothing stale.
            if (item.channelId > 0 && item.hasSchedule) {
                telecastLoader.setChannelId(item.channelId)
            } else {
                telecastLoader.reset()
                itemView.findViewById<TextView>(R.id.telecast).text = ""
            }
        }

        internal fun setProgress(time: Long, duration: Long) {
            // Time is compared in seconds, e.g. now 1000 s, time 700 and duration 600 give
            // (300*100)/600 = 50; a zero or negative duration gives 0.
            val progress = if (duration > 0) ((System.currentTimeMillis() / 1000 - time) * 100 / duration).toInt() else 0
            itemView.findViewById<ProgressBar>(R.id.progress).progress = progress
        }
    }

    companion object
}
