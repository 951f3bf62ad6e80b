/*
 * Shows the user's own resume as read-only title and content rows inside the upload-position
 * layout, with the bottom button relabeled to open the editor. setListener shows a progress bubble
 * and requests the template with message code 20. progressResult passes that response to
 * parseJson, which stores it in templateBean and appends one inflated row per entry. Tapping the
 * button passes templateBean.info to EditMyResumeActivity, and a RESULT_OK return clears the rows
 * and reloads.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.bean.JobDetailBean;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.util.GsonUtil;

import net.lemonsoft.lemonbubble.LemonBubble;

//我的简历
public class MeResumeActivity extends BaseActivity {
    @Bind(R.id.ll_upload_contaion)
    LinearLayout llUploadContain;
    /**
     * Null until the first successful parse; while it or its info is null, tvSend does nothing.
     */
    private JobDetailBean templateBean;
    @Bind(R.id.tv_send_position)
    TextView tvSendPosition;
    @Bind(R.id.ll_container)
    LinearLayout llContainer;
    @Bind(R.id.tv_line)
    TextView tvline;

    @Override
    protected void initView() {

    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_upload_position);
        visibleTitleMidText("我的简历");
        // Binding must come after setContentView and before the visibility and text changes below,
        // because the bound fields are null until then.
        ButterKnife.bind(this);
        llContainer.setVisibility(View.GONE);
        tvline.setVisibility(View.GONE);
        tvSendPosition.setText("编写简历");
    }

    @Override
    protected void otherLogic() {

    }

    @Override
    protected void setListener() {
        LemonBubble.showRoundProgress(MeResumeActivity.this, "加载中...");
        okHttpBussiness.getTemplate(mInstance, mUiHandler, constants.HttpUrl.getInterview, "interview", 20);
    }

    @OnClick(R.id.tv_send_position)
    protected void tvSend() {
        Intent intent = new Intent(MeResumeActivity.this, EditMyResumeActivity.class);
        if (templateBean == null || templateBean.info == null) {
            return;
        }
        intent.putExtra("templateBean", templateBean.info);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void progressResult(Message msg) {
        switch (msg.what) {
            case 20:
                parseJson(msg.obj.toString());
                break;

        }
    }


    private void parseJson(String s) {
        try {
            templateBean = GsonUtil.GsonToBean(s, JobDetailBean.class);
            for (int i = 0; i < templateBean.info.info.size(); i++) {
                addItem(templateBean.info.info.get(i));
            }
            LemonBubble.hide();
        } catch (Exception e) {
            LemonBubble.hide();
            toast("发生未知错误");
        }
    }


    private void addItem(JobDetailBean.MyInfo myInfo) {
        View view = View.inflate(mInstance, R.layout.item_recruitment, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContents = (TextView) view.findViewById(R.id.tv_contents);
        tvTitle.setText(myInfo.title);
        tvContents.setText(myInfo.text);
        // Entries styled "textarea" get a 400-pixel-tall content box with a tinted background;
        // other styles keep the height from the item layout.
        if (myInfo.pagestyle.equals("textarea")) {
            tvContents.getLayoutParams().height = 400;
            tvContents.setBackgroundResource(R.color.base_recruitment);
        }
        llUploadContain.addView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Rows are only ever appended, so they are removed before reloading; otherwise the
            // edited resume would appear below the old one.
            llUploadContain.removeAllViews();
            setListener();
        }

    }
}
