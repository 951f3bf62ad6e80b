/*
 * Builds a resume form from a template passed in the intent and uploads the filled template as
 * JSON. setLayout binds the views and reads templateBean, and initView then inflates one row per
 * template entry, recording each row's input view in viewsList. On send, isNull reads every view
 * into stringList, getJsonData copies those strings back into the template, and the upload reply
 * reaches progressResult. Only a reply flagged as success closes the screen with RESULT_OK. The
 * first entry's text picks the request type.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.utils.Timerutils.PopBirthHelper;
import com.brinotro.xdddev.jia.newadd.view.ActionSheetDialog;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.bean.ControlBean;
import com.brinotro.xdddev.jia.recruitment.bean.JobDetailBean;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.ArrayList;

//简历里面的内容
public class EditMyResumeActivity extends BaseActivity {


    @Bind(R.id.tv_send_position) TextView tvSendPosition;
    @Bind(R.id.ll_upload_contaion) LinearLayout llUploadContain;
    @Bind(R.id.tv_line) TextView tvline;
    @Bind(R.id.ll_container) LinearLayout llContainer;

    /**
     * Request type passed to the upload call. initView sets it to post when the first template
     * entry's text is empty, otherwise put.
     */
    String type = "";
    /**
     * Template from the intent extra. Its info list drives both the rows built here and the JSON
     * sent. getJsonData overwrites its texts before sending.
     */
    private JobDetailBean.Info templateBean;
    private ArrayList<String> stringList;
    /**
     * One view per added row, in info order. Input and textarea rows contribute their EditText;
     * tapcell and datapick rows contribute their content TextView.
     */
    private ArrayList<View> viewsList;


    protected void setLayout() {
        setContentView(R.layout.activity_upload_position);

        templateBean = (JobDetailBean.Info) getIntent().getSerializableExtra("templateBean");

        visibleTitleMidText("编辑简历");
        visibleTitleLeftIcon(R.drawable.kindergarten_back);
        // Binding must come before the visibility and text changes below, because the bound fields
        // are null until then.
        ButterKnife.bind(this);

        llContainer.setVisibility(View.GONE);
        tvline.setVisibility(View.GONE);
        tvSendPosition.setText("上传简历");
    }

    protected void initView() {
        viewsList = new ArrayList<>();
        stringList = new ArrayList<>();

        // templateBean must be non-null here. setLayout reads it from the intent before this runs.
        for (int i = 0; i < templateBean.info.size(); i++) {

            addItem(templateBean.info.get(i));

        }

        // info needs at least one entry, or get(0) throws. An empty first text selects post and
        // any other text selects put.
        if (templateBean.info.get(0).text.equals("") || templateBean.info.get(0).text.isEmpty()) {
            type = "post";
        } else {
            type = "put";
        }

    }

    private void addItem(final JobDetailBean.MyInfo myInfo) {
        View view = View.inflate(mInstance, R.layout.item_recruitment, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        final TextView tvContents = (TextView) view.findViewById(R.id.tv_contents);
        final EditText etInput = (EditText) view.findViewById(R.id.et_input);
        ImageView ivCollect = (ImageView) view.findViewById(R.id.iv_collect);
        tvTitle.setText(myInfo.title);
        if (myInfo.pagestyle.equals("input")) {
            tvContents.setVisibility(View.GONE);
            ivCollect.setVisibility(View.GONE);
            etInput.setVisibility(View.VISIBLE);
            etInput.setText(myInfo.text);
            // Moves the cursor to the end of the prefilled text. For example, a 5-character text
            // puts it after the fifth character.
            etInput.setSelection(myInfo.text.length());

            viewsList.add(etInput);
        } else if (myInfo.pagestyle.equals("tapcell")) {
            tvContents.setVisibility(View.VISIBLE);
            ivCollect.setVisibility(View.VISIBLE);
            etInput.setVisibility(View.GONE);

            // The pick icon opens an action sheet over myInfo.lists. The chosen item is written
            // into tvContents, which is the view read on send.
            ivCollect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openCollect(tvContents, myInfo.lists);
                }
            });

            tvContents.setText(myInfo.text);
            viewsList.add(tvContents);
        } else if (myInfo.pagestyle.equals("datapick")) {
            tvContents.setVisibility(View.VISIBLE);
            ivCollect.setVisibility(View.VISIBLE);
            etInput.setVisibility(View.GONE);

            // Date rows fill tvContents from the birthday picker instead of a list.
            ivCollect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openTimeCollect(tvContents);
                }
            });

            tvContents.setText(myInfo.text);
            viewsList.add(tvContents);
        } else if (myInfo.pagestyle.equals("textarea")) {

            tvTitle.setGravity(Gravity.RIGHT | Gravity.TOP);
            etInput.setGravity(Gravity.TOP);

            tvContents.setVisibility(View.GONE);
            ivCollect.setVisibility(View.GONE);
            etInput.setVisibility(View.VISIBLE);
            etInput.setText(myInfo.text);
            etInput.setSelection(myInfo.text.length());

            // Sets the height in pixels on the existing layout params, giving the textarea a
            // taller box than single-line input.
            etInput.getLayoutParams().height = 400;
            etInput.setBackgroundResource(R.color.base_recruitment);

            viewsList.add(etInput);
        }
        // The label copies the pick icon's visibility, so it shows only on tapcell and datapick
        // rows.
        view.findViewById(R.id.collect_label).setVisibility(ivCollect.getVisibility());
        llUploadContain.addView(view);

    }

    protected void otherLogic() {

    }

    protected void setListener() {

    }

    @OnClick(R.id.tv_send_position) protected void tvSend() {
        if (isNull()) {
            toast("请将信息填写完整~");
        } else {
           // Sends only after every field is filled. The reply comes back as a message with this
           // code and is handled in progressResult.
           okHttpBussiness.sendOruploadResume(mInstance, mUiHandler, getJsonData(), type, constants.MsgCode.CODE_CONNECT_EMPLOY_JOB_SEND_RESUME);
        }
    }

    public String getJsonData() {

        // tvSend runs isNull first, which fills stringList in view order. That makes string i line
        // up with template entry i.
        for (int i = 0; i < stringList.size(); i++) {
            templateBean.info.get(i).text = stringList.get(i);
        }

        String Json = GsonUtil.GsonString(templateBean);
        return Json;
    }

    private boolean isNull() {

        stringList.clear();
        String string = "";
        for (int i = 0; i < viewsList.size(); i++) {
            // Textarea rows also hold an EditText. EditText is a TextView, so the else branch's
            // cast still reads them correctly.
            if (templateBean.info.get(i).pagestyle.equals("input")) {
                string = ((EditText) viewsList.get(i)).getText().toString();
            } else {
                string = ((TextView) viewsList.get(i)).getText().toString();
            }

            // The first empty field ends the check at once and leaves stringList partly filled. It
            // is cleared again at the start of the next call.
            if (string.isEmpty() || string.equals("")) {
                return true;
            }
            stringList.add(string);
        }
        return false;
    }

    protected void progressResult(Message msg) {
        switch (msg.what) {

            case constants.MsgCode.CODE_CONNECT_EMPLOY_JOB_SEND_RESUME: // 上传简历返回
                parseJson(msg.obj.toString());
                break;
        }
    }

    private void parseJson(String string) {

        try {
            ControlBean controlBean = GsonUtil.GsonToBean(string, ControlBean.class);
            // A reply that fails to parse, or whose flag is null, throws and lands in the catch.
            // Only the exact flag success sets RESULT_OK and closes the screen.
            if (controlBean.flag.equals("success")) {
                toast("上传成功");
                setResult(RESULT_OK);
                finish();
            } else {
                toast("上传失败");
            }
        } catch (Exception e) {
            toast("发生未知错误");
        }
    }


    //timepicker

    private void openTimeCollect(final TextView tvContents) {

        final PopBirthHelper popBirthHelper = new PopBirthHelper(XddApp.context);
        popBirthHelper.setOnClickOkListener(new PopBirthHelper.OnClickOkListener() {
            @Override
            public void onClickOk(String birthday) {
                tvContents.setText(birthday);
            }
        });
        popBirthHelper.show(tvContents);

    }

    private void openCollect(final TextView tvContents, final ArrayList<String> lists) {
        ActionSheetDialog actionSheetDialog = new ActionSheetDialog(this);
        actionSheetDialog.builder().setCancelable(false).setCanceledOnTouchOutside(false);
        for (int i = 0; i < lists.size(); i++) {
            // Each listener captures its own copy of the index to read later when its item is
            // clicked.
            final int finalI = i;
            actionSheetDialog.addSheetItem(lists.get(i), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                public void onClick(int which) {
                    LogUtils.e((Object) lists.get(finalI));
                    tvContents.setText(lists.get(finalI));
                }
            });
        }
        actionSheetDialog.show();

    }

}
