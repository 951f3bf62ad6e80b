/*
 * Models one timeline note as a row of the "note" table, with @Column fields holding raw JSON
 * strings and plain fields holding the lists parsed from them. buildSubFields fills those lists:
 * server notes parse each JSON column through JSONProtocol, while drafts go through
 * transformFromDraft. For drafts, several columns hold other data (emotionString, ext and
 * showType), and the draft constructor writes the with/about id lists and image metadata into JSON
 * strings. Repost notes read the referenced note through NoteDao on each call. The like and visit
 * mutators keep a user-id list, its counter and its JSON column in step.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.CommentDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;
import com.brinotro.xdddev.jia.services.PublishService;
import com.brinotro.xdddev.jia.ui.activity.CameraActivity;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.VideoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table("note")
public class Note extends AbstractEntity{

    public static final Float DISTANCE_BOUNDRY = 100.0F;
    
    public static final long UPDATE_NOTE_TIME = 1000 * 60;//1 min
    
    //note from type
    public static final int NotesFromHome = 0;
    public static final int NotesFromMyTimeline = 1;
    public static final int NotesFromMyPrivateTimeline = 2;
    public static final int NotesFromUser = 3;
    public static final int NotesFromDemo = 4;
    public static final int NotesFromPost = 5;
    public static final int NotesFromHomework = 6;
    public static final int NotesFromFood = 7;
    public static final int NotesFromCourse = 8;
    public static final int NotesFromTrends = 9;
    public static final int NotesFromKID = 10;
    public static final int NotesFromSearch = 11;
    public static final int NotesFromFavorite = 12;
    public static final int NotesFromChildRearing = 13;

    //note type
    public static final int TYPE_START = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_SLEEP = 3;
    public static final int TYPE_WAKEUP = 4;
    public static final int TYPE_PLACE = 5;
    public static final int TYPE_FRIEND = 6;
    public static final int TYPE_COVER = 7;
    public static final int TYPE_JOIN_ZELLA = 8;
    public static final int TYPE_PRIVATE = 9;
    public static final int TYPE_VIDEO = 10;
    public static final int TYPE_APPLY = 11;
    public static final int TYPE_ACCEPTED = 12;
    public static final int TYPE_JOIN_ORG = 13;
    public static final int TYPE_BIND_CLASS = 14;
    public static final int TYPE_MEDALING = 15;
    public static final int TYPE_BIRTHDAY = 16;
    public static final int TYPE_VOICE = 17;
    public static final int TYPE_REPOST = 18;
    /**
     * Upper bound of the known noteType values: unsupportedType rejects any noteType of 19 or
     * more, and getRefType returns this value when the reposted note can't be loaded.
     */
    public static final int TYPE_END = 19;
    
    //activity from entry
    public static final int ENTRY_IMAGE = 1;
    public static final int ENTRY_WITH = 2;
    public static final int ENTRY_AT = 3;
    public static final int ENTRY_THOUGHT = 4;
    public static final int ENTRY_SLEEP_WAKE = 5;
    public static final int ENTRY_POST = 6;
    public static final int ENTRY_HOMEWORK = 7;
    public static final int ENTRY_FOOD = 10;
    public static final int ENTRY_READING = 8;
    public static final int ENTRY_ACTION = 9;
    public static final int ENTRY_COURSE = 11;
    public static final int ENTRY_TRENDS = 12;
    public static final int ENTRY_MEETING = 13;
    public static final int ENTRY_SURVEY = 14;
    public static final int ENTRY_CHILD_REARING = 15;
    public static final int ENTRY_VOICE = 200;
    public static final int ENTRY_VIDEO = 201;
    /**
     * Entry codes are not contiguous (FOOD is 10 between HOMEWORK 7 and READING 8; SYSTEM is 100;
     * VOICE and VIDEO are 200 and 201). canShareNote refuses MEETING and SURVEY entries and
     * refuses text notes with SYSTEM.
     */
    public static final int ENTRY_SYSTEM = 100;
    
    //note about friend
    public static final String ABOUT_FRIEND = "friend";
    
    //note item type
    public static final int ItemTypeNormal = 0;
    /**
     * isDraft compares itemType only with this value; drafts reuse some columns for other data,
     * which transformFromDraft reads back.
     */
    public static final int ItemTypeDraft = 1;
    public static final int ItemTypeNormalFromDraft = 2;
    
    /**
     * turns a repost into a normal note; returns null if the referenced note is missing
     */
    public Note transRepostToNormalNote(){
    	// translated is set before the lookup, so later calls return this unchanged without
    	// querying, even when the first call found no referenced note. For a draft, the user's own
    	// words are moved into repostText before text is overwritten with the referenced note's
    	// text; a non-draft keeps the repostText it was loaded with.
    	if(this.noteType == TYPE_REPOST && this.repostId != null && !translated){
    		translated = true;
			Note refNote = NoteDao.getNoteByID(repostId);
			if(refNote == null)
				return null;
			this.entry = refNote.entry;
			this.images = refNote.images;
			this.imageString = refNote.imageString;
			
			if(isDraft()){
				this.repostText = this.text;
			}
			this.text = refNote.text;
			this.voicePath = refNote.voicePath;
			this.len = refNote.len;
		}
    	return this;
    }
    
    @Override
    public void buildSubFields() throws JSONException {
        super.buildSubFields();
        // Each non-null JSON column is parsed into its list; a null column leaves that list as it
        // was. Malformed JSON throws JSONException out of the method, and the lists after it stay
        // unparsed.
        if(!isDraft()){
    		if (withString != null) {
    			with = JSONProtocol.parseWith(new JSONArray(withString));
            }
        	
            if (emotionString != null) {
                likedUsers = JSONProtocol.parseJArrayString(new JSONArray(emotionString));
            }
            
            if (visitsString != null) {
                visits = JSONProtocol.parseVisits(new JSONArray(visitsString));
            }
            
            if(medalString != null){
            	medalList = JSONProtocol.parseMedals(new JSONArray(medalString));
            }
            
            if (imageString != null) {
                images = JSONProtocol.parseImageArray(new JSONArray(imageString));
            }
            
            if (eventAccepter != null) {
                eventAccepters = JSONProtocol.parseJArrayString(new JSONArray(eventAccepter));
            }
            
            if (eventRejecter != null) {
                eventRejecters = JSONProtocol.parseJArrayString(new JSONArray(eventRejecter));
            }
            
            if (eventOther != null) {
                eventOthers = JSONProtocol.parseJArrayString(new JSONArray(eventOther));
            }
            
            if(optionString != null){
            	optionList = JSONProtocol.parseJArrayString(new JSONArray(optionString));
            }
            
            if(answerString != null){
            	answerList = JSONProtocol.parseSurveyAnswers(new JSONArray(answerString));
            }
            
            if(questionString != null){
            	questionList = JSONProtocol.parseSurveyQuestions(new JSONArray(questionString));
            }
            
        }else{
        	// Drafts store attachments, upload index and share type in other columns, so they are
        	// rebuilt here instead of being parsed as server JSON.
        	transformFromDraft();
        }
    }

    @Override
    public Object key() {
        // The id string is the entity key; drafts get theirs from MiscUtils.buildDraftId in the
        // constructor.
        return id;
    }

    @Column
    public String id;               //完整信息
    @Column
    public int noteType;            //完整信息
    @Column
    public int entry;               //完整信息
    @Column
    public String text;             //完整信息
    /**
     * Not a column: drafts persist it as aboutString, built by generateDraftList and read back by
     * parseDraftList.
     */
    public List<String> aboutList;	//完整信息
    @Column
    public String atName;           //完整信息
    @Column
    public float longtitude;        //完整信息
    @Column
    public float latitude;          //完整信息
    @Column
    public boolean isSecret;        //完整信息
    /**
     * Filled from imageString, either by JSONProtocol.parseImageArray or by
     * transRepostToNormalNote copying the referenced note's list.
     */
    public List<ImageUtil.Image> images;          //完整信息
    
    @Column
    public String voicePath;        //完整信息
    
    @Column
    public long eventTime;			//活动结束时间
    
    @Column
    public boolean eventCancelled; //活动是否被取消
    
    @Column
    public int len;                 //完整信息
    
    @Column
    public String accountId;        //完整信息
    
    @Column
    public String senderId;         //完整信息
    /**
     * Not a column: drafts persist it as withString and rebuild it from that string in
     * transformFromDraft.
     */
    public List<String> withIds;     //完整信息
    public List<WithUser> with;     //完整信息
    @Column
    public String imageString;          //完整信息
    @Column
    public Calendar createAt;         //完整信息
    @Column
    public Calendar userTime;         //完整信息
    @Column
    public String aboutString;         //完整信息
    @Column
    public int itemType;         //完整信息
    @Column
    public String withString;         //完整信息
    /**
     * Not a column; for drafts transformFromDraft restores it from showType.
     */
    public int shareType;
    /* 
     * for repost
     */
    @Column
    public String repostId;
    @Column
    public String repostText;
    
    /*
     * to send note
     */
    public String attachments;
    public String upFileIndex;
    
    /*
     * advanced
     */
    @Column
    public int commentCount;  //完整信息
    /*
     * cache data
     */
    @Column
    public boolean hlsSupported;
    
    @Column
    public String ext;                   //完整信息
    @Column
    public String detail;                //完整信息
    @Column
    public int version;                  //完整信息
    @Column
    public String noteUrl;
    @Column
    public Calendar updateTime;
    @Column
    public String medalString;
    public List<String> medalList;
    /**
     * show type
     */
    @Column
    public int showType;            //完整信息
    public static final int SHOW_TYPE_NORMAL = 0;
    public static final int SHOW_TYPE_USERTIMELINE = 1;
    public static final int SHOW_TYPE_DEMO = 2;
    
    
    /*
     * user interaction data
     */
    public List<String> likedUsers;
    @Column
    public String emotionString;        //完整信息
    /**
     * A value above 0 marks the note as pinned (isOnTopNote); otherwise getRealCreateAtTime falls
     * back to createAt.
     */
    @Column
    public Calendar realCreateAt;       //完整信息
    @Column
    public int emotionCount;            //完整信息
    @Column
    public String visitsString;            //完整信息
    public List<String> visits;             //完整信息
    /**
     * setVisited raises this once per new visitor, in step with the visits list.
     */
    @Column
    public int visitCount;                  //完整信息
    public List<Comment> comments;
    
    /*
     * local data
     */
    public static final int SHARE_TO_SINA_WEIBO = 1;
    public static final int SHARE_TO_RENREN = 1 << 8;
    public static final int SHARE_TO_QQ = 1 << 4;
    
    @Column
    public boolean isCommentEnabled;
    /**
     * Not persisted; limits transRepostToNormalNote to a single run per instance.
     */
    public boolean translated;
    public boolean isDraft() {
		return itemType == ItemTypeDraft;
	}
    
	/**
	 * Drafts, meetings and surveys are never shareable. Photo, video, voice and repost notes are
	 * shareable, and text notes are shareable unless their entry is ENTRY_SYSTEM. All other types
	 * return false.
	 */
	public boolean canShareNote(){
		boolean canShare = false;
		if(isDraft() || entry == ENTRY_MEETING || entry == ENTRY_SURVEY)
			return canShare;
		
		if(noteType == TYPE_PHOTO || 
				noteType == TYPE_VIDEO || 
				noteType == TYPE_VOICE ||
				noteType == TYPE_REPOST)
			canShare = true;
		else if(noteType == TYPE_TEXT && entry != Note.ENTRY_SYSTEM)
			canShare = true;

		return canShare;
	}
	
	/**
	 * Copies the identity, timing and display fields only; media, JSON columns, counters and
	 * parsed lists keep their defaults. accountId is taken from the current user, not copied from
	 * this note.
	 */
	public Note getFakeNoteForUnsupportType(){
		Note fakeNote = new Note();
		fakeNote.accountId = AccountDao.getCurrentUserId();
		fakeNote.createAt = this.createAt;
		fakeNote.entry = this.entry;
		fakeNote.id = this.id;
		fakeNote.isSecret = this.isSecret;
		fakeNote.itemType = this.itemType;
		fakeNote.noteType = this.noteType;
		fakeNote.realCreateAt = this.realCreateAt;
		fakeNote.senderId = this.senderId;
		fakeNote.shareType = this.shareType;
		fakeNote.showType = this.showType;
		fakeNote.text = this.text;
		fakeNote.updateTime = this.updateTime;
		fakeNote.userTime = this.userTime;
		
		return fakeNote;
	}
    
    public Note(){}
    
    /**
     * 创建note或从草稿转化
     * @param picUri
     * @throws Exception 
     */
    public Note(int noteType, int entry,final List<String> about, String text,
    		final List<String> picUri, final String voicePath, final int len, List<String> with,
    		final String atName, final float longti, final float lati,
    		final boolean isSecret,final Calendar userTime,final boolean isDraft, int showType) throws Exception {
    	
    	this.accountId = AccountDao.getCurrentUserId();
    	this.noteType = noteType;
    	this.entry = entry;
    	this.text = text;
    	this.aboutList = about;
    	
    	this.atName = atName;
    	this.longtitude = longti;
    	this.latitude = lati;
    	this.isSecret = isSecret;
    	this.voicePath = voicePath;
    	this.len = len;
    	// The caller's list object is stored itself; generateDraftWithIdString below reads it.
    	withIds = with;
    	
    	this.userTime = userTime;
    	this.itemType = isDraft ? ItemTypeDraft : ItemTypeNormal;
    	this.showType = showType;
    	this.isCommentEnabled = true;
    	// Only drafts get an id, sender, serialized lists and images here. A non-draft note built
    	// this way keeps a null id, createAt and imageString, and picUri is ignored.
    	if (isDraft) {
			// userTime must be non-null for drafts, since its millis build the draft id and it
			// also becomes createAt.
			this.id = MiscUtils.buildDraftId(userTime.getTimeInMillis());
			this.senderId = AccountDao.getCurrentUserId();
			
			// withIds and aboutList are assigned above because these two builders read them.
			this.withString = generateDraftWithIdString();
			this.aboutString = generateDraftList(this.aboutList);
			
			this.createAt = userTime;
			// Never pinned: 0, as a server note without realCreateAt is parsed.
			this.realCreateAt = Calendar.getInstance();
			this.realCreateAt.setTimeInMillis(0);
			if (picUri != null) {
				JSONArray jArray = new JSONArray();
				for (String filePath : picUri) {
					int width, height;
					ImageUtil.Image orgI;
					
					// Video size is read from the file, with the camera defaults used when it
					// can't be read. A zero width or height still aborts the constructor with
					// error 20004.
					if(this.noteType == TYPE_VIDEO){
						VideoUtil.Size size = VideoUtil.getVideoSize(filePath);
						if(size != null){
							width = size.width;
							height = size.height;
						}else{
							width = CameraActivity.mVideoDefaultWidth;
							height = CameraActivity.mVideoDefaultHeight;
						}
						if(width == 0 || height == 0)
							throw new XddException(20004, "No video size info.");
						
						orgI = new ImageUtil.Image(filePath, width, height);
						
						jArray.put(orgI.toJSONObject());
					}else if(this.noteType == TYPE_PHOTO){
						// A null result from compression aborts with error 100000, and so does a
						// zero dimension in the compressed result. Any throw leaves the
						// constructor, so no partial imageString is kept.
						orgI = ImageUtil.compressPicture(filePath, 512000L);
						if(orgI != null){
							jArray.put(orgI.toJSONObject());
						}else{
							throw new XddException(100000);
						}
						
						if (orgI.picWidth == 0 || orgI.picHeight == 0) {
							throw new XddException(20004, "picWidth or picHeight can't be 0");
						}
					}
				}
				
				// Set whenever picUri is non-null, even to "[]" when the list is empty or the
				// noteType is neither photo nor video.
				imageString = jArray.toString();
			}

		} 	

    }
    
    /**
     * 是用sender还是operator
     * @return
     */
    public String getRealSender(){
    	// A non-empty operator wins; if operator is null or "", senderId is returned.
    	return (operator!=null && operator.length()>0)?operator:senderId;
    }
    
    /**
     * 原始sender
     */
    public String getOrgSender(){
    	// Mirrors getRealSender: when an operator acted, senderId is the original sender;
    	// otherwise there is none and null is returned.
    	return (operator!=null && operator.length()>0)?senderId:null;
    }

    /**
     * 是否有文本内容可以显示
     * 有可能某些note不用特地显示文本内容，如post，homework附图
     * 但是可能有withString需要显示
     * @return
     */
    public boolean hasText(){
    	boolean has = false;
    	switch(noteType){
			case TYPE_TEXT:
	    	case TYPE_VIDEO:
			case TYPE_PHOTO:
	    	case TYPE_REPOST:
			case TYPE_VOICE:
			case TYPE_PRIVATE:{
				// Text counts only when there is no voice (len <= 0); a non-empty withString
				// counts either way. For example, a voice note with len 5, text "hi" and no
				// withString returns false.
				has = ((len<=0 && (text!=null && text.length()>0)) || ((withString!=null && withString.length()>0)));
				break;
			}
	    	case TYPE_WAKEUP:
			case TYPE_SLEEP:
			case TYPE_PLACE:
			case TYPE_FRIEND:
	    	case TYPE_COVER:
			case TYPE_JOIN_ZELLA:{
				has = true;
				break;
			}
	    	case TYPE_BIND_CLASS:
	    	case TYPE_JOIN_ORG:
	    	case TYPE_MEDALING:
	    	case TYPE_BIRTHDAY:
	    	case TYPE_ACCEPTED:
	    	case TYPE_APPLY:
	    		// These types never show text.
	    		break;
			default:{
				// Unlisted values, including TYPE_START and any type of TYPE_END or above, are
				// treated as having text.
				has = true;
			}
		}
    	return has;
    }

    /**
     * 是否有声音
     * @return
     */
    public boolean hasVoice(){
    	// A positive clip length is the voice marker, and hasText also reads it.
    	return len>0;
    }
    
    /**
     * 是否有图片或者视频
     * @return
     */
    public boolean hasImageOrVideo(){
    	return images!=null && images.size()>0;
    }
    
    /**
     * 是否是转播的
     * @return
     */
    public boolean isRepost(){
    	return repostId!=null && repostId.length()>0;
    }
    
    /**
     * 获取转播的文字
     * @return
     */
    public String getRepostText(){
    	// An empty repostText is replaced by the localized repost tip; a non-empty value or null
    	// is returned unchanged.
    	return ((repostText!=null && repostText.length()<=0)?XddApp.context.getString(R.string.repost_tips):repostText);
    }
    
    /**
     * 这个note是否已经赞过
     * @return
     */
    public boolean isLiked(){
    	// likedUsers is only filled by parsing emotionString or by setLiked and removeLiked, so a
    	// note whose list was never built reads as not liked.
    	return likedUsers!=null && likedUsers.contains(AccountDao.getCurrentUserId());
    }
    
    /**
     * 这个note在发布
     * @return
     */
    public boolean isPublishing(){
    	return PublishService.getPublishingNoteId()!=null && id.equals(PublishService.getPublishingNoteId());
    }
    
    /**
     * Loads the comments from CommentDao on first call and then keeps returning the cached list;
     * the lock keeps concurrent first calls from loading twice. A null result from the DAO leaves
     * the cache empty, so the next call queries again.
     */
    public synchronized List<Comment> getComments(){
        if(comments != null)
            return comments;
            
        if(comments==null){
            comments = CommentDao.getCommentsByNoteID(this.id);
        }    
            
        return comments;
    }
    
    /**
     * 把草稿内容（主要是about和with的id字符串）,解析出来，主要是id
     * @param surveyForJsonText
     * @return
     */
	private List<String> parseDraftWithId(String surveyForJsonText){
		// Null input or malformed JSON gives null; otherwise each array element is read as a
		// string in order.
		if(surveyForJsonText == null)
			return null;
		
		List<String> li = new ArrayList<String>();
		
		try {
			JSONArray jarray = new JSONArray(surveyForJsonText);
			
			int N = jarray.length();
			for(int i = 0; i < N; i++){
				li.add(jarray.optString(i, null));
			}
		} catch (JSONException e) {
			li = null;
		}
		
		return li;
	}
    
	/**
	 * 把草稿的with各个ID字符串并起来
	 * @return
	 */
	private String generateDraftWithIdString(){
		// Builds a JSON array by concatenation, so ids ["u1","u2"] become the text ["u1","u2"]
		// once the trailing comma is cut off. Null or empty input gives null, which
		// parseDraftWithId turns back into null.
		if(withIds == null || withIds.size() == 0)
			return null;
		
		String s = "[";
		
		for(String userId : withIds){
			s += "\"" + userId + "\"" + ",";
		}
		
		String ss = new String(s.substring(0, s.length()-1));
		
		ss += "]";
		
		return ss;
	}
	
	/**
	 * Same parsing as parseDraftWithId, used for the about list.
	 */
	private List<String> parseDraftList(String surveyForJsonText){
		if(surveyForJsonText == null)
			return null;
		
		List<String> li = new ArrayList<String>();
		
		try {
			JSONArray jarray = new JSONArray(surveyForJsonText);
			
			int N = jarray.length();
			for(int i = 0; i < N; i++){
				li.add(jarray.optString(i, null));
			}
		} catch (JSONException e) {
			li = null;
		}
		
		return li;
	}
	
	/**
	 * Same builder as generateDraftWithIdString, applied to the given list; for example ["a"]
	 * becomes ["a"], and empty or null gives null.
	 */
	private String generateDraftList(List<String> li){
		if(li == null || li.size() == 0)
			return null;
		
		String s = "[";
		
		for(String id : li){
			s += "\"" + id + "\"" + ",";
		}
		
		String ss = s.substring(0, s.length()-1);
		ss = ss + "]";
		
		return ss;
	}
	
	public void transformFromDraft(){
		// In a draft row the emotion column carries the attachments, so it is moved out and
		// cleared; as a result the draft reads as having no likes.
		attachments = emotionString;
		emotionString = null;
		
		upFileIndex = this.ext;
		this.visitsString = null;
		this.visits = new ArrayList<String>();
		// The draft's share type is kept in the showType column.
		this.shareType = this.showType;
		
		withIds = parseDraftWithId(withString);
		if (withIds != null) {
			with = new ArrayList<Note.WithUser>();
			for (String id : withIds) {
				// A with entry is flagged isVella only when UserDao already knows that id.
				with.add(new WithUser(id, UserDao.getUserByIdIfExist(id) != null));
			}
		}
		aboutList = parseDraftList(aboutString);
		
		// An unparsable imageString is printed and ignored, leaving images as it was.
		if (imageString != null && imageString.length() > 0) {
			try {
				images = JSONProtocol.parseImageArray(new JSONArray(imageString));
			} catch (JSONException ignore) {
				ignore.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when with is null, and "" for an empty list. maxCount is clipped to the list
	 * size. isVella entries with no local user are skipped without counting, and other entries
	 * show their raw id. Example: five entries with maxCount 3 give up to three names plus the
	 * localized "more" text formatted with 2.
	 */
	public String getWithUserNames(int maxCount){

		String withUserNames = "";
		final String comma = XddApp.context.getString(R.string.common_comma);
		if(with != null){
			int N = with.size();
			if(maxCount > N)
				maxCount = N;
			int count = 0;
			int totalCount = 0;
			while(count < maxCount && totalCount < N){
				WithUser wu = with.get(totalCount);
				if(wu.isVella){
					User u = UserDao.getUserByIdIfExist(wu.id);
					if(u != null){
						if(withUserNames.length() != 0)
							withUserNames += comma;
						withUserNames += u.getMemoName();
						++count;
					}
				}else{
					if(withUserNames.length() != 0)
						withUserNames += comma;
					withUserNames += wu.id;
					++count;
				}
				
				++totalCount;
			}
			
			if(maxCount < N){
				withUserNames += " " + XddApp.context.getResources().getString(R.string.common_with_whom_more, N - maxCount);
			}
			
		}else
			withUserNames = null;
		
		return withUserNames;
	}
	
	/**
	 * One with entry: the id plus the isVella flag that getWithUserNames uses to pick between a
	 * looked-up memo name and the raw id.
	 */
	public static class WithUser{
		public WithUser(){}
		
		public WithUser(String id, boolean vella){
			this.id = id;
			this.isVella = vella;
		}
		public String id;
		public boolean isVella;
	}
	
	public static class Fracture{
		public boolean isHasFracture;
		
		public Fracture(boolean isIt){
			this.isHasFracture = isIt;
		}
	}
	
	public static class Emotion{
		public String userId;
		public int emotion;
		
		public static final int LOVE = 4;
		
		/**
		 * Writes the keys "userId" and "emotion"; a JSONException is printed and the object built
		 * so far is returned.
		 */
		public JSONObject toJSON(){
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("userId", userId);
				jObj.put("emotion", emotion);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jObj;
		}
	}
	
	/**
	 * Types at or above TYPE_END and birthday notes count as unsupported.
	 */
	public boolean unsupportedType(){
		return (noteType >= TYPE_END || noteType == TYPE_BIRTHDAY);
	}
	
	/**
	 * Returns false as soon as the current profile's kidUserId appears in any class's noAnswers
	 * list, and true otherwise, including when there is no profile. answerList must already be
	 * parsed from answerString.
	 */
	public boolean isSurveyReplied(){
		Profile p = ProfileDao.getCurrent();
		for(int i = 0; i < answerList.size(); ++i)
		{
			if(p != null && answerList.get(i).noAnswers.contains(p.kidUserId))
				return false;
		}
		
		return true;
	}
	
	public static class BirthdayObjForNote{
		public static final int TYPE_STU = 0;
		public static final int TYPE_TEAC = 1;
		
		public int userType;
		public boolean lunar;
		public Calendar birthday;
	}
	
	/**
	 * Missing keys give userType -1, lunar false (only a value of 1 means lunar) and a birthday at
	 * epoch 0. If the string isn't valid JSON, the error is printed and an object with userType 0,
	 * lunar false and a null birthday is returned.
	 */
	public static BirthdayObjForNote parseBirthdayObjForNote(String jsonStr){
		BirthdayObjForNote bon = new BirthdayObjForNote();
		JSONObject jObj;
		try {
			jObj = new JSONObject(jsonStr);
			
			bon.userType = jObj.optInt("userType", -1);
	    	bon.lunar = jObj.optInt("lunar", -1) == 1;
	    	
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(jObj.optLong("birthday", 0));
	    	bon.birthday = cal;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		return bon;
	}
	
    public String getDisplayPublisherId() {
    	return senderId;
    }
    
    /**
     * For a repost this returns the referenced note's type, so the display follows the original;
     * if the original is missing it returns TYPE_END, which unsupportedType reports as
     * unsupported.
     */
    public int getRefType(){
		if(noteType == TYPE_REPOST && repostId != null){
			Note refNote = NoteDao.getNoteByID(repostId);
			if(refNote == null)
				return TYPE_END;
			return refNote.noteType;
		}
		else
			return noteType;
    }
    
    /**
     * Unlike getRefType, this checks only for a non-empty repostId, not noteType; it returns null
     * when there is no repost or no referenced note.
     */
    public String getRefSenderId(){
    	String sender = null;
    	if(isRepost()){
    		Note refNote = NoteDao.getNoteByID(repostId);
    		if(refNote != null)
    			sender = refNote.senderId;
    	}
    	return sender;
    }
    
    /**
     * A missing referenced note yields ""; a non-repost returns its own text, which may be null.
     */
    public String getRefText(){
    	String refText = "";
		if(noteType == TYPE_REPOST && repostId != null){
			Note refNote = NoteDao.getNoteByID(repostId);
			if(refNote == null)
				refText = "";
			else
				refText = refNote.text;
		}
		else
			refText = text;
		
		return refText;
    }
    
    /**
     * Adds the current user once; visitCount rises only on that first add. visitsString is always
     * rebuilt from the list so the column matches it. Example: visits [a], current user b gives
     * [a,b] and count +1, and a repeat call changes nothing.
     */
    public void setVisited(){
	    if(this.visits == null)
	    	visits = new ArrayList<String>();
	
		String accountId = AccountDao.getCurrentUserId();

		if (!this.visits.contains(accountId)) {
			this.visits.add(accountId);
			this.visitCount++;
		}

		JSONArray jlikes = new JSONArray(visits);
		String likeStr = jlikes.toString();

		this.visitsString = likeStr;
    }
    
    /**
     * Same pattern as setVisited for likes: one entry per user, emotionCount raised only on a new
     * like, and emotionString always rewritten.
     */
    public void setLiked(){
		if (this.likedUsers == null) {
			this.likedUsers = new ArrayList<String>();
		}
		String accountId = AccountDao.getCurrentUserId();

		if (!this.likedUsers.contains(accountId)) {
			this.likedUsers.add(accountId);
			this.emotionCount++;
		}

		JSONArray jlikes = new JSONArray(likedUsers);
		String likeStr = jlikes.toString();

		this.emotionString = likeStr;
    }
    
    /**
     * When likedUsers was never built nothing changes, including emotionString. Otherwise one
     * occurrence of the current user is removed, the count is lowered, and the column is
     * rewritten.
     */
    public void removeLiked(){
		if (this.likedUsers != null) {
			String accountId = AccountDao.getCurrentUserId();

			if (this.likedUsers.contains(accountId)) {
				this.likedUsers.remove(accountId);
				this.emotionCount--;
			}

			JSONArray jlikes = new JSONArray(likedUsers);
			String likeStr = jlikes.toString();

			this.emotionString = likeStr;
		}
    }
    
	/*
	 * Event info fields / logic
	 */
	@Column
	public String eventAccepter;
	public List<String> eventAccepters;
	@Column
	public String eventRejecter;
	public List<String> eventRejecters;
	/**
	 * When non-empty, getRealSender shows this id instead of senderId.
	 */
	@Column
	public String operator;
	@Column
	public String eventOther;
	public List<String> eventOthers;
	public long getEventDeadline() {
		return eventTime;
	}
	public boolean isEventCanceled() {
		return eventCancelled;
	}
	/**
	 * eventTime is in epoch millis; an unset value of 0 always counts as expired.
	 */
	public boolean isEventExpired() {
		return System.currentTimeMillis() > eventTime;
	}
	
	/**
	 * The pattern comes from a localized string resource and is applied with the device's default
	 * time zone.
	 */
	public String getFormattedEventTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(eventTime);
		SimpleDateFormat format = new SimpleDateFormat(XddApp.context.getString(R.string.note_item_event_deadline_date_format));
		return format.format(calendar.getTime());
	}
	public boolean isMeetingNote(){
		return entry == Note.ENTRY_MEETING;
	}
	/**
	 * The reply counters treat a missing list as 0, and getMeetingTotalCount sums the three lists.
	 */
	public int getMeetingAcceptorCount(){
		return eventAccepters==null?0:eventAccepters.size();
	}
	public int getMeetingRejecterCount(){
		return eventRejecters==null?0:eventRejecters.size();
	}
	public int getMeetingUnrepliedCount(){
		return eventOthers==null?0:eventOthers.size();
	}
	public int getMeetingTotalCount(){
		return getMeetingAcceptorCount()+getMeetingRejecterCount()+getMeetingUnrepliedCount();
	}
	
	/**
	 * 是否被回复
	 * 1:acc -1:rej 0:unrep
	 * @return
	 */
	public int getMeRepliedMeeting(){
		// Only parent profiles are checked, against their kidUserId. Accepters are checked first,
		// so an id present in both lists gives 1; any other case gives 0.
		int ret = 0;
		
		Profile profile = ProfileDao.getCurrent();
		if(profile!=null && profile.isParent()){
			if(eventAccepters!=null && (eventAccepters.contains(profile.kidUserId))){
				ret = 1;
			}else if(eventRejecters!=null && eventRejecters.contains(profile.kidUserId)){
				ret = -1;
			}
		}
		return ret;
	}
	
	/**
	 * Photo and video meetings use the first comment's text when the sender wrote it, and
	 * otherwise a localized default. Text meetings use the note text, and any other type gets the
	 * placeholder.
	 */
	public String getMeetingTitle(){
		String meetingTitle = "Bad Meeting";
		
		switch(noteType){
		case TYPE_VOICE:
			meetingTitle = XddApp.context.getString(R.string.meeting_voice_title);
			break;
		case TYPE_PHOTO:
		case TYPE_VIDEO:
			Comment c = CommentDao.getFirstCommentsByNoteID(id);
			if(c != null && c.userId.equals(senderId))
				meetingTitle = c.text;
			else
				meetingTitle = noteType==TYPE_PHOTO?XddApp.context.getString(R.string.meeting_image_title):XddApp.context.getString(R.string.meeting_video_title);
			break;
		case TYPE_TEXT:
			meetingTitle = text;
			break;
		default:
			break;
		}
		
		return meetingTitle;
	}
	
	/**
	 * Survey logic
	 */
	@Column
	public String optionString;			//问卷参数
	public List<String> optionList;//解析
	
	@Column
	public String answerString;			//问卷答案
	public List<SurveyClassAnswers> answerList; //解析
	
	@Column
	public String questionString;			//问卷题目
	public List<SurveyQuestion> questionList;
	
	public boolean isSurveyNote(){
		return entry == Note.ENTRY_SURVEY;
	}
	
	public int getSurveyQuestionCount(){
		return questionList==null?0:questionList.size();
	}
	
	
    /**
     * Per-class survey results, which getSurveyAnswerInfo adds together and isSurveyReplied
     * searches by noAnswers.
     */
    public static class SurveyClassAnswers{
    	public String classId;
    	public int repliedCount;
    	public int noRepliedCount;
    	public int allCount;
    	public List<String> noAnswers;
    	public List<SurveyAnswer> answers;
    }
    
    public static class SurveyAnswer{
    	public int answer;
    	public String sender;
    }
    
	public static class SurveyClassQuestions{
		public List<SurveyQuestion> questions;
	}
	
    public static class SurveyQuestion{
    	public String question;
    	public List<String> optionList;
    }
    
    public static class AnswerInfo{
    	public int answered = 0;
    	public int unanswered = 0;
    	public int total = 0;
    }
    
    /**
     * Sums the per-class counters, so two classes with 3 and 5 replies give answered 8. A null
     * answerList gives all zeros.
     */
    public AnswerInfo getSurveyAnswerInfo(){
    	AnswerInfo ai = new AnswerInfo();
    	
    	if(answerList != null){
    		for(SurveyClassAnswers csa : answerList){
    			ai.answered += csa.repliedCount;
    			ai.unanswered += csa.noRepliedCount;
    			ai.total += csa.allCount;
    		}
    	}
    	
    	return ai;
    }
    
    /**
     * 是否是置顶note，若是返回true
     * @return
     */
    public Boolean isOnTopNote() {
			// realCreateAt must be non-null. Drafts set it to 0, so they are never pinned.
			return this.realCreateAt.getTimeInMillis() > 0 ? Boolean.valueOf(true) : Boolean.valueOf(false);
	}
    
    /**
     * 返回realCreateAt 或者createAt
     * @return
     */
    public Calendar getRealCreateAtTime(){
    	return this.realCreateAt.getTimeInMillis() > 0 ?  this.realCreateAt : this.createAt;
    }
    
    /**
     * Unlike getMeetingTitle, photo notes get a fixed localized title without looking at comments.
     */
    public String getSurveyTitle(){
    	String meetingTitle = "Bad Survey";
		
		switch(noteType){
		case TYPE_VOICE:
			meetingTitle = XddApp.context.getString(R.string.survey_voice_title);
			break;
		case TYPE_PHOTO:
			meetingTitle = XddApp.context.getString(R.string.survey_image_title);
			break;
		case TYPE_VIDEO:
			meetingTitle = XddApp.context.getString(R.string.survey_video_title);
			break;
		case TYPE_TEXT:
			meetingTitle = text;
			break;
		default:
			break;
		}
		
		return meetingTitle;
	}
    
    
    /*
     * 转换用户列表
     */
	
	/*
	 * 参加用户
	 */
	public List<User> getAcceptUser(){
		// Each accepter id is resolved through UserDao.getUserByID in list order, and unknown ids
		// are dropped. The result is never null and is empty when there are no accepters.
		List<User> userList = new ArrayList<User>();
		if(eventAccepters != null && eventAccepters.size() > 0){
			for(String s : eventAccepters){
				User user = UserDao.getUserByID(s);
				if(user != null)
					userList.add(user);
			}
		}
		return userList;
	}
	
	/*
	 * 拒绝参加
	 */
	public List<User> getRejectUser(){
		// Same resolution as getAcceptUser, over the rejecter ids.
		List<User> userList = new ArrayList<User>();
		if(eventRejecters != null && eventRejecters.size() > 0){
			for(String s : eventRejecters){
				User user = UserDao.getUserByID(s);
				if(user != null)
					userList.add(user);
			}
		}
		return userList;
	}	
	/*
	 * 尚未回复
	 */
	public List<User> getOtherUser(){
		// Same resolution as getAcceptUser, over the ids that have not replied.
		List<User> userList = new ArrayList<User>();
		if(eventOthers != null && eventOthers.size() > 0){
			for(String s : eventOthers){
				User user = UserDao.getUserByID(s);
				if(user != null)
					userList.add(user);
			}
		}
		return userList;
	}
	


}
