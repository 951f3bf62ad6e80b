/*
 * Describes a keyword tag with a category code, a note type and an entry code, and maps these to
 * Android string and drawable resources for display. Holiday codes 100 to 105 are handled the same
 * way as KEYWORD_CAT_HOLIDAY. compareTo sorts keywords only by category group.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.R;

public class Keyword extends AbstractEntity implements Comparable<Keyword> {

	public static final int KEYWORD_CAT_DATE = 0;

	public static final int KEYWORD_CAT_HOLIDAY = 1;

	public static final int KEYWORD_CAT_MEDIA = 2;

	public static final int KEYWORD_CAT_USER = 3;

	public static final int KEYWORD_CAT_TYPE = 4;

	public static final int KEYWORD_CAT_CHILDDAY = 100;

	public static final int KEYWORD_CAT_CHRISTMAS = 101;

	public static final int KEYWORD_CAT_NEWYEAR = 102;

	public static final int KEYWORD_CAT_TEACHERDAY = 103;

	public static final int KEYWORD_CAT_MOTHERDAY = 104;

	public static final int KEYWORD_CAT_FATHERDAY = 105;

	/**
	 * Unknown categories fall back to the generic keyword_cat_keyword label. For example, cat 104
	 * gives keyword_cat_holiday.
	 */
	public static int getKeywordCategroyByCat(int cat) {

		int ret = R.string.keyword_cat_keyword;

		switch (cat) {
		case KEYWORD_CAT_DATE:
			ret = R.string.keyword_cat_date;
			break;
		case KEYWORD_CAT_HOLIDAY:
		case KEYWORD_CAT_CHILDDAY:
		case KEYWORD_CAT_CHRISTMAS:
		case KEYWORD_CAT_NEWYEAR:
		case KEYWORD_CAT_TEACHERDAY:
		case KEYWORD_CAT_MOTHERDAY:
		case KEYWORD_CAT_FATHERDAY:
			ret = R.string.keyword_cat_holiday;
			break;
		case KEYWORD_CAT_MEDIA:
			ret = R.string.keyword_cat_media;
			break;
		case KEYWORD_CAT_USER:
			ret = R.string.keyword_cat_user;
			break;
		case KEYWORD_CAT_TYPE:
			ret = R.string.keyword_cat_type;
			break;
		default:
			break;
		}

		return ret;
	}

	/**
	 * Unlisted categories keep keyword_item_selector. TYPE and MEDIA get the clear colour resource
	 * instead of a drawable.
	 */
	public static int getBackGroundCategroyByCat(int cat) {
		int ret = R.drawable.keyword_item_selector;
		switch (cat) {
		case KEYWORD_CAT_DATE:
			ret = R.drawable.keyword_calender_selector;
			break;
		case KEYWORD_CAT_HOLIDAY:
		case KEYWORD_CAT_CHILDDAY:
		case KEYWORD_CAT_CHRISTMAS:
		case KEYWORD_CAT_NEWYEAR:
		case KEYWORD_CAT_TEACHERDAY:
		case KEYWORD_CAT_MOTHERDAY:
		case KEYWORD_CAT_FATHERDAY:
			ret = R.drawable.keyword_holiday_selector;
			break;
		case KEYWORD_CAT_USER:
			ret = R.drawable.keyword_background;
			break;
		case KEYWORD_CAT_TYPE:
		case KEYWORD_CAT_MEDIA:
			ret = R.color.clear;
			break;
		}
		return ret;
	}

	public String id;
	public String keyword;
	public String indexedKeyword;
	public String icon;
	public int cat;
	public int noteType;
	public int entry;

	/**
	 * Returns 0 when noteType is not 1, 2, 10 or 17, meaning no icon matched.
	 */
	public int getDrawableIdByNoteType() {
		int drawableId = 0;

		switch (noteType) {
		case 1:
			drawableId = R.drawable.keyword_text_selector;
			break;
		case 2:
			drawableId = R.drawable.keyword_photo_selector;
			break;
		case 17:
			drawableId = R.drawable.keyword_voice_selector;
			break;
		case 10:
			drawableId = R.drawable.keyword_video_selector;
			break;
		}
		return drawableId;
	}

	/**
	 * Follows the same pattern, keyed on entry codes 6, 7, 10, 11, 12 and 15. Any other code
	 * returns 0.
	 */
	public int getDrawableIdByNoteEntry() {
		int drawableId = 0;

		switch (entry) {
		case 6:
			drawableId = R.drawable.keyword_post_selector;
			break;
		case 7:
			drawableId = R.drawable.keyword_homework_selector;
			break;
		case 10:
			drawableId = R.drawable.keyword_food_selector;
			break;
		case 15:
			drawableId = R.drawable.keyword_childrearing_selector;
			break;
		case 11:
			drawableId = R.drawable.keyword_course_selector;
			break;
		case 12:
			drawableId = R.drawable.keyword_trends_selector;
			break;
		}
		return drawableId;
	}

	/**
	 * Orders the groups as USER first, then every other category, then MEDIA, then TYPE last.
	 * Keywords in the same group compare equal. For example, USER vs DATE gives -1, DATE vs MEDIA
	 * gives -1, MEDIA vs TYPE gives -1, and DATE vs HOLIDAY gives 0.
	 */
	@Override
	public int compareTo(Keyword another) {

		int ret = 0;

		if (this.cat == KEYWORD_CAT_USER) {

			if (this.cat != another.cat) {
				ret = -1;
			}

		} else if (this.cat == KEYWORD_CAT_TYPE) {

			if (this.cat != another.cat) {
				ret = 1;
			}

		} else if (this.cat == KEYWORD_CAT_MEDIA) {

			if (another.cat == KEYWORD_CAT_TYPE) {
				ret = -1;
			} else if (this.cat != another.cat) {
				ret = 1;
			}

		} else {

			if ((another.cat == KEYWORD_CAT_MEDIA)
					|| (another.cat == KEYWORD_CAT_TYPE)) {
				ret = -1;
			} else if (another.cat == KEYWORD_CAT_USER) {
				ret = 1;
			}

		}

		return ret;
	}

}
