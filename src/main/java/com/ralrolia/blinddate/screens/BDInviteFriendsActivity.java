/*
 * Sends an invitation for a friend whose name and email are typed in or picked from the device
 * contacts. ButterKnife binds the fields and click handlers in onCreate. The contact icon first
 * makes sure READ_CONTACTS is granted, then opens a picker limited to email entries, and
 * onActivityResult copies the picked name and address into the two fields. The invite button
 * validates the email and calls sendEmail, whose success dialog closes the screen whether it is
 * confirmed or cancelled.
 */
package com.ralrolia.blinddate.screens;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDInviteFriendsActivity extends BDActivity {

    /**
     * Null until ButterKnife.inject runs in onCreate.
     */
    @InjectView(R.id.friends_name)
    EditText friends_name;

    @InjectView(R.id.friends_email)
    EditText friends_email;
    /**
     * Request code that onActivityResult uses to recognise the picker's result.
     */
    private static final int RESULT_PICK_CONTACT = 1001;
    /**
     * Request code that onRequestPermissionsResult uses to recognise the reply to the contacts
     * permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        Utils.sendGoogleTracking(BDInviteFriendsActivity.this, "Invite-Friend Screen");
        // Has to come after setContentView, because the injected views are looked up in that
        // layout.
        ButterKnife.inject(this);
    }


    @OnClick(R.id.button_back)
    void backClick() {
        onBackPressed();
    }

    @OnClick(R.id.contact_icon)
    void contactIconClick() {
        askForContactPermission();
    }

    @OnClick(R.id.button_invite)
    void openEmailComposer() {
        // Only the email is validated; the name is sent as typed, even when it is empty.
        if (ValidationUtils.emailValidation(friends_email)) {
            sendEmail();
        }
    }

    private void sendEmail() {
        // Uses the no-argument getInstance, so no error container is passed for this request.
        showProgressDialog(null,false,false,null);
        BDApiClient.getInstance().sendInvite(BDConstants.LANGUAGE,friends_name.getText().toString(),friends_email.getText().toString()).enqueue(new Callback<AddToFavouritesResponse>() {
            @Override
            public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                try {
                    hideProgressDialog();
                    // An error reply with a body shows that body's "message" field.
                    if (response != null
                            && (!response.isSuccessful() && response.errorBody() != null)) {

                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                    } else if (response != null && response.body() != null && response.isSuccessful()) {
                        CustomAlertDialogButtonsCallbackListener listener = new CustomAlertDialogButtonsCallbackListener() {
                            @Override
                            public void onPositiveButtonClick(AppCompatDialog alertDialog) {
                                alertDialog.dismiss();
                                finish();
                            }

                            @Override
                            public void onNegativeButtonClick(AppCompatDialog alertDialog) {

                            }
                        };

                        // OK dismisses the dialog and finishes the screen. The cancel listener
                        // also finishes it, so cancelling the dialog, for example with back,
                        // leaves the screen as well.
                        AppCompatDialog alert = showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok), null, true, listener);
                        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // JSON errors from the error body end up here.
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                hideProgressDialog();
                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
            }
        });
    }

    public void askForContactPermission() {
        // Runtime permissions exist only from API 23 on. Older versions grant READ_CONTACTS at
        // install time, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_CONTACTS},
                        MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            } else {
                getContact();
            }
        } else {
            getContact();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // A denial or an empty result does nothing, and the user can tap the icon again to
                // ask once more.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContact();
                }
                break;
            }

        }
    }

    public void getContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        // The email content type limits the picker to email rows, so the Uri it returns points at
        // a single email entry.
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, RESULT_PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String email = null;

        // A cancelled pick leaves both fields unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_PICK_CONTACT:
                    // Only the contact id, display name and email address of the picked row are
                    // queried.
                    String[] PROJECTION = new String[]{
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.DATA};
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(data.getData(),
                            PROJECTION, null, null, null);

                    if (cursor != null) {
                        try {
                            int nameIdx = cursor.getColumnIndex(
                                    ContactsContract.Contacts.DISPLAY_NAME);
                            int addressIdx = cursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA);
                            // The picker returns a single entry, so the first row supplies both
                            // the name and the address.
                            cursor.moveToFirst();

                            String name = cursor.getString(nameIdx);
                            email = cursor.getString(addressIdx);
                                friends_email.setText(email);
                                friends_name.setText(name);

                        } finally {
                            // The cursor is closed in finally, so it is released even if reading a
                            // column throws.
                            cursor.close();
                        }
                    }
                    break;
            }
        }
    }
}
