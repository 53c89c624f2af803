/*
 * Holds up to two purchase records, one slot for each of two fixed product ids, and answers
 * whether a product id, an InAppItem or a PayloadItem matches either slot. sortItem fills the
 * slots by comparing an item's id with two decoded constant ids. The state crosses Android
 * components as a Parcelable, written and read in one order: primary item, secondary item, then
 * the restored flag.
 */
package com.priverix.realtimetalk.inapp;

import android.os.Parcel;
import android.os.Parcelable;
import com.priverix.realtimetalk.data.StringDecoder;

public class InAppInfo implements Parcelable {

    private InAppItem primaryItem;
    private InAppItem secondaryItem;
    private boolean restored = false;

    public InAppInfo() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so changing one side without the
     * other misreads the parcel.
     */
    protected InAppInfo(Parcel in) {
        primaryItem = in.readParcelable(InAppItem.class.getClassLoader());
        secondaryItem = in.readParcelable(InAppItem.class.getClassLoader());
        restored = in.readByte() != 0;
    }

    public InAppItem getPrimaryItem() {
        return primaryItem;
    }

    public void setPrimaryItem(InAppItem primaryItem) {
        this.primaryItem = primaryItem;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public boolean matchesPayload(PayloadItem item){
        return hasItemWithId(item.getProductId());
    }

    /**
     * A null slot is skipped, but a null productId throws from compareTo when a slot is filled, as
     * does a slot item whose own id is null.
     */
    public boolean hasItemWithId(String productId){
        return
                (secondaryItem != null && secondaryItem.getProductId().compareTo(productId) == 0) ||
                (primaryItem  != null && primaryItem.getProductId().compareTo(productId) == 0);
    }

    public InAppItem getSecondaryItem() {
        return secondaryItem;
    }

    public void setSecondaryItem(InAppItem secondaryItem) {
        this.secondaryItem = secondaryItem;
    }

    /**
     * A null item is ignored, and an id matching neither decoded constant leaves both slots
     * unchanged. A match replaces whatever the slot held before.
     */
    public void sortItem(InAppItem item){

        if(item == null)
            return;

        if(item.getProductId().compareTo(StringDecoder.decode("YWRzX2ZyZWU=")) == 0){
            setPrimaryItem(item);
        }

        if(item.getProductId().compareTo(StringDecoder.decode("dmlld19waG90bw==")) == 0){
            setSecondaryItem(item);
        }
    }

    public boolean matchesItem(InAppItem item) {
        return hasItemWithId(item.getProductId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(primaryItem, flags);
        dest.writeParcelable(secondaryItem, flags);
        // The flag is stored as byte 1 or 0, and the constructor reads back any non-zero byte as
        // true.
        dest.writeByte((byte) (restored ? 1 : 0));
    }

    public static final Creator<InAppInfo> CREATOR = new Creator<InAppInfo>() {
        @Override
        public InAppInfo createFromParcel(Parcel in) {
            return new InAppInfo(in);
        }

        @Override
        public InAppInfo[] newArray(int size) {
            return new InAppInfo[size];
        }
    };
}
