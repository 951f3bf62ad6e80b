/*
 * Reacts to connectivity broadcasts. When a network is up, it marks the HTTP configuration as
 * changed, starts background services for a non-demo account, and runs background image
 * downloading only on Wi-Fi. When connectivity is lost, it sets the offline-mode flag, stops the
 * push alarm and publish service, and stops image downloading.
 */
package com.brinotro.xdddev.jia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.net.DefaultHttpConfiguration;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.util.ConnectivityUtil;
import com.brinotro.xdddev.jia.util.LogUtils;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
       LogUtils.i("NetworkBroadcastReceiver onReceive");
       if (intent.getAction()
               .equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {

           // A missing extra defaults to false, so a broadcast without it is handled as connected.
           boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
           LogUtils.i("----- NetworkStateReceiver received -----noConnectivity: " + noConnectivity);
           if (!noConnectivity) {
               DefaultHttpConfiguration.getInstance().setNetworkStateChanged();
               Account acc = AccountDao.getCurrent();
               // A null account and a demo account both skip starting background services.
               if (acc != null && !acc.isDemo()) {
                   XddApp.startAllBackgroundServices();
               }
             // Any non-Wi-Fi connection stops background image downloading, so it never runs on a
             // mobile network.
             if (ConnectivityUtil.isWifi()) {
               LogUtils.i("----- wifi connected ---");
               ImageLoader.startBgDownload();
             }
             else {
               ImageLoader.stopBgDownload();
             }
           }
           else {
               XddApp.offlineModePrompted = true;
               XddApp.stopPushAlarm();
               XddApp.stopPublishService();
               ImageLoader.stopBgDownload();
           }
       }
   }
}
