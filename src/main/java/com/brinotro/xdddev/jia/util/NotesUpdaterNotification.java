package com.brinotro.xdddev.jia.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a NotesUpdater broadcast tells the timelines (extra "notification" of the
 * "com.brinotro.xdddev.jia.notesupdater" broadcast). token is the updater that asked for it (0
 * for changes made elsewhere, which every timeline applies); code is 0 on success or the error
 * code; clear asks the asking timeline to drop its rows before adding the items.
 */
public class NotesUpdaterNotification implements Parcelable {

    public enum UPDATE_TYPE {
        /** The newest notes were fetched (a refresh). */
        UPDATE_TYPE_LATEST,
        /** Older notes were fetched below the last one listed. */
        UPDATE_TYPE_MORE,
        /** The notes missing below a fracture item were fetched. */
        UPDATE_TYPE_FRACTURE,
        /** Notes changed, were deleted or replaced outside a fetch. */
        UPDATE_TYPE_UPDATED,
        UPDATE_TYPE_DELETED,
        /** A sleep or wake-up note was added; only its first item counts. */
        UPDATE_TYPE_SLEEP_NOTE_ADDED
    }

    /**
     * Bits of updateFlags: which kinds of items the notification carries.
     */
    public static final int FLAG_ADDED = 1;
    public static final int FLAG_UPDATED = 2;
    public static final int FLAG_DELETED = 4;
    public static final int FLAG_REPLACED = 8;

    public int token;
    public int code;
    public boolean clear;
    public UPDATE_TYPE updateType;
    public int updateFlags;
    public List<NotesUpdaterNotificationItem> items = new ArrayList<NotesUpdaterNotificationItem>();

    public NotesUpdaterNotification(UPDATE_TYPE updateType, int token) {
        this.updateType = updateType;
        this.token = token;
    }

    public void addItem(NotesUpdaterNotificationItem item) {
        items.add(item);
        switch (item.type) {
            case NOTE_UPDATE_TYPE_ADDED:
                updateFlags |= FLAG_ADDED;
                break;
            case NOTE_UPDATE_TYPE_UPDATED:
                updateFlags |= FLAG_UPDATED;
                break;
            case NOTE_UPDATE_TYPE_DELETED:
                updateFlags |= FLAG_DELETED;
                break;
            case NOTE_UPDATE_TYPE_REPLACED:
                updateFlags |= FLAG_REPLACED;
                break;
            default:
                break;
        }
    }

    private NotesUpdaterNotification(Parcel in) {
        token = in.readInt();
        code = in.readInt();
        clear = in.readInt() != 0;
        int t = in.readInt();
        updateType = t >= 0 ? UPDATE_TYPE.values()[t] : null;
        updateFlags = in.readInt();
        items = new ArrayList<NotesUpdaterNotificationItem>();
        in.readTypedList(items, NotesUpdaterNotificationItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(token);
        dest.writeInt(code);
        dest.writeInt(clear ? 1 : 0);
        dest.writeInt(updateType != null ? updateType.ordinal() : -1);
        dest.writeInt(updateFlags);
        dest.writeTypedList(items);
    }

    public static final Parcelable.Creator<NotesUpdaterNotification> CREATOR =
            new Parcelable.Creator<NotesUpdaterNotification>() {
                @Override
                public NotesUpdaterNotification createFromParcel(Parcel in) {
                    return new NotesUpdaterNotification(in);
                }

                @Override
                public NotesUpdaterNotification[] newArray(int size) {
                    return new NotesUpdaterNotification[size];
                }
            };
}
