/*
 * Host callbacks the expression panel uses to insert a chosen expression and to toggle the attach
 * area.
 */
package com.brinotro.xdddev.jia.publish_expression;

public interface Publish {
	
	public void setExpression(String expression,int resId,int type);
	public void setText(CharSequence s,int action);
	public void showsoftinput();
	public void showSubmitAttach(boolean visible);
	
}
