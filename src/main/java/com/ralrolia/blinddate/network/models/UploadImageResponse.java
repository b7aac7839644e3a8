package com.ralrolia.blinddate.network.models;

/**
 * Reply of a photo upload or crop; data.imageUrl is the URL of the stored photo, whose last path
 * segment is its file name.
 */
public class UploadImageResponse {
    private String status;
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
