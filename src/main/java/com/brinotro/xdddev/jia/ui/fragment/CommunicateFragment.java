/*
 * Hosts three child pages (chat, forum and contacts) in a pager whose tab indicator is hidden, and
 * moves between them with a title popup and a back button. When the current profile has no bound
 * school, a different container is shown instead. initPopup builds a fresh popup whose icons show
 * forum unread counts and pending connection requests. Choosing popup entry p moves the pager to
 * page p+1 and swaps the popup button for a back button, which returns to page 0. The pager
 * adapter records each fragment it creates by position until that page is destroyed.
 */
package com.brinotro.xdddev.jia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.dao.ForumExtraDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.newadd.view.ActionItem;
import com.brinotro.xdddev.jia.newadd.view.NoScrollViewPager;
import com.brinotro.xdddev.jia.newadd.view.TitlePopup;
import com.brinotro.xdddev.jia.ui.BaseFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.Map;

public class CommunicateFragment extends BaseFragment {

    private NoScrollViewPager mPager;
    private TabPageIndicator mPagerIndicator;

    private CommunicateFragmentsPagerAdapter mPagerAdapter;

    private static final int TAB_INDEX_CHAT = 0;
    private static final int TAB_INDEX_FORUM = 1;
    private static final int TAB_INDEX_CONTACT = 2;
    private static final int TAB_COUNT = 3;

    private ImageButton ibPopup, ibBack;
    private TextView tvCommName;
    private TextView tvPopupLabel, tvBackLabel;

    private TitlePopup titlePopup;

    private ActionItem action1, action2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.communicate_fragment, container, false);

        // The profile is used without a null check; hasBindedSchool alone decides which of the two
        // containers is visible.
        Profile p = ProfileDao.getCurrent();

        RelativeLayout rl_bind_null = (RelativeLayout) rootView.findViewById(R.id.rl_bind_null);
        LinearLayout ll_no_bind = (LinearLayout) rootView.findViewById(R.id.ll_no_bind);
        if (!p.hasBindedSchool) {
            rl_bind_null.setVisibility(View.VISIBLE);
            ll_no_bind.setVisibility(View.GONE);
        } else {
            ll_no_bind.setVisibility(View.VISIBLE);
            rl_bind_null.setVisibility(View.GONE);
        }
        ibPopup = (ImageButton) rootView.findViewById(R.id.ib_popup);
        ibBack = (ImageButton) rootView.findViewById(R.id.ib_back);
        tvCommName = (TextView) rootView.findViewById(R.id.tv_comm_name);
        tvPopupLabel = (TextView) rootView.findViewById(R.id.tv_popup_label);
        tvBackLabel = (TextView) rootView.findViewById(R.id.tv_back_label);
        ibPopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                titlePopup.show(v);
                // The listener is set on every click because initPopup replaces titlePopup after
                // each navigation, and a new popup has no listener.
                titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
                    @Override
                    public void onItemClick(ActionItem item, int position) {
                        Log.e("item", position + "");
                        // Popup entries are 0 for the forum and 1 for contacts, so adding 1 gives
                        // the page index: entry 0 → TAB_INDEX_FORUM (1), entry 1 →
                        // TAB_INDEX_CONTACT (2). The chat page has no entry.
                        switch (position + 1) {
                            case TAB_INDEX_FORUM:
                                mPager.setCurrentItem(position + 1);
                                tvCommName.setText("话题讨论");
                                setBack();
                                // Rebuilding the popup refreshes its unread icons for the next
                                // time it is opened.
                                initPopup();

                                break;
                            case TAB_INDEX_CONTACT:
                                tvCommName.setText("联系人");
                                mPager.setCurrentItem(position + 1);
                                setBack();
                                initPopup();

                                break;

                            default:
                                break;
                        }

                    }

                });
            }
        });

        mPager = (NoScrollViewPager) rootView.findViewById(R.id.commu_pager);
        mPagerIndicator = (TabPageIndicator) rootView.findViewById(R.id.commu_tab_indicator);
        // With the indicator invisible, pages change only through the popup and the back button.
        mPagerIndicator.setVisibility(View.INVISIBLE);
        mPagerAdapter = new CommunicateFragmentsPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPagerIndicator.setViewPager(mPager);
        // This must run before the first popup click, because the click handler calls
        // titlePopup.show.
        initPopup();
        return rootView;
    }

    private void setBack() {
        ibPopup.setVisibility(View.GONE);
        tvPopupLabel.setVisibility(View.GONE);
        ibBack.setVisibility(View.VISIBLE);
        tvBackLabel.setVisibility(View.VISIBLE);
        // Back restores page 0, its title and the popup button, but does not rebuild the popup
        // icons.
        ibBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(0);
                tvCommName.setText("交流");
                ibPopup.setVisibility(View.VISIBLE);
                tvPopupLabel.setVisibility(View.VISIBLE);
                ibBack.setVisibility(View.GONE);
                tvBackLabel.setVisibility(View.GONE);


            }
        });
    }

    private void initPopup() {
        // The main button shows its marked icon when there are forum unread items or at least one
        // inactive pending request.
        if (ForumExtraDao.getUnread() <= 0 && ConnectionDao.getInactivePendingRequests(AccountDao.getCurrentUserId()).size() <= 0) {
            ibPopup.setImageResource(R.drawable.ic_chat_add);
        } else {
            ibPopup.setImageResource(R.drawable.ic_chat_add_has);
        }
        // The order of addAction calls fixes the positions that onItemClick relies on: 0 for the
        // forum, 1 for contacts.
        titlePopup = new TitlePopup(getContext(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (ForumExtraDao.getUnread() > 0) {
            action1 = new ActionItem(getContext(), "话题讨论", R.drawable.ic_chat_discuss_has);
            titlePopup.addAction(action1);
        } else {
            action1 = new ActionItem(getContext(), "话题讨论", R.drawable.ic_chat_discuss);
            titlePopup.addAction(action1);
        }
        if (ConnectionDao.getInactivePendingRequests(AccountDao.getCurrentUserId()).size() > 0) {
            action2 = new ActionItem(getContext(), "联系人", R.drawable.ic_chat_contacts_has);
            titlePopup.addAction(action2);
        } else {
            action2 = new ActionItem(getContext(), "联系人", R.drawable.ic_chat_contacts);
            titlePopup.addAction(action2);
        }
    }

    private class CommunicateFragmentsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled in getItem and emptied in destroyItem, so getFragment returns null for any
         * position without a live fragment.
         */
        private Map<Integer, BaseFragment> mFragments
                = new HashMap<Integer, BaseFragment>();

        public CommunicateFragmentsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public BaseFragment getFragment(int pos) {
            return mFragments.get(pos);
        }

        @Override
        public BaseFragment getItem(int pos) {
            BaseFragment bf = null;
            switch (pos) {
                case TAB_INDEX_CHAT:
                    bf = ChatFragment.newInstance();
                    break;
                case TAB_INDEX_FORUM:
                    bf = ForumFragment.newInstance();
                    break;
                // The default branch creates the contacts page for TAB_INDEX_CONTACT and for any
                // other position.
                default:
                    bf = ContactsFragment.newInstance();
                    break;
            }
            mFragments.put(pos, bf);
            return bf;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps the map from holding a fragment whose page has been
            // destroyed.
            mFragments.remove(position);
        }

        @Override
        public int getCount() {
            // Three pages, matching the chat, forum and contacts cases in getItem.
            return TAB_COUNT;
        }

    }

}
