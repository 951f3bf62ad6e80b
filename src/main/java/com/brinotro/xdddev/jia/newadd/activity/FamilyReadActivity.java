/*
 * A menu of five image tiles, each opening FamilyRead2Activity with a category number in the
 * FAMILY_READ2_INDEX extra. onCreate binds the tiles with ButterKnife and registers this activity
 * as the click listener for all five. onClick maps the clicked tile's id to an index from 1 to 5.
 * The title bar's left button goes back through onBackPressed.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.FamilyRead2Activity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class FamilyReadActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener, View.OnClickListener {
    @Bind(R.id.iv_chengyu)
    ImageView ivChengyu;
    @Bind(R.id.iv_tonghua)
    ImageView ivTonghua;
    @Bind(R.id.iv_ysyy)
    ImageView ivYsyy;
    @Bind(R.id.iv_swgwsm)
    ImageView ivSwgwsm;
    @Bind(R.id.iv_sxwqn)
    ImageView ivSxwqn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_red);
        ButterKnife.bind(this);
        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回", 0, "文章", null);

        ivChengyu.setOnClickListener(this);
        ivTonghua.setOnClickListener(this);
        ivYsyy.setOnClickListener(this);
        ivSwgwsm.setOnClickListener(this);
        ivSxwqn.setOnClickListener(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                // Goes through the normal back handling instead of calling finish directly.
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The intent is built before the switch, and each of the five registered tiles has a case,
        // so every click that reaches here sets the index extra. For example, the iv_ysyy tile
        // opens the second screen with index 3.
        Intent intent=new Intent(this,FamilyRead2Activity.class);
        switch (v.getId()){
            case R.id.iv_chengyu:
                intent.putExtra("FAMILY_READ2_INDEX",1);
                break;
            case R.id.iv_tonghua:
                intent.putExtra("FAMILY_READ2_INDEX",2);
                break;
            case R.id.iv_ysyy:
                intent.putExtra("FAMILY_READ2_INDEX",3);
                break;
            case R.id.iv_swgwsm:
                intent.putExtra("FAMILY_READ2_INDEX",4);
                break;
            case R.id.iv_sxwqn:
                intent.putExtra("FAMILY_READ2_INDEX",5);
                break;

        }
        if (intent != null) {
            startActivity(intent);
        }

    }
}
