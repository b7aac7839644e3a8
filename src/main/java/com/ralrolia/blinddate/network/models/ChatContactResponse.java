/*
 * Envelope for a chat contacts reply, holding a success flag, a numeric status, a message, an app
 * version string and a ChatContactResult payload.
 */
package com.ralrolia.blinddate.network.models;

public class ChatContactResponse {
    /**
     * Boxed Boolean and Integer stay null when unset, unlike primitives, so unboxing them, for
     * example in if (getSuccess()), throws a NullPointerException.
     */
    private Boolean Success;
    private Integer Status;
    private String Message;
    private String AppVersion;
    /**
     * All the field names start with a capital letter, so the setters assign them without this.
     * because their lower-case parameters do not shadow them.
     */
    private ChatContactResult Result;

    public Boolean getSuccess() {
        return Success;
    }

    public void setSuccess(Boolean success) {
        Success = success;
    }

    public Integer getStatus() {
        return Status;
    }

    public void setStatus(Integer status) {
        Status = status;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public ChatContactResult getResult() {
        return Result;
    }

    public void setResult(ChatContactResult result) {
        Result = result;
    }

    @Override
    public String toString() {
        return "ChatContactResponse{" +
                "Success=" + Success +
                ", Status=" + Status +
                ", Message='" + Message + '\'' +
                ", AppVersion='" + AppVersion + '\'' +
                ", Result=" + Result +
                '}';
    }
}
