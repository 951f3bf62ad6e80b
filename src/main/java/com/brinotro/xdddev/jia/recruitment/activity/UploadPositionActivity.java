/*
 * Lets the user publish a job position from a form described by the server. setLayout binds the
 * views and creates the lists, and setListener shows a spinner and fetches the "employ" template.
 * That reply (message 20) is parsed into templateBean, and addItem builds one row per item, adding
 * exactly one viewsList entry per item. Index i in viewsList, templateBean.info and stringList
 * therefore refers to the same field. tvSend runs isNull to collect the values, getJsonData writes
 * them into the template and serializes it, and the JSON is posted with the coordinates picked in
 * GetlocationActivity. The reply (message 21) closes the screen on success.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.content.Intent;
import android.os.Message;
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
import com.brinotro.xdddev.jia.newadd.activity.GetlocationActivity;
import com.brinotro.xdddev.jia.newadd.utils.Timerutils.PopBirthHelper;
import com.brinotro.xdddev.jia.newadd.view.ActionSheetDialog;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.bean.ControlBean;
import com.brinotro.xdddev.jia.recruitment.bean.TemplateBean;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.ArrayList;

import net.lemonsoft.lemonbubble.LemonBubble;

public class UploadPositionActivity extends BaseActivity {

    @Bind(R.id.ll_upload_contaion)
    LinearLayout llUploadContain;
    @Bind(R.id.tv_send_position)
    TextView     tvSendPosition;
    @Bind(R.id.tv_address)
    TextView     tvAddress;
    @Bind(R.id.tv_select)
    TextView     tvSelect;

    /**
     * Holds one entry per template item, in template order: the EditText or TextView that carries
     * its value, or null for a style that addItem does not render as an input.
     */
    private ArrayList<View>   viewsList;
    /**
     * isNull rebuilds this list on every send, in the same order as viewsList.
     */
    private ArrayList<String> stringList;
    private TemplateBean      templateBean;
    
    
    /**
     * These are the same names as the extras that onActivityResult reads.
     */
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_DES = "des";

    /**
     * Both stay 0 until a location result arrives, and tvSend sends them as they are, so 0 goes
     * out as "0.0".
     */
    private  double lat = 0;
    private  double lng = 0;

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_upload_position);
        visibleTitleMidText("发布职位");
        visibleTitleLeftIcon(R.drawable.kindergarten_back);
        ButterKnife.bind(this);
        viewsList = new ArrayList<>();
        stringList = new ArrayList<>();
    }

    @Override
    protected void initView() {
        
    }

    @Override
    protected void otherLogic() {

    }

    /**
     * Request code 0 pairs with the check in onActivityResult.
     */
    @OnClick(R.id.tv_select)
    protected void tvSelects(){
        Intent intent = new Intent(this,GetlocationActivity.class);
        intent.putExtra("lat_lat", saveUtils.getLat());
        intent.putExtra("lng_lng",saveUtils.getLng());
        startActivityForResult(intent,0);
    }

    @OnClick(R.id.tv_send_position)
    protected void tvSend(){
        // Only the template rows are checked here. The address is not, so a location that was
        // never picked is sent as 0.
        if (isNull()){
            toast("请将信息填写完整~");
        }else {
            // Longitude is passed before latitude in this call. The reply comes back as message
            // 21.
            okHttpBussiness.sendPosition(mInstance,mUiHandler,getJsonData(),String.valueOf(lng),String.valueOf(lat), 21);
        }
    }
    /**
     * Call only after isNull() returns false. Then stringList holds one value per template item,
     * written back into that item.
     */
    public String getJsonData(){
        for (int i = 0; i < stringList.size(); i++) {
            templateBean.info.get(i).text = stringList.get(i);
        }
        String Json = GsonUtil.GsonString(templateBean);
        return Json;
    }

    private boolean isNull(){
        boolean isNull = false;
        // The list is cleared first so values from an earlier tap are not carried over.
        stringList.clear();
        for (int i = 0; i < viewsList.size(); i++) {
            String str = null;

            // Rows without an input keep the template's own text, so each item still gets a value
            // at its index.
            if (viewsList.get(i) == null) {
                stringList.add(templateBean.info.get(i).text);
                continue;
            }
            // The cast uses the same pagestyle test that addItem used to choose the stored view,
            // so it matches the view at index i.
            if (templateBean.info.get(i).pagestyle.equals("input")) {
                EditText edInput = (EditText) viewsList.get(i);
                str = edInput.getText().toString();
            } else {
                TextView tvContent = (TextView) viewsList.get(i);
                str = tvContent.getText().toString();
            }

            // The loop stops at the first empty value and leaves stringList partial. Example:
            // items [input "abc", unrendered style, tapcell ""] give stringList ["abc", that
            // item's template text] and a true result.
            if (str.isEmpty() || str.equals("")) {
                isNull = true;
                break;
            }
            stringList.add(str);
        }
        return isNull;
    }
    @Override
    protected void setListener() {
        LemonBubble.showRoundProgress(this, "加载中...");
        // Message 20 routes the template reply to parseJson.
        okHttpBussiness.getTemplate(mInstance, mUiHandler, constants.HttpUrl.getTemlate, "employ", 20);
    }
    @Override
    protected void progressResult(Message msg) {
        switch (msg.what) {
            case 20:
                parseJson(msg.obj.toString());
                break;
            case 21:
                parseSendJson(msg.obj.toString());
                break;
        }
    }

    private void parseSendJson(String string) {
        try {
            ControlBean controlBean = GsonUtil.GsonToBean(string, ControlBean.class);
            if (controlBean.flag.equals("success")){
                toast("上传成功");
                finish();
            }else {
                toast("上传失败");
            }
        }catch (Exception e){
            toast("发生了未知错误");
        }
    }

    private void parseJson(String string) {
        try {
            // If an exception is thrown partway, the rows already added stay on screen. The
            // spinner is hidden on both paths.
            templateBean = GsonUtil.GsonToBean(string, TemplateBean.class);
            for (int i = 0; i < templateBean.info.size(); i++) {
                addItem(templateBean.info.get(i));
            }
            LemonBubble.hide();
        } catch (Exception e) {
            LemonBubble.hide();
            toast("发生了未知错误");
        }
    }

    /**
     * "input" gets an editable field. "tapcell" and "datapick" get a read-only text filled by a
     * picker. Any other style adds a row with a null placeholder in viewsList.
     */
    private void addItem(final TemplateBean.MyInfo myInfo) {

        // All three controls come from one row layout. The branches below only toggle visibility
        // and choose which control goes into viewsList.
        View inflate = View.inflate(mInstance, R.layout.item_recruitment, null);
        TextView tvTitle = (TextView) inflate.findViewById(R.id.tv_title);
        final TextView tvContents = (TextView) inflate.findViewById(R.id.tv_contents);
        final EditText etInput = (EditText) inflate.findViewById(R.id.et_input);
        ImageView ivCollect = (ImageView) inflate.findViewById(R.id.iv_collect);
        tvTitle.setText(myInfo.title);
        if (myInfo.pagestyle.equals("input")) {
            tvContents.setVisibility(View.GONE);
            ivCollect.setVisibility(View.GONE);
            etInput.setVisibility(View.VISIBLE);
            viewsList.add(etInput);
        } else if (myInfo.pagestyle.equals("tapcell")) {
            tvContents.setVisibility(View.VISIBLE);
            ivCollect.setVisibility(View.VISIBLE);
            etInput.setVisibility(View.GONE);
            ivCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCollect(tvContents, myInfo.lists);
                }
            });
            viewsList.add(tvContents);
        } else if (myInfo.pagestyle.equals("datapick")) {
            tvContents.setVisibility(View.VISIBLE);
            ivCollect.setVisibility(View.VISIBLE);
            etInput.setVisibility(View.GONE);
            ivCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTimeCollect(tvContents);
                }
            });
            viewsList.add(tvContents);
        } else {
            viewsList.add(null);
        }
        // The label follows the picker icon: it is shown for tapcell and datapick, hidden for
        // input, and left at the layout default for any other style.
        inflate.findViewById(R.id.collect_label).setVisibility(ivCollect.getVisibility());
        llUploadContain.addView(inflate);
    }

    private void openTimeCollect(final TextView tvContents) {
        // The picked string replaces the row's text, and isNull reads that text later.
        PopBirthHelper popBirthHelper = new PopBirthHelper(XddApp.context);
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
        // The sheet is set not to cancel on back or on an outside touch.
        actionSheetDialog.builder().setCancelable(false).setCanceledOnTouchOutside(false);
        for (int i = 0; i < lists.size(); i++) {
            // Each sheet item captures its own index, so the tapped entry's text is the one
            // written into the row.
            final int index = i;
            actionSheetDialog.addSheetItem(lists.get(i), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    LogUtils.e((Object) lists.get(index));
                    tvContents.setText(lists.get(index));
                }
            });
        }
        actionSheetDialog.show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not examined, so any return that carries data updates the location. A
        // missing lat or lng extra reads as 1.
        if (requestCode == 0 && data != null){
            lat = data.getDoubleExtra("lat",1);
            lng = data.getDoubleExtra("lng",1);
            LogUtils.e(lat+"==="+lng);
            String des = data.getStringExtra("des");
            tvAddress.setText(des);
            
        }
    }
}
