/*
 * Shows the detail of one job or resume, identified by the "id" extra, as rows of titles and
 * texts, with collect and apply buttons. otherLogic requests the detail under message code 9.
 * parseJson then sets the button labels and the isCollect and isSend flags, hides buttons by user
 * type and list type, and adds one row per entry. Button taps post collect, cancel-collect or
 * apply requests under codes 16, 17 and 18. progressResult hands each reply to parseCollectJson,
 * which changes label and flag only when the server flag is "success".
 */
package com.brinotro.xdddev.jia.recruitment.activity;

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
import com.brinotro.xdddev.jia.recruitment.bean.ControlBean;
import com.brinotro.xdddev.jia.recruitment.bean.JobDetailBean;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;

import net.lemonsoft.lemonbubble.LemonBubble;

//职位详情
public class PositionDetailActivity extends BaseActivity {
    private String id;
    private JobDetailBean jobDetailBean;
    @Bind(R.id.ll_root_contain)
    LinearLayout llContain;
    @Bind(R.id.tv_collect)
    TextView tvCollect;
    @Bind(R.id.tv_send)
    TextView tvSend;
    /**
     * Local copies of the collect and apply state. They decide which request a tap sends and
     * change only after a reply, so a tap before the detail loads acts as if nothing is collected
     * or sent.
     */
    private boolean isCollect = false, isSend = false;

    @Override
    protected void initView() {

    }

    @Override
    protected void setLayout() {
        // Read before setContentView; the "name" extra becomes the title text.
        id = getIntent().getStringExtra("id");
        String schoolname = getIntent().getStringExtra("name");
        setContentView(R.layout.activity_recuitment_position_detail);
        visibleTitleMidText(schoolname);
        ButterKnife.bind(this);
    }

    @Override
    protected void setListener() {

    }

    @OnClick(R.id.tv_collect)
    protected void tvCollect() {
        String searchUrl;
        String opType;
        // The toggle picks the cancel or add endpoint for the current user type. Cancelling posts
        // an empty operation type with code 17; adding posts "collectJob" for an interview user,
        // or "collectResume" otherwise, with code 16.
        if (isCollect) {
            if (saveUtils.getUserType().equals("interview")) {
                searchUrl = constants.HttpUrl.cancelinterviewCollection;
            } else {
                searchUrl = constants.HttpUrl.cancelemployCollection;
            }
            okHttpBussiness.postCollectRecuitment(mInstance, mUiHandler, id, searchUrl, "", 17);
        } else {
            if (saveUtils.getUserType().equals("interview")) {
                searchUrl = constants.HttpUrl.interviewCollection;
                opType = "collectJob";
            } else {
                searchUrl = constants.HttpUrl.employCollection;
                opType = "collectResume";
            }
            okHttpBussiness.postCollectRecuitment(mInstance, mUiHandler, id, searchUrl, opType, 16);
        }


    }

    @OnClick(R.id.tv_send)
    protected void tvSend() {
        // Apply always uses the interview collection endpoint with the "apply" operation. isSend
        // blocks it only after the detail or a successful reply has shown a delivery.
        if (isSend) {
            toast("不能重复投递哦~");
        } else {
            okHttpBussiness.postCollectRecuitment(mInstance, mUiHandler, id, constants.HttpUrl.interviewCollection, "apply", 18);
        }

    }

    @Override
    protected void progressResult(Message msg) {
        switch (msg.what) {
            case 9:
                parseJson(msg.obj.toString());
                break;
            case 16:
                parseCollectJson(msg.obj.toString(), "collect");
                break;
            case 17:
                parseCollectJson(msg.obj.toString(), "cancle");
                break;
            case 18:
                parseCollectJson(msg.obj.toString(), "apply");
                break;
        }
    }

    private void parseCollectJson(String s, String type) {
        try {
            ControlBean controlBean = GsonUtil.GsonToBean(s, ControlBean.class);
            // A reply with any other flag changes nothing on screen and shows no message; parse
            // failures end in the generic error toast.
            if (controlBean.flag.equals("success")) {
                if (type.equals("collect")) {
                    LemonBubble.showRight(PositionDetailActivity.this, "收藏成功", 1000);
                    tvCollect.setText("已收藏");
                    isCollect = true;
                } else if (type.equals("cancle")) {
                    LemonBubble.showRight(PositionDetailActivity.this, "取消收藏", 1000);
                    tvCollect.setText("收藏");
                    isCollect = false;
                } else if (type.equals("apply")) {
                    LemonBubble.showRight(PositionDetailActivity.this, "投递成功", 1000);
                    tvSend.setText("已投递");
                    isSend = true;
                }

            }

        } catch (Exception e) {
            toast("发生未知错误");
        }

    }

    @Override
    protected void otherLogic() {
        LemonBubble.showRoundProgress(PositionDetailActivity.this, "加载中...");
        if (saveUtils.getUserType().equals("interview")) {
            okHttpBussiness.getEmployJobDetail(mInstance, mUiHandler, id, 9);
        } else {
            okHttpBussiness.getEmployJobDetail(mInstance, mUiHandler, id, 9);
        }

    }

    private void parseJson(String s) {
        try {
            jobDetailBean = GsonUtil.GsonToBean(s, JobDetailBean.class);
            // The server sends these states as strings; any value other than "true" counts as not
            // collected or not applied.
            if (jobDetailBean.info.collect.equals("true")) {
                tvCollect.setText("已收藏");
                isCollect = true;
            } else {
                tvCollect.setText("收藏");
                isCollect = false;
            }
            if (saveUtils.getUserType().equals("interview")) {
                if (jobDetailBean.info.apply.equals("true")) {
                    tvSend.setText("已投递");
                    isSend = true;
                } else {
                    tvSend.setText("投递");
                    isSend = false;
                }
            } else {
                // Users other than "interview" cannot apply, so the send button is hidden. When
                // the list that opened this screen was "employPosition", as saved by
                // RecruitmentCommentActivity, the collect button is hidden too.
                tvSend.setVisibility(View.GONE);
                if (saveUtils.getListType().equals("employPosition")) {
                    tvCollect.setVisibility(View.GONE);
                }
            }
            for (int i = 0; i < jobDetailBean.info.info.size(); i++) {
                addItem(jobDetailBean.info.info.get(i));
            }
            LemonBubble.hide();
        } catch (Exception e) {
            LemonBubble.hide();
            toast("发生未知错误");
        }

    }


    /**
     * Builds rows the same way as MeResumeActivity: "textarea" rows get a 400-pixel content box
     * with a tinted background, and each row is appended to the root container.
     */
    protected void addItem(JobDetailBean.MyInfo myInfo) {
        View view = View.inflate(mInstance, R.layout.item_recruitment, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContents = (TextView) view.findViewById(R.id.tv_contents);
        tvTitle.setText(myInfo.title);
        tvContents.setText(myInfo.text);
        if (myInfo.pagestyle.equals("textarea")) {
            tvContents.getLayoutParams().height = 400;
            tvContents.setBackgroundResource(R.color.base_recruitment);
        }
        llContain.addView(view);
    }
}
