/*
 * Form screen that creates a kindergarten entry or, when started with nearKinderUploadFlag set,
 * edits one passed in as a schoolDetileBean. Three image grids each own a list of image entries.
 * Results from the image viewer either replace a grid's list or are uploaded as files, with the
 * returned server URLs appended. The location picker fills the address text and lat/lng. On send,
 * getJsonData validates the fields in a fixed order and builds the JSON body, which is posted to
 * the add or change endpoint; the returned id opens the school detail screen and this one
 * finishes.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.NearKindergarten.adatper.KinderImageAdapter;
import com.brinotro.xdddev.jia.NearKindergarten.bean.IdBean;
import com.brinotro.xdddev.jia.NearKindergarten.bean.StringImageBean;
import com.brinotro.xdddev.jia.NearKindergarten.bean.schoolDetailBean;
import com.brinotro.xdddev.jia.NearKindergarten.bean.schoolDetileBean;
import com.brinotro.xdddev.jia.NearKindergarten.utils.SaveLoginUtils;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.activity.GetlocationActivity;
import com.brinotro.xdddev.jia.newadd.activity.ImageLookActivity;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.io.File;
import java.util.ArrayList;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class UploadKindergartenActivity extends BaseActivity implements View.OnClickListener {

    @Bind(R.id.cet_phone)
    ClearEditText cetPhone;
    @Bind(R.id.cet_name)
    ClearEditText cetName;
    @Bind(R.id.cet_introduce)
    ClearEditText cetIntroduce;
    @Bind(R.id.cet_information)
    ClearEditText cetInformation;
    @Bind(R.id.gv_kinder_image)
    GridView gvKinderImage1;
    @Bind(R.id.gv_kinder_image1)
    GridView gvKinderImage2;
    @Bind(R.id.gv_kinder_image2)
    GridView gvKinderImage3;
    @Bind(R.id.tv_send)
    TextView tvSend;
    @Bind(R.id.tv_location)
    TextView tvLocation;

    /**
     * Backing lists for the cover, banner and works grids. Each adapter and item-click listener
     * holds the same instance, so after setGridView these lists must be changed in place, not
     * reassigned.
     */
    private ArrayList<String> mPhotos1;
    private ArrayList<String> mPhotos2;
    private ArrayList<String> mPhotos3;
    /**
     * True in edit mode. It selects the prefilled fields, the send label, the change endpoint and
     * the schoolID check.
     */
    private boolean nearKinderUploadFlag;
    private schoolDetileBean info;

    private KinderImageAdapter adapter1;
    private KinderImageAdapter adapter2;
    private KinderImageAdapter adapter3;

    public  static final String KEY_DES = "des";
    public  static final String KEY_LAT = "lat";
    public  static final String KEY_LNG = "lng";

    private String des;
    /**
     * Stay 0 until a location is picked. In edit mode they start from info's location, as the
     * address text does.
     */
    private  double lat = 0;
    private  double lng = 0;
    /**
     * Request codes: the first three tell which grid a viewer result belongs to, and the fourth
     * marks the location picker.
     */
    private int RESULT_1 = 1000;
    private int RESULT_2 = 2000;
    private int RESULT_3 = 3000;
    private int RESULT_4 = 4000;

    /**
     * Filled only in edit mode; getJsonData stops an edit when this id does not pass
     * UIUtils.isNull.
     */
    private String schoolID="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_kinder);
        // Binding must happen before tvSend is relabelled below and before any listener is set.
        ButterKnife.bind(this);
        Intent intent= getIntent();
        // Extras are read before setGridView, which dereferences info when the flag is set.
        nearKinderUploadFlag = intent.getBooleanExtra("nearKinderUploadFlag",false);
        if (nearKinderUploadFlag){
            schoolID= intent.getStringExtra("nearKinderUploadID");
            info = (schoolDetileBean) intent.getSerializableExtra("nearKinderUploadInfo");
            tvSend.setText("修改");
        }
        initlistener();
        setGridView();
    }

    private void setGridView(){
        if (mPhotos1 == null){
            mPhotos1 = new ArrayList<>();
        }
        if (mPhotos2 == null){
            mPhotos2 = new ArrayList<>();
        }
        if (mPhotos3 == null){
            mPhotos3 = new ArrayList<>();
        }
        // In edit mode the cover becomes the single entry of the first list. The banner and works
        // lists are taken over from info itself, so later in-place edits change info's lists too.
        if (nearKinderUploadFlag){
            mPhotos1.add(info.cover);
            mPhotos2 = info.banners;
            mPhotos3 = info.works;
            cetName.setText(info.name);
            cetPhone.setText(info.telephone);
            cetIntroduce.setText(info.des);
            cetInformation.setText(info.enrollmentInfo);
            tvLocation.setText(info.address);
            lat = info.location.latitude;
            lng = info.location.longitude;
        }

        // Adapters are built only after the lists are final; building them earlier would tie the
        // grids in edit mode to the empty lists created above.
        adapter1 = new KinderImageAdapter(this,mPhotos1,RESULT_1);
        adapter2 = new KinderImageAdapter(this,mPhotos2,RESULT_2);
        adapter3 = new KinderImageAdapter(this,mPhotos3,RESULT_3);


        setAdapterAndItemClick(gvKinderImage1,adapter1,mPhotos1,RESULT_1);
        setAdapterAndItemClick(gvKinderImage2,adapter2,mPhotos2,RESULT_2);
        setAdapterAndItemClick(gvKinderImage3,adapter3,mPhotos3,RESULT_3);


    }

    /**
     * Tapping any cell opens ImageLookActivity with the whole list and the tapped position. The
     * request code carries back which grid the result belongs to, as read in onActivityResult.
     */
    private void setAdapterAndItemClick(GridView gvKinderImage,KinderImageAdapter adapter, final ArrayList<String> photos, final int RESULT){
        gvKinderImage.setAdapter(adapter);
        gvKinderImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent(UploadKindergartenActivity.this, ImageLookActivity.class);
                Bundle b = new Bundle();
                // photos is the grid's own list captured at setup, so it reflects later in-place
                // changes.
                b.putSerializable("photos", photos);
                it.putExtras(b);
                it.putExtra("seleteType", true);
                it.putExtra("position", position);
                startActivityForResult(it,RESULT);
                overridePendingTransition(R.anim.pull_slide_left_in ,R.anim.pull_slide_left_out);
            }
        });
    }


    private void initlistener() {
        tvLocation.setOnClickListener(this);
        tvSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_send:
                GoToUploadSchool();
                break;
            case R.id.tv_location:
                GoToSeleteLocation();
                break;



        }
    }

    private void GoToSeleteLocation() {
        Intent intent=new Intent(this, GetlocationActivity.class);
        // Starts the picker from the last coordinates saved in SaveLoginUtils. Double.valueOf
        // throws NumberFormatException if that text is not numeric.
        intent.putExtra("lng_lng",Double.valueOf(SaveLoginUtils.getLng()));
        intent.putExtra("lat_lat",Double.valueOf(SaveLoginUtils.getLat()));
        startActivityForResult(intent,RESULT_4);
    }


    private void GoToUploadSchool() {
        try {
            // getJsonData returns an empty string after showing its own toast when a field is
            // missing, so nothing is posted in that case. Otherwise the same JSON goes to the
            // change or add endpoint.
            String data = getJsonData();
            if (!data.equals("") && !data.isEmpty()){
                if (nearKinderUploadFlag){
                    // Both requests share the token and userID headers and the same callbacks: a
                    // progress bubble before, an error bubble on failure, the detail hand-off on
                    // success, and hiding the bubble afterwards.
                    OkHttpUtils.post(NewUrls.NEW_POST_CHANGE_SCHOOL)
                            .headers("token", SaveLoginUtils.getToken())
                            .headers("userID",SaveLoginUtils.getUserId())
                            .tag(this)
                            .postJson(data)
                            .execute(new StringCallback() {
                                @Override
                                public void onBefore(BaseRequest request) {
                                    super.onBefore(request);
                                    LemonBubble.showRoundProgress(UploadKindergartenActivity.this, "正在上传中...");
                                }
                                @Override
                                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                    super.onError(isFromCache, call, response, e);
                                    LemonBubble.showError(UploadKindergartenActivity.this, "上传失败", 2000);
                                }

                                @Override
                                public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {

                                    goToSuccessSchoolDetail(s);

                                }
                                @Override
                                public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                                    super.onAfter(isFromCache, s, call, response, e);
                                    LemonBubble.hide();
                                }

                            });
                }else {
                    OkHttpUtils.post(NewUrls.NEW_POST_ADD_SCHOOL)
                            .headers("token", SaveLoginUtils.getToken())
                            .headers("userID",SaveLoginUtils.getUserId())
                            .tag(this)
                            .postJson(data)
                            .execute(new StringCallback() {
                                @Override
                                public void onBefore(BaseRequest request) {
                                    super.onBefore(request);
                                    LemonBubble.showRoundProgress(UploadKindergartenActivity.this, "正在上传中...");
                                }
                                @Override
                                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                    super.onError(isFromCache, call, response, e);
                                    LemonBubble.showError(UploadKindergartenActivity.this, "上传失败", 2000);
                                }

                                @Override
                                public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {

                                    goToSuccessSchoolDetail(s);

                                }
                                @Override
                                public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                                    super.onAfter(isFromCache, s, call, response, e);
                                    LemonBubble.hide();
                                }

                            });
                }

            }
        }catch (Exception e){
            // Any exception while building or queueing the request ends in a network-error toast.
            UIUtils.showToastSafe_color("网络开小差了哦~", R.color.red);
        }

    }

    /**
     * Expects the response to parse into an IdBean; its id opens the detail screen, and finishing
     * removes the form from the back stack.
     */
    private void goToSuccessSchoolDetail(String s) {
        LemonBubble.showRight(this, "上传成功");
        IdBean idBean = GsonUtil.GsonToBean(s, IdBean.class);

        Intent detil=new Intent(this,SchoolDetileActivity.class);
        detil.putExtra("LOCATION_SCHOOL_ID",idBean.id);
        startActivity(detil);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For each grid, when selectType is true the returned list replaces the grid's list.
        // Otherwise each returned entry is treated as a local file path, uploaded, and the
        // resulting URL appended.
        if(requestCode == RESULT_1 && resultCode == RESULT_OK && data.hasExtra("photos")){
            ArrayList<String> photos = data.getStringArrayListExtra("photos");
            boolean selectType = data.getBooleanExtra("selectType",false);
            if (selectType){
                deleteImageChange(adapter1,mPhotos1,photos);
            }else {
                resultPhotosAndUpload(adapter1,mPhotos1,photos,RESULT_1);
            }
        }else if(requestCode == RESULT_2 && resultCode == RESULT_OK && data.hasExtra("photos")){
            ArrayList<String> photos = data.getStringArrayListExtra("photos");
            boolean selectType = data.getBooleanExtra("selectType",false);
            if (selectType){
                deleteImageChange(adapter2,mPhotos2,photos);
            }else {
                resultPhotosAndUpload(adapter2,mPhotos2,photos,RESULT_2);
            }
        }else if(requestCode == RESULT_3 && resultCode == RESULT_OK && data.hasExtra("photos")){
            ArrayList<String> photos = data.getStringArrayListExtra("photos");
            boolean selectType = data.getBooleanExtra("selectType",false);
            if (selectType){
                deleteImageChange(adapter3,mPhotos3,photos);
            }else {
                resultPhotosAndUpload(adapter3,mPhotos3,photos,RESULT_3);
            }
        }
        // A location result overwrites lat, lng and the address text; a missing coordinate extra
        // yields 1.
        if (requestCode == RESULT_4 && resultCode == RESULT_OK && data != null) {
            lat = data.getDoubleExtra(KEY_LAT,1);
            lng = data.getDoubleExtra(KEY_LNG,1);
            des = data.getStringExtra(KEY_DES);
            tvLocation.setText(des);
        }
    }

    /**
     * The list is refilled in place rather than reassigned, because the adapter and click listener
     * keep this same instance. Example: list [a, b, c] and returned [a, c] leave [a, c] and a
     * refreshed grid.
     */
    private void deleteImageChange(KinderImageAdapter adapter, ArrayList<String> mPhotos, ArrayList<String> photos) {
        mPhotos.clear();
        for (int i = 0; i < photos.size(); i++) {
            mPhotos.add(photos.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends one multipart request per path, all started from the loop without waiting. URLs are
     * therefore appended in the order responses arrive, which can differ from the selection order.
     */
    private void resultPhotosAndUpload(final KinderImageAdapter adapter, final ArrayList<String> mPhotos, final ArrayList<String> photos,int RESULT){
        try {
            for (int i = 0; i < photos.size(); i++) {
                if (i == 0){
                    // One progress bubble covers the whole batch and is shown at the first path.
                    LemonBubble.showRoundProgress(this, "图片上传中...");
                }
                final int finalI = i;
                // Each path is sent as a File in the imageFile form field.
                PostRequest postRequest = OkHttpUtils.post(NewUrls.NEW_POST_UPLOAD_IMAGE)
                        .headers("token", SaveLoginUtils.getToken())
                        .headers("userID",SaveLoginUtils.getUserId())
                        .tag(this)
                        .params("imageFile", new File(photos.get(i)));
                postRequest.execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        LemonBubble.showError(UploadKindergartenActivity.this, "图片上传失败", 2000);
                        // A failed upload is kept as a placeholder image
                        mPhotos.add("https://cdn.example/images/errorImage/errorImage.png");
                        if (finalI == (photos.size() -1)){
                            LemonBubble.showError(UploadKindergartenActivity.this, "图片上传失败", 2000);

                        }
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        // The response is parsed into a StringImageBean and its url is stored.
                        // With paths [p0, p1], each callback adds one entry, so two URLs end up in
                        // the list.
                        StringImageBean stringImageBean = GsonUtil.GsonToBean(s, StringImageBean.class);
                        mPhotos.add(stringImageBean.url);
                        adapter.notifyDataSetChanged();
                        // The success bubble keys on the loop index of the request, so it appears
                        // when the request for the last path answers.
                        if (finalI == (photos.size() -1)){
                            LemonBubble.showRight(UploadKindergartenActivity.this, "图片上传成功", 2000);
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, s, call, response, e);
                    }
                });

            }
        }catch (Exception e){
            // Exceptions raised while starting the requests end in a network-error toast; requests
            // already started still run.
            UIUtils.showToastSafe_color("网络开小差了哦~", R.color.red);
        }
    }


    /**
     * Validates in this order: school id in edit mode, name, phone, address, introduction,
     * enrollment info, cover, banners, works. Each text check trims first and proceeds only when
     * UIUtils.isNull returns true. The first failing check shows its toast and returns the empty
     * string. Example: a filled name with a blank phone returns "" after the phone toast, and
     * later fields are not checked.
     */
    public  String getJsonData(){
        schoolDetailBean schoolDetailBean = new schoolDetailBean();
        String json = "";
        if (nearKinderUploadFlag){
            if (UIUtils.isNull(schoolID)){
                schoolDetailBean.schoolID = schoolID;
            }else {
                UIUtils.showToastSafe_color("此学校信息不存在", R.color.red);
                return json;
            }
        }
        if (UIUtils.isNull(cetName.getText().toString().trim())){
            schoolDetailBean.school.name = cetName.getText().toString().trim();
        }else {
            UIUtils.showToastSafe_color("学校名字不能为空哦~",R.color.red);
            return json;
        }
        if (UIUtils.isNull(cetPhone.getText().toString().trim())){
            schoolDetailBean.school.telephone = cetPhone.getText().toString().trim();
        }else {
            UIUtils.showToastSafe_color("学校联系电话不能为空哦~",R.color.red);
            return json;
        }
        // Only the address text is checked here; lat and lng are copied as they stand.
        if (UIUtils.isNull(tvLocation.getText().toString().trim())){
            schoolDetailBean.location.name = tvLocation.getText().toString().trim();
            schoolDetailBean.location.latitude = lat;
            schoolDetailBean.location.longitude = lng;
        }else {
            UIUtils.showToastSafe_color("请获取学校的地理位置",R.color.red);
            return json;
        }
        if (UIUtils.isNull(cetIntroduce.getText().toString().trim())){
            schoolDetailBean.school.des = cetIntroduce.getText().toString().trim();
        }else {
            UIUtils.showToastSafe_color("学校介绍不能为空哦~",R.color.red);
            return json;
        }
        if (UIUtils.isNull(cetInformation.getText().toString().trim())){
            schoolDetailBean.school.enrollmentInfo = cetInformation.getText().toString().trim();
        }else {
            UIUtils.showToastSafe_color("学校招生信息不能为空哦~",R.color.red);
            return json;
        }
        if (mPhotos1.size() > 0){
            // Only the first entry of the cover list is sent.
            schoolDetailBean.school.cover = mPhotos1.get(0);
        }else {
            UIUtils.showToastSafe_color("请上传学校封面图片哦~",R.color.red);
            return json;
        }
        if (mPhotos2.size() > 0){
            // The banner and works lists go into the bean by reference, not copied.
            schoolDetailBean.school.banners = mPhotos2;
        }else {
            UIUtils.showToastSafe_color("请上传学校风采哦~",R.color.red);
            return json;
        }
        if (mPhotos3.size() > 0){
            schoolDetailBean.school.works = mPhotos3;
        }else {
            UIUtils.showToastSafe_color("请上传优秀作品哦~",R.color.red);
            return json;
        }
        // GsonUtil.GsonString turns the filled bean into the request body.
        return GsonUtil.GsonString(schoolDetailBean);
    }

}
