package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Article;
import com.brinotro.xdddev.jia.entity.DownloadedArticle;

import java.util.List;

public class DownloadedArticleDao extends AbstractDao {

    /**
     * The current account's downloaded articles, newest first.
     */
    public static List<DownloadedArticle> getAll() {
        return getAll(DownloadedArticle.class, false, "account_id=?", new String[] { AccountDao.getCurrentUserId() },
                null, null, "create_at desc", null);
    }

    public static int count() {
        QueryBuilder q = new QueryBuilder().addEquals("account_id", AccountDao.getCurrentUserId());
        return countRows(DownloadedArticle.class, q);
    }

    public static boolean exists(String articleId) {
        if (articleId == null) {
            return false;
        }
        return getObject(DownloadedArticle.class, "id=? and account_id=?", new String[] { articleId,
                AccountDao.getCurrentUserId() }) != null;
    }

    /**
     * Records the article as downloaded for the current account. A record that already exists is
     * overwritten with the article's current fields and keeps its row identity.
     */
    public static void insertArticle(Article article) {
        if (article == null || article.id == null) {
            return;
        }
        DownloadedArticle downloaded = new DownloadedArticle(article);
        downloaded.accountId = AccountDao.getCurrentUserId();
        DownloadedArticle existing = getObject(DownloadedArticle.class, "id=? and account_id=?", new String[] {
                article.id, downloaded.accountId });
        if (existing == null) {
            insert(downloaded);
        } else {
            downloaded.identity = existing.identity;
            update(downloaded);
        }
    }

    public static void deleteById(String articleId) {
        if (articleId != null) {
            deleteAll(DownloadedArticle.class, "id=? and account_id=?", new String[] { articleId,
                    AccountDao.getCurrentUserId() });
        }
    }

    /**
     * Deletes the records of every account: the storage cleaner removes the cached files of all
     * of them at once.
     */
    public static void clear() {
        deleteAll(DownloadedArticle.class, null, null);
    }
}
