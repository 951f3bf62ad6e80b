/*
 * Gathers third-party sign-in data as strings: an openID, unionID and token for the wx group, an
 * openID and token for the qq group, plus shared gender, avatar and nickname. All of them are set
 * once through the constructor.
 */
package com.brinotro.xdddev.jia.newadd.bean;

import java.io.Serializable;

public class SanFangInformationBean implements Serializable {
    public String qqToken;
    public String wqGender;
    public String avatarUrl;
    public String nickName;

    public String wxOpenID;
    public String wxUnionID;
    public String wxToken;

    public String qqOpenID;

    /**
     * Arguments come in a different order from the field declarations, so callers must pass the wx
     * values first, then the qq ones, then gender, avatar and nickname.
     */
    public SanFangInformationBean(String wxOpenID, String wxUnionID, String wxToken, String qqOpenID, String qqToken, String wqGender, String avatarUrl, String nickName) {
        this.wxOpenID = wxOpenID;
        this.wxUnionID = wxUnionID;
        this.wxToken = wxToken;
        this.qqOpenID = qqOpenID;
        this.qqToken = qqToken;
        this.wqGender = wqGender;
        this.avatarUrl = avatarUrl;
        this.nickName = nickName;
    }
}
