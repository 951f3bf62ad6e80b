package com.brinotro.xdddev.jia.ui.emotion;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The emoji the app draws as images. Each line of the asset emotions/emoji.txt holds a Unicode
 * code point and the private-use code that older keyboards send for it, both in hex; the image is
 * the drawable "emoji_" + code point. The line index is the position in the picker.
 */
public class UnicodeEmotion {

    private static UnicodeEmotion instance = new UnicodeEmotion();

    private final List<Integer> codePoints = new ArrayList<Integer>();
    private final List<Integer> resIds = new ArrayList<Integer>();
    private final Map<Integer, Integer> resByCodePoint = new HashMap<Integer, Integer>();
    private final Map<String, Integer> resByKey = new HashMap<String, Integer>();
    private final Map<Character, String> keyByChar = new HashMap<Character, String>();

    /**
     * Read failures become XddException 40000, like CharEmotion.
     */
    public final static synchronized void init() {
        try {
            InputStream is = XddApp.context.getAssets().open("emotions/emoji.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                int codePoint = Integer.parseInt(parts[0], 16);
                int resId = XddApp.context.getResources().getIdentifier("emoji_" + parts[0].toLowerCase(),
                        "drawable", XddApp.context.getPackageName());
                String key = "0x" + parts[1].toLowerCase() + ";";
                instance.codePoints.add(codePoint);
                instance.resIds.add(resId);
                instance.resByCodePoint.put(codePoint, resId);
                instance.resByKey.put(key, resId);
                instance.keyByChar.put((char) Integer.parseInt(parts[1], 16), key);
            }
            reader.close();
        } catch (IOException e) {
            throw new XddException(40000, e);
        }
    }

    public static UnicodeEmotion getInstance() {
        return instance;
    }

    public int getCount() {
        return codePoints.size();
    }

    public int getInputCount() {
        return codePoints.size();
    }

    public int getId(int position) {
        return resIds.get(position);
    }

    /**
     * 0 when the code point has no image.
     */
    public int getId(Integer codePoint) {
        Integer resId = resByCodePoint.get(codePoint);
        return resId == null ? 0 : resId;
    }

    public int getShowId(String key) {
        Integer resId = resByKey.get(key.toLowerCase());
        return resId == null ? 0 : resId;
    }

    /**
     * "0x" and the code point in hex, as the pickers' hosts read it back (e.g. "0x1f600").
     */
    public String getInputKey(int position) {
        return "0x" + Integer.toHexString(codePoints.get(position));
    }

    public int getInputResId(int position) {
        return resIds.get(position);
    }

    /**
     * The escaped key of a private-use emoji char, or null for any other char.
     */
    public String getResKey(char c) {
        return keyByChar.get(c);
    }
}
