package com.ralrolia.blinddate.network.models;

/**
 * One block record; user carries the blocked member's short profile.
 */
public class BlockListUsers {
    private String blocked_user_id;
    private BlockListUser user;

    public String getBlocked_user_id() {
        return blocked_user_id;
    }

    public BlockListUser getUser() {
        return user;
    }
}
