/*
 * Holds shared constants for the ui package: activity request codes, intent extra keys,
 * image-source and photo-action codes, dialog ids, an email pattern and a preview-picture key.
 * Classes use them unqualified by implementing the interface. BaseFragment does so directly, and
 * RootActivity does so through its base class.
 */
package com.brinotro.xdddev.jia.ui;

public interface BaseConstants {

    /**
     * The request codes from here down to REQUEST_FORUM_ADD_MEMBER are all distinct, so each
     * returned result can be matched to the request that produced it.
     */
    int REQUEST_RE_SIGN_IN					= 1;

	int REQUEST_CONNECTION				    = 11;
    int REQUEST_LOCATION_SETTING			= 12;

    int REQUEST_PHOTO_VIEW                  = 10;
    int REQUEST_WITH						= 13;
	int REQUEST_NOTE_DETAILS			    = 14;
    int REQUEST_CHOOSE_RANGE                = 15;
	int REQUEST_VIDEO_VIEW					= 16;
	int REQUEST_PROGRESS_VIEW				= 17;
	int REQUEST_CHOOSE_IMAGE				= 20;
    int REQUEST_CAMERA_WITH_DATA			= 21;
    int REQUEST_PHOTO_PICKED_WITH_DATA      = 22;
    int REQUEST_CHANGE_COVER_FROM_SYSTEM	= 23;
	int REQUEST_CROP_IMAGE					= 24;
	int REQUEST_FILTER_IMAGE				= 25;
    int REQUEST_OPEN_ALBUM					= 26;
    int REQUEST_GUIDE_INIT					= 30;
    int REQUEST_SELECT_IMAGE_FROM_ALBUM     = 31;

	int REQUEST_BIND    					= 32;

    int REQUEST_CHAT_SETTING                = 33;

    int REQUEST_CHAT_ADD_MEMBER             = 34;

    int REQUEST_VIEW_MAP                = 40;

    int REQUEST_MULTILINE_INPUT         = 50;

    int REQUEST_FORUM_ADD_MEMBER        = 70;

	String EXTRA_ACTIVITY					= "com.brinotro.xdddev.jia.activity";
	//图片来源
	String EXTRA_IMAGE_SOURCE				= "image_source";
	/**
	 * The image-source values run from 0 to 6 with no repeats.
	 */
	int PHOTO_NOTE_IMAGE			= 0;
	int PHOTO_USER_ICON				= 1;
	int PHOTO_BEFORE_SEND_IMAGE		= 2;
	int PHOTO_BEFORE_SEND_VIDEO		= 3;
	int PHOTO_DEFAULT_ICON			= 4;
    int PHOTO_USER_COVER            = 5;
    int PHOTO_MULTIPLE_NOTE_IMAGES  = 6;

	//用于区分图片加入或者删除
	String EXTRA_NOTE_IMAGE_DELETE_FLAG		= "com.brinotro.xdddev.jia.note_image_delete_flag";

    /**
     * These two values (1 and 2) follow the comment on telling added images from deleted ones, and
     * they must stay distinct.
     */
    int TYPE_DELETE_PHOTO           = 1;

    int TYPE_SET_PHOTO              = 2;

    String EXTRA_URI                = "uri";

    String EXTRA_WEBVIEW_LIU		= "com.brinotro.xdddev.jia.webviews";

	String EXTRA_WELCOME_AD				= "com.brinotro.xdddev.jia.AD";

	String EXTRA_GUIDE				= "com.brinotro.xdddev.jia.guide";

    String EXTRA_CHAT_PROFILE       = "com.brinotro.xdddev.jia.chat_profile";

    /**
     * Some keys use the com.brinotro.xdd prefix instead of com.brinotro.xdddev.jia. The string
     * itself is the key, so changing its text breaks any sender or receiver that still uses the
     * old text.
     */
    String EXTRA_CHAT_ONE_SETTINGS  = "com.brinotro.xdd.yuan.chat";

	String EXTRA_MEDAL_ID			= "com.brinotro.xdd.medal_grid.medal_id";
	String EXTRA_USER_ID			= "com.brinotro.xdd.medal_grid.student_id";

	String EXTRA_CLASS_USER_ID			= "com.brinotro.xdd.medal_grid.class_user_id";

	//作为裁剪图片“类型”的类别
	String EXTRA_CROP_TYPE			= "crop_type";

	String EXTRA_IMAGE_SHUIYIN			= "shuiyin";
	String EXTRA_IMAGE_PATH				= "image_path";

	String INTENT_KEY_IDENTITY			= "com.brinotro.xdddev.jia.identity";
	String INTENT_KEY_NOTEID			= "com.brinotro.xdddev.jia.noteid";

	String EXTRA_OBJECT					= "com.brinotro.xdddev.jia.Object";

	String EXTRA_TYPE					= "com.brinotro.xdddev.jia.Type";

	String EXTRA_STRING					= "com.brinotro.xdddev.jia.String";

	String EXTRA_FLAG					= "com.brinotro.xdddev.jia.flag";

	String EXTRA_NOTIFY					= "com.brinotro.xdddev.jia.notify";

	String EXTRA_FOREGROUND_NOTIFY		= "com.brinotro.xdddev.jia.notify_foreground";

	String EXTRA_SPLITTABLE_IMAGE_STRING_LIST			= "com.brinotro.xdd.filter_image_list";

	String EXTRA_INT					= "com.brinotro.xdddev.jia.Int";

	String	EXTRA_TEXT					= "com.brinotro.xdddev.jia.text";
	String	EXTRA_TEXT_PICTURE			= "com.brinotro.xdddev.jia.picture";

    String EXTRA_TITLE					= "com.brinotro.xdddev.jia.title";
    String EXTRA_TITLE_PICID					= "com.brinotro.xdddev.jia.title.picid";

    /**
     * The dialog ids from here to DIALOG_ID_UNSAVED_EXIT_CONFIRMATION run from 1 to 12 and are all
     * distinct from each other. Some of these numbers, such as 11 and 12, also appear among the
     * request codes, so the two sets must not be mixed.
     */
    int COMMON_DIALOG_IDENTITY              = 1;
    int COMMON_DIALOG_PROGRESSBAR_IDENTITY  = 2;
    String REG_EMAIL = "^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$";
    String FROM_USERPROFILE_TOTIMELINE = "userprofile_timeline";
    int DIALOG_ID_IMAGE_SOURCE_ICON = 3;
    int DIALOG_ID_DATETIME_PICKER = 4;
    int DIALOG_ID_SLEEP_AND_WAKEUP = 5;
    int DIALOG_ID_IMAGE_SOURCE_COVER = 6;
    int DIALOG_ID_GENDER_PICKER = 7;

    int DIALOG_ID_VIDEO_SAVE_CONFIRM = 8;
    int DIALOG_ID_STORAGE_CLEAN_CONFIRM = 9;

    int DIALOG_ID_PUBLISH_PROGRESS_ITEM_ON_CLICK = 10;
    int DIALOG_ID_VIDEO_SAVING              = 11;

    int DIALOG_ID_UNSAVED_EXIT_CONFIRMATION = 12;

    String VIDEO_PREVIEW_PIC     = "preview_pic";
}
