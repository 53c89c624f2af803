package com.priverix.realtimetalk.inapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs a product id with a payload string; InAppInfo.matchesPayload uses only the product id,
 * checking it against its stored items. The pair crosses components as a Parcelable holding both
 * strings.
 */
public class PayloadItem implements Parcelable {
    private String productId;
    private String payload;

    public PayloadItem() {
    }

    /**
     * Reads productId then payload, the same order writeToParcel writes, so the two must change
     * together.
     */
    protected PayloadItem(Parcel in) {
        productId = in.readString();
        payload = in.readString();
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Either string may be null; the matching readString in the constructor restores it.
        dest.writeString(productId);
        dest.writeString(payload);
    }

    public static final Creator<PayloadItem> CREATOR = new Creator<PayloadItem>() {
        @Override
        public PayloadItem createFromParcel(Parcel in) {
            return new PayloadItem(in);
        }

        @Override
        public PayloadItem[] newArray(int size) {
            return new PayloadItem[size];
        }
    };
}
