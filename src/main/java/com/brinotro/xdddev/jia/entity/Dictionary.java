/*
 * Persisted key/value store in the dictionary table, where each row holds a string key, a type
 * string, a string value and an update time. The constants supply the key and type strings,
 * grouped into account keys, keys for the sina, qq and renren services, unread counters for each
 * content section, and first-time and progress flags. The rest cover timeline values, notification
 * sound settings, game filters, a temporary image directory and sleep tracking. Since value is a
 * String, counters, times and flags are all stored as text.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

@Table(Dictionary.TABLE_NAME)
public class Dictionary extends AbstractEntity{
    
    public static final String TABLE_NAME = "dictionary";
    
    /**
     * Every constant shares the com.brinotro.dictionary prefix, so two constants with equal
     * strings could not be told apart once stored.
     */
    public static final String KEY_ACCOUNT_ID = "com.brinotro.dictionary.key.account";
    
    public static final String KEY_SINA = "com.brinotro.dictionary.key.sina";
    
    public static final String KEY_QQ = "com.brinotro.dictionary.key.qq";
    
    public static final String KEY_RENREN = "com.brinotro.dictionary.key.renren";
    
    /**
     * The unread constants from here to KEY_UNREAD_POST_COUNT each name one section's count, which
     * goes into value as text.
     */
    public static final String KEY_UNREAD_HOMEWORK_COUNT = "com.brinotro.dictionary.unread.homework.count";
    
    public static final String KEY_UNREAD_NOTICES_COUNT = "com.brinotro.dictionary.unread.notices.count";
    
    public static final String KEY_UNREAD_SERVICE_NOTE_COUNT = "com.brinotro.dictionary.unread.service.note.count";
    
    public static final String KEY_UNREAD_SERVICE_CHAT_COUNT = "com.brinotro.dictionary.unread.service.chat.count";
    
    public static final String KEY_UNREAD_FOOD_COUNT = "com.brinotro.dictionary.unread.food.count";
    
    public static final String KEY_UNREAD_NEWS_COUNT = "com.brinotro.dictionary.unread.news.count";
    
    public static final String KEY_UNREAD_COURSE_COUNT = "com.brinotro.dictionary.unread.course.count";
    
    public static final String KEY_UNREAD_CHILD_REARING_COUNT = "com.brinotro.dictionary.unread.child.rearing.count";

    public static final String KEY_UNREAD_FAMILY_READ_COUNT = "com.brinotro.dictionary.unread.family.read.count";

    public static final String KEY_UNREAD_FAMILY_GAME_COUNT = "com.brinotro.dictionary.unread.family.game.count";

    public static final String KEY_UNREAD_POST_COUNT = "com.brinotro.dictionary.unread.post.count";
    
    
    public static final String KEY_FIRST_TIME = "com.brinotro.dictionary.key.first_time";
    
    public static final String KEY_PUBLISH_PROGRESS = "com.brinotro.dictionary.key.publish_progress";
    
    public static final String KEY_FAMILY = "com.brinotro.dictionary.family";
    
    public static final String KEY_TEACHER_APPLY_SCHOOL_ID = "com.brinotro.dictionary.key.school_id";
    
    public static final String KEY_SEARCH_BOOKMARK = "com.brinotro.dictionary.key.search_bookmark";
    
    public static final String TYPE_HOMETIMELINE_VALUES = "com.brinotro.dictionary.key.hometimeline";
    
    public static final String TYPE_THIRD_NAME = "com.brinotro.dictionary.key.third";
    
    public static final String KEY_HOMETIMELINE_UNREAD_COUNT = "com.brinotro.dictionary.values.unread_activities";
    
    public static final String KEY_NOTIFY_SOUND_SETTING_KEY = "com.brinotro.dictionary.key.notify_sound_setting";
    
    public static final String KEY_FAMILY_GAME_FILTERS = "com.brinotro.dictionary.key.family.game.filters";

    public static final String KEY_LAST_FILTER_IMAGE_TEMP_DIR = "com.brinotro.dictionary.key.filter.image_temp_dir";
    
    /**
     * Differs from KEY_LAST_FILTER_IMAGE_TEMP_DIR only in its "type" segment, so the two strings
     * are distinct values.
     */
    public static final String LAST_FILTER_IMAGE_TEMP_DIR = "com.brinotro.dictionary.type.filter.image_temp_dir";
    
    
    /**
	 * 睡觉的开始时间
	 */
	public static final String KEY_SLEEP_START_TIME = "com.brinotro.dictionary.key.sleep_start";
	
	/**
	 * 是否正在睡觉
	 */
	public static final String KEY_SLEEP_STATUS = "com.brinotro.dictionary.key.is_sleeping";

    
    @Column
    public String key;
    
    @Column
    public String type;
    
    /**
     * Always a String, so numeric entries such as unread counts or the sleep start time must be
     * parsed by the reader.
     */
    @Column
    public String value;
    
    @Column
    public Calendar updateAt;
}
