/*
 * Builds a DateFormat for the default locale that shows a date, a time or both. The year is
 * widened to four digits and the time uses 24-hour HH:mm.
 */
package info.done.syncone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SynconeCampoView {

    public static DateFormat dateAndTimeFormat(boolean includeDate, boolean includeTime) {

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        boolean isSdf = dateFormat instanceof SimpleDateFormat;
        if (isSdf) {
            SimpleDateFormat sdf = (SimpleDateFormat)dateFormat;
            // e.g. a short pattern "M/d/yy" becomes "M/d/yyyy".
            sdf.applyPattern(sdf.toPattern().replaceAll("y+", "yyyy"));
        }

        if (includeDate && !includeTime) {
            return dateFormat;
        } else if (!includeDate && includeTime) {
            return timeFormat;
        } else {
            // Reached when both flags are equal, so two false flags also give date and time, e.g.
            // "M/d/yyyy HH:mm".
            if (isSdf) {
                String pattern = ((SimpleDateFormat) dateFormat).toPattern()
                        + " "
                        + ((SimpleDateFormat) timeFormat).toPattern();
                return new SimpleDateFormat(pattern, Locale.getDefault());
            } else {
                // With no pattern to edit, the locale's short date-time format is used, which
                // keeps its own year width and clock style.
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            }
        }
    }

}
