/*
 * Plain holder for one row of the room list: setters fill it, getters feed the list, and the
 * active flag changes only through activate and deactivate.
 */
package com.priverix.realtimetalk.data;

/**
 * One row of the chat room list. Level: 0 loading, 1 own message, 2 other's message, 3 notice,
 * 4 left the room. Active rows show their date.
 */
public class RoomState {
    private int level;
    private long timestamp;
    private String name;
    private String message;
    private long updateTime;
    private int count;
    /**
     * Starts false. Both constructors leave timestamp, updateTime and count at 0 and name and
     * message null.
     */
    private boolean active;

    public RoomState() {
    }

    /**
     * For rows that need only a level, such as the loading row at level 0.
     */
    public RoomState(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }
}
