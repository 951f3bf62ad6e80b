/*
 * Stores a forum in the "forum" table and reports forumId as its id under the "forum_id" column.
 * Members are kept as a JSON array string in memberString. That string is turned into the members
 * list only when buildSubFields runs.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@Table("forum")
public class Forum extends AbstractUserSpecEntity {

    public static final int   MAX_NAME_LENGTH = 30;

    public static final int   MAX_DESC_LENGTH = 140;

    @Column
    public String              forumId;

    @Column
    public String              name;

    @Column
    public String              desc;

    @Column
    public String              owner;

    @Column
    public Calendar            createAt;

    @Column
    public int                 memberCount;

    @Column
    public String              memberString;

    /**
     * Not a column. It is filled from memberString by buildSubFields and is not written back by
     * this class.
     */
    public List<String>              members;

    @Column
    public String              icon;

    @Column
    public int v;

    @Override
    public void buildSubFields() throws JSONException {
        // The parent's sub-fields are built first. A null or empty memberString leaves members as
        // it was, so on a fresh object it stays null.
        super.buildSubFields();
        if (memberString != null && memberString.length() > 0) {
            members = JSONProtocol.parseMember(new JSONArray(memberString));
        }
    }

    @Override
    public Object getId() {
        return forumId;
    }

    @Override
    public String getIdColumnName() {
        return "forum_id";
    }

}
