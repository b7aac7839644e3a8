package com.ralrolia.blinddate.network.models;

/**
 * The myProfile object of GetMyProfileResponse; the same short profile as MyProfile.
 */
public class GetMyProfileResponseData extends MyProfile {
}
