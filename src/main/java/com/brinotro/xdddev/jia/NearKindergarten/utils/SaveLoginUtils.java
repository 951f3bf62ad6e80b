/*
 * Static helpers that keep near-kindergarten credentials, the last coordinate and a type marker in
 * SpUtils string storage under fixed keys.
 */
package com.brinotro.xdddev.jia.NearKindergarten.utils;

import com.brinotro.xdddev.jia.net.Base64;
import com.brinotro.xdddev.jia.util.SpUtils;

public class SaveLoginUtils {
    public static void saveLogin(String userId, String token) {
        SpUtils.putString("nearKinderUserId",userId);
        SpUtils.putString("nearKinderToken",token);
    }

    public static String getUserId() {
        return SpUtils.getString("nearKinderUserId");
    }

    public static String getToken() {
        return SpUtils.getString("nearKinderToken");
    }
    /**
     * Builds a Basic header from userId and token joined by a colon; with userId "u1" and token
     * "t" it encodes the bytes of "u1:t", taken in the platform default charset, through the
     * project's Base64 class.
     */
    public static String getAuthorization() {
        String credentials = SpUtils.getString("nearKinderUserId") + ":" + SpUtils.getString("nearKinderToken");
        byte[] encodedBytes = credentials.getBytes();
        String authorization = "Basic " + Base64.encode(encodedBytes, 0, encodedBytes.length);
        return authorization;
    }

    /**
     * The values are stored as decimal strings, so getLng and getLat return strings that callers
     * must parse.
     */
    public static void saveLongAndLat(double lng,double lat) {
        SpUtils.putString("nearKinderLng",lng+"");
        SpUtils.putString("nearKinderLat",lat+"");
    }
    public static String getLng() {
        return SpUtils.getString("nearKinderLng");
    }
    public static String getLat() {
        return SpUtils.getString("nearKinderLat");
    }


    public static void saveType(String status) {
        SpUtils.putString("nearKinderType",status);
    }
    public static String getType() {
        return SpUtils.getString("nearKinderType");
    }
}
