package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

/**
 * One blind-date match: the matched user and the text that says why they match.
 */
public class BlindDateData implements Serializable {
    private User user;
    private MatchText match_text;

    public User getUser() {
        return user;
    }

    public MatchText getMatch_text() {
        return match_text;
    }

    public static class MatchText implements Serializable {
        private String heading;
        private String text;

        public String getHeading() {
            return heading;
        }

        public String getText() {
            return text;
        }
    }
}
