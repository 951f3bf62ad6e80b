/*
 * Base for list-row holders: the constructor inflates the row through the subclass's
 * initHolderView and tags the view with the holder so an adapter can recover it from a recycled
 * view, and bindData later fills the row.
 */
package com.brinotro.xdddev.jia.newadd.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseListHolder<T> {
	public Context context;
	public LayoutInflater inflater;
	public View holderView;
	
	
	/**
	 * inflater is set before initHolderView runs because subclasses inflate with it, and
	 * initHolderView must return a non-null view for setTag to succeed.
	 */
	public BaseListHolder(Context context){
		inflater = LayoutInflater.from(context);
		holderView = initHolderView();
		holderView.setTag(this);
	}
	
	public View getHolderView(){
		return holderView;
	}
	
	public abstract View initHolderView();
	
	public abstract void bindData(T itemData,int position);
	

}
