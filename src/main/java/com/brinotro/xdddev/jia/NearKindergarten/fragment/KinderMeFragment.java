/*
 * Builds the "me" page, whose three-entry grid depends on the saved user type. "mom" gets
 * favourites, browsing history and switch account, while "master" gets upload kindergarten, upload
 * records and switch account. Any other type is sent to the login screen and the host activity is
 * finished. onCreateView reads the arguments and finds the views, then initView chooses the grid
 * adapter before initListener maps grid positions to activities. The click handler reads the
 * userType stored by initView, so initView has to run first.
 */
package com.brinotro.xdddev.jia.NearKindergarten.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.NearKindergarten.activity.NearKinderCommentActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.NearKinderLoginActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.UploadKindergartenActivity;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.newadd.adapter.MyGridAdapter;
import com.brinotro.xdddev.jia.newadd.view.MyGridView;
import com.brinotro.xdddev.jia.util.SpUtils;
import com.brinotro.xdddev.jia.views.CircularImage;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link KinderMeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class KinderMeFragment extends Fragment {

    private String agrs1;
    private TitleActionBar mTitleActionBar;
    private MyGridView gridview;
    private CircularImage clvHeaderImage;
    /**
     * These labels pair index by index with parent_imgs, and grid positions 0 to 2 follow this
     * order in initListener's switch.
     */
    public String[] img_parent = {"收藏", "浏览记录", "切换账号"
    };
    public int[] parent_imgs = {
            R.drawable.kindergarten_me_collection, R.drawable.kindergarten_me_browse,
            R.drawable.kindergarten_me_change};
    /**
     * These labels pair index by index with teacher_imgs. Position 0 uploads a kindergarten,
     * position 1 opens the "upload" list and position 2 switches account.
     */
    public String[] img_teacher = {"上传幼儿园", "上传记录", "切换账号"
    };
    public int[] teacher_imgs = {
            R.drawable.kindergarten_me_upload, R.drawable.kindergarten_me_record,
            R.drawable.kindergarten_me_change};
    private String userType;
    private Context context;

    public KinderMeFragment() {
    }

    /**
     * When the system recreates a fragment it calls the no-argument constructor, so context is set
     * only on instances built through this one.
     */
    public KinderMeFragment(Context context) {
        this.context = context;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment KinderMeFragment.
     */
    public static KinderMeFragment newInstance(String param1, Context context) {
        // Stores param1 under the key "agrs1", which onCreateView reads back.
        KinderMeFragment fragment = new KinderMeFragment(context);
        Bundle args = new Bundle();
        args.putString("agrs1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kinder_me, container, false);
        // Requires arguments to have been set, as newInstance does. Without them, getArguments
        // returns null and this line throws.
        agrs1 = getArguments().getString("agrs1");
        gridview = (MyGridView) view.findViewById(R.id.nearKinder_gridview);

        clvHeaderImage = (CircularImage) view.findViewById(R.id.clv_header_image);
        initView();
        initListener();
        return view;
    }

    private void initView() {
        Profile profile = ProfileDao.getCurrent();
        // Loads the current profile's icon into the circular header through the application
        // context.
        Glide.with(XddApp.context).load(profile.icon).diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().fitCenter().into(clvHeaderImage);

        // Compared with equals below, so the stored "userType" value must be non-null.
        userType = SpUtils.getString("userType");
        if (userType.equals("mom")) {
            gridview.setAdapter(new MyGridAdapter(XddApp.context, img_parent, parent_imgs));
        } else if (userType.equals("master")) {
            gridview.setAdapter(new MyGridAdapter(XddApp.context, img_teacher, teacher_imgs));
        } else {
            // With an unrecognised type, no adapter is set, and the user is sent to login while
            // the host activity finishes.
            startSwitchAccountActivity();
        }
    }

    private void initListener() {
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    // Position 0 opens the "collection" list for "mom" and the upload screen for
                    // "master". Other types do nothing.
                    case 0://收藏 upload
                        if (userType.equals("mom")) {
                            startNearKinderActivity("collection");
                        } else if (userType.equals("master")) {
                            startUploadkindergarten();
                        }
                        break;
                    // Position 1 opens the same comment activity for both roles, with type
                    // "browsing" for "mom" and "upload" for "master".
                    case 1://浏览
                        if (userType.equals("mom")) {
                            startNearKinderActivity("browsing");
                        } else if (userType.equals("master")) {
                            startNearKinderActivity("upload");
                        }
                        break;
                    case 2:
                        // Position 2 switches account for every user type.
                        startSwitchAccountActivity();
                        break;
                }
            }

        });
    }

    /**
     * Finishes the host activity after starting login, so pressing Back does not return to this
     * page.
     */
    private void startSwitchAccountActivity() {
        Intent intent = new Intent(getActivity(), NearKinderLoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    private void startUploadkindergarten() {
        Intent intent = new Intent(getActivity(), UploadKindergartenActivity.class);
        startActivity(intent);

    }

    /**
     * Passes the list kind under the extra key "type" to NearKinderCommentActivity.
     */
    private void startNearKinderActivity(String type) {
        Intent intent = new Intent(getActivity(), NearKinderCommentActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);

    }

}
