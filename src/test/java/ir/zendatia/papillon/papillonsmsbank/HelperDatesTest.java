/*
 * Checks Helper.stringToDate, which turns a Unix time in seconds, given as a string, into Persian
 * text. Recent times become a phrase saying how long ago; older ones become a Persian-calendar
 * day, month and the year's last digit. The default zone is set to Tehran before each test and put
 * back after, so the day shown does not depend on the machine.
 */
package ir.zendatia.papillon.papillonsmsbank;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperDatesTest {

    /**
     * The default time zone is JVM-wide, so the previous one is kept here and restored after each
     * test.
     */
    private TimeZone zone;

    @Before
    public void inTehran() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void olderPostsShowThePersianDayMonthAndShortYear() {
        // 2023-11-14 22:13 UTC is 15 November in Tehran: 24 Aban 1402
        assertEquals("۲۴ آبان ۲", Helper.stringToDate("1700000000"));
        // 2024-03-19 and 2024-03-20 (noon in Tehran): the last day of 1402 and Nowruz 1403
        assertEquals("۲۹ اسفند ۲", Helper.stringToDate("1710838800"));
        // Only the year's last digit is shown: 1403 gives ۳.
        assertEquals("۱ فروردین ۳", Helper.stringToDate("1710925200"));
        // 1403 is a leap year: 2025-03-20 is its 30 Esfand
        assertEquals("۳۰ اسفند ۳", Helper.stringToDate("1742461200"));
    }

    @Test
    public void recentPostsShowHowLongAgo() {
        long now = System.currentTimeMillis() / 1000;
        assertEquals("چند لحظه پیش", Helper.stringToDate(String.valueOf(now - 20)));
        // The extra 60 seconds keep the time safely past three whole days.
        assertEquals("۳ روز پیش", Helper.stringToDate(String.valueOf(now - 3 * 86400 - 60)));
        assertEquals("دو هفته پیش", Helper.stringToDate(String.valueOf(now - 15 * 86400)));
    }
}
