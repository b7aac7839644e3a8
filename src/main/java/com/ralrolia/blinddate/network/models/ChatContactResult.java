package com.ralrolia.blinddate.network.models;

import java.util.List;

/**
 * Splits contacts into two lists of ChatContact, one blind and one normal, and prints both in
 * toString.
 */
public class ChatContactResult {
    /**
     * Both lists start as null and the getters return them as stored, so callers must allow for
     * null as well as empty.
     */
    private List<ChatContact> blind_contacts = null;
    private List<ChatContact> normal_contacts = null;

    public List<ChatContact> getBlind_contacts() {
        return blind_contacts;
    }

    public void setBlind_contacts(List<ChatContact> blind_contacts) {
        this.blind_contacts = blind_contacts;
    }

    public List<ChatContact> getNormal_contacts() {
        return normal_contacts;
    }

    public void setNormal_contacts(List<ChatContact> normal_contacts) {
        this.normal_contacts = normal_contacts;
    }

    @Override
    public String toString() {
        return "ChatContactResult{" +
                "blind_contacts=" + blind_contacts +
                ", normal_contacts=" + normal_contacts +
                '}';
    }
}
