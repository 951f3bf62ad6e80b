package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动
 * <p>
 * One entry of the current account's activity list. What targetId names depends on type: a note
 * for 1, 2, 3, 15, 17, 19 and 21, a student for 9 (medals); type 22 carries a health check and 23
 * a forum topic.
 */
@Table(ActivityEntity.TABLE_NAME)
public class ActivityEntity extends AbstractUserSpecEntity {

    public static final String TABLE_NAME = "activity";

    @Column
    public String id;

    @Column
    public int type;

    /**
     * The filter the entry belongs to: "comment", "check", "medal", "event" or "friends", the
     * values ActivityActivity filters by.
     */
    @Column
    public String category;

    @Column
    public String senderId;

    @Column
    public String targetId;

    @Column
    public String topicId;

    @Column
    public String text;

    @Column
    public Calendar createAt;

    /**
     * JSON array of {"id", "star"} objects, parsed into medalInfos by buildSubFields.
     */
    @Column
    public String medalInfoString;

    /**
     * JSON object with "userId", "state" and "detail", parsed into healthCheck by buildSubFields.
     */
    @Column
    public String healthCheckString;

    /** Not a column; filled from medalInfoString. */
    public List<MedalInfo> medalInfos;

    /** Not a column; filled from healthCheckString, null when there is none. */
    public HealthCheck healthCheck;

    /** Not a column; loaded by whoever needs the sender. */
    public User sender;

    /** Not a column; the note named by targetId, null when it is not stored (deleted). */
    public Note target;

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getIdColumnName() {
        return "id";
    }

    @Override
    public void buildSubFields() throws JSONException {
        super.buildSubFields();
        medalInfos = JSONProtocol.parseActivityMedalInfoArray(medalInfoString);
        if (healthCheckString != null && healthCheckString.length() > 0) {
            healthCheck = HealthCheck.fromJSON(new JSONObject(healthCheckString));
        }
    }

    /**
     * A medal awarded in a medal activity, with its star count.
     */
    public static class MedalInfo {
        public String id;
        public int star;
    }

    /**
     * The health check result of a type 22 activity: whose check it was, the state and its
     * description.
     */
    public static class HealthCheck {
        public String userId;
        public String state;
        public String detail;

        public static HealthCheck fromJSON(JSONObject object) {
            HealthCheck check = new HealthCheck();
            check.userId = object.optString("userId");
            check.state = object.optString("state");
            check.detail = object.optString("detail");
            return check;
        }
    }
}
