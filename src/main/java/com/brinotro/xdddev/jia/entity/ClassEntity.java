/*
 * Persisted school class record; getNameString combines year and name through a localized format
 * string.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;
import java.util.List;

@Table(ClassEntity.TABLE_NAME)
public class ClassEntity extends AbstractEntity {
    public static final String TABLE_NAME = "classes";

    public static final int NAME_MAX_LENGTH = 50;

    public ClassEntity() {

    }

    @Column
    public String id;

    @Column
    public String name;

    @Column
    public String year;

    @Column
    public Calendar createAt;

    @Column
    public String userId;

    @Column
    public String schoolId;

    @Column
    public boolean archived;

    @Column
    public String gradeUserId;
    
    @Column
    public String parentIdsString;
    
    public List<User> parents;
    
    /**
     * Read once when the class is loaded, from XddApp.context, so that context must be set before
     * ClassEntity is first used. The format receives year first, then name. Example: a format such
     * as "%s %s" with year "2014" and name "A" gives "2014 A".
     */
    private final static String CLASS_NAME_FORMAT = XddApp.context.getString(R.string.common_class_name_format);

    public String getNameString() {
        return String.format(CLASS_NAME_FORMAT, year, name);
    }
}
