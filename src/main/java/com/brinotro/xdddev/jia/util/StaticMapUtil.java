/*
 * Fetches a static map image over HTTP for a point given by latitude and longitude or, when a
 * coordinate is missing, by a place description. getUrl fills a provider URL template with size,
 * zoom and marker. getStaticMap downloads and decodes the image, and the two public methods apply
 * default sizes and always choose the Google template. Any failure gives a null bitmap rather than
 * an exception, and the download blocks the calling thread.
 */
package com.brinotro.xdddev.jia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class StaticMapUtil {

    private static final String TAG = StaticMapUtil.class.getSimpleName();

    private static final int MAP_VIEW_ZOOM = 15;
    private static final int PUBLISH_MAP_ZOOM = 15;
    private static final int DEFAULT_PUBLISH_MAP_WIDTH = 400;
    private static final int DEFAULT_PUBLISH_MAP_HEIGHT= 300;

    private static final int PROVIDER_GOOGLE = 2;
    private static final int PROVIDER_BAIDU = 1;
    private static final String GOOGLE_URL_FORMAT = "http://maps.google.com/maps/api/staticmap?format=jpeg&size=%1$dx%2$d&zoom=%3$d&markers=color:blue|size:mid|%4$s&sensor=false&language=zh";
    private static final String BAIDU_URL_FORMAT = "http://api.map.baidu.com/staticimage?width=%1$d&height=%2$d&zoom=%3$d&markers=%4$s&markerStyles=s,A,blue";

    private static String getUrl(int provider, int width, int height, int zoom, Float lat, Float lon, String desc) {
        String url = null;
        // The URL needs either both coordinates or a description; otherwise there is nothing to
        // mark.
        if( ( lon == null || lat == null ) && desc == null ) {
            return url;
        }

        final String format = provider == PROVIDER_GOOGLE ? GOOGLE_URL_FORMAT : BAIDU_URL_FORMAT;
        String markers = null;
        if( lon != null && lat != null ) {
            // Coordinates win when both they and a description are given. For example, 31.2 and
            // 121.5 give the marker "31.2,121.5".
            markers = lat + "," + lon;
        } else if ( desc != null ) {
            //使用地点描述时 缩放级别-2
            try {
                // The description is URL-encoded as UTF-8 so spaces and non-ASCII text survive in
                // the query string. A requested zoom of 15 is sent as 13.
                markers = URLEncoder.encode(desc, "utf-8");
                zoom -= 2;
            } catch (UnsupportedEncodingException e) {
                return url;
            }
        } else {
            return url;
        }
        // The arguments fill slots %1$ to %4$ in order: width, height, zoom and marker.
        url = String.format(format, width, height, zoom, markers);
        if( markers != null ) {
            // The marker is also appended as the map center. For example, 400, 300, 15 and
            // "31.2,121.5" end with
            // "size=400x300&zoom=15&markers=color:blue|size:mid|31.2,121.5&sensor=false&language=zh&center=31.2,121.5".
            url = url + "&center=" + markers;
        }
        return url;
    }

    /**
     * @return null if retrieving failed.
     */
    private static Bitmap getStaticMap(int provider, Float lat, Float lon, String desc, int zoom, int width, int height) {
        Bitmap bitmap = null;
        final String url = getUrl(provider, width, height, zoom, lat, lon, desc);
        if (url == null) {
            return bitmap;
        }
        LogUtils.d(TAG, url);
        try {
            URL imgUrl = new URL(url);
            URLConnection conn = imgUrl.openConnection();
            conn.connect();
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null when the response is not a decodable image, and the
                // caller sees that the same way as a network failure.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // Closing in finally releases the stream even if decoding throws.
                in.close();
            }
        } catch (FileNotFoundException fe) {
        } catch (MalformedURLException e) {
            LogUtils.e(TAG, "url error: " + url);
        } catch (SocketException se) {
        } catch (UnknownHostException e) {
            // not net
        } catch (IOException e) {
        } catch (Exception e) {
        }
        // Every exception ends here with a null bitmap; only a malformed URL is logged.
        return bitmap;
    }

    public static Bitmap getMapPreview(Float latitude, Float longtitude, int width, int height) {
        // Only 0 is replaced by the 400x300 default; any other value passes through unchanged.
        width = ( width == 0 ) ? DEFAULT_PUBLISH_MAP_WIDTH : width;
        height = ( height == 0 ) ? DEFAULT_PUBLISH_MAP_HEIGHT : height;
        // No description is passed, so this returns null unless both coordinates are given.
        return getStaticMap(PROVIDER_GOOGLE, latitude, longtitude, null, PUBLISH_MAP_ZOOM, width, height);
    }

    public static Bitmap getBigMap(Float latitude, Float longtitude, String desc, int width, int height) {
        width = ( width == 0 ) ? DEFAULT_PUBLISH_MAP_WIDTH : width;
        height = ( height == 0 ) ? DEFAULT_PUBLISH_MAP_HEIGHT : height;
        // The description is used only when a coordinate is missing.
        return getStaticMap(PROVIDER_GOOGLE, latitude, longtitude, desc, MAP_VIEW_ZOOM, width, height);
    }
}
