package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.Article;
import com.brinotro.xdddev.jia.entity.ArticleCat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Family reading: the article categories (stored for ArticleCatDao), one page of articles for a
 * sort order and category filter (stored for ArticleDao and kept in getArticles()), and the
 * report of how long an article was listened to.
 */
public class ArticleProtocol extends JSONProtocol {

    private static final String URL_CATEGORIES = "s/article/categories";
    private static final String URL_ARTICLES = "s/articles";
    private static final String URL_VISIT = "s/article/%s/visit";

    /**
     * Articles per page, the size FamilyRead2Activity pages by.
     */
    private static final int PAGE_SIZE = 25;

    private static final int TYPE_CATEGORIES = 1;
    private static final int TYPE_ARTICLES = 2;
    private static final int TYPE_VISIT = 3;

    private final int mType;
    private int mPage;
    private int mSortType;
    private Map<String, String> mFilters;
    private String mArticleId;
    private long mInterval;

    private final ArrayList<Article> mArticles = new ArrayList<Article>();

    private ArticleProtocol(int type) {
        mType = type;
        this.method = type == TYPE_VISIT ? Method.POST : Method.GET;
    }

    public static ArticleProtocol getArticleCategoriesProtocol() {
        return new ArticleProtocol(TYPE_CATEGORIES);
    }

    /**
     * page counts from 0. sortType 0 is newest first, 1 most listened first. filterMap maps a
     * category name to the chosen value and may be null or empty for all articles.
     */
    public static ArticleProtocol getArticlesProtocol(int page, int sortType, Map<String, String> filterMap) {
        ArticleProtocol p = new ArticleProtocol(TYPE_ARTICLES);
        p.mPage = page;
        p.mSortType = sortType;
        p.mFilters = filterMap;
        return p;
    }

    /**
     * interval is the listening time in milliseconds.
     */
    public static ArticleProtocol visitProtocol(String articleId, long interval) {
        ArticleProtocol p = new ArticleProtocol(TYPE_VISIT);
        p.mArticleId = articleId;
        p.mInterval = interval;
        return p;
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case TYPE_CATEGORIES:
            return XddApp.SYSTEM_HOST + URL_CATEGORIES;
        case TYPE_VISIT:
            return XddApp.SYSTEM_HOST + String.format(URL_VISIT, mArticleId);
        default:
            return XddApp.SYSTEM_HOST + URL_ARTICLES;
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_ARTICLES) {
            params.put("page", mPage);
            params.put("count", PAGE_SIZE);
            params.put("sort", mSortType == 1 ? "hot" : "time");
            if (mFilters != null && !mFilters.isEmpty()) {
                params.put("filters", mFilters);
            }
        } else if (mType == TYPE_VISIT) {
            params.put("interval", mInterval);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        if (mType == TYPE_CATEGORIES) {
            JSONArray data = object.optJSONArray("data");
            if (data == null) {
                return;
            }
            // The stored categories follow the server's list exactly, in its order.
            try {
                XddApp.database.beginTransaction();
                AbstractDao.deleteAll(ArticleCat.class, null, null);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.optJSONObject(i);
                    if (obj != null) {
                        AbstractDao.insert(parseArticleCat(obj));
                    }
                }
                XddApp.database.setTransactionSuccessful();
            } finally {
                XddApp.database.endTransaction();
            }
        } else if (mType == TYPE_ARTICLES) {
            JSONArray data = object.optJSONArray("data");
            if (data == null) {
                return;
            }
            String accountId = AccountDao.getCurrentUserId();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                Article article = parseArticle(obj);
                Article local = AbstractDao.getObject(Article.class, "id=? and account_id=?",
                        new String[] { article.id, accountId });
                if (local == null) {
                    AbstractDao.insert(article);
                } else {
                    article.identity = local.identity;
                    AbstractDao.update(article);
                }
                mArticles.add(article);
            }
        }
    }

    /**
     * The articles of this page in the server's order; empty (never null) before execute or for
     * an empty page.
     */
    public List<Article> getArticles() {
        return mArticles;
    }
}
