/*
 * Screen for publishing a toy or book listing, or for editing an existing one when the intent
 * carries ToyUploadFlag with a toyBean. setLayout reads the intent and binds the views; initView
 * fills the form from toyBean in edit mode and attaches the image grid; onClick routes taps to the
 * type toggle, the condition picker, the location picker and send. Picked photos return through
 * onActivityResult and are uploaded with one request each, and the returned URLs are appended to
 * mPhotos, which the grid adapter shares. goSend validates the form in getJsonData and posts it;
 * progressResult takes the server replies by message code 5 and, in edit mode, a follow-up code 8
 * before the screen finishes with RESULT_OK.
 */
package com.brinotro.xdddev.jia.toy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.NearKindergarten.bean.StringImageBean;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.newadd.activity.GetlocationActivity;
import com.brinotro.xdddev.jia.newadd.activity.ImageLookActivity;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.view.ActionSheetDialog;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.toy.adapter.ToyImageAdapter;
import com.brinotro.xdddev.jia.toy.bean.ToyCommentDetailBean;
import com.brinotro.xdddev.jia.toy.bean.ToySendBean;
import com.brinotro.xdddev.jia.toy.bean.commonBean;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ToyAndBookuploadActivity extends BaseActivity implements View.OnClickListener {
    @Bind(R.id.gv_toy_image)
    GridView gv_toy_image;
    @Bind(R.id.tv_toy_location)
    TextView tv_toy_location;
    @Bind(R.id.ll_location)
    LinearLayout ll_location;
    @Bind(R.id.iv_toy)
    ImageView iv_toy;
    @Bind(R.id.iv_book)
    ImageView iv_book;
    @Bind(R.id.tv_book)
    TextView tv_book;
    @Bind(R.id.tv_toy)
    TextView tv_toy;
    @Bind(R.id.tv_send_toy)
    TextView tv_send_toy;
    @Bind(R.id.tv_xinjiuchengdu)
    TextView tv_xinjiuchengdu;
    @Bind(R.id.et_title)
    EditText et_title;
    @Bind(R.id.et_content)
    EditText et_content;
    @Bind(R.id.et_maijia)
    EditText et_maijia;
    @Bind(R.id.et_mairujia)
    EditText et_mairujia;
    @Bind(R.id.et_phone)
    EditText et_phone;
    @Bind(R.id.iv_back)
    ImageView iv_back;
    /**
     * Extra names read from the result of the location screen, which is started with request code
     * 3000.
     */
    public static final String KEY_LNG = "lng";
    public static final String KEY_LAT = "lat";
    public static final String KEY_DES = "des";
    /**
     * Coordinates sent with the listing. They stay 0 unless edit mode loads them from toyBean.loc
     * or the location screen returns a result.
     */
    private double lat = 0;
    private double lng = 0;
    private String des;
    /**
     * Category code: twj (set by setToy) or thb (set by setBook). It stays empty until one of
     * those runs, and getJsonData checks it before sending.
     */
    private String mType = "";
    /**
     * Image paths or server URLs shown by the grid and sent as twjImage. The adapter is built over
     * this same list object, so in-place edits followed by notifyDataSetChanged update the grid.
     */
    private ArrayList<String> mPhotos;
    private ToyImageAdapter adapter;
    /**
     * True when editing an existing listing. It switches goSend to the update URL and makes a
     * successful update trigger the follow-up code 8 request.
     */
    private boolean ToyUploadFlag;
    private String toyUploadType;
    private ToyCommentDetailBean.Info toyBean;
    /**
     * Id of the listing being edited, copied from toyBean in initView and passed to the follow-up
     * request in parseJson.
     */
    private String toyID = "";

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_toy_and_book_upload);
        // The edit-mode extras are read only when this flag is set, and initView dereferences
        // toyBean under the same flag.
        ToyUploadFlag = getIntent().getBooleanExtra("ToyUploadFlag", false);
        if (ToyUploadFlag) {
            toyUploadType = getIntent().getStringExtra("ToyUploadType");
            toyBean = (ToyCommentDetailBean.Info) getIntent().getSerializableExtra("toyBean");
        }
        // Binding comes after setContentView so the lookups find the inflated layout; every @Bind
        // field is null until this line.
        ButterKnife.bind(this);
        hideTitleBar();
    }

    @Override
    protected void initView() {
        if (mPhotos == null) {
            mPhotos = new ArrayList<>();
        }
        if (ToyUploadFlag) {
            toyID = toyBean._id;
            et_title.setText(toyBean.twjTitle);
            et_content.setText(toyBean.twjDesc);
            // In edit mode the list from toyBean replaces the empty one created above, so later
            // additions and removals change toyBean.twjImage itself.
            mPhotos = toyBean.twjImage;
            tv_toy_location.setText(toyBean.address);
            et_maijia.setText(toyBean.salePrice);
            et_mairujia.setText(toyBean.origPrice);
            tv_xinjiuchengdu.setText(toyBean.newOldFlag);
            // Restores the category toggle: twj selects toy and any other proType selects book.
            // Either call also sets mType for validation.
            if (toyBean.proType.equals("twj")) {
                setToy();
            } else {
                setBook();
            }
            et_phone.setText(toyBean.telephone);
            // loc holds longitude at index 0 and latitude at index 1. Both elements are cast to
            // Double, so the deserialized list must hold boxed doubles.
            lng = (Double) toyBean.loc.get(0);
            lat = (Double) toyBean.loc.get(1);
        }
        // The adapter gets mPhotos by reference together with 2000, the same request code the
        // image viewer below uses.
        adapter = new ToyImageAdapter(ToyAndBookuploadActivity.this, mPhotos, 2000);
        gv_toy_image.setAdapter(adapter);
        gv_toy_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping an image opens the viewer with the whole list and the tapped position;
                // the viewer's result returns under request code 2000.
                Intent intent = new Intent(mInstance, ImageLookActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", mPhotos);
                intent.putExtras(bundle);
                intent.putExtra("seleteType", true);
                intent.putExtra("position", position);
                startActivityForResult(intent, 2000);
                overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
            }
        });
    }

    @Override
    protected void otherLogic() {

    }

    @Override
    protected void setListener() {
        ll_location.setOnClickListener(this);
        et_maijia.setOnClickListener(this);
        et_mairujia.setOnClickListener(this);
        tv_xinjiuchengdu.setOnClickListener(this);
        iv_book.setOnClickListener(this);
        iv_toy.setOnClickListener(this);
        tv_send_toy.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2000 brings back the photo list and request 3000 brings back the chosen
        // location. Other codes and non-OK results are ignored.
        if (requestCode == 2000 && resultCode == RESULT_OK) {
            if (data.hasExtra("photos")) {
                ArrayList<String> photos = data.getStringArrayListExtra("photos");
                // When selectType is true, the returned list replaces the contents of mPhotos.
                // Otherwise the entries are treated as new local files to upload and append.
                // Example: mPhotos holds 3 URLs and the result carries 2 paths with selectType
                // false, so both are uploaded and mPhotos grows to 5.
                if (data.getBooleanExtra("selectType", false)) {
                    deleteImageChange(adapter, mPhotos, photos);
                } else {
                    resultPhotosAndUpload(adapter, mPhotos, photos);
                }
            }
        } else if (requestCode == 3000 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            // Missing extras default to 1 for both coordinates. The returned description becomes
            // the address text that getJsonData later requires.
            lat = data.getDoubleExtra(KEY_LAT, 1);
            lng = data.getDoubleExtra(KEY_LNG, 1);
            des = data.getStringExtra(KEY_DES);
            tv_toy_location.setText(des);
        }
    }

    /**
     * Clears and refills the list object the adapter holds, so the grid shows exactly the returned
     * entries in their returned order. An empty result empties the grid.
     */
    private void deleteImageChange(ToyImageAdapter adapter, ArrayList<String> mPhotos, ArrayList<String> photos) {
        mPhotos.clear();
        for (int i = 0; i < photos.size(); i++) {
            mPhotos.add(photos.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts one multipart POST per returned path, sending the file as imageFile with the saved
     * token and userID headers. Each reply appends its URL to mPhotos as it arrives, so the final
     * order follows the order of the replies. A failed request appends a placeholder image URL
     * instead and shows an error bubble. An empty photos list sends nothing and shows no progress
     * bubble.
     */
    private void resultPhotosAndUpload(final ToyImageAdapter adapter, final ArrayList<String> mPhotos, final ArrayList<String> photos) {
        try {
            // One-element arrays let the anonymous callbacks update shared counters, since
            // captured locals must be effectively final. All requests of one call share these
            // counters.
            final int[] done = {0};
            final boolean[] failed = {false};
            for (int i = 0; i < photos.size(); i++) {
                // The progress bubble is shown once, before the first request.
                if (i == 0) {
                    LemonBubble.showRoundProgress(ToyAndBookuploadActivity.this, "图片上传中...");
                }
                OkHttpUtils.post(constants.HttpUrl.uploadImage)
                        .headers("token", saveUtils.getToyToken())
                        .headers("userID", saveUtils.getToyUserId())
                        .tag(this)
                        .params("imageFile", new File(photos.get(i)))
                        .execute(new StringCallback() {
                            @Override
                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                super.onError(isFromCache, call, response, e);
                                LemonBubble.showError(mInstance, "图片上传失败", 2000);
                                mPhotos.add("https://cdn.example/images/errorImage/errorImage.png");
                                adapter.notifyDataSetChanged();
                                // Setting this flag suppresses the success bubble for the whole
                                // batch, even when the other uploads succeed.
                                failed[0] = true;
                                done[0]++;
                            }

                            @Override
                            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                StringImageBean stringImageBean = GsonUtil.GsonToBean(s, StringImageBean.class);
                                mPhotos.add(stringImageBean.url);
                                adapter.notifyDataSetChanged();
                                // The success bubble appears only when the reply that completes
                                // the batch arrives and no request has failed. Example: with 3
                                // photos that all succeed, the third reply makes done 3 and the
                                // bubble shows. If the second fails, failed is true and no success
                                // bubble appears.
                                if (++done[0] == photos.size() && !failed[0]) {
                                    LemonBubble.showRight(ToyAndBookuploadActivity.this, "图片上传成功", 2000);
                                }
                            }

                            @Override
                            public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                                super.onAfter(isFromCache, s, call, response, e);
                            }
                        });
            }
        } catch (Exception e) {
            // Exceptions thrown while building or starting the requests land here and show a red
            // toast; errors inside the callbacks do not reach this block.
            UIUtils.showToastSafe_color("网络开小差了哦~", R.color.red);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the two price fields also reach this method but match no case, so nothing extra
        // happens for them.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_location:
                getLocation();
                break;
            case R.id.iv_toy:
                setToy();
                break;
            case R.id.iv_book:
                setBook();
                break;
            case R.id.tv_xinjiuchengdu:
                getXinJiu();
                break;
            case R.id.tv_send_toy:
                goSend();
                break;

        }
    }

    /**
     * setBook and setToy mirror each other: highlight one option, grey the other, and set mType to
     * the code that getJsonData sends as proType.
     */
    private void setBook() {
        iv_book.setImageResource(R.drawable.toy_upload_selected);
        tv_book.setTextColor(getResources().getColor(R.color.base_toy));
        iv_toy.setImageResource(R.drawable.toy_upload_normal);
        tv_toy.setTextColor(getResources().getColor(R.color.med_gray));
        mType = "thb";
    }

    private void setToy() {
        iv_toy.setImageResource(R.drawable.toy_upload_selected);
        tv_toy.setTextColor(getResources().getColor(R.color.base_toy));
        iv_book.setImageResource(R.drawable.toy_upload_normal);
        tv_book.setTextColor(getResources().getColor(R.color.med_gray));
        mType = "twj";
    }

    /**
     * An empty string from getJsonData means validation failed and a toast was already shown, so
     * nothing is sent. The edit flag picks the update URL over the publish URL, and both replies
     * come back as message code 5.
     */
    private void goSend() {
        try {
            String jsonData = getJsonData();
            if (!jsonData.equals("") && !jsonData.isEmpty()) {
                if (ToyUploadFlag) {
                    okHttpBussiness.sendToyOrBook(mInstance, mUiHandler, constants.HttpUrl.updateTwjInfo, jsonData, 5);
                } else {
                    okHttpBussiness.sendToyOrBook(mInstance, mUiHandler, constants.HttpUrl.publishTwjInfo, jsonData, 5);
                }
            }
        } catch (Exception e) {
            UIUtils.showToastSafe_color("网络开小差了哦~", R.color.red);
        }
    }

    @Override
    protected void progressResult(Message msg) {
        // Code 5 is the reply to the publish or update request from goSend. Code 8 is the reply to
        // the follow-up request that parseJson sends in edit mode.
        switch (msg.what) {
            case 5:
                parseJson(msg.obj.toString());
                break;
            case 8:
                parseOnJson(msg.obj.toString());
                break;

        }
    }

    /**
     * Final step of the edit flow. A success flag returns RESULT_OK to the caller and closes the
     * screen; any other flag leaves the screen open with a red toast.
     */
    private void parseOnJson(String s) {
        commonBean mCommonBean = GsonUtil.GsonToBean(s, commonBean.class);
        if (mCommonBean.flag.equals("success")) {
            setResult(RESULT_OK);
            finish();
        } else {
            UIUtils.showToastSafe_color("修改成功,上架失败", R.color.red);
        }
    }

    /**
     * A success flag finishes a new listing at once. In edit mode it first sends toyID with On to
     * the user-handle URL, whose reply arrives as code 8. Any other flag shows a retry toast and
     * keeps the form.
     */
    private void parseJson(String s) {
        commonBean mCommonBean = GsonUtil.GsonToBean(s, commonBean.class);
        if (mCommonBean.flag.equals("success")) {
            if (ToyUploadFlag) {
                okHttpBussiness.customerHandle(mInstance, mUiHandler, constants.HttpUrl.twjUserHandle, toyID, "On", 8);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            UIUtils.showToastSafe_color("发布失败,请重试", R.color.red);
        }
    }


    /**
     * Offers four condition values, from 9 down to 6, in a dialog built as non-cancelable and not
     * closable by an outside touch. The chosen value is written into tv_xinjiuchengdu, which
     * getJsonData requires.
     */
    private void getXinJiu() {
        new ActionSheetDialog(this).builder()
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem("9", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                tv_xinjiuchengdu.setText("9");
                            }
                        })
                .addSheetItem("8", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                tv_xinjiuchengdu.setText("8");
                            }
                        })
                .addSheetItem("7", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                tv_xinjiuchengdu.setText("7");
                            }
                        })
                .addSheetItem("6", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                tv_xinjiuchengdu.setText("6");
                            }
                        }).show();
    }

    /**
     * Opens the location picker seeded with the saved coordinates. Its result returns under
     * request code 3000 and is handled in onActivityResult.
     */
    private void getLocation() {
        Intent intent = new Intent(mInstance, GetlocationActivity.class);
        intent.putExtra("lng_lng", saveUtils.getToyLng());
        intent.putExtra("lat_lat", saveUtils.getToyLat());
        startActivityForResult(intent, 3000);
    }

    /**
     * Validates the form in a fixed order and builds the request body. The first failing check
     * shows a red toast and returns an empty string, which goSend treats as do-not-send. Each text
     * value is trimmed before it is checked and stored. When every check passes, it returns the
     * ToySendBean serialized by GsonUtil.
     */
    public String getJsonData() {
        ToySendBean toySendBean = new ToySendBean();
        // In edit mode the bean also carries the listing id. The check on toyBean._id runs first,
        // so it can stop the send before any form field is checked.
        if (ToyUploadFlag) {
            if (!UIUtils.isNull(toyBean._id)) {
                UIUtils.showToastSafe_color("此宝贝信息不存在", R.color.red);
                return "";
            }
            toySendBean.ID = toyBean._id;
        }
        // Each check passes only when UIUtils.isNull returns true for the value; a false result
        // shows the toast and stops.
        if (!UIUtils.isNull(et_title.getText().toString().trim())) {
            UIUtils.showToastSafe_color("宝贝标题不能为空哦~", R.color.red);
            return "";
        } else {
            toySendBean.twjInfo.twjTitle = et_title.getText().toString().trim();
        }

        if (!UIUtils.isNull(et_content.getText().toString().trim())) {
            UIUtils.showToastSafe_color("宝贝描述不能为空哦~", R.color.red);
            return "";
        } else {
            toySendBean.twjInfo.twjDesc = et_content.getText().toString().trim();
        }

        // An empty image list stops the send. Otherwise the list itself, including any placeholder
        // URLs left by failed uploads, is sent as twjImage.
        if (mPhotos.size() <= 0) {
            UIUtils.showToastSafe_color("请上传图片哦~", R.color.red);
            return "";
        } else {
            toySendBean.twjInfo.twjImage = mPhotos;
        }

        if (!UIUtils.isNull(tv_toy_location.getText().toString().trim())) {
            UIUtils.showToastSafe_color("宝贝描述不能为空哦~", R.color.red);
            return "";
        } else {
            toySendBean.location.address = tv_toy_location.getText().toString().trim();
        }

        if (!UIUtils.isNull(et_maijia.getText().toString().trim())) {
            UIUtils.showToastSafe_color("请填写宝贝卖价", R.color.red);
            return "";
        } else {
            toySendBean.twjInfo.salePrice = et_maijia.getText().toString().trim();
        }
        if (!UIUtils.isNull(et_mairujia.getText().toString().trim())) {
            UIUtils.showToastSafe_color("请填写宝贝原价", R.color.red);
            return "";
        } else {
            toySendBean.twjInfo.origPrice = et_mairujia.getText().toString().trim();
        }


        // Coordinates are sent as decimal strings without any check, so the 0 or 1 defaults pass
        // through; for example, lat 0 becomes "0.0".
        toySendBean.location.latitude = Double.toString(lat);
        toySendBean.location.longitude = Double.toString(lng);

        // mType is empty until setToy or setBook runs, so a new listing needs a category tap
        // before it can be sent.
        if (!UIUtils.isNull(mType)) {
            UIUtils.showToastSafe_color("请选择宝贝的分类", R.color.red);
            return "";
        } else {
            toySendBean.twjInfo.proType = mType;
        }


        if (!UIUtils.isNull(tv_xinjiuchengdu.getText().toString().trim())) {
            UIUtils.showToastSafe_color("请选择宝贝的新旧程度", R.color.red);
            return "";
        } else {
            toySendBean.twjInfo.newOldFlag = tv_xinjiuchengdu.getText().toString().trim();
        }


        if (!UIUtils.isNull(et_phone.getText().toString().trim())) {
            UIUtils.showToastSafe_color("学校招生信息不能为空哦~", R.color.red);
            return "";
        } else {
            toySendBean.twjInfo.telephone = et_phone.getText().toString().trim();
        }


        // The poster's photo and full name come from the current profile, read only after all
        // checks pass.
        Profile profile = ProfileDao.getCurrent();
        toySendBean.twjInfo.photo = profile.icon;
        toySendBean.twjInfo.name = profile.getFullName();

        return GsonUtil.GsonString(toySendBean);
    }


}
