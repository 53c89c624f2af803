/*
 * Passes the room the chat screen opens between components as a Parcelable, and records the last
 * room with its newest message time in shared preferences. Parcel reads are positional, so the
 * Parcel constructor and writeToParcel must list the same five fields in the same order: four
 * strings, then a long. CREATOR is the hook the platform uses to rebuild the object through that
 * constructor. saveRoom and clearSavedRoom write and remove the same pair of keys together.
 */
package com.priverix.realtimetalk.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Room the chat screen enters: roomId for the API, roomTitle the other person's id, roomUrl
 * their display name, userId the thumb code of their photo, enterTime the newest message time.
 */
public class EnterRoomData implements Parcelable {
    /**
     * These keys are instance fields but fixed literals, so every instance reads and writes the
     * same two preference entries.
     */
    private final String savedRoomKey = "Saved.Room.Id";
    private final String savedSinceKey = "Saved.Room.SinceId";

    private String roomId;
    private String roomTitle;
    private String roomUrl;
    private String userId;
    /**
     * Stays 0 unless set. saveRoom does not use it and takes the time to store as its own argument
     * instead.
     */
    private long enterTime;

    public EnterRoomData() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected EnterRoomData(Parcel in) {
        roomId = in.readString();
        roomTitle = in.readString();
        roomUrl = in.readString();
        userId = in.readString();
        enterTime = in.readLong();
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    public void setRoomTitle(String roomTitle) {
        this.roomTitle = roomTitle;
    }

    public String getRoomUrl() {
        return roomUrl;
    }

    public void setRoomUrl(String roomUrl) {
        this.roomUrl = roomUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Treats both null and the empty string as having no user id.
     */
    public boolean hasUserId() {
        return userId != null && userId.length() > 0;
    }

    public long getEnterTime() {
        return enterTime;
    }

    public void setEnterTime(long enterTime) {
        this.enterTime = enterTime;
    }

    /**
     * Stores this room and the newest message time shown in it.
     */
    public void saveRoom(Context context, long sinceId) {
        // If roomId is null, putString with null removes the entry instead of storing a value.
        // commit writes synchronously, so a read right after sees both values.
        PrefsHelper.getPrefs(context).edit()
                .putString(savedRoomKey, roomId)
                .putLong(savedSinceKey, sinceId)
                .commit();
    }

    public void clearSavedRoom(Context context) {
        // Both entries are removed in one edit, so the room id and its time go together.
        PrefsHelper.getPrefs(context).edit()
                .remove(savedRoomKey)
                .remove(savedSinceKey)
                .commit();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor position by position; a new field has to be added at
        // the same place in both.
        dest.writeString(roomId);
        dest.writeString(roomTitle);
        dest.writeString(roomUrl);
        dest.writeString(userId);
        dest.writeLong(enterTime);
    }

    public static final Creator<EnterRoomData> CREATOR = new Creator<EnterRoomData>() {
        @Override
        public EnterRoomData createFromParcel(Parcel in) {
            return new EnterRoomData(in);
        }

        @Override
        public EnterRoomData[] newArray(int size) {
            return new EnterRoomData[size];
        }
    };
}
