/*
 * Holds the character emoticons read from the asset emotions/txt_emotions.txt, one entry per line,
 * in a single static instance. init fills the list, and the accessors read it by index.
 */
package com.brinotro.xdddev.jia.ui.emotion;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CharEmotion {

    private static CharEmotion instance = new CharEmotion();
    private List<String> emotions = new ArrayList<String>();

    public final static synchronized void init() {
        //读取
        BufferedReader reader;
        InputStream is = null;
        try {
            is = XddApp.context.getAssets().open("emotions/txt_emotions.txt");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                // Lines are appended without clearing, so each extra init call adds the file's
                // lines again; EmotionManager.initial calls it at most once.
                instance.emotions.add(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            // An IOException is rethrown as XddException with code 40000; any lines read before
            // the failure stay in the list.
            throw new XddException(40000, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    public static CharEmotion getInstance() {
        return instance;
    }

    public String getString(int id) {
        return instance.emotions.get(id);
    }

    public int getCount() {
        return instance.emotions.size();
    }

}
