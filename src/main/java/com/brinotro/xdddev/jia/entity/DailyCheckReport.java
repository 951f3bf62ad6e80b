/*
 * Persisted daily attendance record in the daily_check table, one per class and date. It tracks
 * who checked in and out and when, plus the time and result of the morning health check. The full
 * constructor sets every persisted column. The no-argument constructor leaves all fields null.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

@Table(DailyCheckReport.TABLE_NAME)
public class DailyCheckReport extends AbstractEntity {

    public DailyCheckReport(){
        super();
    }
    
    /**
     * The arguments are stored by reference, so later changes to the passed Calendar objects also
     * change this record.
     */
    public DailyCheckReport(String id, String account_id, String checkInUserId,
            String checkOutUserId, Calendar date, String classId,
            Calendar checkInDate, Calendar checkOutDate,
            Calendar checkHealthDate, String healthStatus, String healthDesc) {
        super();
        this.id = id;
        this.account_id = account_id;
        this.checkInUserId = checkInUserId;
        this.checkOutUserId = checkOutUserId;
        this.date = date;
        this.classId = classId;
        this.checkInDate = checkInDate;
        this.checkOutDate = checkOutDate;
        this.checkHealthDate = checkHealthDate;
        this.healthStatus = healthStatus;
        this.healthDesc = healthDesc;
    }
    
    public static final String TABLE_NAME = "daily_check";
    
    @Column
    public String id;

    /**
     * The only column named in snake case, and the only persisted field without a getter or
     * setter.
     */
    @Column
    public String account_id;

    @Column
    public String checkInUserId; // 谁签到了

    @Column
    public String checkOutUserId; // 谁签退了

    /**
     * The day the record belongs to, kept separately from the exact check-in, check-out and
     * health-check times.
     */
    @Column
    public Calendar date;

    @Column
    public String classId;
    
    @Column
    public Calendar checkInDate; // 签到时间
    
    @Column
    public Calendar checkOutDate; // 签退时间
    
    @Column
    public Calendar checkHealthDate; // 晨检时间
    
    

    @Column
    public String healthStatus; // 身体状况

    @Column
    public String healthDesc; // 身体状况描述

    public String checkHealth; //身体状态

    public String getCheckInUserId() {
        return checkInUserId;
    }

    public void setCheckInUserId(String checkInUserId) {
        this.checkInUserId = checkInUserId;
    }
    
    public String getCheckOutUserId() {
        return checkOutUserId;
    }

    public void setCheckOutUserId(String checkOutUserId) {
        this.checkOutUserId = checkOutUserId;
    }
    
    /**
     * Returns the String id, the same value the full constructor's first argument sets.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public Calendar getCheckInDate() {
        return checkInDate;
    }
    
    public void setCheckInDate(Calendar checkInDate) {
        this.checkInDate = checkInDate;
    }
    
    public Calendar getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(Calendar checkOutDate) {
        this.checkOutDate = checkOutDate;
    }
    
    public Calendar getCheckHealthDate() {
        return checkHealthDate;
    }

    public void setCheckHealthDate(Calendar checkHealthDate) {
        this.checkHealthDate = checkHealthDate;
    }
    
    public String getHealthStatus() {
        return healthStatus;
    }

    public void setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
    }
    
    public String getHealthDesc() {
        return healthDesc;
    }
    
    public void setHealthDesc(String healthDesc) {
        this.healthDesc = healthDesc;
    }
    
}
