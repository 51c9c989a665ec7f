package ir.zendatia.papillon.papillonsmsbank.util.calendar;

/**
 * Converts Gregorian days to Persian (Jalali) days through the Julian day number.
 * <p>
 * Persian leap years follow the 33-year arithmetic rule: year y is leap when (25y + 11) mod 33 is
 * below 8, so each 33-year cycle holds 8 leap years (1399, 1403 and 1408 are leap). The rule
 * agrees with the official calendar for the years this app shows (it is known to drift from the
 * astronomical calendar only centuries away). The first six months have 31 days, the next five
 * 30 days, and Esfand 29, or 30 in a leap year.
 */
public class DateConverter {

    /**
     * Julian day number of the day before 1 Farvardin of year 1, so that
     * PERSIAN_EPOCH + daysBeforePersianYear(y) + 1 is 1 Farvardin of year y. It is fixed by
     * 1 Farvardin 1403 = 20 March 2024 (Julian day 2460390).
     */
    private static final long PERSIAN_EPOCH = 1948319L;

    private DateConverter() {
    }

    public static PersianDate civilToPersian(CivilDate civil) {
        long jdn = gregorianToJdn(civil.getYear(), civil.getMonth(), civil.getDayOfMonth());

        // An estimate that may be one year too high or too low, corrected below.
        int year = (int) ((jdn - PERSIAN_EPOCH) * 33L / 12053L) + 1;
        while (jdn < firstDayOfPersianYear(year)) {
            year--;
        }
        while (jdn >= firstDayOfPersianYear(year + 1)) {
            year++;
        }

        int dayOfYear = (int) (jdn - firstDayOfPersianYear(year)); // 0 for 1 Farvardin
        int month;
        int day;
        if (dayOfYear < 186) {
            month = dayOfYear / 31 + 1;
            day = dayOfYear % 31 + 1;
        } else {
            month = (dayOfYear - 186) / 30 + 7;
            day = (dayOfYear - 186) % 30 + 1;
        }
        return new PersianDate(year, month, day);
    }

    /**
     * Julian day number (noon-based, as an integer) of a proleptic Gregorian date. For example
     * 20 March 2024 gives 2460390.
     */
    private static long gregorianToJdn(int year, int month, int day) {
        long a = (14 - month) / 12;
        long y = year + 4800L - a;
        long m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    private static long firstDayOfPersianYear(int year) {
        return PERSIAN_EPOCH + daysBeforePersianYear(year) + 1;
    }

    /**
     * Days in the Persian years 1 to year - 1.
     */
    private static long daysBeforePersianYear(int year) {
        long years = year - 1;
        return 365L * years + leapYearsUpTo(years);
    }

    /**
     * Number of leap years among the Persian years 1 to n. The rule repeats every 33 years with 8
     * leap years per cycle, so only the years after the last full cycle are tested one by one.
     */
    private static long leapYearsUpTo(long n) {
        long cycles = n / 33;
        long count = 8 * cycles;
        for (long y = cycles * 33 + 1; y <= n; y++) {
            if (isPersianLeapYear(y)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isPersianLeapYear(long year) {
        return (25 * year + 11) % 33 < 8;
    }
}
