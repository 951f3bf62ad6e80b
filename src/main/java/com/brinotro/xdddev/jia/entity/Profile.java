/*
 * Holds one account's profile: the User fields plus third-party login data, notification and chat
 * switches and push tags. It also answers whether this account may chat with another user, see
 * their timeline, or delete notes, pictures, comments and topics. These checks combine the role
 * tests inherited from User (the who field and the chargeOf list) with this profile's id and
 * clsUserId. The parent chat check also asks ConnectionDao for a connection that is no longer
 * pending. equals and hashCode compare editable profile fields, not the id.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;
import com.brinotro.xdddev.jia.util.ClassMappingUtil;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

@Table("profile")
public class Profile extends User {

	@Column
	public Calendar birthDay;
	@Column
	public String wxUnionID;
	@Column
	public String wxOpenID;
	@Column
	public String wxNickname;
	@Column
	public String wxAccessToken;
	@Column
	public String qqOpenID;
	@Column
	public String qqNickname;
	@Column
	public String qqAccessToken;
	@Column
	public String bind3rd;
	@Column
	public String email;
	@Column
	public String schoolName;
	@Column
	public int accountState;
	@Column
	public boolean lbs;
	@Column
	public int notificationFriendRequest;
	@Column
	public int notificationNote;
	
	@Column
	public int notificationNoteWithMe;
	@Column
	public int notificationComment;
	@Column
	public int notificationEmotion;
	@Column
	public int notificationChat;
	@Column
	public int notificationYuan;
	@Column
	public int lunar;
	/**
	 * isChatEnabledWithUser checks chatM for masters, admins and doctors and chatT for teachers
	 * and form masters; isClassEnabled reads chatC; each one counts as on only when it equals
	 * CHAT_ENABLE.
	 */
	@Column
	public int chatM;
	@Column
	public int chatC;
	@Column
	public int chatT;

	@Column
	public int questionsEnabled;
	@Column
	public boolean shareToClassDisabled;
	/** 被推送的标签 */
	@Column
	public String pushTagString;
	
	public static class ThirdBindAccount {
		public String appName;
	}

	public List<ThirdBindAccount> thirdAccounts;

	/**
	 * 是否能和指定用户聊天
	 */
	public boolean canSendChatTo(User user) {
		// Orgs, kids and this account itself are never chat targets, whatever the chat switches
		// say.
		if (user == null || user.type == TYPE_ORG || user.id.equals(id)
				|| user.isKid()) {
			return false;
		}
		// A parent needs a connection with this account that exists and is no longer pending.
		if (user.isParent()) {
			final Connection conn = ConnectionDao
					.getConnection(id, user.id);
			return conn != null && !conn.pending;
		} else {
			// Other users need a matching chat switch and a managing role; a teacher with chatT ==
			// 1 qualifies only if chargeOf holds this profile's clsUserId. A plain common user who
			// is not a parent fails the switch test and gets false.
			return (isChatEnabledWithUser(user) && (user.isAdmin()
					|| user.isMaster() || user.isDoctor() || ((user.isTeacher() || user.isFormMaster())
					&& user.isChargeOf(this.clsUserId)) ));
		}
	}
	
	/**
	 * Staff and orgs are refused. Another parent is allowed only when both share a clsUserId, or
	 * when this profile's clsUserId is null and the parent has one. Everyone else, including kids
	 * and this account itself, gets true.
	 */
	public boolean canSeeTimelineOf(User user) {
		if (user == null || user.isStaff() || user.type == TYPE_ORG) {
			return false;
		}
		if (!user.id.equals(id) && user.isParent()) {
			if (user.clsUserId == null) {
				return false;
			} else if (clsUserId != null && !user.clsUserId.equals(clsUserId)) {
				return false;
			}
		}
		return true;
	}

	public boolean canDeleteNote(Note n) {
		return canManageNote(n);
	}

	public boolean canCancelMeetingOrSurveyNote(Note n) {
		return canManageNote(n);
	}
	
	/**
	 * Only the sender may manage a note, and never while it is publishing; deleting a note and
	 * cancelling a meeting or survey share this rule.
	 */
	private boolean canManageNote(Note n) {
		if (n == null || n.isPublishing()) {
			return false;
		}
		return n.senderId.equals(id);
	}
	
	public boolean canDeleteNotePicture(Note n) {
		// A note with one picture or none fails here, so it cannot drop its last image; drafts and
		// reposts are also refused before the sender rule runs.
		if (n == null || n.isDraft() || n.images.size() <= 1) {
			return false;
		}
		if (n.isRepost()) {
			return false;
		}
		return canDeleteNote(n);
	}

	public boolean canDeleteComment(Note n, Comment cmt) {
		if (n == null || cmt == null) {
			return false;
		}
		// The comment author and the note sender may always delete. A comment with a null userId
		// skips to the manager rule below.
		if (cmt.userId != null && (cmt.userId.equals(id) || n.senderId.equals(id))) {
			return true;
		}
		// Otherwise, masters, admins, or a user for whom isChargeOf(n.senderId) holds may delete.
		return isManagingSchool() || isChargeOf(n.senderId);
	}

	public boolean canDeleteTopic(Topic topic) {
		// The topic author, or anyone canManageForum accepts (school managers, whatever forumId is
		// passed).
		return canManageForum(topic.forumId) || topic.userId.equals(id);
	}

	public boolean canDeleteTopicComment(Topic topic, TopicComment comment) {
		if (topic == null || comment == null) {
			return false;
		}
		// The comment author and the topic author may delete; everyone else falls back to the
		// forum manager rule.
		if (comment.userId != null && (comment.userId.equals(id) || topic.userId.equals(id))) {
			return true;
		}
		return canManageForum(topic.forumId);
	}
	
	@Override
	public void buildSubFields() throws JSONException {
		// The super call runs first so that chargeOf is parsed before pushTags. A null or empty
		// pushTagString leaves pushTags as it was.
		super.buildSubFields();
		if (pushTagString != null && pushTagString.length() > 0) {
			pushTags = JSONProtocol.parseStringArray(pushTagString);
		}

	}

	public boolean isChatEnabledWithUser(User user){
		// The switch to test depends on the other user's role: a doctor with chatM = 1 passes,
		// while a doctor with only chatT = 1 fails; parents and other roles always get false.
		return ((user.isMaster() || user.isAdmin() || user.isDoctor())
				&& this.chatM == CHAT_ENABLE)
				|| ((user.isTeacher() || user.isFormMaster())
				&& this.chatT == CHAT_ENABLE);
	}
	
    public Profile copy() {
    	final Profile pro = new Profile();
    	// Fields are copied onto a new instance by ClassMappingUtil.copyMatchingFields.
    	ClassMappingUtil.copyMatchingFields(this, pro);
    	return pro;
    }

	@Override
	public boolean equals(Object p) {
		// Compares name, birthday, contact and descriptive text, gender and every notification and
		// chat switch. Two nulls match; a null never matches a non-null value. id, accountState,
		// the third-party fields and pushTagString are not compared.
		if (p != null && p instanceof Profile) {
			Profile p1 = (Profile) p;
			return (
					(p1.name == null && name == null) || (p1.name != null && p1.name.equals(name))
					) &&
					(
					 (p1.birthDay == null && birthDay == null) || (p1.birthDay != null && p1.birthDay.equals(birthDay))
					)  &&
					(
					 (p1.mobile == null && mobile == null) || (p1.mobile != null && p1.mobile.equals(mobile))
					)  &&
					(
							(p1.extMobile == null && extMobile == null) || (p1.extMobile != null && p1.extMobile.equals(extMobile))
					)   &&
					(
							(p1.desc == null && desc == null) || (p1.desc != null && p1.desc.equals(desc))
					)   &&
					(
							(p1.area == null && area == null) || (p1.area != null && p1.area.equals(area))
					)   &&
					(
							(p1.url == null && url == null) || (p1.url != null && p1.url.equals(url))
					)   &&
					(
							(p1.email == null && email == null) || (p1.email != null && p1.email.equals(email))
					)   &&
					(
							(p1.schoolName == null && schoolName == null) || (p1.schoolName != null && p1.schoolName.equals(schoolName))
					)   &&

					(
							p1.gender == gender
					)   &&
					(
							p1.lbs == lbs
					)   &&
					(
							p1.notificationFriendRequest == notificationFriendRequest
					)   &&
					(
							p1.notificationNote == notificationNote
					)   &&
					(
							p1.notificationNoteWithMe == notificationNoteWithMe
					)   &&
					(
							p1.notificationComment == notificationComment
					)   &&
					(
							p1.notificationEmotion == notificationEmotion
					)  &&
					(
							p1.notificationChat == notificationChat
					)   &&
					(
							p1.notificationYuan == notificationYuan
					)   &&
					(
							p1.lunar == lunar
					)   &&
					(
							p1.chatM == chatM
					)  &&
					(
							p1.chatT == chatT
					)  &&
					(
							p1.chatC == chatC
					)  &&
					(
							p1.isSchoolNameOnTitle == isSchoolNameOnTitle
					);

		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes a string made from some of the fields equals compares, with birthDay as its
		// millis (0 when null). Every appended field is also checked by equals, so equal profiles
		// build the same string and hash alike.
		StringBuilder sb = new StringBuilder();
		sb.append(name).append(birthDay != null ? birthDay.getTimeInMillis() : 0L).append(mobile).append(extMobile).append(desc).append(area)
				.append(url).append(email).append(gender).append(lbs).append(notificationFriendRequest).append(notificationNote)
				.append(notificationNoteWithMe).append(notificationComment)
				.append(notificationEmotion).append(notificationYuan).append(lunar).append(chatM).append(chatT)
				.append(chatC);
		return sb.toString().hashCode();
	}
	
	public boolean isClassEnabled() {
		return this.chatC == CHAT_ENABLE;
	}

	
	public static final int ACCOUNT_NOR = 0;
	public static final int ACCOUNT_DEL = 1;
	public static final int ACCOUNT_DISABLE = 2;
	public static final int ACCOUNT_OTHER = 3;

	public static final int NOTIFI_NONE = 0;
	public static final int NOTIFI_MAIL_ONLY = 1;
	public static final int NOTIFI_PUSH_ONLY = 2;
	public static final int NOTIFI_MAIL_PUSH = 3;

	public static final int CHAT_ENABLE = 1;
	public static final int CHAT_DISABLE = 0;

	public static final int NOTIFICATION_COUNT = 6;

	/**
	 * 是否总是显示学校名称
	 */
	@Column
	public boolean isSchoolNameOnTitle;

	/**
	 * Filled only by buildSubFields from pushTagString.
	 */
	public List<String> pushTags;

}
