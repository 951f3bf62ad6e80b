/*
 * Persisted article record, mapped to the "article" table through the @Table and @Column
 * annotations. isDownloaded combines the downloaded-article table, external storage state and a
 * lookup for a local file matching url.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.DownloadedArticleDao;
import com.brinotro.xdddev.jia.system.FamilyReadingManager;
import com.brinotro.xdddev.jia.util.StorageUtil;

import java.util.Calendar;

@Table(Article.TABLE_NAME)
public class Article extends AbstractEntity {

    public static final String TABLE_NAME = "article";

    @Column
    public String id;

    @Column
    public String title;

    @Column
    public String accountId;

    @Column
    public Calendar createAt;

    @Column
    public String url;

    @Column
    public String text;

    @Column
    public int visit;

    @Column
    public String category;

    public boolean isDownloaded() {
        if (!DownloadedArticleDao.exists(id)) return false;
        // When external media is not mounted the file cannot be checked, so a row in the
        // downloaded table alone counts as downloaded. Otherwise the file lookup for url must also
        // succeed.
        if(!StorageUtil.isExtMediaMounted()) return true;
        if ( FamilyReadingManager.getInstance().getFilePathIfExist( url) != null )
            return true;
 
        
        return false;

    }

}
