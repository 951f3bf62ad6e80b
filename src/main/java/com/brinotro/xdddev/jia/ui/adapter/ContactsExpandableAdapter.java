/*
 * Feeds an expandable contacts list in which each group header is linked by its id to a list of
 * contact rows. The ordered groups live in mGroups and their children in mGroupMap. A group must
 * be registered through setGroups or addGroup before setChildren can fill it. Each newly
 * registered group starts with one placeholder row, marked as a dummy by its null id. getChildView
 * draws that placeholder as a progress indicator or as empty-state text, depending on
 * ContactsFragment.isLoadingContacts, and draws real rows as an icon plus a name. Group and child
 * views reuse their inflated layouts through holder objects kept in the view tags.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.fragment.ContactsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsExpandableAdapter extends BaseExpandableListAdapter {

    public static final String GROUP_ID_FRIENDS = "group.friends";

    /**
     * Model for a group header. type takes one of the TYPE_ constants, and id is the key into the
     * adapter's child map.
     */
    public static class ContactGroup {
        public static final int TYPE_NONE = 0;
        public static final int TYPE_CLASS = 2;
        public static final int TYPE_FRIENDS = 3;

        public int type = TYPE_NONE;
        public String id;
        public CharSequence label;
        public ContactGroup(String id, CharSequence label, int type) {
            this.id = id;
            this.label = label;
            this.type = type;
        }
        /**
         * As written this returns true, so the adapter counts and shows children for every group
         * unless a subclass overrides it.
         */
        public boolean isExpandable() {
            return true;
        }
    }

    /**
     * Model for a contact row. groupId names the owning group, and icon is passed to ImageLoader
     * as the image source.
     */
    public static class ContactItem {
        public String id;
        public String groupId;
        public CharSequence label;
        public String icon;
        public ContactItem(String id, String groupId, CharSequence label,
                String icon) {
            this.id = id;
            this.groupId = groupId;
            this.label = label;
            this.icon = icon;
        }
        public ContactItem() {}
        /**
         * A null id marks the placeholder row that stands in for a group whose contacts are not
         * loaded or are empty.
         */
        public boolean isDummyItem() {
            return id == null;
        }
    }

    private BaseActivity ctxActivity;
    private LayoutInflater layoutInflater;

    /**
     * Group order here defines the group positions, while mGroupMap holds the children, so the two
     * must be updated together.
     */
    private List<ContactGroup> mGroups = new ArrayList<ContactGroup>();
    // Map key: group id, value: List<ContactItems>.
    private HashMap<String, List<ContactItem>> mGroupMap = new HashMap<String, List<ContactItem>>();

    /* 用于获取联系人列表时为list添加默认的空item */
    private static final ContactItem PLACEHOLDER_ITEM = new ContactItem(null, null, null, null);

    /**
     * One-element template copied into each new group's child list, so a group shows one
     * placeholder row until setChildren replaces it. Each group gets its own ArrayList copy, so
     * clearing one group's children leaves the template intact, but all copies hold the same
     * PLACEHOLDER_ITEM instance.
     */
    private static final List<ContactItem> dummyList = new ArrayList<ContactItem>();
    static {
        dummyList.add(PLACEHOLDER_ITEM);
    }

    public ContactsExpandableAdapter(BaseActivity context) {
        this.ctxActivity = context;
        layoutInflater = LayoutInflater.from(ctxActivity);
    }

    /**
     * Replaces all groups and resets every group's children to the placeholder. If the input
     * repeats an id, that group appears twice in mGroups, but the map keeps one child list for
     * that id, so both positions show the same rows.
     */
    public void setGroups(List<ContactGroup> groups) {
        mGroups.clear();
        mGroupMap.clear();
        for (ContactGroup g : groups) {
            mGroups.add(g);
            mGroupMap.put(g.id, new ArrayList<ContactItem>(dummyList));
        }
    }

    /**
     * A group whose id is already present is ignored, so calling this again keeps that group's
     * existing children.
     */
    public void addGroup(ContactGroup group) {
        if (!mGroupMap.containsKey(group.id)) {
            mGroups.add(group);
            mGroupMap.put(group.id, new ArrayList<ContactItem>(dummyList));
        }
    }

    /**
     * 该方法必须在调用setGroups方法后调用
     * 
     * @param groupId
     * @param items
     */
    public void setChildren(String groupId, List<ContactItem> items) {
        // The lookup runs before the membership check. A missing id gives null here, but the check
        // below throws before that value is used.
        List<ContactItem> children = mGroupMap.get(groupId);
        if (!mGroupMap.containsKey(groupId))
            throw new IllegalArgumentException("Please add a group with the id "
                    + groupId + " first!");
        assert children != null;
        // Clearing and then adding keeps the same list object that getChildrenCount and getChild
        // read. Passing an empty list leaves zero children and no placeholder row, and passing
        // null makes addAll throw.
        children.clear();
        children.addAll(items);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    /**
     * Counts the placeholder as a child, so a freshly registered group reports 1.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        ContactGroup group = getGroup(groupPosition);
        if (group != null && group.isExpandable()) {
            List<ContactItem> children = mGroupMap.get(group.id);
            count = children == null ? 0 : children.size();
        }
        return count;
    }
    
  /**
   * Like getChildrenCount, but treats a lone placeholder as empty. A group holding only
   * PLACEHOLDER_ITEM gives 0, a group with one real contact gives 1, and longer lists return their
   * size unchanged.
   */
  public int getRealChildrenCount(int groupPosition) {
        int count = 0;
        ContactGroup group = getGroup(groupPosition);
        if (group != null && group.isExpandable()) {
            List<ContactItem> children = mGroupMap.get(group.id);
            count = children == null ? 0 : children.size();
            if(count == 1){
                ContactItem item = children.get(0);            
                    count = item.isDummyItem()?0:1;
            }
        }
        return count;
    }

    @Override
    public ContactGroup getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public ContactItem getChild(int groupPosition, int childPosition) {
        ContactItem item = null;
        ContactGroup group = getGroup(groupPosition);
        if (group != null && group.isExpandable()) {
            List<ContactItem> children = mGroupMap.get(group.id);
            item = children == null ? null : children.get(childPosition);
        }
        return item;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (groupPosition * 100 + childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Caches the header layout's child views in the row's tag, so recycled headers skip
     * findViewById.
     */
    private class GroupHolder {
        ImageView groupIndicator;
        TextView groupLabel;
        TextView unExpandableLabel;
        ViewGroup groupContainer;
        View dividerTop;
        View dividerBottom;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        GroupHolder mHolder = null;
        // A recycled view whose tag is not a GroupHolder is discarded, and a fresh header is
        // inflated in its place.
        if (convertView != null) {
            Object tag = convertView.getTag();
            if (tag instanceof GroupHolder) {
                mHolder = (GroupHolder) tag;
            } else {
                convertView = null;
            }
        }
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.contacts_header_item,
                    parent, false);

            mHolder = new GroupHolder();
            mHolder.unExpandableLabel = (TextView) convertView
                    .findViewById(R.id.contact_header_unexpandable_label);
            mHolder.groupContainer = (ViewGroup) convertView
                    .findViewById(R.id.contact_header_expandable);
            mHolder.groupLabel = (TextView) convertView
                    .findViewById(R.id.contact_header_expandable_label);
            mHolder.groupIndicator = (ImageView) convertView
                    .findViewById(R.id.contact_header_expandable_indicator);
            mHolder.dividerTop = convertView
                    .findViewById(R.id.contact_header_divider_top);
            mHolder.dividerBottom = convertView
                    .findViewById(R.id.contact_header_divider_bottom);
            convertView.setTag(mHolder);
        }
        final ContactGroup group;

        group = getGroup(groupPosition);

        if (group.isExpandable()) {
            boolean showTopDivider = false;
            // The top divider appears only when the header above is also expandable, so the first
            // header never gets one.
            if (groupPosition > 0) {
                ContactGroup prevGroup = getGroup(groupPosition - 1);
                showTopDivider = (prevGroup != null && prevGroup.isExpandable());
            }
            mHolder.dividerTop.setVisibility(showTopDivider ? View.VISIBLE
                    : View.GONE);
            // The bottom divider shows only while the group is open, separating the header from
            // its rows.
            mHolder.dividerBottom.setVisibility(isExpanded ? View.VISIBLE
                    : View.GONE);

            mHolder.unExpandableLabel.setVisibility(View.GONE);
            mHolder.groupContainer.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(mHolder.groupLabel, group.label);
            // The arrow is reset first, so a recycled header that showed the rotated arrow goes
            // back to the plain image when collapsed.
            mHolder.groupIndicator
                    .setImageResource(R.drawable.common_arrow_light);
            if (isExpanded) {
                // Each bind of an expanded header builds a new copy of the arrow bitmap turned 90
                // degrees. The cast requires the drawable resource to be a BitmapDrawable.
                Drawable drawable = ctxActivity.getResources().getDrawable(
                        R.drawable.common_arrow_light);
                Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap nbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                        bm.getHeight(), matrix, true);
                mHolder.groupIndicator.setImageBitmap(nbm);
            }
        } else {
            // Reached only when a group's isExpandable returns false. Both dividers hide, and the
            // plain label replaces the arrow container.
            mHolder.dividerTop.setVisibility(View.GONE);
            mHolder.dividerBottom.setVisibility(View.GONE);

            mHolder.unExpandableLabel.setVisibility(View.VISIBLE);
            mHolder.groupContainer.setVisibility(View.GONE);
            mHolder.unExpandableLabel.setText(group.label);
        }
        return convertView;
    }

    /**
     * Holder for a child row. progressBar and mEmptyText serve the placeholder state, and
     * contactContainer serves a real contact.
     */
    private class ChildHolder {
        ImageView contactIcon;
        ViewGroup contactContainer;
        TextView contactName;
        View progressBar;
        View mEmptyText;
        View dividerBottom;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder mHolder = null;
        if (convertView != null) {
            Object tag = convertView.getTag();
            if (tag instanceof ChildHolder) {
                mHolder = (ChildHolder) tag;
            } else {
                convertView = null;
            }
        }
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.contacts_item, parent,
                    false);
            mHolder = new ChildHolder();
            mHolder.contactContainer = (ViewGroup) convertView
                    .findViewById(R.id.contact_item_container);
            mHolder.contactName = (TextView) convertView
                    .findViewById(R.id.contact_item_name);
            mHolder.contactIcon = (ImageView) convertView
                    .findViewById(R.id.contact_item_icon);
            mHolder.progressBar = convertView
                    .findViewById(R.id.contact_item_progressbar);
            mHolder.mEmptyText = convertView
                    .findViewById(R.id.contact_item_empty_text);
            mHolder.dividerBottom = convertView
                    .findViewById(R.id.contact_divider_bottom);
            convertView.setTag(mHolder);
        }
        ContactItem item = getChild(groupPosition, childPosition);

        // The last row in a group drops its divider.
        mHolder.dividerBottom.setVisibility(isLastChild ? View.GONE : View.VISIBLE);

        // Each branch sets the visibility of all three areas, so a recycled row does not keep the
        // state of its previous item.
        if (!item.isDummyItem()) {
            mHolder.progressBar.setVisibility(View.GONE);
            mHolder.mEmptyText.setVisibility(View.GONE);
            mHolder.contactContainer.setVisibility(View.VISIBLE);

            ImageLoader.load(DownloadedImageManager.getInstance(), item.icon,
                    ImageProtocol.Shrink.THUMBNAIL, mHolder.contactIcon, ctxActivity,
                    R.drawable.user_icon_default);
            EmotionManager.dealContent(mHolder.contactName, item.label);
        } else {
            // The placeholder reads the fragment's static loading flag. While loading it shows the
            // progress bar, and once loading ends the same row shows the empty text after the next
            // bind.
            if (ContactsFragment.isLoadingContacts) {
                mHolder.progressBar.setVisibility(View.VISIBLE);
                mHolder.mEmptyText.setVisibility(View.GONE);
            } else {
                mHolder.progressBar.setVisibility(View.GONE);
                mHolder.mEmptyText.setVisibility(View.VISIBLE);
            }
            mHolder.contactContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
