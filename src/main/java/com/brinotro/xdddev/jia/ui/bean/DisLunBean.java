/*
 * Serializable response holding a status code and a list of ads, each with an id, image URL,
 * target type, target and type.
 */
package com.brinotro.xdddev.jia.ui.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class DisLunBean implements Serializable{
	public int code;
	public ArrayList<Ads> ads;
	public static class Ads implements Serializable{
		public String id;
		public String imageUrl;
		public String targetType;
		public String target;
		public String type;
	}
}
