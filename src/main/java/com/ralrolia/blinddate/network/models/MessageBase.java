/*
 * Models one chat message: its text, sender and receiver ids, a numeric type, several flags about
 * its kind and read state, counters for each direction, an id, a version number and an audience
 * list of strings. Every member is a field with a getter and setter that store and return values
 * as given, and toString prints all of them. The type field carries an m prefix while its
 * accessors are getType and setType, and two boolean getters drop the usual is prefix, so accessor
 * names differ from field names in those three places.
 */
package com.ralrolia.blinddate.network.models;

import java.util.List;

public class MessageBase {
    /**
     * Read and written through getType and setType. It defaults to 0, and this class neither
     * checks its value nor defines the allowed values.
     */
    private int mType;
    private String message;
    /**
     * Sender and receiver are plain strings, with no check that they are non-null or differ from
     * each other.
     */
    private String to;
    private String from;
    private boolean bc;
    private boolean interested_in_blinddate;
    /**
     * The four counters default to 0 and are independent of one another and of is_read.
     */
    private int fromCount;
    private int fromUnreadCount;
    private int toCount;
    private int toUnreadCount;
    /**
     * The leading underscore carries over into the accessor names get_id and set_id, and the same
     * holds for _v with get_v and set_v.
     */
    private String _id;
    private String message_source;
    private boolean is_read;
    private boolean is_flirt_message;
    private boolean regular;
    /**
     * regular and blindate are separate flags, so both or neither can be true at once.
     */
    private boolean blindate;
    private int _v;
    /**
     * Null until set, and the getter returns the stored list rather than a copy.
     */
    private List<String> audience = null;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean isBc() {
        return bc;
    }

    public void setBc(boolean bc) {
        this.bc = bc;
    }

    public boolean isInterested_in_blinddate() {
        return interested_in_blinddate;
    }

    public void setInterested_in_blinddate(boolean interested_in_blinddate) {
        this.interested_in_blinddate = interested_in_blinddate;
    }

    public int getFromCount() {
        return fromCount;
    }

    public void setFromCount(int fromCount) {
        this.fromCount = fromCount;
    }

    public int getFromUnreadCount() {
        return fromUnreadCount;
    }

    public void setFromUnreadCount(int fromUnreadCount) {
        this.fromUnreadCount = fromUnreadCount;
    }

    public int getToCount() {
        return toCount;
    }

    public void setToCount(int toCount) {
        this.toCount = toCount;
    }

    public int getToUnreadCount() {
        return toUnreadCount;
    }

    public void setToUnreadCount(int toUnreadCount) {
        this.toUnreadCount = toUnreadCount;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getMessage_source() {
        return message_source;
    }

    public void setMessage_source(String message_source) {
        this.message_source = message_source;
    }

    /**
     * Named is_read instead of isIs_read, after the field; is_flirt_message below follows the same
     * pattern.
     */
    public boolean is_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public boolean is_flirt_message() {
        return is_flirt_message;
    }

    public void setIs_flirt_message(boolean is_flirt_message) {
        this.is_flirt_message = is_flirt_message;
    }

    public boolean isRegular() {
        return regular;
    }

    public void setRegular(boolean regular) {
        this.regular = regular;
    }

    public boolean isBlindate() {
        return blindate;
    }

    public void setBlindate(boolean blindate) {
        this.blindate = blindate;
    }

    public int get_v() {
        return _v;
    }

    public void set_v(int _v) {
        this._v = _v;
    }

    public List<String> getAudience() {
        return audience;
    }

    public void setAudience(List<String> audience) {
        this.audience = audience;
    }

    @Override
    public String toString() {
        return "MessageBase{" +
                "mType=" + mType +
                ", message='" + message + '\'' +
                ", to='" + to + '\'' +
                ", from='" + from + '\'' +
                ", bc=" + bc +
                ", interested_in_blinddate=" + interested_in_blinddate +
                ", fromCount=" + fromCount +
                ", fromUnreadCount=" + fromUnreadCount +
                ", toCount=" + toCount +
                ", toUnreadCount=" + toUnreadCount +
                ", _id='" + _id + '\'' +
                ", message_source='" + message_source + '\'' +
                ", is_read=" + is_read +
                ", is_flirt_message=" + is_flirt_message +
                ", regular=" + regular +
                ", blindate=" + blindate +
                ", _v=" + _v +
                ", audience=" + audience +
                '}';
    }
}
