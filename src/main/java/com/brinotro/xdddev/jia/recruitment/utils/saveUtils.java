/*
 * Static helpers that persist login and location state through SpUtils under fixed keys. One group
 * of keys serves the recruitment module, and a separate "Toy" group mirrors it. Each save writes
 * all of its keys in turn, and each getter reads one key back unchanged.
 */
package com.brinotro.xdddev.jia.recruitment.utils;

import com.brinotro.xdddev.jia.util.SpUtils;

public class saveUtils {
    public static void saveLogin(String userId, String token) {
        SpUtils.putString("RecruitmentUserId", userId);
        SpUtils.putString("RecruitmentToken", token);
    }

    public static String getUserId() {
        return SpUtils.getString("RecruitmentUserId");
    }

    public static String getToken() {
        return SpUtils.getString("RecruitmentToken");
    }

    /**
     * Coordinates are stored as text with Double.toString, for example 113.5 becomes "113.5".
     * getLng and getLat return that text, so callers parse it themselves.
     */
    public static void saveLongAndLat(double lng, double lat) {
        SpUtils.putString("RecruitmentLng", Double.toString(lng));
        SpUtils.putString("RecruitmentLat", Double.toString(lat));
    }

    public static String getLng() {
        return SpUtils.getString("RecruitmentLng");
    }

    public static String getLat() {
        return SpUtils.getString("RecruitmentLat");
    }

    /**
     * The recruitment screens compare this value with "interview" and "employ", and any other
     * value takes neither of their branches.
     */
    public static void saveUserType(String type) {
        SpUtils.putString("RecruitmentUserType",type);
    }

    public static String getUserType() {
        return SpUtils.getString("RecruitmentUserType");
    }

    /**
     * HomePageHolder checks this for "employPosition" to choose between job and candidate cards
     * for employers.
     */
    public static void saveListType(String type) {
        SpUtils.putString("RecruitmentListType",type);
    }

    public static String getListType() {
        return SpUtils.getString("RecruitmentListType");
    }

    public static void saveRecruitmentIsLogin(boolean type) {
        SpUtils.putBoolean("RecruitmentIsLogin", type);
    }

    public static boolean getRecruitmentIsLogin() {
        return SpUtils.getBoolean("RecruitmentIsLogin");
    }

    public static void saveToyIsLogin(boolean type) {
        SpUtils.putBoolean("ToyIsLogin", type);
    }

    public static boolean getToyIsLogin() {
        return SpUtils.getBoolean("ToyIsLogin");
    }

    public static void saveToyLogin(String userId, String token) {
        SpUtils.putString("ToyUserId", userId);
        SpUtils.putString("ToyToken", token);
    }

    public static String getToyUserId() {
        return SpUtils.getString("ToyUserId");
    }

    public static String getToyToken() {
        return SpUtils.getString("ToyToken");
    }

    /**
     * Stores the title together with the coordinates, so all three keys describe the same place.
     */
    public static void saveToyLocation(double lng, double lat, String location) {
        SpUtils.putString("ToyLng", Double.toString(lng));
        SpUtils.putString("ToyLat", Double.toString(lat));
        SpUtils.putString("ToyLocationTitle",location);
    }

    public static String getToyLng() {
        return SpUtils.getString("ToyLng");
    }

    public static String getToyLat() {
        return SpUtils.getString("ToyLat");
    }

    public static String getToyLocationTitle() {
        return SpUtils.getString("ToyLocationTitle");
    }
}
