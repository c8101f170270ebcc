package ru.cn.tv.player

import android.view.MenuItem

/**
 * A menu item's state set before the item exists (the options menu is created after the content
 * that decides it): each value is kept and applied when [setMenuItem] gives the item, and at once
 * after that.
 */
class DeferredMenuItem {
    private var menuItem: MenuItem? = null

    val showAsAction = Value<Int> { item, value -> item.setShowAsAction(value) }
    val isVisible = Value<Boolean> { item, value -> item.isVisible = value }
    val iconRes = Value<Int> { item, value -> item.setIcon(value) }
    val clickListener = Value<MenuItem.OnMenuItemClickListener?> { item, value -> item.setOnMenuItemClickListener(value) }

    fun setMenuItem(item: MenuItem) {
        menuItem = item
        listOf(showAsAction, isVisible, iconRes, clickListener).forEach { it.apply() }
    }

    inner class Value<T>(private val applier: (MenuItem, T) -> Unit) {
        private var value: T? = null
        private var isSet = false

        fun set(value: T) {
            this.value = value
            isSet = true
            apply()
        }

        @Suppress("UNCHECKED_CAST")
        internal fun apply() {
            val item = menuItem
            if (item != null && isSet) applier(item, value as T)
        }
    }
}
