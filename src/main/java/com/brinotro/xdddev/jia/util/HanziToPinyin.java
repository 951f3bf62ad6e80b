package com.brinotro.xdddev.jia.util;

import android.os.Build;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Locale;

/**
 * Turns names into lower-case pinyin for sorting and for the contacts' letter grouping:
 * "张三" gives "zhangsan", "Amy王" gives "amywang". Where the platform has ICU's transliterator
 * (API 29 and later) it gives the full pinyin, reading the first character as a surname
 * ("单" as shan, "曾" as zeng); older systems only give each character's initial letter, found
 * by where the character sorts among Chinese characters.
 */
public class HanziToPinyin {

    private static final String TAG = "HanziToPinyin";

    /**
     * The values strType takes; PinyinSortUtil and StringUtil compare against 1 and 2.
     */
    public static final int TYPE_LATIN = 1;
    public static final int TYPE_PINYIN = 2;

    /**
     * A name in its sortable form: strTarget is the lower-case pinyin (or the lower-cased text
     * for a name that is not Chinese), and strType tells which of the two the first character
     * was.
     */
    public static class TokenTypeString {
        public String strTarget;
        public int strType;
    }

    private static final String TRANSLITERATOR_ID = "Han-Latin/Names; Latin-ASCII; Lower";

    /**
     * Under a pinyin collator, the first GB2312 character of each initial letter (阿 八 嚓 耷 ...
     * 匝): a Chinese character sorting between two entries starts with the earlier entry's
     * letter. i, u and v start no syllable.
     */
    private static final char[] INITIAL_BOUNDARIES = {
            '\u963F', '\u516B', '\u5693', '\u8037', '\u5A40', '\u53D1', '\u65EE', '\u54C8',
            '\u4E0C', '\u5494', '\u5783', '\u5988', '\u55EF', '\u5594', '\u8DB4', '\u4E03',
            '\u86BA', '\u4EE8', '\u4ED6', '\u6316', '\u5915', '\u4E2B', '\u531D' };
    private static final char[] INITIAL_LETTERS = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'w', 'x', 'y', 'z' };

    private static Object sTransliterator;
    private static Method sTransliterate;
    private static boolean sTransliteratorTried;
    private static Collator sChineseCollator;

    private HanziToPinyin() {
    }

    /**
     * Never null: a null or blank name gives an empty strTarget of type 1.
     */
    public static TokenTypeString getFullTokenLowerString(String source) {
        TokenTypeString token = new TokenTypeString();
        token.strType = TYPE_LATIN;
        // Leading blanks would put a name under '#' instead of its letter.
        source = source == null ? "" : source.trim();
        if (source.length() == 0) {
            token.strTarget = "";
            return token;
        }
        if (isHanzi(source.charAt(0))) {
            token.strType = TYPE_PINYIN;
        }

        StringBuilder sb = new StringBuilder();
        int i = 0;
        int length = source.length();
        while (i < length) {
            char c = source.charAt(i);
            if (isHanzi(c)) {
                int runEnd = i;
                while (runEnd < length && isHanzi(source.charAt(runEnd))) {
                    runEnd++;
                }
                sb.append(hanziRunToPinyin(source.substring(i, runEnd)));
                i = runEnd;
            } else {
                sb.append(Character.toLowerCase(c));
                i++;
            }
        }
        token.strTarget = sb.toString();
        return token;
    }

    /**
     * The syllables joined without spaces. The run is transliterated whole so the surname
     * readings apply; where that is not possible each character gives its initial letter.
     */
    private static String hanziRunToPinyin(String run) {
        String pinyin = transliterate(run);
        if (pinyin != null) {
            StringBuilder sb = new StringBuilder(pinyin.length());
            for (int i = 0; i < pinyin.length(); i++) {
                char c = pinyin.charAt(i);
                if (!Character.isWhitespace(c)) {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        StringBuilder sb = new StringBuilder(run.length());
        for (int i = 0; i < run.length(); i++) {
            char initial = initialOf(run.charAt(i));
            if (initial != 0) {
                sb.append(initial);
            }
        }
        return sb.toString();
    }

    /**
     * android.icu.text.Transliterator is public from API 29 on; it is reached by reflection so
     * the class still loads on the older systems the app supports.
     */
    private static synchronized String transliterate(String text) {
        if (!sTransliteratorTried) {
            sTransliteratorTried = true;
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    Class<?> cls = Class.forName("android.icu.text.Transliterator");
                    sTransliterator = cls.getMethod("getInstance", String.class).invoke(null, TRANSLITERATOR_ID);
                    sTransliterate = cls.getMethod("transliterate", String.class);
                } catch (Exception e) {
                    LogUtils.w(TAG, "No Han-Latin transliterator, using initials", e);
                    sTransliterator = null;
                }
            }
        }
        if (sTransliterator == null) {
            return null;
        }
        try {
            return (String) sTransliterate.invoke(sTransliterator, text);
        } catch (Exception e) {
            LogUtils.w(TAG, "Transliterating failed: " + text, e);
            return null;
        }
    }

    private static synchronized char initialOf(char hanzi) {
        if (sChineseCollator == null) {
            sChineseCollator = Collator.getInstance(Locale.CHINA);
        }
        String s = String.valueOf(hanzi);
        if (sChineseCollator.compare(s, String.valueOf(INITIAL_BOUNDARIES[0])) < 0) {
            return 0;
        }
        int letter = 0;
        for (int i = 1; i < INITIAL_BOUNDARIES.length; i++) {
            if (sChineseCollator.compare(s, String.valueOf(INITIAL_BOUNDARIES[i])) < 0) {
                break;
            }
            letter = i;
        }
        return INITIAL_LETTERS[letter];
    }

    private static boolean isHanzi(char c) {
        return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A;
    }
}
