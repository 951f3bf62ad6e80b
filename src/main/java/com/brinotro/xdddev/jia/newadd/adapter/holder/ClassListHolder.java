/*
 * Shows one class name per row and, when a row is tapped, hands that class's name and id back to
 * the hosting Activity as its result and closes it, so the list works as a picker.
 */
package com.brinotro.xdddev.jia.newadd.adapter.holder;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.bean.ClassListBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;

public class ClassListHolder extends BaseViewHolder<ClassListBean.Classes> {

    private final Activity mContext;
    private TextView tvClassName;

    public ClassListHolder(ViewGroup parent, Activity context) {
        super(parent, R.layout.holder_class_list);
        mContext = context;
    }

    @Override
    public void setData(ClassListBean.Classes object) {
        super.setData(object);
        tvClassName.setText(object.name);
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        // Looked up here because setData writes into tvClassName, so this lookup must happen
        // before any data is bound.
        tvClassName = (TextView) findViewById(R.id.tv_class_name);
    }

    @Override
    public void onItemViewClick(ClassListBean.Classes object) {
        super.onItemViewClick(object);
        Intent intent = new Intent();
        intent.putExtra("CLASS_NAME", object.name);
        intent.putExtra("CLASS_ID", object.id);
        // The caller receives result code 2 with the CLASS_NAME and CLASS_ID extras in its result
        // callback, and finish returns control to it at once.
        mContext.setResult(2, intent);
        mContext.finish();
    }
}
