/*
 * On the guide-not-completed broadcast, checks that the current profile has a mobile number and
 * that the kid profile has an icon or a birthday. If so, the guide alarm is cancelled; otherwise
 * the guide reminder notification is shown.
 */
package com.brinotro.xdddev.jia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.util.AlarmUtil;
import com.brinotro.xdddev.jia.util.NotificationUtil;

public class GuideNotCompletedReceiver extends BroadcastReceiver {
  public static final String ACTION_GUIDE_NOT_COMPLETED = "com.brinotro.xdddev.jia.action.guide_not_completed";

  @Override
  public void onReceive (Context context, Intent intent) {
    if (intent.getAction().equals(ACTION_GUIDE_NOT_COMPLETED)) {
      Profile p = ProfileDao.getCurrent();
      Profile kidProf = ProfileDao.getKidProfile();
      // Without both profiles nothing can be checked, so neither the alarm nor the notification is
      // touched.
      if (p == null || kidProf == null) {
        return;
      }
      // A birthday counts only when its time is above 0 ms. A calendar at exactly the epoch is
      // treated as missing, and so is an empty icon string.
      if (p.mobile != null && p.mobile.length() > 0 && ((kidProf.icon != null && kidProf.icon.length() > 0) ||
      (kidProf.birthDay != null && kidProf.birthDay.getTimeInMillis() > 0))) {
        AlarmUtil.cancelGuideNotCompletedAlarm();
      }
      else {
        NotificationUtil.showGuideNotCompletedNotification();
      }
    }
  }
}
