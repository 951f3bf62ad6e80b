package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.entity.FamilyGame;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Family games: the game categories (saved as the family game filters in DictionaryDao), and one
 * page of games for a sort order and category filter (stored for FamilyGameDao and kept in
 * games).
 */
public class FamilyGameProtocol extends JSONProtocol {

    private static final String URL_CATEGORIES = "s/game/categories";
    private static final String URL_GAMES = "s/games";

    /**
     * Games per page, the size FamilyGameActivity pages by.
     */
    private static final int PAGE_SIZE = 25;

    private static final int TYPE_CATEGORIES = 1;
    private static final int TYPE_GAMES = 2;

    private final int mType;
    private int mPage;
    private int mSortType;
    private Map<String, String> mFilters;

    /**
     * The games of this page in the server's order; empty before execute.
     */
    public List<FamilyGame> games = new ArrayList<FamilyGame>();

    private FamilyGameProtocol(int type) {
        mType = type;
        this.method = Method.GET;
    }

    public static FamilyGameProtocol getGameCategoriesProtocol() {
        return new FamilyGameProtocol(TYPE_CATEGORIES);
    }

    /**
     * page counts from 0. sortType 0 is newest first, 1 most played first. querys maps a
     * category name to the chosen value and may be null or empty for all games.
     */
    public static FamilyGameProtocol getGamesProtocol(int page, int sortType, Map<String, String> querys) {
        FamilyGameProtocol p = new FamilyGameProtocol(TYPE_GAMES);
        p.mPage = page;
        p.mSortType = sortType;
        p.mFilters = querys;
        return p;
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + (mType == TYPE_CATEGORIES ? URL_CATEGORIES : URL_GAMES);
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_GAMES) {
            params.put("page", mPage);
            params.put("count", PAGE_SIZE);
            params.put("sort", mSortType == 1 ? "hot" : "time");
            if (mFilters != null && !mFilters.isEmpty()) {
                params.put("filters", mFilters);
            }
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONArray data = object.optJSONArray("data");
        if (data == null) {
            return;
        }
        if (mType == TYPE_CATEGORIES) {
            Map<String, List<String>> filters = new LinkedHashMap<String, List<String>>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null || obj.optString("name").length() == 0) {
                    continue;
                }
                JSONArray values = obj.optJSONArray("values");
                filters.put(obj.optString("name"),
                        values == null ? new ArrayList<String>() : parseJArrayString(values));
            }
            DictionaryDao.setFamilyGameFilters(filters);
        } else {
            String accountId = AccountDao.getCurrentUserId();
            List<FamilyGame> result = new ArrayList<FamilyGame>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                FamilyGame game = parseFamilyGame(obj);
                FamilyGame local = AbstractDao.getObject(FamilyGame.class, "id=? and account_id=?",
                        new String[] { game.id, accountId });
                if (local == null) {
                    AbstractDao.insert(game);
                } else {
                    game.identity = local.identity;
                    AbstractDao.update(game);
                }
                result.add(game);
            }
            games = result;
        }
    }
}
