package com.ralrolia.blinddate.network.models;

/**
 * The blocked member as the block list sends it: the base profile fields.
 */
public class BlockListUser extends UserBaseModel {
}
