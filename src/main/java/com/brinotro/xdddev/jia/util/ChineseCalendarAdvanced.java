package com.brinotro.xdddev.jia.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converts between solar (Gregorian) and lunar (Chinese) dates for 1900-01-31 (lunar 1900-01-01)
 * to 2100-12-31, from the usual table of lunar years.
 */
public class ChineseCalendarAdvanced {

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    /**
     * One entry per lunar year from 1900. Bits 15..4 are months 1..12, set for a 30-day month
     * (clear for 29 days); bits 3..0 are the leap month (0 for none); bit 16 is set when the leap
     * month has 30 days. E.g. 2023 is 0x05b52: leap month 2 of 29 days.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
            0x0d520 // 2100
    };

    /**
     * A date. As a solar date, month counts like java.util.Calendar (0 = January); as a lunar
     * date, month is the Chinese month number (1 = 正月) and isLeap marks the leap month of that
     * number. day is the day of the month, starting at 1.
     */
    public static class MyCal {
        public int year;
        public int month;
        public double day;
        public boolean isLeap;
    }

    /**
     * The solar date of a Calendar, in the form Solar2Lunar takes.
     */
    public static MyCal buildCalendarParaForSolar2Lunar(Calendar calendar) {
        MyCal cal = new MyCal();
        cal.year = calendar.get(Calendar.YEAR);
        cal.month = calendar.get(Calendar.MONTH);
        cal.day = calendar.get(Calendar.DAY_OF_MONTH);
        cal.isLeap = false;
        return cal;
    }

    /**
     * Solar dates outside the table are returned with their own numbers (month made 1-based), as
     * there is no lunar date to give for them.
     */
    public static MyCal Solar2Lunar(MyCal solar) {
        int day = (int) solar.day;
        long offset = daysSinceBase(solar.year, solar.month, day);
        MyCal lunar = new MyCal();
        if (offset < 0) {
            lunar.year = solar.year;
            lunar.month = solar.month + 1;
            lunar.day = day;
            return lunar;
        }

        int year = MIN_YEAR;
        while (year <= MAX_YEAR) {
            int days = yearDays(year);
            if (offset < days) {
                break;
            }
            offset -= days;
            year++;
        }
        if (year > MAX_YEAR) {
            lunar.year = solar.year;
            lunar.month = solar.month + 1;
            lunar.day = day;
            return lunar;
        }

        int leap = leapMonth(year);
        int month = 1;
        boolean isLeap = false;
        while (month <= 12) {
            int days = isLeap ? leapDays(year) : monthDays(year, month);
            if (offset < days) {
                break;
            }
            offset -= days;
            // The leap month follows the ordinary month of the same number.
            if (!isLeap && month == leap) {
                isLeap = true;
            } else {
                isLeap = false;
                month++;
            }
        }

        lunar.year = year;
        lunar.month = month;
        lunar.day = offset + 1;
        lunar.isLeap = isLeap;
        return lunar;
    }

    /**
     * isLeap is ignored when that lunar year has no leap month of that number, and a day past the
     * end of its month is taken as the month's last day. Dates outside the table are returned
     * with their own numbers (month made 0-based).
     */
    public static MyCal Lunar2Solar(MyCal lunar) {
        MyCal solar = new MyCal();
        int month = Math.max(1, Math.min(12, lunar.month));
        if (lunar.year < MIN_YEAR || lunar.year > MAX_YEAR) {
            solar.year = lunar.year;
            solar.month = month - 1;
            solar.day = (int) lunar.day;
            return solar;
        }

        long offset = 0;
        for (int y = MIN_YEAR; y < lunar.year; y++) {
            offset += yearDays(y);
        }
        int leap = leapMonth(lunar.year);
        boolean isLeap = lunar.isLeap && leap == month;
        for (int m = 1; m < month; m++) {
            offset += monthDays(lunar.year, m);
            if (m == leap) {
                offset += leapDays(lunar.year);
            }
        }
        if (isLeap) {
            offset += monthDays(lunar.year, month);
        }
        int monthLength = isLeap ? leapDays(lunar.year) : monthDays(lunar.year, month);
        int day = Math.max(1, Math.min(monthLength, (int) lunar.day));
        offset += day - 1;

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(MIN_YEAR, Calendar.JANUARY, 31);
        c.setTimeInMillis(c.getTimeInMillis() + offset * DAY_MILLIS);
        solar.year = c.get(Calendar.YEAR);
        solar.month = c.get(Calendar.MONTH);
        solar.day = c.get(Calendar.DAY_OF_MONTH);
        solar.isLeap = false;
        return solar;
    }

    /**
     * Days from 1900-01-31 (lunar 1900-01-01) to the solar date; negative before it. Counted in
     * UTC so that daylight saving never shifts a day.
     */
    private static long daysSinceBase(int year, int month, int day) {
        Calendar base = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        base.clear();
        base.set(MIN_YEAR, Calendar.JANUARY, 31);
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(year, month, day);
        return (date.getTimeInMillis() - base.getTimeInMillis()) / DAY_MILLIS;
    }

    private static int yearDays(int year) {
        int info = LUNAR_INFO[year - MIN_YEAR];
        int sum = 348;
        for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
            if ((info & bit) != 0) {
                sum++;
            }
        }
        return sum + leapDays(year);
    }

    static int leapMonth(int year) {
        return LUNAR_INFO[year - MIN_YEAR] & 0xf;
    }

    private static int leapDays(int year) {
        if (leapMonth(year) == 0) {
            return 0;
        }
        return (LUNAR_INFO[year - MIN_YEAR] & 0x10000) != 0 ? 30 : 29;
    }

    static int monthDays(int year, int month) {
        return (LUNAR_INFO[year - MIN_YEAR] & (0x10000 >> month)) != 0 ? 30 : 29;
    }
}
