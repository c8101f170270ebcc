package ru.dorvolio.networkchange

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Calls its listeners when the network changes, while it is registered. The sticky broadcast
 * that comes at registration tells the current state, not a change, so it is skipped.
 */
object NetworkChangeReceiver : BroadcastReceiver() {

    private val listeners = CopyOnWriteArrayList<(Context) -> Unit>()

    fun addListener(listener: (Context) -> Unit) {
        listeners.add(listener)
    }

    fun register(context: Context) {
        context.applicationContext.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun unregister(context: Context) {
        context.applicationContext.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (isInitialStickyBroadcast) {
            return
        }
        listeners.forEach { it(context) }
    }
}
