package com.brinotro.xdddev.jia.newadd.bean;

public class CheckinBean {

    /**
     * consecutiveCheckInDays : 5-签到累计计次
     * lastCheckInTime : yyyy-MM-dd hh:mm:ss-最近一次签到时间
     * currentPoints : 100-当前积分总数,中文显示[100(积分)],
     * lastCheckInDate : yyyy-MM-dd-最近一次签到时间
     * canCheckIn : true-是否可以签到
     */

    public int consecutiveCheckInDays;
    public String lastCheckInTime;
    public int currentPoints;
    public String lastCheckInDate;
    /**
     * Boxed, so it stays null when absent, and unboxing it then throws.
     */
    public Boolean canCheckIn;
}
