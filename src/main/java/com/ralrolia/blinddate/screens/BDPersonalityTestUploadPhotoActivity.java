/*
 * Lets the user take or pick a profile photo after the personality test, crop it to a square,
 * upload it, and then open the test result screen. A pick result stores the full image URI and
 * starts the crop. The crop result is decoded to a bitmap and Base64-encoded off the UI thread.
 * The full image file is then sent as multipart, and its server file name goes with the cropped
 * data in a second upload. After that the profile is fetched, and its photo URL and approval flag
 * are saved to shared preferences. The test result from the launch intent is passed on under the
 * same key, whether the user skips or finishes the upload.
 */
package com.ralrolia.blinddate.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.MyProfileResponse;
import com.ralrolia.blinddate.network.models.PersonalityTestAnswersResult;
import com.ralrolia.blinddate.network.models.UploadImageResponse;
import com.ralrolia.blinddate.utils.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDPersonalityTestUploadPhotoActivity extends BDActivity {

    /**
     * URI of the picked, uncropped image. It is set when the pick result arrives and read after
     * the crop to find the file sent as the full-size image; it is kept in the saved state, as
     * the screen may be recreated while the camera or crop screen is open.
     */
    private Uri mFullImageUri;
    /**
     * Read from the "testResultData" extra. It stays null when the screen starts without extras,
     * and then neither skipping nor a finished upload leaves this screen.
     */
    private PersonalityTestAnswersResult personalityTestAnswersResult;

    /**
     * START OF ACTIVITY OVERRIDE METHODS
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality_test_upload_photo);

        ButterKnife.inject(this);

        Bundle params = getIntent().getExtras();
        if (params != null) {
            personalityTestAnswersResult = (PersonalityTestAnswersResult) params.getSerializable("testResultData");
        }
        // Restores the URI under the same key that onSaveInstanceState writes, so a crop result
        // that arrives after the screen was recreated still finds the full image.
        if (savedInstanceState != null) {
            mFullImageUri = savedInstanceState.getParcelable("fullImageUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fullImageUri", mFullImageUri);
    }
    /** END OF ACTIVITY OVERRIDE METHODS **/

    // UI EVENT HANDLERS

    @OnClick(R.id.button_upload_photo)
    void buttonUploadPhotoClick() {
        selectImage();
    }

    @OnClick(R.id.button_back)
    void buttonBackClick() {
        onBackPressed();
    }

    @OnClick(R.id.layout_skip)
    void buttonSkip() {
        if (personalityTestAnswersResult != null) {
            Intent inActivityTestResult = new Intent(BDPersonalityTestUploadPhotoActivity.this, BDPersonalityTestResultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("testResultData", personalityTestAnswersResult);
            inActivityTestResult.putExtras(bundle);
            startActivity(inActivityTestResult);
            // finish takes this screen off the back stack, so going back from the result screen
            // does not return here. The transition call that follows gives this switch its
            // slide-up animation.
            finish();

            overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
        }
    }

    // END UI EVENT HANDLERS

    // CROP IMAGE
    @SuppressLint("NewApi")
    public void selectImage() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        // Runtime permissions exist only from API 23. On older versions the list stays empty and
        // the picker opens at once. Example: with camera granted and both storage permissions
        // denied, a request for two permissions is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (listPermissionsNeeded.isEmpty()) {
            // The crop library's chooser offers camera and gallery apps, and its result returns to
            // onActivityResult with code 200.
            startActivityForResult(CropImage.getPickImageChooserIntent(this), 200);
        } else {
            String[] array = new String[listPermissionsNeeded.size()];
            // Only the missing permissions are requested, and no picker is opened in this branch.
            requestPermissions(listPermissionsNeeded.toArray(array), 2011);
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // Locks the crop frame to a 1:1 square.
        CropImage.ActivityBuilder activityBuilder = CropImage.activity(imageUri).setAspectRatio(1, 1);
        activityBuilder.getIntent(BDPersonalityTestUploadPhotoActivity.this, BDActivity.class);
        // The crop result comes back with code 203.
        startActivityForResult(activityBuilder.getIntent(BDPersonalityTestUploadPhotoActivity.this), 203);
    }

    /**
     * Handles the pick result (200) and then the crop result (203). A cancelled result matches
     * neither branch and is ignored.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        //TAKE PHOTO OR PICK FROM GALLERY
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // The library takes the URI from the returned intent, or the camera output location
            // when a photo was taken. It is stored before cropping because the crop result carries
            // only the cropped image.
            Uri imageUri = CropImage.getPickImageResultUri(BDPersonalityTestUploadPhotoActivity.this, imageReturnedIntent);
            mFullImageUri = imageUri;
            startCropImageActivity(imageUri);
        }

        //CROP IMAGE
        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            try {
                CropImage.ActivityResult result = CropImage.getActivityResult(imageReturnedIntent);

                Uri resultUri = result.getUri();
                // Decodes the whole cropped file on the UI thread. An unreadable URI throws
                // IOException and shows the generic service error.
                final Bitmap croppedBitmap = MediaStore.Images.Media.getBitmap(BDPersonalityTestUploadPhotoActivity.this.getContentResolver(), resultUri);

                ConvertBitmapToBase64String convertBitmapToBase64String = new ConvertBitmapToBase64String();
                // The encoding runs in the background task, whose onPostExecute goes on with the
                // uploads.
                convertBitmapToBase64String.execute(croppedBitmap);
            } catch (IOException e) {
                showAlertDialog(null,
                    getString(R.string.service_error),
                    0, getString(R.string.button_ok), null, true, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Get real file path
     *
     * @param contentURI
     * @return real path of file
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result = "";
        try {
            Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
            if (cursor == null) { // No content provider row, use the URI path directly
                result = contentURI.getPath();
            } else {
                // The moveToFirst result is not checked. With no rows, the getString below throws
                // and the "" result is kept; the cursor is closed either way.
                try {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    result = idx < 0 ? null : cursor.getString(idx); // no file column, as for a document
                } finally {
                    cursor.close();
                }
                if (result == null) { // The row names no file: the picked image is copied to one
                    // Reset first, so that a failed copy returns "" rather than null.
                    result = "";
                    // The name is fixed, so each new copy overwrites the previous one in the cache
                    // directory.
                    File copy = new File(getCacheDir(), "picked_image");
                    Source source = Okio.source(getContentResolver().openInputStream(contentURI));
                    BufferedSink sink = Okio.buffer(Okio.sink(copy));
                    sink.writeAll(source);
                    sink.close();
                    source.close();
                    result = copy.getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns "" when the query or the copy threw; otherwise it returns a file path.
        return result;
    }

    // END CROP IMAGE

    /**
     * Uploads full image file to server.
     */
    private void uploadFullImage(File file, String description_text, final String imageBase64) {
        // When getInstance returns null, nothing is sent and no dialog is shown.
        if (BDApiClient.getInstance(BDPersonalityTestUploadPhotoActivity.this, BDMainActivity.layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);

            // Create a request body with file and image media type
            RequestBody fileReqBody = RequestBody.create(MediaType.parse("image/*"), file);
            // Create MultipartBody.Part using file request-body,file name and part name
            MultipartBody.Part part = MultipartBody.Part.createFormData("image", file.getName(), fileReqBody);
            //Create request body with text description and text media type
            RequestBody description = RequestBody.create(MediaType.parse("text/plain"), description_text);

            BDApiClient.getInstance(BDPersonalityTestUploadPhotoActivity.this, BDMainActivity.layout_network_error_container, false)
                    .uploadFullImage(BDConstants.LANGUAGE, part, description).enqueue(new Callback<UploadImageResponse>() {
                @Override
                public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                    try {
                        hideProgressDialog();

                        // A non-2xx reply with an error body is parsed as JSON and its "message"
                        // is shown. A body that is not JSON, or that has no "message", throws and
                        // lands in the generic alert below. A non-2xx reply without an error body
                        // has a null body() and also reaches the generic alert.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null,
                                jObjError.getString("message"),
                                0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            String image_remote_url = response.body().getData().getImageUrl();
                            // Keeps the text after the last slash, so "a/b/c.jpg" gives "c.jpg".
                            // With no slash, lastIndexOf is -1, so the start is 0 and the whole
                            // URL is kept.
                            String photo_remote_filename = image_remote_url.substring(image_remote_url.lastIndexOf("/") + 1, image_remote_url.length());

                            // This is the only call that sends the crop, so it goes out only after
                            // the full image upload reported success. The prefix turns the raw
                            // Base64 into a PNG data URI.
                            uploadCroppedImage("data:image/png;base64," + imageBase64, photo_remote_filename);
                        } else {
                            showAlertDialog(null,
                                getString(R.string.service_error),
                                0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null,
                            getString(R.string.service_error),
                            0, getString(R.string.button_ok), null, true, null);

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                    showAlertDialog(null,
                        getString(R.string.service_error),
                        0, getString(R.string.button_ok), null, true, null);

                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Second upload step: sends the cropped image as a data URI along with the server file name of
     * the full image. On success it moves on to fetching the profile.
     */
    private void uploadCroppedImage(String cropped_image_data, String photo_remote_filename) {
        if (BDApiClient.getInstance(BDPersonalityTestUploadPhotoActivity.this, BDMainActivity.layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);

            BDApiClient.getInstance(BDPersonalityTestUploadPhotoActivity.this, BDMainActivity.layout_network_error_container, false)
                    .uploadCroppedImage(BDConstants.LANGUAGE, photo_remote_filename, cropped_image_data).enqueue(new Callback<UploadImageResponse>() {
                @Override
                public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                    try {
                        hideProgressDialog();

                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null,
                                jObjError.getString("message"),
                                0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            fetchMyProfile();
                        } else {
                            showAlertDialog(null,
                                getString(R.string.service_error),
                                0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null,
                            getString(R.string.service_error),
                            0, getString(R.string.button_ok), null, true, null);

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                    showAlertDialog(null,
                        getString(R.string.service_error),
                        0, getString(R.string.button_ok), null, true, null);

                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Runs after both uploads succeed, so that the new photo's URL and approval flag can be stored
     * locally.
     */
    private void fetchMyProfile() {
        if (BDApiClient.getInstance(BDPersonalityTestUploadPhotoActivity.this, BDMainActivity.layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);

            BDApiClient.getInstance(BDPersonalityTestUploadPhotoActivity.this, BDMainActivity.layout_network_error_container, false)
                    .getMyProfile(BDConstants.LANGUAGE).enqueue(new Callback<MyProfileResponse>() {
                @Override
                public void onResponse(Call<MyProfileResponse> call, Response<MyProfileResponse> response) {
                    try {
                        hideProgressDialog();

                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null,
                                jObjError.getString("message"),
                                0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            handleNetworkResponse(response);
                        } else {
                            showAlertDialog(null,
                                getString(R.string.service_error),
                                0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        // Unlike the upload steps, an exception here is only logged, and onFailure
                        // below only hides the progress. In both cases the user stays on this
                        // screen with no alert.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<MyProfileResponse> call, Throwable t) {
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Any exception while reading the photo fields, such as a null photo object, resets both keys
     * to "" and false instead of keeping the old values. Navigation then follows the same rule as
     * skipping.
     */
    private void handleNetworkResponse(Response<MyProfileResponse> response) {
        try {
            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, response.body().getData().getProfile_photo().getImage());
            BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_MY_IMAGE_APPROVED, response.body().getData().getProfile_photo().is_approved());
        } catch (Exception e) {
            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, "");
            BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_MY_IMAGE_APPROVED, false);

            e.printStackTrace();
        }

        if (personalityTestAnswersResult != null) {
            Intent inActivityTestResult = new Intent(BDPersonalityTestUploadPhotoActivity.this, BDPersonalityTestResultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("testResultData", personalityTestAnswersResult);
            inActivityTestResult.putExtras(bundle);
            startActivity(inActivityTestResult);
            finish();

            overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
        }
    }

    /**
     * An inner, non-static class, so it can use the screen's progress dialog and upload methods.
     * Its dialog covers only the encoding; each upload shows its own.
     */
    class ConvertBitmapToBase64String extends AsyncTask<Bitmap, String, String> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(null, false, false, null);
        }

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            // Runs on a worker thread, and only the first bitmap passed to execute is encoded.
            return Utils.convertBitmapToBase64String(bitmaps[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            hideProgressDialog();

            // The full image is sent, not the cropped one. The crop itself travels as Base64.
            String full_image_filepath = getRealPathFromURI(mFullImageUri);
            File full_image_file = new File(full_image_filepath);

            // "profile" is sent as the text part of the full image upload, and the Base64 result
            // is carried on to the cropped upload.
            uploadFullImage(full_image_file, "profile", result);
        }
    }
}
