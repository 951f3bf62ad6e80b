/*
 * Copy of an Article stored in the separate article_downloaded table, built by copying the fields
 * that match from the source article.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.util.ClassMappingUtil;

@Table(DownloadedArticle.TABLE_NAME)
public class DownloadedArticle extends Article {

	public static final String TABLE_NAME = "article_downloaded";
	
	public DownloadedArticle(Article article) {
	    ClassMappingUtil.copyMatchingFields(article, this);
	    // Resets identity to 0 after the copy, so the new record does not carry over the source
	    // article's identity value.
	    this.identity = 0L;
	}
	
	public DownloadedArticle() {
	}
}
