package com.zenletia.bluetoothterminal.instrumentation

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Utilities for working with date and time.
 */
class DateTimeUtils {

    /**
     * Companion members are called on the class itself, with no DateTimeUtils instance.
     */
    companion object {

        /**
         * Convert timestamp to a string with the format HH:MM.
         */
        fun toVerboseHourMinute(time: Long?): String {
            // A null timestamp gives "00:00".
            return time?.let {
                val cal = Calendar.getInstance()
                cal.time = Date(it)
                // 24-hour clock, zero-padded in the device time zone, e.g. 9:05 in the evening
                // gives "21:05".
                String.format(Locale.getDefault(), "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
            } ?: "00:00"
        }

        /**
         * Convert timestamp to a string with the date.
         */
        fun toVerboseDate(time: Long?): String {
            return time?.let {
                SimpleDateFormat("MMMM dd, yyyy").format(Date(it))
            } ?: "00:00"
        }

    }
}
