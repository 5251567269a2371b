/*
 * Formats one timestamp for display. formatTime gives the short local time, or an empty string
 * when hidden is set. formatRelativeDate gives a day label: the home_today string for today, the
 * long date for days at or before local midnight seven days back, and otherwise a relative span
 * measured from that day's midnight.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import ch.drareren.naturalist.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class RelativeDateFormatter {
   public final DateFormat timeFormat;
   public final long timestamp;
   public final boolean hidden;
   public final Context context;

   public RelativeDateFormatter(Activity context, long timestamp, boolean hidden) {
      DateFormat.getDateTimeInstance(2, 3, Locale.getDefault());
      DateFormat.getDateInstance(2, Locale.getDefault());
      // Style 3 is DateFormat.SHORT, the locale's compact time form.
      this.timeFormat = DateFormat.getTimeInstance(3, Locale.getDefault());
      this.timestamp = timestamp;
      this.hidden = hidden;
      this.context = context;
   }

   public String formatTime() {
      String displayTimestamp = "";
      if (!this.hidden) {
         Date date = new Date(this.timestamp);
         displayTimestamp = this.timeFormat.format(date);
      }

      return displayTimestamp;
   }

   public String formatRelativeDate() {
      if (DateUtils.isToday(this.timestamp)) {
         return this.context.getString(R.string.home_today);
      } else {
         long now = System.currentTimeMillis();
         Date safeDate = new Date(this.timestamp);
         // A timestamp from exactly seven calendar days ago lands on the same midnight as
         // aWeekAgo, so the equality in the test below selects the long date.
         Date aWeekAgo = new Date(now - 7 * DateUtils.DAY_IN_MILLIS);
         Calendar safeCalendarDate = new GregorianCalendar();
         safeCalendarDate.setTime(safeDate);
         // This truncates the date to local midnight so whole days are compared.
         Calendar safeDateMidnight = new GregorianCalendar(safeCalendarDate.get(Calendar.YEAR), safeCalendarDate.get(Calendar.MONTH), safeCalendarDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
         Calendar aWeekAgoCalendar = new GregorianCalendar();
         aWeekAgoCalendar.setTime(aWeekAgo);
         Calendar aWeekAgoMidnight = new GregorianCalendar(aWeekAgoCalendar.get(Calendar.YEAR), aWeekAgoCalendar.get(Calendar.MONTH), aWeekAgoCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
         if (safeDateMidnight.getTime().getTime() <= aWeekAgoMidnight.getTime().getTime()) {
            new SimpleDateFormat();
            return DateFormat.getDateInstance(1).format(safeDate);
         } else {
            long epoch = safeDateMidnight.getTimeInMillis();
            // Measuring from midnight makes the span depend on the day, not on the time of day.
            return DateUtils.getRelativeTimeSpanString(epoch).toString();
         }
      }
   }
}
