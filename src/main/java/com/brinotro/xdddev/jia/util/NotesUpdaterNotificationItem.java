/*
 * Carries one note's change across a Parcel. writeToParcel writes the change kind as its enum
 * ordinal (-1 for null), then combinId, then oldCombinId as strings. The private Parcel
 * constructor, called through CREATOR, reads them back in that same order.
 * NotesUpdaterNotification.addItem turns each item's kind into one of its flag bits.
 */
package com.brinotro.xdddev.jia.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One note touched by an update: its combinId and what happened to it. A replaced item is a
 * draft taken over by its server note; oldCombinId is then the draft's combinId.
 */
public class NotesUpdaterNotificationItem implements Parcelable {

    /**
     * Parcels store the ordinal, so reordering or inserting constants changes how a parcel written
     * with the old order is read back.
     */
    public enum NOTE_UPDATE_TYPE {
        NOTE_UPDATE_TYPE_ADDED,
        NOTE_UPDATE_TYPE_UPDATED,
        NOTE_UPDATE_TYPE_DELETED,
        NOTE_UPDATE_TYPE_REPLACED
    }

    public NOTE_UPDATE_TYPE type;
    public String combinId;
    public String oldCombinId;

    public NotesUpdaterNotificationItem(NOTE_UPDATE_TYPE type, String combinId, String oldCombinId) {
        this.type = type;
        this.combinId = combinId;
        this.oldCombinId = oldCombinId;
    }

    private NotesUpdaterNotificationItem(Parcel in) {
        int t = in.readInt();
        // -1 stands for a null type, matching what writeToParcel writes.
        type = t >= 0 ? NOTE_UPDATE_TYPE.values()[t] : null;
        combinId = in.readString();
        oldCombinId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor: type,
        // combinId, oldCombinId.
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeString(combinId);
        dest.writeString(oldCombinId);
    }

    public static final Parcelable.Creator<NotesUpdaterNotificationItem> CREATOR =
            new Parcelable.Creator<NotesUpdaterNotificationItem>() {
                @Override
                public NotesUpdaterNotificationItem createFromParcel(Parcel in) {
                    return new NotesUpdaterNotificationItem(in);
                }

                @Override
                public NotesUpdaterNotificationItem[] newArray(int size) {
                    return new NotesUpdaterNotificationItem[size];
                }
            };
}
