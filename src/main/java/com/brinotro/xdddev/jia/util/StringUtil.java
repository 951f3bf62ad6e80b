/*
 * String helpers for trimming trailing whitespace, building a file name from a URL, overwriting
 * text at an index, formatting a seconds count as minutes and seconds, and ordering strings
 * through their pinyin form. The ordering is done by one shared HanziStringComparator, which
 * hanziCompare delegates to.
 */
package com.brinotro.xdddev.jia.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Locale;

public class StringUtil {

	private static HanziStringComparator hanziStringComparator = new HanziStringComparator();

	/**
	 * Any char up to and including ' ' counts as whitespace. Leading whitespace is kept: "  ab  "
	 * becomes "  ab", and a string made only of such characters becomes empty.
	 */
	public static String trimEnd(final String source) {
		String s;
		int length = source.length();
		int index;
		for (index = 0; index < length; index++) {
			if (source.charAt(index) > ' ') {
				break;
			}
		}

		if (index == length) {
			s = "";
		} else {

			int last = 0;
			for (; index < length; index++) {
				if (source.charAt(index) > ' ')
					last = index;
			}

			s = source.substring(0, last + 1);
		}

		return s;
	}

	public static int hanziCompare(String str1, String str2) {
		return hanziStringComparator.compare(str1, str2);
	}

	public static String getFileIDFromUrl(String url) {
		String[] ids = url.split("/");
		String pictureName;
		if (ids != null && ids.length > 0) {
			pictureName = "DEFAULT_"
					+ ids[ids.length - 1];
		} else {
			pictureName = "DEFAULT_";
		}

		return pictureName;
	}

	/**
	 * Overwrites characters starting at index rather than inserting them. StringBuilder.replace
	 * clamps the end to the length, so replaceAtIndex("abc", 2, "XY") gives "abXY". Only an index
	 * from 1 to length - 1 with a non-empty replacement changes the string.
	 */
	public static String replaceAtIndex(String str, int index,
			String replacement) {
		if (replacement != null && replacement.length() > 0 && index > 0
				&& index < str.length()) {
			StringBuilder builder = new StringBuilder(str);
			builder.replace(index, replacement.length() + index, replacement);
			str = builder.toString();
		}
		return str;
	}

	/**
	 * time is a count of seconds: 125 gives " 2'05''" and 5 gives " 5''", with %2d padding a
	 * single digit with a space.
	 */
	public static String stringForTimeDuration(int time) {
		StringBuilder mFormatBuilder = new StringBuilder();
		Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		int totalSeconds = time;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;

		mFormatBuilder.setLength(0);
		if (minutes > 0) {
			return mFormatter.format("%2d'%02d''", minutes, seconds).toString();
		} else {
			return mFormatter.format("%2d''", seconds).toString();
		}
	}

	// Hanzi sring's comparator
	private static class HanziStringComparator implements Comparator<String> {
		@Override
		public int compare(String f1, String f2) {

			HanziToPinyin.TokenTypeString tokStrL = HanziToPinyin.getFullTokenLowerString(f1);
			HanziToPinyin.TokenTypeString tokStrR = HanziToPinyin.getFullTokenLowerString(f2);

			// A new collator is built on each compare; IDENTICAL strength with canonical
			// decomposition makes only strings that are equal after decomposition compare as 0.
			final Collator myCollator = Collator.getInstance(Locale.ENGLISH);
			myCollator.setStrength(Collator.IDENTICAL);
			myCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			String strL = tokStrL.strTarget;
			String strR = tokStrR.strTarget;
			int ret = myCollator.compare(strL, strR);

			// Special treatment for English and Hanzi
			// E.g. E is later than \u963F
			if (((tokStrL.strType == 2)
					&& (tokStrR.strType == 1)
					&& (ret < 0))
					|| ((tokStrL.strType == 1)
							&& (tokStrR.strType == 2) && (ret > 0))) {
				// When one is Hanzi and another is English, we flip the result.
				// But we have to ensure their initial is the same.
				if (strL.charAt(0) == strR.charAt(0)) {
					// Only strings sharing a first character are flipped, so ordering between
					// different initials stays the collator's.
					ret = -ret;
				}
			}

			return ret;
		}
	}

}
