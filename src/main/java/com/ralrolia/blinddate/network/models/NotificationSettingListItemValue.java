/*
 * Holds two on/off choices, mail and phone, for one notification setting. Both default to false
 * until set.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class NotificationSettingListItemValue implements Serializable {

    private boolean mail;
    private boolean phone;

    public boolean isMail() {
        return mail;
    }

    public void setMail(boolean mail) {
        this.mail = mail;
    }

    public boolean isPhone() {
        return phone;
    }

    public void setPhone(boolean phone) {
        this.phone = phone;
    }

}
