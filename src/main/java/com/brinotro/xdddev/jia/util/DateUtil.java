/*
 * Turns Calendar instants into display strings. The pattern-based factory methods build a new
 * formatter on each call. The relative-label methods measure the gap to Calendar.getInstance() at
 * call time and pick a localized pattern or phrase from the app resources through XddApp.context.
 * Further helpers produce clock strings with AM/PM labels and lunar day and month names built from
 * indexes into string arrays. The millisecond constants fix a month at 30 days and a year at 365
 * days, which set the tiers of accountCreateTimeString; 365*24*3600 is 31,536,000, so the int
 * product fits before the trailing long factor widens it.
 */
package com.brinotro.xdddev.jia.util;

import android.text.format.Time;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间信息处理类
 * */
public class DateUtil {
    /**
     * 一年的时间间隔毫秒
     * */
    private static final long SEC_PER_YEAR = 365*24*3600*1000l;
    /**
     *一月的时间间隔毫秒
     */
    private static final long SEC_PER_MON = 30*24*3600*1000l;
    /**
     *一周的时间间隔毫秒
     */
    private static final long SEC_PER_WEEK = 7*24*3600*1000l;
    /**
     *一天的时间间隔毫秒
     */
    private static final long SEC_PER_DAY = 24*3600*1000l;
    /**
     *一个小时的时间间隔毫秒
     */
    private static final long SEC_PER_HOUR = 60*60*1000l;
    /**
     *一分钟的时间间隔毫秒
     */
    private static final long SEC_PER_MIN = 60*1000l;

    /**
     * Patterns built without a locale argument use the default locale, so month and weekday names
     * from MMM, E and EEEE follow the device language.
     */
    public static DateFormat getShortDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
    public static DateFormat getShortDateSameYearFormat() {
        return new SimpleDateFormat("MM-dd HH:mm");
    }

    public static DateFormat getSTDDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Locale.US makes the day and month abbreviations in this pattern English for both formatting
     * and parsing, whatever the device language.
     */
    public static DateFormat getGTMDateFormat() {
        return new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);
    }

    /**
     * h is the 1–12 hour with no AM/PM marker, so 13:05 formats as 1:05.
     */
    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("h:mm");
    }

    public static DateFormat getTime24Format() {
        return new SimpleDateFormat("HH:mm");
    }

    /**
     * Uses the default locale's MEDIUM date style rather than a fixed pattern.
     */
    public static DateFormat getClockDateWithYearFormat() {
        return DateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
    }

    public static DateFormat getClockDateFormat() {
        return new SimpleDateFormat("MMM dd");
    }

    public static DateFormat getClockDateWithDayFormat() {
        return new SimpleDateFormat("EEEE");
    }

    public static DateFormat getDHMDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }


    /**
     * 返回指定时间的格式化时间字符串
     *
     * @param calendar 指定时间
     * @return 返回格式化后的时间字符串
     */
    public static String timeString(Calendar calendar) {
        // The gap is measured against the moment of the call, so the same Calendar yields
        // different strings as time passes.
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();

        String timeString;
        long l = date.getTime() - calendar.getTime().getTime();
        // l is positive for past instants; a calendar more than five minutes ahead gets the
        // year-date pattern, while anything from five minutes ahead to one minute ago takes the
        // now branch, because l < SEC_PER_MIN also holds for negative l.
        if (l <= -SEC_PER_MIN * 5) {
            // to show the calendar's datetime
            timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_year_date)).format(calendar.getTime());
        } else if (l < SEC_PER_MIN) {
            // Less than one minu.
            timeString = XddApp.context.getString(R.string.datetime_now);
        } else if (l <= SEC_PER_HOUR) {
            // Show minutues
            l /= SEC_PER_MIN;
            // Integer division floors: 150000 ms gives 2 and the plural string, and exactly
            // 3600000 ms gives 60 because the preceding check is inclusive.
            timeString = l + " " + XddApp.context.getText((l == 1) ? R.string.datetime_less_than_one_hour_min : R.string.datetime_less_than_one_hour_mins);
        }
        else {
            // 一个小时之后
            int d = date.getDate();
            // Past an hour the choice rests on calendar fields, not elapsed time; Date.getMonth
            // and Calendar.MONTH are both zero-based, so they compare directly, but yesterday is
            // judged by day number only, so on the 1st an instant from the previous month's last
            // day takes the date branch.
            int nd=calendar.get(Calendar.DAY_OF_MONTH);
            Date calDate = calendar.getTime();
            if (now.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                // Show the date
                timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_year_date)).format(calDate);
            } else if (date.getMonth()!=calendar.get(Calendar.MONTH)||(nd < d-1)) {
                // Show the date
                timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_date)).format(calDate);
            } else if (nd == d-1) {
                // Show yesterday and datetime
                timeString = XddApp.context.getString(R.string.yesterday) + " " + new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_time)).format(calDate);
            } else if(nd == d){
                // Show the datetime
                timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_time)).format(calDate);
            } else{
                // Reached only when the day number is later than today within the same month and
                // year.
                timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_date)).format(calDate);
            }

        }
        return timeString;
    }

    public static String timeChatString(Calendar calendar) {
        // Unlike timeString there is no elapsed-time tier: only year, month and day number decide,
        // and every branch includes the clock time.
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();

        String timeString;
        int d = date.getDate();
        int nd=calendar.get(Calendar.DAY_OF_MONTH);
        Date calDate = calendar.getTime();
        if (now.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
            // Show the date
            timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_year_date_time)).format(calDate);
        } else if (date.getMonth()!=calendar.get(Calendar.MONTH)||(nd < d-1)) {
            // Only this branch checks direction: a future instant in another month of the same
            // year gets the year pattern, a past one drops the year.
            long l = now.getTimeInMillis() - calendar.getTimeInMillis();
            // 时间晚于当前时间时显示年份
            if(l < 0)
            {
                timeString =new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_year_date_time)).format(calDate);
            }
            else
            {
                timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_date_time)).format(calDate);
            }
        } else if (nd == d-1) {
            // Show yesterday and datetime
            timeString = XddApp.context.getString(R.string.yesterday) + " " + new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_time)).format(calDate);
        } else if(nd == d){
            // Show the datetime
            timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_time)).format(calDate);
        } else {
            // Reached for a later day number in the current month, which gets date and time
            // without the year.
            timeString = new SimpleDateFormat(XddApp.context.getString(R.string.datetime_format_date_time)).format(calDate);
        }
        return timeString;
    }


    /**
     * 格式化头像的帐户创建时间
     *
     */
    public static String accountCreateTimeString(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();

        String timeString = "";
        // Picks the first tier whose threshold l does not exceed and floors l by the unit below
        // it: a 10-day gap passes the week, stays within the 30-day month, and 10 / 7 = 1 selects
        // the singular week string. Counts are joined to the text with no space.
        long l = date.getTime() - calendar.getTime().getTime();
        if(l <= -SEC_PER_MIN * 5) {
            //显示日期
            timeString = getShortDateFormat().format(calendar.getTime());
        } else if (l < SEC_PER_MIN) {
            // 小于一分钟
            timeString = XddApp.context.getText(R.string.account_create_time_now).toString();
        } else if (l <= SEC_PER_HOUR) {
            // 显示分钟
            l /= SEC_PER_MIN;
            // Each tier uses the singular string only for a count of exactly 1, and a gap equal to
            // a threshold stays in the lower tier, so exactly 24 hours reads as 24 hours.
            if(l == 1)
                timeString = l + ""+ XddApp.context.getText(R.string.account_create_time_less_than_one_hour_min);
            else
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_hour_mins);
        } else if(l <= SEC_PER_DAY) {
            //显示小时
            l /= SEC_PER_HOUR;
            if (l == 1)
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_day_hour);
            else
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_day_hours);
        } else if(l <= SEC_PER_WEEK) {
            //显示天数
            l /= SEC_PER_DAY;
            if (l == 1)
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_week_day);
            else
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_week_days);
        } else if(l <= SEC_PER_MON){
            //显示星期
            l /= SEC_PER_WEEK;
            if (l == 1)
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_month_week);
            else
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_month_weeks);
        } else if(l <= SEC_PER_YEAR) {
            //显示月数
            l /= SEC_PER_MON;
            // Between 30 and 365 days, 364 days floors to 12 months; gaps over 365 days leave the
            // tiers and show an absolute date, MM-dd HH:mm when the year differs and yyyy-MM-dd
            // when it matches.
            if (l == 1)
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_year_month);
            else
                timeString = l + ""+XddApp.context.getText(R.string.account_create_time_less_than_one_year_months);
        } else {
            //显示年
            if (now.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                //不是同一年 显示月-日 小时:分钟
                timeString = getShortDateSameYearFormat().format(calendar.getTime());
            } else {
                //是同一年
                timeString = getShortDateFormat().format(calendar.getTime());
            }
        }
        return timeString;
    }

    /**
     * 将Calendar数据格式化为hh:mm 格式
     *
     * @param cale 时间信息
     * @return 返回格式化的字符串
     */
    public static String timeToAMPMString(Calendar cale) {
        // Calendar.HOUR is the 12-hour field 0–11 and no AM/PM marker is added, so 13:05 gives
        // "01:05" and 12:30 gives "00:30".
        StringBuilder sbuf = new StringBuilder();

        if(cale.get(Calendar.HOUR) < 10) {
            sbuf.append("0").append(cale.get(Calendar.HOUR));
        } else {
            sbuf.append(cale.get(Calendar.HOUR));
        }

        sbuf.append(":");

        if(cale.get(Calendar.MINUTE) < 10) {
            sbuf.append("0").append(cale.get(Calendar.MINUTE));
        } else {
            sbuf.append(cale.get(Calendar.MINUTE));
        }

        return sbuf.toString();
    }

    /**
     *
     * @param hour 小时
     * @param min 分钟
     * @return 格式化的字符串
     */
    public static String timeToAMPMString(int hour, int min){
        // Pads each part to two digits only when below 10 and takes the values as given, so hour
        // 23 stays "23".
        StringBuilder sbuf = new StringBuilder();

        if(hour < 10) {
            sbuf.append("0").append(hour);
        } else {
            sbuf.append(hour);
        }

        sbuf.append(":");

        if(min < 10) {
            sbuf.append("0").append(min);
        } else {
            sbuf.append(min);
        }

        return sbuf.toString();
    }

    /**
     * 将Calendar数据格式化为h:mm AM 格式
     *
     * @param cale 时间信息
     * @return 返回格式化的字符串
     */
    public static String timeToCoverTimeAMPM(Calendar cale) {
        int AM_PM = cale.get(Calendar.AM_PM);  // 0上午  1下午
        int hour = cale.get(Calendar.HOUR);
        int min = cale.get(Calendar.MINUTE);
        StringBuilder sbuf = new StringBuilder();

        // Calendar.HOUR reports 12 o'clock as 0, so only that value becomes 12: 00:07 yields
        // "12:07" plus the AM label and 12:07 the same with PM; the hour is not zero-padded.
        if(hour <10 && hour > 0 ) {
            sbuf.append(hour);
        }else if(hour == 0){
            sbuf.append(hour+12);
        }else {
            sbuf.append(hour);
        }

        sbuf.append(":");

        if(min < 10) {
            sbuf.append("0").append(min);
        } else {
            sbuf.append(min);
        }
        sbuf.append(" ");
        if(AM_PM ==0){
            sbuf.append(XddApp.context.getResources().getString(R.string.common_time_am));
        }else{
            sbuf.append(XddApp.context.getResources().getString(R.string.common_time_pm));
        }
        return sbuf.toString();
    }

    /**
     * 格式化当前时间
     * */
    public static String timeToCoverTime() {
        // Same hour and minute rules as timeToCoverTimeAMPM, but for the current time and with the
        // AM/PM label placed before the clock.
        Calendar cale = Calendar.getInstance();

        int AM_PM = cale.get(Calendar.AM_PM);  // 0上午  1下午
        int hour = cale.get(Calendar.HOUR);
        int min = cale.get(Calendar.MINUTE);
        StringBuilder sbuf = new StringBuilder();
        if(AM_PM ==0){
            sbuf.append(XddApp.context.getResources().getString(R.string.common_time_am));
        }else{
            sbuf.append(XddApp.context.getResources().getString(R.string.common_time_pm));
        }
        sbuf.append(" ");
        if(hour <10 && hour > 0 ) {
            sbuf.append(hour);
        }else if(hour == 0){
            sbuf.append(hour+12);
        }else {
            sbuf.append(hour);
        }

        sbuf.append(":");

        if(min < 10) {
            sbuf.append("0").append(min);
        } else {
            sbuf.append(min);
        }
        return sbuf.toString();
    }

    public static String timeToFileFormat() {
        // Time.format2445 renders the current local time in the compact RFC 2445 form, date digits
        // then T then time digits, with no spaces or colons.
        Time t=new Time();
        t.setToNow();
        return t.format2445();
    }

    /**
     * 比较两个Calendar是否是在同一分钟
     */
    public static Boolean timeInTheSameMinute(Calendar lastTime, Calendar currentTime) {
            // Dividing epoch milliseconds by 60000 buckets instants by whole minutes, not by a
            // 60-second window: 10:00:59.9 and 10:01:00.0 return false although 0.1 s apart, while
            // 10:00:00.0 and 10:00:59.9 return true.
            Long last=lastTime.getTimeInMillis()/(1000*60);
            Long cur=currentTime.getTimeInMillis()/(1000*60);
            Boolean result=(last-cur)==0;
            return result;
    }

    public static String buildChineseDayStr(int day) {
        // The array needs at least 12 entries. Index 11 prefixes days 1–10, index 9 heads days
        // 11–19, index 10 heads 20–29 and index 2 heads 30 and above. Examples: day 3 gives
        // members[11]+members[2], 15 gives members[9]+members[4], 20 gives members[10]+members[9],
        // 30 gives members[2]+members[9]. Day 0 or below indexes -1 and throws, and day 40 or more
        // leaves strBig empty.
        String[] members = XddApp.context.getResources().getStringArray(R.array.chinese_days_num);
        String s;
        if (day <= 10) {
            s = members[11] + members[day - 1];
        } else {
            String strLittle = "";
            int modVal = day % 10;
            if (modVal == 0) {
                strLittle = members[9];
            } else {
                strLittle = members[(day % 10) - 1];
            }
            String strBig = "";
            int i = day / 10;
            switch (i) {
                case 1:
                    strBig = members[9];
                    break;
                case 2:
                    strBig = members[10];
                    break;
                case 3:
                    strBig = members[2];
                    break;
            }
            s = strBig + strLittle;
        }
        return s;
    }

    public static String buildChineseMonthStr(int month, boolean isLeap) {
        // month indexes the array 1-based; 0 or below leaves the name null, and a leap month
        // prepends entry 12, which needs a 13-entry array.
        String[] members = XddApp.context.getResources().getStringArray(R.array.chinese_months);
        String monthStr = null;
        if (month > 0) {
            monthStr = members[month - 1];
        }
        if (isLeap) {
            monthStr = members[12] + monthStr;
        }
        return monthStr;
    }

    public static String formatChineseCalControlTitle(ChineseCalendarAdvanced.MyCal myCal) {
        String format = XddApp.context.getResources().getString(R.string.chinese_cal_control_title);
        String dayStr = "";
        String monthStr = "";
        // Any exception from the month lookup, such as a month past the array end, is swallowed
        // and leaves monthStr empty; the day lookup has no such guard.
        try {
            monthStr = buildChineseMonthStr(myCal.month, myCal.isLeap);
        }catch (Exception e){}

        dayStr = buildChineseDayStr((int) myCal.day);

        String titleBefore = format;

        // The title resource is a String.format pattern taking the year and the joined month and
        // day, both passed as strings.
        String titleAfter = String.format(titleBefore, myCal.year + "", monthStr + dayStr);
        return titleAfter;
    }

    public static String formatFutureDays(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        // Positive only for future instants; present or past ones yield an empty string.
        long l = calendar.getTimeInMillis() - now.getTimeInMillis();
        String dayStr = "";
        if(l <= 0){
            dayStr = "";
        } else {
            // Days are floored, then raised to at least 1: 3 hours ahead gives 1, 49 hours gives
            // 2; the singular day string is appended whatever the count.
            l /= SEC_PER_DAY;
            if(l == 0) l = 1;
            dayStr = "" + l + XddApp.context.getResources().getString(R.string.account_create_time_less_than_one_week_day);
        }
        return  dayStr;
    }

}
