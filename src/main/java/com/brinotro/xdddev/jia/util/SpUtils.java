/*
 * Reads and writes single values in the app's private SharedPreferences file "xdd_data" through
 * XddApp.context, fetching the preferences again on every call. A missing key gives a fixed
 * default: null for strings and sets, 0 for numbers and false for booleans. Every setter uses
 * commit, which writes on the calling thread before returning.
 */
package com.brinotro.xdddev.jia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.brinotro.xdddev.jia.XddApp;

import java.util.HashSet;

public class SpUtils {
    static String SP_FILENAME="xdd_data";
    //字符类型
    public static String getString(String key) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        // A missing key returns null, so callers must handle null.
        return sp.getString(key, null);
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        Editor edt = sp.edit();
        edt.putString(key, value);
        edt.commit();
    }

    //整数类型
    public static int getInt(String key) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        // A missing key also returns 0, so a stored 0 cannot be told apart from an absent key.
        return sp.getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        Editor edt = sp.edit();
        edt.putInt(key, value);
        edt.commit();
    }

    //浮点类型
    public static float getFloat(String key) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        return sp.getFloat(key, 0f);
    }

    public static void putFloat(String key, float value) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        Editor edt = sp.edit();
        edt.putFloat(key, value);
        edt.commit();
    }

    //布尔类型
    public static boolean getBoolean(String key) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        // A missing key returns false, just as a stored false does.
        return sp.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        Editor edt = sp.edit();
        edt.putBoolean(key, value);
        edt.commit();
    }

    //字符集合
    @SuppressLint("NewApi")
	public static HashSet<String> getSet(String key) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        // A missing key returns null; otherwise the stored set is returned cast to HashSet.
        return (HashSet<String>) sp.getStringSet(key, null);
    }
    @SuppressLint("NewApi")
	public static void putset(String key, HashSet<String> value) {
        SharedPreferences sp = XddApp.context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        Editor edt = sp.edit();
        // putStringSet and getStringSet need API level 11, which is why NewApi is suppressed here.
        edt.putStringSet(key, value);
        edt.commit();
    }

}
