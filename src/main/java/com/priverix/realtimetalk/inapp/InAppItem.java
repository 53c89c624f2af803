/*
 * Describes one purchase: product id, order id, date, token, state and payload. isPrimaryProduct
 * and isSecondaryProduct each compare the id with a decoded constant, then pass that result
 * through isValidPurchase. A matching id therefore counts only when the purchase fields also pass.
 * Fields cross components as a Parcelable in one fixed order shared by the constructor and
 * writeToParcel.
 */
package com.priverix.realtimetalk.inapp;

import android.os.Parcel;
import android.os.Parcelable;
import com.priverix.realtimetalk.data.StringDecoder;

public class InAppItem implements Parcelable {
    private int purchaseState;
    private String productId;
    private String orderId;
    private long purchaseDate;
    private String purchaseToken;
    private String payload;

    public InAppItem(){}

    /**
     * Read order is id, date, order id, token, state, payload, the order writeToParcel uses;
     * orderId and payload sit between other fields, so both sides must change together.
     */
    protected InAppItem(Parcel in) {
        productId = in.readString();
        purchaseDate = in.readLong();
        orderId = in.readString();
        purchaseToken = in.readString();
        purchaseState = in.readInt();
        payload = in.readString();
    }

    public static final Creator<InAppItem> CREATOR = new Creator<InAppItem>() {
        @Override
        public InAppItem createFromParcel(Parcel in) {
            return new InAppItem(in);
        }

        @Override
        public InAppItem[] newArray(int size) {
            return new InAppItem[size];
        }
    };

    // A purchase counts only with a date, a token and the purchased state (0)
    private boolean isValidPurchase(boolean isValid){
        // Each check runs only while the previous one held. For example, a false input returns
        // false at once; true with date 0 gives false; a positive date with an empty token gives
        // false; a token with state 1 gives false.
        if(isValid){
            isValid = purchaseDate > 0;
        }
        if(isValid){
            isValid = purchaseToken != null && purchaseToken.length() > 0;
        }
        if(isValid){
            isValid = purchaseState == 0;
        }
        return isValid;
    }

    public String getProductId() {
        return productId;
    }

    public void setPurchaseState(int state){
        purchaseState = state;
    }

    public void setPurchaseDate(long time){
        purchaseDate = time;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isPrimaryProduct(){
        boolean isValid = false;
        // A null productId skips the comparison and leaves false, which isValidPurchase returns
        // unchanged.
        if(productId != null)
            isValid = productId.compareTo(StringDecoder.decode("YWRzX2ZyZWU=")) == 0;
        return isValidPurchase(isValid);
    }

    public boolean isSecondaryProduct(){
        boolean isValid = false;
        if(productId != null)
            isValid = productId.compareTo(StringDecoder.decode("dmlld19waG90bw==")) == 0;
        return isValidPurchase(isValid);
    }

    /**
     * A valid purchase of any id other than the two constants returns false, as does a matching id
     * whose purchase fields fail.
     */
    public boolean isKnownProduct(){
        return isPrimaryProduct() || isSecondaryProduct();
    }

    @Override
    public String toString() {
        // Prints all six fields, the date and state as decimal numbers.
        return String.format(
            "Id: %s, Date: %d, Order Id: %s, pToken: %s, pState: %d, payload: %s",
                productId, purchaseDate, orderId, purchaseToken, purchaseState, payload);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeLong(purchaseDate);
        dest.writeString(orderId);
        dest.writeString(purchaseToken);
        dest.writeInt(purchaseState);
        dest.writeString(payload);
    }
}
