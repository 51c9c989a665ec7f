package ir.zendatia.papillon.papillonsmsbank.util.calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A day of the Gregorian (civil) calendar, taken from the given Calendar's instant in its own
 * time zone. The instant is read again through a GregorianCalendar, so a Calendar of another
 * system (for example a Buddhist one) still gives the Gregorian day.
 */
public class CivilDate {

    private final int year;
    /**
     * 1 for January to 12 for December.
     */
    private final int month;
    private final int dayOfMonth;

    public CivilDate(Calendar calendar) {
        GregorianCalendar gregorian = new GregorianCalendar(calendar.getTimeZone());
        gregorian.setTimeInMillis(calendar.getTimeInMillis());
        year = gregorian.get(Calendar.YEAR);
        month = gregorian.get(Calendar.MONTH) + 1;
        dayOfMonth = gregorian.get(Calendar.DAY_OF_MONTH);
    }

    int getYear() {
        return year;
    }

    int getMonth() {
        return month;
    }

    int getDayOfMonth() {
        return dayOfMonth;
    }
}
