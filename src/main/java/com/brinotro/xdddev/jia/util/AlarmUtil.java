package com.brinotro.xdddev.jia.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.receivers.GuideNotCompletedReceiver;

/**
 * The daily reminder to finish the first sign-in guide (mobile number, kid's icon or birthday).
 * GuideNotCompletedReceiver shows it each time the alarm fires until the guide is complete.
 */
public class AlarmUtil {

    private static final long GUIDE_REMINDER_INTERVAL = AlarmManager.INTERVAL_DAY;

    private static PendingIntent guideNotCompletedIntent() {
        Intent intent = new Intent(GuideNotCompletedReceiver.ACTION_GUIDE_NOT_COMPLETED);
        intent.setClass(XddApp.context, GuideNotCompletedReceiver.class);
        return PendingIntent.getBroadcast(XddApp.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The first reminder comes a day from now. Setting it again replaces the pending one, so the
     * reminder never doubles.
     */
    public static void setGuideNotCompletedAlarm() {
        AlarmManager am = (AlarmManager) XddApp.context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + GUIDE_REMINDER_INTERVAL,
                GUIDE_REMINDER_INTERVAL, guideNotCompletedIntent());
    }

    /**
     * Also removes a reminder that is still showing.
     */
    public static void cancelGuideNotCompletedAlarm() {
        AlarmManager am = (AlarmManager) XddApp.context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(guideNotCompletedIntent());
        NotificationUtil.cancelGuideNotification();
    }
}
