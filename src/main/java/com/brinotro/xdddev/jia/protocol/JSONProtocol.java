/*
 * Turns JSON server responses into the app's entity objects and, for notes and topics, merges them
 * into the local database and its list stores. handleResponse reads the whole stream into a
 * string, parses it into a JSONObject and passes it to the subclass's handleJson, with
 * cancellation checks between those steps. Subclasses call the parse methods to build entities.
 * parseNote also has side effects: it writes favorites, comments and referenced notes, queues
 * image downloads, and collects user and medal ids into sets the caller supplies. updateNote and
 * updateTopic then insert or update the parsed entity and keep the matching stores in step inside
 * one database transaction. Most parsers use the opt accessors, so a missing key becomes 0, false,
 * an empty string or null rather than an exception.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.CommentDao;
import com.brinotro.xdddev.jia.dao.FavoriteDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.dao.TopicDao;
import com.brinotro.xdddev.jia.entity.ActivityEntity.MedalInfo;
import com.brinotro.xdddev.jia.entity.Album;
import com.brinotro.xdddev.jia.entity.Article;
import com.brinotro.xdddev.jia.entity.ArticleCat;
import com.brinotro.xdddev.jia.entity.Chat;
import com.brinotro.xdddev.jia.entity.ChatEntry;
import com.brinotro.xdddev.jia.entity.ChatExtra;
import com.brinotro.xdddev.jia.entity.Comment;
import com.brinotro.xdddev.jia.entity.Connection;
import com.brinotro.xdddev.jia.entity.Credits;
import com.brinotro.xdddev.jia.entity.FamilyGame;
import com.brinotro.xdddev.jia.entity.Forum;
import com.brinotro.xdddev.jia.entity.ForumExtra;
import com.brinotro.xdddev.jia.entity.Keyword;
import com.brinotro.xdddev.jia.entity.Medal;
import com.brinotro.xdddev.jia.entity.Medaling;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.Note.Emotion;
import com.brinotro.xdddev.jia.entity.Note.SurveyAnswer;
import com.brinotro.xdddev.jia.entity.Note.SurveyClassAnswers;
import com.brinotro.xdddev.jia.entity.Note.SurveyClassQuestions;
import com.brinotro.xdddev.jia.entity.Note.SurveyQuestion;
import com.brinotro.xdddev.jia.entity.Note.WithUser;
import com.brinotro.xdddev.jia.entity.NoteLite;
import com.brinotro.xdddev.jia.entity.Notice;
import com.brinotro.xdddev.jia.entity.Photo;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.Topic;
import com.brinotro.xdddev.jia.entity.TopicComment;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.entity.cache.ObjectCache;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.ImageUtil.Image;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.MiscUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply handleJson and build on the shared parse and update helpers below; the
 * inherited mAccountId and checkCancel come from AbstractProtocol.
 */
public abstract class JSONProtocol extends AbstractProtocol {

    @Override
    protected void handleResponse(InputStream input) throws Exception {
        if (input != null) {
            // Cancellation is checked before reading, before parsing and before dispatch, so a
            // cancelled request can stop between the three steps.
            checkCancel();
            String result = IOUtils.toString(input);
            LogUtils.v(result);
            if (result != null) {
                // Only JSONException is caught here, whether from the JSONObject constructor or
                // from handleJson, and it is logged. Other exceptions from handleJson propagate to
                // the caller of handleResponse.
                try {
                    checkCancel();
                    JSONObject object = new JSONObject(result);
                    checkCancel();
                    handleJson(object);
                } catch (JSONException e) {
                    LogUtils.e("HandleJSON Failed.", e);
                }
            }
        }
    }

	/**
	 * Receives the root object of every response that was non-null and parsed as a JSON object.
	 */
	protected abstract void handleJson(JSONObject object) throws Exception;
    
    protected Connection parseConnection(JSONObject object) {
        Connection connection = new Connection();
        connection.friendId = object.optString("userId");
        connection.active = object.optBoolean("active");
        connection.pending = object.optBoolean("pending");
        return connection;
    }
    
    /**
     * The notice is tagged with the current account id from AccountDao rather than a value in the
     * JSON.
     */
    protected Notice parseNotice(JSONObject object) {
        Notice notice = new Notice();
        notice.id = object.optString("id");
        notice.type = object.optInt("type");
        notice.text = object.optString("text");
        notice.link = object.optString("link");
        // A missing createAt reads as 0, so the calendar is set to the epoch instead of staying at
        // the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt"));
        notice.createAt = calendar;
        notice.accountId = AccountDao.getCurrentUserId();
        return notice;
    }
	
	/**
	 * Converts each element with optString, in array order. The array must be non-null; parseUser
	 * and parseProfile check for that before calling.
	 */
	public static List<String> parseChargeOf(JSONArray chargeOfArray) {
		List<String> chargeOf = new ArrayList<String>();
		for (int i = 0; i < chargeOfArray.length(); i++) {
			chargeOf.add(chargeOfArray.optString(i));
		}
		return chargeOf;
	}

    /**
     * Builds a User from a user object. Absent keys fall back to opt defaults, except who, which
     * becomes -1 so that a missing value is distinct from 0, and topOrgUserId, which becomes an
     * empty string.
     */
    public User parseUser(JSONObject object) {
        User user = new User();
        user.id = object.optString("id");
        user.name = object.optString("firstName");
        user.mobile = object.optString("mobile");
        user.extMobile = object.optString("extMobile");
        user.momUserId = object.optString("momUserId");
        user.dadUserId = object.optString("dadUserId");
        user.doudouNo = object.optString("doudouNo");
        user.gender = object.optInt("gender");
        user.version = object.optInt("v");
        user.desc = object.optString("desc");
        user.url = object.optString("url");
        user.area = object.optString("area");
        // createAt is epoch milliseconds; a missing key gives 0, which is the epoch.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt"));
        user.createdAt = calendar;
        user.icon = object.optString("icon");
        user.cover = object.optString("cover");
        user.type = object.optInt("type");
        user.orgType = object.optInt("orgType");
        user.schoolId = object.optString("school");
        user.topOrgUserId = object.optString("topOrgUserId", "");
        user.who = object.optInt("who", -1);
        user.kidUserId = object.optString("kidUserId");
        user.dadUserId = object.optString("dadUserId");
        user.momUserId = object.optString("momUserId");
        user.clsUserId = object.optString("clsUserId");
		// chargeOf is kept twice: as the raw JSON text in chargeOfString and as a parsed list.
		// When the key is absent, both fields keep whatever a new User holds.
		JSONArray temp = object.optJSONArray("chargeOf");
		if (temp != null) {
			user.chargeOfString = temp.toString();
			user.chargeOf = parseChargeOf(temp);
		}
		user.deleted = object.optBoolean("deleted");
        return user;
    }

    /**
     * Builds the signed-in user's Profile. It has more fields than parseUser, and several nested
     * groups (third-party binds, notification settings, two linked-account objects, chat settings)
     * are set explicitly in an else branch when their object is missing, so each field gets a
     * known value either way.
     */
    public Profile parseProfile(JSONObject object) {
        Profile profile = new Profile();
        profile.id = object.optString("id");
        profile.name = object.optString("firstName");
        profile.doudouNo = object.optString("doudouNo");
        profile.gender = object.optInt("gender");
        profile.desc = object.optString("desc");
        profile.url = object.optString("url");
        profile.area = object.optString("area");
        profile.version = object.optInt("v");
        profile.questionsEnabled = object.optInt("questionsEnabled");
        profile.lunar = object.optInt("lunar");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(object.optLong("createAt"));
        profile.createdAt = calendar;
        profile.icon = object.optString("icon");
        profile.cover = object.optString("cover");
        profile.type = object.optInt("type");
        profile.orgType = object.optInt("orgType");
        profile.schoolId = object.optString("school");
        profile.who = object.optInt("who", -1);
        profile.kidUserId = object.optString("kidUserId");
        profile.dadUserId = object.optString("dadUserId");
        profile.momUserId = object.optString("momUserId");
        profile.clsUserId = object.optString("clsUserId");
		JSONArray temp = object.optJSONArray("chargeOf");
		if (temp != null) {
			profile.chargeOfString = temp.toString();
			profile.chargeOf = parseChargeOf(temp);
		}
		// The tag value is read twice: optString gives the array's JSON text for pushTagString,
		// and the parsed list goes to pushTags only when the value really is an array.
		profile.pushTagString = object.optString("tag");
		JSONArray tagsArray = object.optJSONArray("tag");
		if (tagsArray != null){
			profile.pushTags = parseJArrayString(tagsArray);
		}
		profile.mobile = object.optString("mobile", "");
		profile.extMobile = object.optString("extMobile", "");
		// A missing birthDay defaults to 0, so birthDay is the epoch rather than null.
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(object.optLong("birthDay", 0));
		profile.birthDay = ca;
		// Each element of the 3rd array becomes an account holding only its name. When the array
		// is absent, bind3rd is an empty string and thirdAccounts is null.
		JSONArray array = object.optJSONArray("3rd");
		if (array != null) {
			profile.bind3rd = array.toString();
			profile.thirdAccounts = parse3rdAccount(array);
		} else {
			profile.bind3rd = "";
			profile.thirdAccounts = null;
		}
		profile.lbs = object.optBoolean("lbs");
		profile.email = object.optString("email", "");
		// Each notification setting is an int. A missing notification object sets all seven to 0,
		// and a missing key inside it also reads as 0.
		JSONObject noti = object.optJSONObject("notification");
		if (noti != null) {
			profile.notificationFriendRequest = noti.optInt("friendRequest");
			profile.notificationNote = noti.optInt("note");
			profile.notificationNoteWithMe = noti.optInt("noteWithMe");
			profile.notificationComment = noti.optInt("comment");
			profile.notificationEmotion = noti.optInt("emotion");
			profile.notificationChat = noti.optInt("chat");
			profile.notificationYuan = noti.optInt("fromYuanToJia");
		} else {
			profile.notificationYuan = 0;
			profile.notificationChat = 0;
			profile.notificationEmotion = 0;
			profile.notificationComment = 0;
			profile.notificationNoteWithMe = 0;
			profile.notificationNote = 0;
			profile.notificationFriendRequest = 0;
		}
		// The two linked-account objects are copied field by field; when either object is missing,
		// its fields become empty strings, never null.
		JSONObject QQ = object.optJSONObject("QQ");
		if (QQ != null) {
			profile.qqOpenID = QQ.optString("openID");
			profile.qqAccessToken = QQ.optString("accessToken");
			profile.qqNickname = QQ.optString("nickname");
		} else {
			profile.qqOpenID = "";
			profile.qqAccessToken = "";
			profile.qqNickname = "";
		}
		JSONObject weixin = object.optJSONObject("weixin");
		if (weixin != null) {
			profile.wxOpenID = weixin.optString("openID");
			profile.wxAccessToken = weixin.optString("accessToken");
			profile.wxNickname = weixin.optString("nickname");
			profile.wxUnionID = weixin.optString("unionID");
		} else {
			profile.wxOpenID = "";
			profile.wxAccessToken = "";
			profile.wxNickname = "";
			profile.wxUnionID = "";
		}
		// The three chat settings default to 1 both when doodleSetting is missing and when a key
		// inside it is missing, e.g. {"m":0} gives chatM 0, chatT 1, chatC 1.
		JSONObject chatSet = object.optJSONObject("doodleSetting");
		if (chatSet != null) {
			profile.chatM = chatSet.optInt("m", 1);
			profile.chatT = chatSet.optInt("t", 1);
			profile.chatC = chatSet.optInt("coEduEnabled", 1);
		} else {
			profile.chatM = 1;
			profile.chatT = 1;
			profile.chatC = 1;
		}
		profile.accountState = object.optInt("accountState");
		profile.deleted = object.optBoolean("deleted");
		profile.isSchoolNameOnTitle = object.optBoolean("isSchoolNameOnTitle", false);
		profile.schoolName = object.optString("schoolName");
		profile.hasBindedSchool = object.optBoolean("hasBindedSchool", false);
		// True only for exactly 1. A missing key gives 0 and false, and 2 also gives false.
		profile.shareToClassDisabled = object.optInt("shareToClassDisabled", 0) == 1;
        return profile;
    }
	
	/**
	 * Wraps each string element of the array in a ThirdBindAccount that has only appName set.
	 */
	private static List<Profile.ThirdBindAccount> parse3rdAccount(JSONArray array) {
		List<Profile.ThirdBindAccount> result = new ArrayList<Profile.ThirdBindAccount>();
		for (int i = 0; i < array.length(); i++) {
			Profile.ThirdBindAccount acc = new Profile.ThirdBindAccount();
			acc.appName = array.optString(i);
			result.add(acc);
		}
		return result;
	}

    /**
     * Lightweight parse that keeps only id, version and creation time.
     */
    public NoteLite parseNoteLite(JSONObject object) {
        NoteLite noteL = new NoteLite();
        noteL.id = object.optString("id");
        noteL.version = object.optInt("v");
		noteL.createAt = Calendar.getInstance();
        noteL.createAt.setTimeInMillis(object.optLong("createAt"));
        return noteL;
    }
    
    /**
     * Stores a topic and returns the map the store uses: id, plus a combinId built by MiscUtils
     * from the topic's createAt milliseconds and its id. Only a topic that is not stored yet is
     * also added to its forum's topic store, where it is filed under topic.type.
     */
    protected Map<String, String> updateTopic(Topic topic) {
        String combinId = MiscUtils.getCombinId(topic.createAt.getTimeInMillis(), topic.topicId);
        Map<String, String> topicInfo = new HashMap<String, String>();
        topicInfo.put("id", topic.topicId);
        topicInfo.put("combinId", combinId);

        Topic localTopic = TopicDao.getObject(topic.topicId);
        // The topic row and the forum store entry are written in one transaction. If either insert
        // throws, setTransactionSuccessful is skipped, and endTransaction in the finally block
        // still runs.
        if (localTopic == null) {
            try {
                XddApp.database.beginTransaction();
                TopicDao.insert(topic);
                StoreMgr mgr = StoreMgr.openForumTopicStore(topic.forumId);
                mgr.insertItem(topicInfo, topic.type);
				XddApp.database.setTransactionSuccessful();
            } finally {
                XddApp.database.endTransaction();
            }
            // For a newly inserted topic, oldId and oldCombinId are equal to the new values, so
            // callers that read them always find both keys.
            topicInfo.put("oldId", topic.topicId);
            topicInfo.put("oldCombinId", combinId);
        } else {
            // An existing row's identity is copied over so that update targets that row; the forum
            // store is left untouched in this branch.
            topic.identity = localTopic.identity;
            TopicDao.update(topic);
        }
        return topicInfo;
    }

    /**
     * Same as the four-argument form with isDeleteComment true, so the note's stored comments are
     * cleared before the ones in the JSON are inserted.
     */
    public Note parseNote(JSONObject object, Set<String> userIds, Set<String> medalIds) 
			throws Exception {
		return parseNote(object, userIds, medalIds, true);
    }

    /**
     * Parses one note and writes related rows as it goes. A null userIds is replaced by a local
     * set, so ids collected in that case are not returned to the caller. medalIds is used without
     * a null check, so it must be non-null whenever the note has a medals array.
     */
    public Note parseNote(JSONObject object, Set<String> userIds, Set<String> medalIds, 
			boolean isDeleteComment) throws Exception {
        if (userIds == null) {
            userIds = new HashSet<String>();
        }
        Note note = new Note();
        note.accountId = AccountDao.getCurrentUserId();
        note.id = object.optString("id");
        note.senderId = object.optString("sender");
		userIds.add(note.senderId);
        note.noteType = object.optInt("type");
		note.ext = object.optString("ext", "");
        // Only types 2 and 10 read images. Each image is queued for a background download at
        // MEDIUM shrink; type 10 requests image.url with "/i" appended instead of the plain url.
        if (note.noteType == 2 || note.noteType == 10) {
            JSONArray imageArray = object.optJSONArray("images");
            if(imageArray!=null){
            	note.images = parseImageArray(imageArray);
                note.imageString = imageArray.toString();
                if (note.noteType == 2) {
                    for (Image image : note.images) {
                        ImageLoader.downloadImageBackground(DownloadedImageManager.getInstance(),
                                image.url, ImageProtocol.Shrink.MEDIUM);
                    }
                } else if (note.noteType == 10) {
                    for (Image image : note.images) {
                        ImageLoader.downloadImageBackground(DownloadedImageManager.getInstance(),
                                image.url + "/i", ImageProtocol.Shrink.MEDIUM);
                    }
                }
            }
        } else if (note.noteType == 18) {
            JSONObject refNoteOb = object.optJSONObject("refNote");
			if (refNoteOb != null) {
				Note refNote = parseNote(refNoteOb, userIds, medalIds, false);
				if (refNote != null) {
					Note localNote = NoteDao.getNoteByID(refNote.id);
					if (localNote == null) {
						NoteDao.insert(refNote);
					}
					note.repostId = refNote.id;
				}
			}
        }
		// The favorite table follows the server on every parse: any positive favorited adds the
		// note id, and 0, a missing key or a negative value removes it.
		if (object.optInt("favorited") > 0) {
			FavoriteDao.insert(note.id);
		} else {
			FavoriteDao.remove(note.id);
		}
        note.version = object.optInt("v");
        note.entry = object.optInt("entry");
        note.isSecret = object.optBoolean("secret");
        // createAt and realCreateAt are epoch milliseconds. A missing realCreateAt gives the
        // epoch, not a copy of createAt.
        note.createAt = Calendar.getInstance();
        note.createAt.setTimeInMillis(object.optLong("createAt"));
        note.realCreateAt = Calendar.getInstance();
        note.realCreateAt.setTimeInMillis(object.optLong("realCreateAt", 0));
        // hlsSupported is true for any non-zero value. Comments count as enabled when cmtDisabled
        // is 0 or missing.
        note.hlsSupported = object.optInt("hlsSupported", 0) != 0;
        note.operator = object.optString("operator");
        note.isCommentEnabled = object.optInt("cmtDisabled", 0) == 0;
        // optString returns an empty string for a missing operator, so the length check keeps
        // empty ids out of userIds.
        if(note.operator!=null && note.operator.length()>0){
        	userIds.add(note.operator);
        }
		// updateTime records when the note was parsed, not a server value; updateNote sets it
		// again before saving.
		note.updateTime = Calendar.getInstance();
		// A userTime of 0 or a missing key means no user time, so userTime stays null rather than
		// being set to the epoch.
		long userTimeStamp = object.optLong("userTime", 0);
		if (userTimeStamp == 0) {
			note.userTime = null;
		} else {
			note.userTime = Calendar.getInstance();
			note.userTime.setTimeInMillis(userTimeStamp);
		}
		// For type 18 the text belongs to the repost and goes to repostText, leaving text for the
		// first-comment logic below to fill.
		if (note.noteType == 18) {
			note.repostText = object.optString("text");
		} else {
			note.text = object.optString("text");
		}
        note.len = object.optInt("len");
        note.detail = object.optString("detail");
        note.noteUrl = object.optString("url");
        // Only the user ids of the emotions are kept; the emotion values are dropped. e.g.
        // [{"emotion":1,"userId":"a"},{"emotion":3,"userId":"b"}] gives likedUsers [a, b] and
        // emotionString ["a","b"].
        JSONArray temp = object.optJSONArray("emotions");
		if (temp != null) {
			List<Emotion> emotions = parseEmotions(temp);
			note.likedUsers = new ArrayList<String>();
			for (Emotion emo : emotions) {
				note.likedUsers.add(emo.userId);
			}
			note.emotionString = new JSONArray(note.likedUsers).toString();
		}
		// Only with-entries that had a userId, and so have isVella true, add to userIds; entries
		// that had only a name do not.
		temp = object.optJSONArray("with");
		if (temp != null) {
			note.withString = temp.toString();
			note.with = parseWith(temp);
			for (WithUser user : note.with) {
				if (user.isVella) {
					userIds.add(user.id);
				}
			}
		}
		temp = object.optJSONArray("medals");
		if (temp != null) {
			note.medalString = temp.toString();
			note.medalList = parseMedals(temp);
			for (String medalId : note.medalList) {
				medalIds.add(medalId);
			}
		}
		temp = object.optJSONArray("visits");
		if (temp != null) {
			note.visitsString = temp.toString();
			note.visits = parseVisits(temp);
			for (String id : note.visits) {
				userIds.add(id);
			}
		}
        note.visitCount = object.optInt("visitCount");
        note.commentCount = object.optInt("commentCount");
        note.emotionCount = object.optInt("emotionCount");
        
        // The location array is read as [longitude, latitude]: index 0 goes to longtitude and
        // index 1 to latitude, both narrowed to float. A missing element reads as NaN through
        // optDouble.
        JSONObject atObject = object.optJSONObject("at");
        if (atObject != null) {
            note.atName = atObject.optString("name");
            JSONArray loc = atObject.optJSONArray("location");
            if (loc != null) {
                note.longtitude = (float) loc.optDouble(0);
                note.latitude = (float) loc.optDouble(1);
            }
        }
        
        // Every accepter, rejecter and unRepliedKids id goes into userIds, and each list is also
        // stored as raw JSON text.
        note.eventTime = object.optLong("eventTime");
        note.eventCancelled = object.optInt("eventCancelled", 0) != 0;
        JSONObject participantObject = object.optJSONObject("participant");
        if (participantObject != null) {
        	temp = participantObject.optJSONArray("accepter");
        	if (temp != null) {
        		note.eventAccepter = temp.toString();
        		note.eventAccepters = parseJArrayString(temp);
        		for (String id : note.eventAccepters) {
        			userIds.add(id);
        		}
        	}
        	temp =	participantObject.optJSONArray("rejecter");
        	if (temp != null) {
        		note.eventRejecter = temp.toString();
        		note.eventRejecters = parseJArrayString(temp);
        		for (String id : note.eventRejecters) {
        			userIds.add(id);
        		}
        	}
        	
        	temp =	participantObject.optJSONArray("unRepliedKids");
        	if (temp != null) {
        		note.eventOther = temp.toString();
        		note.eventOthers = parseJArrayString(temp);
        		for (String id : note.eventOthers) {
        			userIds.add(id);
        		}
        	}
        }
        JSONArray surveyOptions = object.optJSONArray("options");
        if(surveyOptions != null) {
            note.optionString = surveyOptions.toString();
            note.optionList = parseJArrayString(surveyOptions);
        }
		
        // Each class's classId from the answers array is added to userIds alongside the user ids.
        JSONArray allSurveyAnswers = object.optJSONArray("answers");
        if(allSurveyAnswers != null) {
            note.answerString = allSurveyAnswers.toString();
            note.answerList = parseSurveyAnswers(allSurveyAnswers);
			for (SurveyClassAnswers answers : note.answerList) {
				userIds.add(answers.classId);
			}
        }
        
        // The comments array is read first. When isDeleteComment is set, the note's stored
        // comments are then deleted even if the array is absent, so the existence checks below do
        // not skip comments that were stored before.
        JSONArray cmt = object.optJSONArray("comments");
        if(isDeleteComment) {
        	CommentDao.deleteCommentByNoteId(note.id);
        }
        
        JSONArray allSurveyQuestions = object.optJSONArray("questions");
        if(allSurveyQuestions != null) {
            note.questionString = allSurveyQuestions.toString();
            note.questionList = parseSurveyQuestions(allSurveyQuestions);
        }
        
        // The first comment is treated as the note's own body when its author is the sender or the
        // operator and its createAt equals note.getRealCreateAtTime(). Its text and len are then
        // copied to the note and commentCount is decreased, e.g. 4 becomes 3, and it is not stored
        // as a comment. Any other first comment is stored like the rest.
        if (cmt != null && cmt.length() > 0) {
        	Comment firstComment = parseComment(cmt.optJSONObject(0));
			firstComment.noteId = note.id;
        	if (firstComment.userId.equals(note.senderId) 
					|| (note.operator != null && firstComment.userId.equals(note.operator))) {
				if (firstComment.createAt.equals(note.getRealCreateAtTime())) {
					note.text = firstComment.text;
					note.len = firstComment.len;
					note.commentCount--;
				} else {
					// Comments are matched by note id plus createAt, so a comment already stored
					// with the same timestamp is not inserted again; its author is still added to
					// userIds.
					if (CommentDao.getObject(note.id, firstComment.createAt) == null) {
						AbstractDao.insert(firstComment);
					}
					userIds.add(firstComment.userId);
				}
			}
			else {
				if (CommentDao.getObject(note.id, firstComment.createAt) == null) {
					AbstractDao.insert(firstComment);
				}
				userIds.add(firstComment.userId);
			}
			//insert the remaining comments
			for (int i = 1; i < cmt.length(); i++) {
				JSONObject cmtObject = cmt.optJSONObject(i);
				Comment comment = parseComment(cmtObject);
				comment.noteId = note.id;
				if (CommentDao.getObject(note.id, comment.createAt) == null) {
					AbstractDao.insert(comment);
				}
				userIds.add(comment.userId);
			}
        }
        return note;
    }
    
    /**
     * noteId is not set here; parseNote assigns it after each call. createAt is epoch
     * milliseconds, and a missing value gives the epoch.
     */
    public Comment parseComment(JSONObject object) {
        Comment comment = new Comment();
		comment.createAt = Calendar.getInstance();
        comment.createAt.setTimeInMillis(object.optLong("createAt"));
        comment.location = object.optString("loc");
        comment.text = object.optString("text");
        comment.userId = object.optString("userId");
        comment.replyUserId = object.optString("replyUserId");
        comment.len = object.optInt("len");
        comment.type = object.optInt("type");
        return comment;
    }
	
	/**
	 * A non-empty userId becomes the id with isVella true; otherwise name becomes the id with
	 * isVella false. e.g. {"userId":"u7"} gives id "u7", true, and {"name":"A"} gives id "A",
	 * false. Each element must be a JSON object.
	 */
	public static List<WithUser> parseWith(JSONArray withArray) {
		List<WithUser> with = new ArrayList<WithUser>();
		for (int i = 0; i < withArray.length(); i++) {
			JSONObject object = withArray.optJSONObject(i);
			WithUser withUser = new WithUser();
			String name = object.optString("userId", "");
			if (name.length() == 0) {
				withUser.id = object.optString("name", "");
				withUser.isVella = false;
			} else {
				withUser.id = name;
				withUser.isVella = true;
			}
			with.add(withUser);
		}
		return with;
	}
	
	/**
	 * Copies each element with optString, in array order.
	 */
	public static List<String> parseMedals(JSONArray medalArray) {
		List<String> medalList = new ArrayList<String>();
		for (int i = 0; i < medalArray.length(); i++) {
			medalList.add(medalArray.optString(i));
		}
		return medalList;
	}
	
	/**
	 * Copies each element with optString, in array order. Used for tags, options, participants,
	 * no-answer lists and category values.
	 */
	public static List<String> parseJArrayString(JSONArray jsonArray){
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			list.add(jsonArray.optString(i));
		}
		return list;
	}
	
	/**
	 * Elements for which Image.fromJSON returns null are dropped, so the result can be shorter
	 * than the array.
	 */
	public static List<Image> parseImageArray(JSONArray imageArray) {
        List<Image> result = new ArrayList<Image>();
        int size = imageArray.length();
        for (int i = 0; i < size; i++) {
            JSONObject obj = imageArray.optJSONObject(i);
            Image image = Image.fromJSON(obj);
            if(image != null) {
                result.add(image);
            }
        }
        return result;
    }
	
	/**
	 * Each element must be a JSON object; id and star are read from it, and a missing star is 0.
	 */
	public static List<MedalInfo> parseActivityMedalInfoArray(JSONArray medalInfoArray) {
		List<MedalInfo> strings = new ArrayList<MedalInfo>();
		for (int i = 0; i < medalInfoArray.length(); i++) {
			JSONObject miObj = medalInfoArray.optJSONObject(i);
			MedalInfo mi = new MedalInfo();
			mi.id = miObj.optString("id");
			mi.star = miObj.optInt("star");
			strings.add(mi);
		}
		return strings;
	}

	/**
	 * Parses from JSON text. A null string gives an empty list. Malformed text fails in the
	 * JSONArray constructor, so the stack trace is printed and the list is returned empty.
	 */
	public static List<MedalInfo> parseActivityMedalInfoArray(String medalInfoArray) {
		List<MedalInfo> strings = new ArrayList<MedalInfo>();
		if (medalInfoArray != null) {
			try {
				JSONArray array = new JSONArray(medalInfoArray);
				for (int i = 0; i < array.length(); i++) {
					JSONObject miObj = array.optJSONObject(i);
					MedalInfo mi = new MedalInfo();
					mi.id = miObj.optString("id");
					mi.star = miObj.optInt("star");
					strings.add(mi);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return strings;
	}

	/**
	 * Copies each visitor id as a string, in array order; parseNote adds every one of them to
	 * userIds.
	 */
	public static List<String> parseVisits(JSONArray visitsArray) {
		List<String> visits =  new ArrayList<String>();
		for (int i = 0; i < visitsArray.length(); i++) {
			visits.add(visitsArray.optString(i));
		}
		return visits;
	}
	
	/**
	 * Each element must be a JSON object; it yields its emotion value and userId.
	 */
	public static List<Emotion> parseEmotions(JSONArray EmotionsArray) {
		List<Emotion> emotions = new ArrayList<Emotion>();
		for (int i = 0; i < EmotionsArray.length(); i++) {
			Emotion emo = new Emotion();
			JSONObject eObject = EmotionsArray.optJSONObject(i);
			emo.emotion = eObject.optInt("emotion");
			emo.userId = eObject.optString("userId");
			emotions.add(emo);
		}
		return emotions;
	}
	
	/**
	 * A null or empty list gives "[]"; otherwise each Emotion's toJSON result is appended in list
	 * order.
	 */
	public static String buildEmotionJSONString(List<Emotion> emotions) {
		JSONArray array = new JSONArray();
		if (emotions != null) {
			for (Emotion emotion : emotions) {
				array.put(emotion.toJSON());
			}
		}
		return array.toString();
	}
	
	/**
	 * Saves a parsed note and returns the store map with id and combinId. combinId uses the
	 * current time when forSearch is set, and the note's createAt otherwise. A note already stored
	 * by id is updated. If none is stored, a draft whose id is built from userTime (or createAt
	 * when userTime is null) is looked for: when found, the draft is replaced; when not,
	 * insertNewNote runs.
	 */
	protected Map<String, String> updateNote(Note note, boolean forSearch) {
        String combinId;
        if (forSearch) {
            combinId = MiscUtils.getCombinId(System.currentTimeMillis(), note.id);
        } else {
            combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
        }
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("id", note.id);
        userInfo.put("combinId", combinId);
        note.updateTime = Calendar.getInstance();

        Note localNote = NoteDao.getNoteByID(note.id);
        if (localNote == null) {
            String draftId;
            if(note.userTime != null) {
                draftId = MiscUtils.buildDraftId(note.userTime.getTimeInMillis());
            } else {
                draftId = MiscUtils.buildDraftId(note.createAt.getTimeInMillis());
            }
            localNote = NoteDao.getNoteByID(draftId);
            if (localNote == null) {
                insertNewNote(note, userInfo, combinId);
            } else {
                // The server note takes over the draft's identity, so the update overwrites the
                // draft row instead of adding a second one.
                note.identity = localNote.identity;
                note.itemType = 2;
                // The draft's combinId comes from its own createAt and draftId; those are the
                // entries that are removed from the stores below.
                String oldCombinId = MiscUtils.getCombinId(localNote.createAt.getTimeInMillis(), draftId);
                // The draft's entry is evicted from the object cache under its key.
                ObjectCache.getInstance().remove(note.getClass(), localNote.key());
                
                // In one transaction the draft row is updated and, in each affected store, the
                // draft's entry is replaced with the new id and combinId as item type 2. The home
                // and my-notes stores are always updated, and exactly one of the private store
                // (secret notes) or the current user's notes store (other notes).
                try {
                    XddApp.database.beginTransaction();
                    NoteDao.update(note);
                    StoreMgr mgr = StoreMgr.openHomeStore();
                    mgr.removeByCombinId(oldCombinId);
                    mgr.insertItem(userInfo, 2);
                    mgr = StoreMgr.openMyNotesStore();
                    mgr.removeByCombinId(oldCombinId);
                    mgr.insertItem(userInfo, 2);
					if (note.isSecret) {
						mgr = StoreMgr.openPrivateNotesStore();
						mgr.removeByCombinId(oldCombinId);
						mgr.insertItem(userInfo, 2);
					}
                    if (!note.isSecret) {
                        mgr = StoreMgr.openUserNotesStore(AccountDao.getCurrentUserId());
                        mgr.removeByCombinId(oldCombinId);
                        mgr.insertItem(userInfo, 2);
                    }
                    XddApp.database.setTransactionSuccessful();
                } finally {
                    XddApp.database.endTransaction();
                }
                // oldId and oldCombinId are set only in this draft branch; they are the draft's
                // values.
                userInfo.put("oldId", draftId);
                userInfo.put("oldCombinId", oldCombinId);
            }
        } else {
            // An already stored note only has its row updated; the stores keep their entries and
            // the map has no oldId.
            note.identity = localNote.identity;
            NoteDao.update(note);
        }
        return userInfo;
    }

    /**
     * The base version only inserts the row. The map and combinId are passed so that an overriding
     * method has them too.
     */
    protected void insertNewNote(Note note, Map<String, String> userInfo, String combinId) {
        NoteDao.insert(note);
    }
	
	/**
	 * A null string gives an empty list. Malformed JSON fails in the constructor, so the stack
	 * trace is printed and the list is returned empty.
	 */
	public static List<String> parseStringArray(String stringArray) {
		List<String> strings = new ArrayList<String>();
		if (stringArray != null) {
			try {
				JSONArray array = new JSONArray(stringArray);
				for (int i = 0; i < array.length(); i++) {
					strings.add(array.optString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return strings;
	}
	
	/**
	 * Copies each element with optString, in array order. parseChat and parseChatEntry call this
	 * form.
	 */
	public static List<String> parseStringArray(JSONArray stringArray) {
		List<String> strings = new ArrayList<String>();
		for (int i = 0; i < stringArray.length(); i++) {
			strings.add(stringArray.optString(i));
		}
		return strings;
	}
    
    /**
     * averageStar is narrowed to float; if it is missing, optDouble gives NaN. A missing
     * lastMedalingTime gives the epoch.
     */
    public Medal parseMedal(JSONObject object) {
        Medal medal = new Medal();
        medal.accountId = AccountDao.getCurrentUserId();
        medal.id = object.optString("id");
        medal.name = object.optString("name");
        medal.desc = object.optString("desc");
        medal.icon = object.optString("icon");
        medal.count = object.optInt("count");
        medal.average = (float) object.optDouble("averageStar");
		medal.createAt = Calendar.getInstance();
        medal.createAt.setTimeInMillis(object.optLong("createAt"));
		medal.lastMedalingTime = Calendar.getInstance();
		medal.lastMedalingTime.setTimeInMillis(object.optLong("lastMedalingTime", 0));
        return medal;
    }

	/**
	 * The sender key fills senderName. The account id comes from AccountDao, as in parseMedal.
	 */
	public Medaling parseMedaling(JSONObject object) {
		Medaling medaling = new Medaling();
		medaling.accountId = AccountDao.getCurrentUserId();
		medaling.id = object.optString("id");
		medaling.medalId = object.optString("medalId");
		medaling.star = object.optInt("star");
		medaling.userId = object.optString("userId");
		medaling.desc = object.optString("desc");
		medaling.senderName = object.optString("sender");
		medaling.createAt = Calendar.getInstance();
		medaling.createAt.setTimeInMillis(object.optLong("createAt"));
		return medaling;
	}
    
    /**
     * createAt and lastModified are both epoch milliseconds, and each defaults to the epoch when
     * missing.
     */
    public Album parseAlbum(JSONObject object) {
        Album album = new Album();
        album.id = object.optString("id");
        album.type = object.optInt("type");
        album.name = object.optString("name");
        album.desc = object.optString("desc");
        album.count = object.optInt("count");
		album.createAt = Calendar.getInstance();
        album.createAt.setTimeInMillis(object.optLong("createAt"));
        album.url = object.optString("url");
        album.owner = object.optString("owner");
		album.lastModified = Calendar.getInstance();
        album.lastModified.setTimeInMillis(object.optLong("lastModified"));
        return album;
    }

    /**
     * An action of "cover" or "icon" replaces the server's albumId with that word; any other
     * action keeps it. action must be non-null because equals is called on it.
     */
    public Photo parsePhoto(JSONObject object, String action) {
        String cover = "cover";
        String icon = "icon";
        Photo photo = new Photo();
        photo.id = object.optString("id");
        photo.url = object.optString("url");
        photo.owner = object.optString("owner");
        photo.albumId = object.optString("albumId");
        if(action.equals(cover)) {
        	photo.albumId = cover;
        } else if(action.equals(icon)) {
        	photo.albumId = icon;
        }
        photo.createAt = Calendar.getInstance();
        photo.createAt.setTimeInMillis(object.optLong("createAt"));
        photo.lastModified = Calendar.getInstance();
        photo.lastModified.setTimeInMillis(object.optLong("lastModified"));
        return photo;
    }
    
    /**
     * entry and noteType default to 0 when missing.
     */
    public Keyword parseKeyword(JSONObject object) {
        Keyword keyword = new Keyword();
        keyword.id = object.optString("id");
        keyword.icon = object.optString("icon");
        keyword.keyword = object.optString("keyword");
        keyword.cat = object.optInt("cat");
		keyword.entry = object.optInt("entry", 0);
		keyword.noteType = object.optInt("noteType", 0);
		keyword.indexedKeyword = object.optString("indexedKeyword");
        return keyword;
    }
	
	/**
	 * The points key fills score. Both score and rank default to 0.
	 */
	public Credits parseCredits(JSONObject object) {
		Credits credits = new Credits();
		credits.userId = object.optString("userId");
		credits.score = object.optInt("points", 0);
		credits.rank = object.optInt("rank", 0);
		credits.accountId = AccountDao.getCurrentUserId();
		return credits;
	}

	/**
	 * A missing text becomes an empty string before each "\r" is replaced with "\r\n", e.g. "a\rb"
	 * becomes "a\r\nb".
	 */
	public Article parseArticle(JSONObject object) {
        Article article = new Article();
		article.accountId = AccountDao.getCurrentUserId();
		article.id = object.optString("id");
		article.category = object.optString("category");
		article.title = object.optString("title");
		article.text = object.optString("text", "").replace("\r", "\r\n");
		article.url = object.optString("url");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(object.optLong("createAt"));
		article.createAt = calendar;
		// A negative visit count is clamped to 0, and a missing one is already 0.
		if (object.optInt("visit") >= 0) {
			article.visit = object.optInt("visit");
		} else {
			article.visit = 0;
		}

		return article;
    }
	
	/**
	 * values is kept both as JSON text in valueStr and as a list; both are left unset when the key
	 * is missing.
	 */
	public ArticleCat parseArticleCat(JSONObject object) {
        ArticleCat articleCat = new ArticleCat();
        articleCat.name = object.optString("name");
        JSONArray temp = object.optJSONArray("values");
		if (temp != null) {
			articleCat.valueStr = temp.toString();
			articleCat.value = parseJArrayString(temp);
		}
		return articleCat;
    }
	
	/**
	 * As in parseArticle, a negative visit count becomes 0.
	 */
	public FamilyGame parseFamilyGame(JSONObject object) {
        FamilyGame familyGame = new FamilyGame();
		familyGame.id = object.optString("id");
		familyGame.name = object.optString("name");
		familyGame.createAt = Calendar.getInstance();
		familyGame.createAt.setTimeInMillis(object.optLong("createAt"));
		familyGame.type = object.optInt("type");
		familyGame.categoryName = object.optString("category");
		familyGame.accountId = AccountDao.getCurrentUserId();
		if (object.optInt("visit") >= 0) {
			familyGame.visit = object.optInt("visit");
		} else {
			familyGame.visit = 0;
		}

		return familyGame;
    }
	
	/**
	 * Copies each member id with optString, in array order.
	 */
	public static List<String> parseMember(JSONArray memberArray) {
		List<String> members = new ArrayList<String>();
		for (int i = 0; i < memberArray.length(); i++) {
			members.add(memberArray.optString(i));
		}
		return members;
	}
	
	/**
	 * The account id here comes from the inherited mAccountId, not from AccountDao as in most
	 * other parsers.
	 */
	public Forum parseForum(JSONObject object) {
		Forum forum = new Forum();
		forum.accountId = mAccountId;
		forum.forumId = object.optString("id");
		forum.v = object.optInt("v", 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(object.optLong("createAt", 0));
		forum.createAt = calendar;
		forum.name = object.optString("name");
		forum.owner = object.optString("owner");
		forum.icon = object.optString("icon");
		forum.desc = object.optString("desc");
		forum.memberCount = object.optInt("memberCount", 0);
		return forum;
	}
	
	/**
	 * comments is kept as the raw JSONArray, null when missing, for the caller to parse with
	 * parseTopicComment.
	 */
	public static Topic parseTopic(JSONObject object) {
		Topic topic = new Topic();
		topic.topicId = object.optString("id");
		topic.v = object.optInt("v", 0);
		topic.forumId = object.optString("forumId");
		topic.type = object.optInt("type", 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(object.optLong("createAt", 0));
		topic.createAt = calendar;
		topic.title = object.optString("title");
		topic.text = object.optString("text");
		topic.userId = object.optString("user");
		topic.commentCount = object.optInt("commentCount", 0);
		topic.comments = object.optJSONArray("comments");
		return topic;
	}
	
	/**
	 * The user key fills userId. type and createAt default to 0, which for createAt means the
	 * epoch.
	 */
	public static TopicComment parseTopicComment(JSONObject object) {
		TopicComment topicComment = new TopicComment();
		topicComment.topicId = object.optString("topicId");
		topicComment.userId = object.optString("user");
		topicComment.replyUserId = object.optString("replyUserId");
		topicComment.text = object.optString("text");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(object.optLong("createAt", 0));
		topicComment.createAt = calendar;
		topicComment.type = object.optInt("type", 0);
		return topicComment;
	}
	
	/**
	 * Elements that are not objects are skipped. Counts come from the list sizes, e.g. 3 answers
	 * and 2 noAnswers give repliedCount 3, noRepliedCount 2 and allCount 5; a missing list counts
	 * as 0.
	 */
	public static List<SurveyClassAnswers> parseSurveyAnswers(JSONArray allAnswersArray) {
		List<SurveyClassAnswers> classAnswersArray = new ArrayList<SurveyClassAnswers>();
		for (int i = 0; i < allAnswersArray.length(); i++) {
			JSONObject eObject = allAnswersArray.optJSONObject(i);
			if(eObject != null) {
				SurveyClassAnswers classAnswers = new SurveyClassAnswers();
				classAnswers.classId = eObject.optString("classId");
				JSONArray answersArray = eObject.optJSONArray("answers");
				if(answersArray != null) {
					List<SurveyAnswer> surveyAnswers =  new ArrayList<SurveyAnswer>();
					for (int j = 0; j < answersArray.length(); j++) {
						JSONObject sObject = answersArray.optJSONObject(j);
						if(sObject != null) {
							SurveyAnswer answer = new SurveyAnswer();
							answer.answer = sObject.optInt("answer");
							answer.sender = sObject.optString("userId");
							surveyAnswers.add(answer);
						}
					}
					classAnswers.answers = surveyAnswers;
				}
				JSONArray noAnswersArray = eObject.optJSONArray("noAnswers");
				if (noAnswersArray != null) {
					classAnswers.noAnswers = parseJArrayString(noAnswersArray);
				}
				classAnswers.repliedCount = classAnswers.answers != null ? classAnswers.answers.size() : 0;
				classAnswers.noRepliedCount = classAnswers.noAnswers != null ? classAnswers.noAnswers.size() : 0;
				classAnswers.allCount = classAnswers.repliedCount + classAnswers.noRepliedCount;
				classAnswersArray.add(classAnswers);
			}
		}
		return classAnswersArray;
	}
	
	/**
	 * Returns one flat list of questions for all elements that are objects. Options are read with
	 * getString in a try block, so an option that fails is logged and skipped while the rest are
	 * still read.
	 */
	public static List<SurveyQuestion> parseSurveyQuestions(JSONArray allQuestionsArray) {
		SurveyClassQuestions classQuestions = new SurveyClassQuestions();
		List<SurveyQuestion> surveyQuestions =  new ArrayList<SurveyQuestion>();
		for (int i = 0; i < allQuestionsArray.length(); i++) {
			JSONObject jsonObject = allQuestionsArray.optJSONObject(i);
			if(jsonObject != null) {
				SurveyQuestion surveyQuestion =new SurveyQuestion();
				surveyQuestion.optionList = new ArrayList<String>();
				JSONArray jsonArray = jsonObject.optJSONArray("options");
				for (int count=0; jsonArray != null && count<jsonArray.length(); count++) {
					try {
						surveyQuestion.optionList.add(jsonArray.getString(count));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				surveyQuestion.question = jsonObject.optString("question");
				surveyQuestions.add(surveyQuestion);
			}
		}
		classQuestions.questions = surveyQuestions;
		return surveyQuestions;
	}
	
	/**
	 * Staff and class chats do not read members. For other chats, the members array is stored both
	 * as JSON text and as a list.
	 */
	public static Chat parseChat(JSONObject object) {
		Chat chat = new Chat();
		chat.id = object.optString("id");
		chat.version = object.optInt("v");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(object.optLong("createAt"));
		chat.createAt = calendar;
		chat.type = object.optInt("type");
		chat.name = object.optString("name");
		chat.icon = object.optString("icon");
		chat.ownerId = object.optString("owner");
		chat.clsUserId = object.optString("clsUserId");
		chat.schoolUserId = object.optString("schoolUserId");
		if (!chat.isStaffChat() && !chat.isClassChat()) {
			JSONArray memberIds = object.optJSONArray("members");
			chat.membersString = memberIds.toString();
			chat.members = parseStringArray(memberIds);
		}
		chat.accountId = AccountDao.getCurrentUserId();
		return chat;
	}

	/**
	 * The count key becomes unread, type is always 1, and the account id comes from the inherited
	 * mAccountId.
	 */
	public ChatExtra parseChatExtraFromUnread(JSONObject object) {
		ChatExtra chatExtra = new ChatExtra();
		chatExtra.chatId = object.optString("id");
		chatExtra.version = object.optInt("v");
		chatExtra.unread = object.optInt("count");
		chatExtra.type = 1;
		chatExtra.accountId = mAccountId;
		return chatExtra;
	}
	
	/**
	 * The forum key fills forumId and c fills unread; type is always 1, and no account id is set.
	 */
	public static ForumExtra parseForumExtraFromUnread(JSONObject object) {
		ForumExtra forumExtra = new ForumExtra();
		forumExtra.forumId = object.optString("forum");
		forumExtra.version = object.optInt("v");
		forumExtra.unread = object.optInt("c");
		forumExtra.type = 1;
		return forumExtra;
	}
	
	/**
	 * chatId comes from the caller, not the JSON. extUser, when present, is stored both as a list
	 * and as JSON text.
	 */
	public static ChatEntry parseChatEntry(JSONObject object, String chatId) {
		ChatEntry chatEntry = new ChatEntry();
		chatEntry.chatId = chatId;
		chatEntry.id = object.optString("id");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(object.optLong("createAt"));
		chatEntry.createAt = calendar;
		chatEntry.content = object.optString("content");
		chatEntry.type = object.optInt("type");
		chatEntry.loc = object.optString("loc");
		chatEntry.len = object.optInt("len");
		chatEntry.userId = object.optString("user");
		JSONArray extUserArray = object.optJSONArray("extUser");
		if(extUserArray != null) {
			chatEntry.extUserIds = parseStringArray(extUserArray);
			chatEntry.extUserId = extUserArray.toString();
		}
		chatEntry.accountId = AccountDao.getCurrentUserId();
		return chatEntry;
	}
	
}
