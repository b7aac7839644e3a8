package com.ralrolia.blinddate.network.models;

/**
 * Reply of block, unblock and "do you like me": the same status and message as
 * AddToFavouritesResponse.
 */
public class BlockResponse extends AddToFavouritesResponse {
}
