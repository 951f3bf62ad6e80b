/*
 * Shows two contact rows and a back icon. Tapping the phone row opens a sheet whose item starts
 * the dialer with the number from tvPhone. Tapping the qq row opens a sheet whose item copies
 * tvQQ's text to the clipboard. The back icon closes the screen, and the views are bound after
 * setContentView so the lookups find the inflated layout.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.view.ActionSheetDialog;
import com.brinotro.xdddev.jia.ui.BaseActivity;

public class MyCommunitionActivity extends BaseActivity {
    @Bind(R.id.iv_back)         ImageView ivBack;
    @Bind(R.id.ll_phone)        LinearLayout llPhone;
    @Bind(R.id.ll_qq)           LinearLayout llQQ;
    @Bind(R.id.tv_qq)           TextView tvQQ;
    @Bind(R.id.tv_phone)        TextView tvPhone;
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communition);
        // Must follow setContentView, since binding looks the ids up in the layout just inflated,
        // and a missing one stops the screen with an exception.
        ButterKnife.bind(this);
    }
    @OnClick(R.id.ll_phone)
    protected void myLLphone(){
        // The sheet can be dismissed with back but not by touching outside it. Its single item
        // label is "拨打" plus the trimmed number, e.g. "拨打12345".
        new ActionSheetDialog(this).builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .addSheetItem("拨打"+tvPhone.getText().toString().trim(), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                // The number is read from tvPhone again at click time. ACTION_DIAL
                                // only fills in the dialer, so the user still confirms the call
                                // and no call permission is needed.
                                Uri data = Uri.parse("tel:" + tvPhone.getText().toString().trim());
                                intent.setData(data);
                                startActivity(intent);
                            }
                        })
                .show();
    }
    @OnClick(R.id.ll_qq)
    protected void myLLqq(){
        new ActionSheetDialog(this).builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .addSheetItem("复制"+tvQQ.getText().toString().trim(), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // setText stores the trimmed tvQQ text as the clipboard content,
                                // replacing whatever clip was there. The toast "复制成功" then
                                // confirms the copy.
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(tvQQ.getText().toString().trim());
                                UIUtils.showToastSafe("复制成功");
                            }
                        })
                .show();
    }
    @OnClick(R.id.iv_back)
    protected void ivBack(){
       finish();
    }
}
