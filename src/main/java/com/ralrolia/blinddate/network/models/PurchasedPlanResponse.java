package com.ralrolia.blinddate.network.models;

/**
 * Reply of the subscription check: the same status and message as AddToFavouritesResponse.
 */
public class PurchasedPlanResponse extends AddToFavouritesResponse {
}
