package com.priverix.realtimetalk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Push payload: message type (1 chat, 2 request, 3 instant message), extra (the sender's id),
 * room url (the sender's name), user id (the sender's thumb code) and room id.
 */
public class FcmData implements Parcelable {
    /**
     * extra, userId and roomId have no getters; they leave only through toEnterRoomData or the
     * parcel.
     */
    private int messageType;
    private String extra;
    private String roomUrl;
    private String userId;
    private String roomId;

    public FcmData() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected FcmData(Parcel in) {
        messageType = in.readInt();
        extra = in.readString();
        roomUrl = in.readString();
        userId = in.readString();
        roomId = in.readString();
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getRoomUrl() {
        return roomUrl;
    }

    public void setRoomUrl(String roomUrl) {
        this.roomUrl = roomUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * The room this payload opens; the sender's id becomes the room title.
     */
    public EnterRoomData toEnterRoomData() {
        // messageType is not carried over and enterTime is not set, so the room's enterTime stays
        // 0.
        EnterRoomData data = new EnterRoomData();
        data.setRoomId(roomId);
        // The sender's id becomes the room title, the slot EnterRoomData keeps for the other
        // person's id.
        data.setRoomTitle(extra);
        data.setRoomUrl(roomUrl);
        data.setUserId(userId);
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // messageType is written first as an int; any change in order here must be made in the
        // constructor too, or every string after it shifts.
        dest.writeInt(messageType);
        dest.writeString(extra);
        dest.writeString(roomUrl);
        dest.writeString(userId);
        dest.writeString(roomId);
    }

    public static final Creator<FcmData> CREATOR = new Creator<FcmData>() {
        @Override
        public FcmData createFromParcel(Parcel in) {
            return new FcmData(in);
        }

        @Override
        public FcmData[] newArray(int size) {
            return new FcmData[size];
        }
    };
}
