package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Article;

import java.util.List;

public class ArticleDao extends AbstractDao {

    /**
     * The current account's articles, newest first.
     */
    public static List<Article> getArticlesByCreate() {
        return query("create_at desc");
    }

    /**
     * The current account's articles, most visited first; equal counts keep newest first.
     */
    public static List<Article> getArticlesByHot() {
        return query("visit desc, create_at desc");
    }

    /**
     * Every stored article of the current account, newest first. Used when the server cannot be
     * reached.
     */
    public static List<Article> getArticlesAll() {
        return query("create_at desc");
    }

    private static List<Article> query(String orderBy) {
        return getAll(Article.class, false, "account_id=?", new String[] { AccountDao.getCurrentUserId() }, null,
                null, orderBy, null);
    }
}
