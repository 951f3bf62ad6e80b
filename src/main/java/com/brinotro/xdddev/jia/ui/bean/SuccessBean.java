/*
 * Serializable response that carries only a status code.
 */
package com.brinotro.xdddev.jia.ui.bean;

import java.io.Serializable;

public class SuccessBean implements Serializable{
	public int code;
}
