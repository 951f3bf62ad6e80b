/*
 * Table-mapped user shared by people and organisations: type separates common users from orgs, and
 * who holds the role (kid, parent or one of the school staff roles). The role predicates built on
 * who feed the permission checks in Profile. chargeOf, the org ids a teacher or form master
 * manages, is parsed from the chargeOfString column by buildSubFields and stays null until that
 * runs. The static helpers expose the role constants and test raw who values without an instance.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@Table("user")
public class User extends AbstractEntity {

	/**
	 * Holds one of the WHO_ constants.
	 */
	@Column
	public int who;

	/** 老师或班主任所管理的组织的userId */
	public List<String> chargeOf;

	@Column
	public String chargeOfString;
	@Column
	public String doudouNo;
	@Column
	public String cover;
	@Column
	public String topOrgUserId;
	@Column
	public int studentCount;
	@Column
	public int teacherCount;
	@Column
	public String schoolId;
	@Column
	public String id;
	@Column
	public String name;
	@Column
	public int type;
	@Column
	public String snsFrom;
	@Column
	public Calendar createdAt;
	@Column
	public Calendar lastModified;
	@Column
	public String icon;
	@Column
	public int version;
	@Column
	public String url;
	@Column
	public String desc;
	@Column
	public String extMobile;
	@Column
	public String mobile;
	@Column
	public int gender;
	@Column
	public String area;
	@Column
	public boolean hasBindedSchool;
	@Column
	public int orgType;
	@Column
	public boolean deleted;
	@Column
	public String clsUserId;
	@Column
	public int notesCount;
	@Column
	public int friendCount;
	@Column
	public int photosCount;
	@Column
	public String dadUserId;
	@Column
	public String momUserId;
	@Column
	public String kidUserId;

	@Override
	public void buildSubFields() throws JSONException {
		super.buildSubFields();
		// new JSONArray throws JSONException on malformed text; a null or empty string leaves
		// chargeOf unchanged.
		if (chargeOfString != null && chargeOfString.length() > 0) {
			chargeOf = JSONProtocol.parseChargeOf(new JSONArray(chargeOfString));
		}
	}
	
	/**
	 * All three name getters return name unchanged in this class.
	 */
	public String getFullNameAndMemoName() {
		return name;
	}

	public String getFullName() {
		return name;
	}

	public String getMemoName() {
		return name;
	}

	@Override
	public Object key() {
		return id;
	}

	/** 无法获取用户信息时传入userId创建一个占位用户 */
	public static User getFakeUser(String userId) {
		User user = new User();
		user.version = 0;
		user.createdAt = Calendar.getInstance();
		user.id = userId;
		// The placeholder name comes from a string resource, so XddApp.context must already be
		// set.
		user.name = XddApp.context.getResources().getString(R.string.common_fake_user_name);
		user.type = User.TYPE_COMMON;
		user.icon = "";
		// With WHO_DAD the placeholder counts as a parent, so isParent() is true and the parent
		// branches of Profile's checks apply to it.
		user.who = WHO_DAD;
		user.gender = GENDER_UNKNOWN;
		user.area = "";
		user.deleted = false;
		return user;
	}
	
	/**
	 * Family roles use 0 to 2 and school roles 10 to 14; isStaff covers exactly the five school
	 * roles.
	 */
	public static final int WHO_KID = 0;
	public static final int WHO_DAD = 1;
	public static final int WHO_MOM = 2;

	public static final int WHO_TEACHER = 10;
	public static final int WHO_MASTER = 11;
	public static final int WHO_ADMIN = 12;
	public static final int WHO_FORM_MASTER = 13;
	public static final int WHO_DOCTOR = 14;
	
	public static final int TYPE_COMMON = 1;
	public static final int TYPE_ORG = 2;

	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_FEMALE = 1;
	public static final int GENDER_MALE = 2;

	public static final int ORG_TYPE_SCHOOL = 1;
	public static final int ORG_TYPE_GRADE = 2;
	public static final int ORG_TYPE_CLASS = 3;

	/**
	 * forumId is ignored; only masters and admins manage any forum.
	 */
	public boolean canManageForum(String forumId) {
		return isManagingSchool();
	}
	
	public boolean isParent() {
		return who == WHO_DAD || who == WHO_MOM;
	}

	public boolean isKid() {
		// The type test means an org whose who is 0 is not a kid.
		return type == TYPE_COMMON && who == WHO_KID;
	}

	public boolean isMaster() {
		return who == WHO_MASTER;
	}
	
	public boolean isDoctor() {
		return who == WHO_DOCTOR;
	}

	public boolean isFormMaster() {
		return who == WHO_FORM_MASTER;
	}

	public boolean isAdmin() {
		return who == WHO_ADMIN;
	}

	public boolean isTeacher() {
		return who == WHO_TEACHER;
	}
	
	public boolean isSelf() {
		// id must be non-null. isAccountSelf instead checks against ProfileDao and tolerates a
		// missing current profile.
		return id.equals(AccountDao.getCurrentUserId());
	}

	/** 是否为学校教职工 */
	public boolean isStaff() {
		return this.isMaster() || this.isAdmin() || this.isFormMaster() || this.isTeacher() || this.isDoctor();
	}

	/** 是否管理学校 */
	public boolean isManagingSchool() {
		return this.isMaster() || this.isAdmin();
	}
	
	/**
	 * 是否管理班级
	 */
	public boolean isManagingClasses() {
		return this.isFormMaster() || this.isTeacher();
	}
	
	public boolean isAccountSelf() {
		final Profile currentUser = ProfileDao.getCurrent();
		return currentUser != null && currentUser.id != null
				&& currentUser.id.equals(id);
	}

	/**
	 * 判断是否有管理指定组织的权限
	 * @param orgUserId 组织的userId
	 */
	public boolean isChargeOf(String orgUserId) {
		// Teachers and form masters rely only on their chargeOf list, which is null until
		// buildSubFields parses it.
		if (this.isTeacher() || this.isFormMaster()) {
			return this.chargeOf != null && this.chargeOf.contains(orgUserId);
		}
		// Other roles look up the org: a school org accepts masters and admins, while any other
		// org type accepts only doctors. So an admin on a class org gets false, and so does an
		// unknown id or a non-org user.
		User u = UserDao.getUserByID(orgUserId);
		if (u == null || u.type != User.TYPE_ORG) {
			return false;
		}
		if (u.orgType == User.ORG_TYPE_SCHOOL) {
			return this.isMaster() || this.isAdmin();
		} else {
			return this.isDoctor();
		}
	}
	
	/**
	 * 是否有管理权限
	 */
	public boolean hasChargeOf() {
		// Masters, admins and doctors always qualify; other roles need a non-empty chargeOf.
		return this.isMaster() || this.isAdmin() || this.isDoctor() || (this.chargeOf != null && this.chargeOf.size() > 0);
	}

	public static int getWhoMaster() {
		return WHO_MASTER;
	}

	public static int getWhoAdmin() {
		return WHO_ADMIN;
	}

	public static int getWhoFormMaster() {
		return WHO_FORM_MASTER;
	}

	public static int getWhoDoctor() {
		return WHO_DOCTOR;
	}

	public static int getWhoTeacher() {
		return WHO_TEACHER;
	}

	/**
	 * These static tests repeat the instance predicates for a bare who value.
	 */
	public static boolean isMaster(int who) {
		return who == WHO_MASTER;
	}

	public static boolean isAdmin(int who) {
		return who == WHO_ADMIN;
	}

	public static boolean isFormMaster(int who) {
		return who == WHO_FORM_MASTER;
	}

	public static boolean isDoctor(int who) {
		return who == WHO_DOCTOR;
	}

	public static boolean isTeacher(int who) {
		return who == WHO_TEACHER;
	}

	public static boolean isParent(int who) {
		return who == WHO_DAD || who == WHO_MOM;
	}
}
