package com.brinotro.xdddev.jia.util;

import java.util.Calendar;

/**
 * The lunar (Chinese) date of a solar day, e.g. for showing the moon phase of today.
 */
public class ChineseCalendarGB {

    private final ChineseCalendarAdvanced.MyCal mLunar;

    public ChineseCalendarGB(Calendar solar) {
        mLunar = ChineseCalendarAdvanced.Solar2Lunar(
                ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(solar));
    }

    /**
     * The lunar day of the month, 1 to 30.
     */
    public int get_date() {
        return (int) mLunar.day;
    }
}
