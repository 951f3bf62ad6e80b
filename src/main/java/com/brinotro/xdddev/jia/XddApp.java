package com.brinotro.xdddev.jia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.brinotro.xdddev.jia.db.DatabaseHelper;
import com.brinotro.xdddev.jia.receivers.DefaultPushReceiver;
import com.brinotro.xdddev.jia.services.PublishService;
import com.brinotro.xdddev.jia.system.XUtilsImageLoader;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.SystemUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the app-wide context, database, main-thread handler and preferences,
 * and starts or stops the background work (push alarm, publish service).
 */
public class XddApp extends Application {

    /**
     * The server's base address, ending with "/". It is read from the "xdd.server" setting so
     * that runs and tests point at their own server.
     */
    public static String SYSTEM_HOST = System.getProperty("xdd.server", "http://127.0.0.1:18080/");

    /**
     * Format of a note's public page; the note id is the only argument.
     */
    public static String SHARE_URL = SYSTEM_HOST + "share/note/%s";

    private static final long PUSH_ALARM_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static Context context;
    public static SQLiteDatabase database;
    public static Handler handler;
    public static SharedPreferences preferences;

    public static boolean offlineModePrompted = false;
    public static boolean isRunningForeground = false;

    private static XddApp instance;

    private final List<Activity> activities = new ArrayList<Activity>();
    private Activity topActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = new DatabaseHelper(this).getWritableDatabase();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        XUtilsImageLoader.init(this);
        EmotionManager.initial();
    }

    public static XddApp getInstance() {
        return instance;
    }

    public static boolean isDevServer() {
        return SystemUtil.isDev();
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    public void setTopActivity(Activity activity) {
        topActivity = activity;
    }

    public static void setForeground() {
        isRunningForeground = true;
    }

    public static void setBackground() {
        isRunningForeground = false;
    }

    private static PendingIntent pushAlarmIntent() {
        Intent intent = new Intent(NotificationUtil.INTENT_ACTION_NOTIFICATION_ALARM);
        intent.setClass(context, DefaultPushReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The first alarm fires at once, so the push manager starts right after sign-in.
     */
    public static void startPushAlarm() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                PUSH_ALARM_INTERVAL, pushAlarmIntent());
    }

    public static void stopPushAlarm() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pushAlarmIntent());
    }

    public static void startPublishService() {
        context.startService(new Intent(context, PublishService.class));
    }

    public static void stopPublishService() {
        context.stopService(new Intent(context, PublishService.class));
    }

    public static void startAllBackgroundServices() {
        startPushAlarm();
        startPublishService();
    }

    /**
     * Answers cached from the server belong to the account signed in before, so a new sign-in
     * drops them.
     */
    public static void cleanFileServerData() {
        OkHttpUtils.getInstance().clearCache();
    }
}
