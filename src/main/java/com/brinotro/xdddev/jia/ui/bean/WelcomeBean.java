/*
 * Serializable response with a status code and a single ad carrying the same fields as
 * DisLunBean's ads.
 */
package com.brinotro.xdddev.jia.ui.bean;

import java.io.Serializable;

public class WelcomeBean implements Serializable{
	public int code;
	public Ad ad;
	public static class Ad implements Serializable{
		public String id;
		public String imageUrl;
		public String targetType;
		public String target;
		public String type;
	}
}
