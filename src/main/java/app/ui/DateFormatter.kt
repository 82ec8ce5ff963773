/*
 * Formats dates for display with the platform DateUtils, either as a full abbreviated date and
 * time or in a relative form whose detail depends on how recent the date is. It also parses ISO
 * 8601 timestamps with a fixed pattern.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

internal object DateFormatter {
  fun formatFullDateTime(context: Context?, date: Date): String =
      DateUtils.formatDateTime(
          context,
          date.time,
          DateUtils.FORMAT_SHOW_DATE or
              DateUtils.FORMAT_SHOW_TIME or
              DateUtils.FORMAT_SHOW_YEAR or
              DateUtils.FORMAT_ABBREV_ALL
      )

  /**
   * Picks one of three formats. Anything from 24 hours ago onward, future times included, shows
   * only the time. Older dates in the current calendar year show weekday and date without the
   * year, and anything earlier shows the date with the year.
   */
  fun formatRelativeDateTime(context: Context?, date: Date): String {
    val currentTime = Calendar.getInstance().apply {
      time = Date()
    }
    val dateTime = Calendar.getInstance().apply {
      time = date
    }

    return dateTime.timeInMillis.let {
      when {
        it >= currentTime.timeInMillis - DateUtils.DAY_IN_MILLIS -> {
          DateUtils.formatDateTime(context, it, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_ALL)
        }
        // Compares calendar years, not elapsed time, so a date two days back in December, seen in
        // January, already shows its year.
        dateTime.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR) -> {
          DateUtils.formatDateTime(
              context,
              it,
              DateUtils.FORMAT_SHOW_DATE or
                  DateUtils.FORMAT_SHOW_WEEKDAY or
                  DateUtils.FORMAT_NO_YEAR or
                  DateUtils.FORMAT_ABBREV_ALL
          )
        }
        else -> {
          DateUtils.formatDateTime(
              context,
              it,
              DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL
          )
        }
      }
    }
  }

  @SuppressLint("SimpleDateFormat")
  fun parseIso8601(str: String): Date {
    // Every "Z" in the string is replaced with an explicit +00:00 offset before parsing, so UTC
    // timestamps go through the same offset pattern. Text that does not fit the pattern makes
    // parse throw ParseException.
    val isoDateString = str.replace("Z", "+00:00")
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(isoDateString)
  }
}
