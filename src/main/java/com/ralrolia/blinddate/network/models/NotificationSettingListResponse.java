package com.ralrolia.blinddate.network.models;

import java.util.List;

/**
 * Wraps a status string and one item per notification setting.
 */
public class NotificationSettingListResponse {
    private String status;
    private List<NotificationSettingListItem> data;

    public String getStatus() {
        return status;
    }

    public List<NotificationSettingListItem> getData() {
        return data;
    }
}
