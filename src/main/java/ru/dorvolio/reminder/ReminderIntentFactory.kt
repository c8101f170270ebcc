package ru.dorvolio.reminder

import android.content.Context
import android.content.Intent

/** Builds the intent that a reminder notification opens for its telecast. */
interface ReminderIntentFactory {
    fun create(context: Context, telecastId: Long): Intent
}
