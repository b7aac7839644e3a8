package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

/**
 * One notification setting: its label, the alias the update sends back, and the two channel flags.
 */
public class NotificationSettingListItem implements Serializable {

    private String name;
    private String alias;
    private NotificationSettingListItemValue value;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public NotificationSettingListItemValue getValue() {
        return value;
    }
}
