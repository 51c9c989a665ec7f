package ir.zendatia.papillon.papillonsmsbank.util.calendar;

/**
 * A day of the Persian (Jalali, solar hijri) calendar, as made by DateConverter.
 */
public class PersianDate {

    private static final String[] MONTH_NAMES = {
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    };

    private final int year;
    /**
     * 1 for Farvardin to 12 for Esfand.
     */
    private final int month;
    private final int dayOfMonth;

    PersianDate(int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
    }

    public int getYear() {
        return year;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    /**
     * The month name in Persian script, for example "مهر" for month 7.
     */
    public String getMonthName() {
        return MONTH_NAMES[month - 1];
    }
}
