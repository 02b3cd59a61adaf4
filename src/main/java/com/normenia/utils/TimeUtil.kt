/*
 * Formats timestamps as day/month and 24-hour time strings with shared US-locale formatters.
 */
package com.normenia.utils

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

class TimeUtil{
    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so these shared formatters must not be used by
         * several threads at once.
         */
        val SINGLE_DATE_FORMAT_SHORT =
            SimpleDateFormat("dd/MM HH:mm", Locale.US)
        val SINGLE_DATE_FORMAT_LONG =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)


        fun singleTimeFormat(time : Timestamp) : String{

            return SINGLE_DATE_FORMAT_SHORT.format(time)
        }
    }
}
