package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.entity.Credits;
import com.brinotro.xdddev.jia.entity.CreditsDetailsData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Credits (奖点) that parents earn for their kid. Period types: 1 all time, 2 today, 3 this
 * week, 4 this month, 5 this school year. The class ranking replaces the current account's
 * CreditsDao rows; a kid's details come back as rows per day and kind with the dad's and the
 * mom's share.
 */
public class CreditsProtocol extends JSONProtocol {

    private static final String URL_CLASS_CREDITS = "s/user/%s/credits";
    private static final String URL_CREDITS_DETAILS = "s/user/%s/credits/details";

    private static final int TYPE_KID_CREDITS = 1;
    private static final int TYPE_PARENT_CREDITS_DETAILS = 2;

    private final int mType;
    private final String mUserId;
    private final int mPeriod;
    private int mPage;
    private int mCount;

    private ArrayList<CreditsDetailsData> mKidCreditsData = new ArrayList<CreditsDetailsData>();

    private CreditsProtocol(int type, String userId, int period) {
        mType = type;
        mUserId = userId;
        mPeriod = period;
        this.method = Method.GET;
    }

    /**
     * The ranking of the kids of a class for the period; read it back with
     * CreditsDao.getAllCredits.
     */
    public static CreditsProtocol getKidCredits(int period, String clsUserId) {
        return new CreditsProtocol(TYPE_KID_CREDITS, clsUserId, period);
    }

    /**
     * One page (from 0) of the kid's credits for the period, newest day first; a count of 0 or
     * less asks for the server's page size.
     */
    public static CreditsProtocol getParentCreditsDetails(String kidUserId, int period, int page, int count) {
        CreditsProtocol protocol = new CreditsProtocol(TYPE_PARENT_CREDITS_DETAILS, kidUserId, period);
        protocol.mPage = page;
        protocol.mCount = count;
        return protocol;
    }

    public ArrayList<CreditsDetailsData> getkidCreditsData() {
        return mKidCreditsData;
    }

    @Override
    protected String getURL() {
        if (mType == TYPE_KID_CREDITS) {
            return XddApp.SYSTEM_HOST + String.format(URL_CLASS_CREDITS, mUserId);
        }
        return XddApp.SYSTEM_HOST + String.format(URL_CREDITS_DETAILS, mUserId);
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        params.put("type", mPeriod);
        if (mType == TYPE_PARENT_CREDITS_DETAILS) {
            params.put("page", mPage);
            if (mCount > 0) {
                params.put("count", mCount);
            }
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONArray data = object.optJSONArray("data");
        if (data == null) {
            return;
        }
        if (mType == TYPE_KID_CREDITS) {
            handleRanking(data);
        } else {
            int total = object.optInt("total", data.length());
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                CreditsDetailsData row = new CreditsDetailsData();
                row.year = obj.optString("year", null);
                row.monthAndDay = obj.optString("monthAndDay", null);
                row.pointsName = obj.optString("name");
                row.dadPoint = obj.optInt("dadPoint");
                row.momPoint = obj.optInt("momPoint");
                row.points = String.valueOf(obj.optInt("points", row.dadPoint + row.momPoint));
                row.totalCount = total;
                mKidCreditsData.add(row);
            }
        }
    }

    private void handleRanking(JSONArray data) throws Exception {
        Set<String> userIds = new HashSet<String>();
        XddApp.database.beginTransaction();
        try {
            AbstractDao.deleteAll(Credits.class, "account_id=?", new String[] { mAccountId });
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                Credits credits = parseCredits(obj);
                credits.accountId = mAccountId;
                AbstractDao.insert(credits);
                userIds.add(credits.userId);
            }
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
        // The list shows each kid's name and icon.
        checkCancel();
        UserProtocol.fetchUsers(userIds, false);
    }
}
