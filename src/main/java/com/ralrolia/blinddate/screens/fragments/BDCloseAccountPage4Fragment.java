/*
 * Final confirmation page of the close-account flow: the user re-enters the password and confirms
 * either pausing or deleting the account, as chosen by the static BDCloseAccountActivity.isDelete
 * flag. The password is copied into the activity's static password field on every edit and
 * restored from it when the view is rebuilt. On continue, the reason, rounded rating and review
 * saved by earlier pages are sent with the password through BDApiClient. A successful reply opens
 * a dialog whose OK button or dismissal logs the user out and finishes the activity. onResume
 * relabels the button and header for the chosen action.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.events.CloseAccountEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.screens.BDCloseAccountActivity;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDCloseAccountPage4Fragment extends Fragment{

    private EditText edit_text_password;
    private Button button_continue;
    private TextView header_close_account;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // define layout for this screen and bind java variable with views
        View rootView = inflater.inflate(R.layout.fragment_close_account_page4, container, false);
        edit_text_password = (EditText) rootView.findViewById(R.id.edit_text_password);
        button_continue = (Button) rootView.findViewById(R.id.button_continue);
        header_close_account = (TextView) rootView.findViewById(R.id.header_close_account);

        // Restores a password typed before the view was recreated; null means nothing has been
        // typed yet.
        if(BDCloseAccountActivity.password != null){
            edit_text_password.setText(BDCloseAccountActivity.password);
        }
        edit_text_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is copied into the static field, so the value outlives this view.
                BDCloseAccountActivity.password = s.toString();
            }
        });

        button_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rounds the rating to a whole number for the request; for example, 3.5 becomes
                // "4" and 2.4 becomes "2".
                String rating = "" + Math.round(BDCloseAccountActivity.rating);
                String password = edit_text_password.getText().toString();

                // A non-blank review is checked first; a missing or whitespace-only review shows
                // the toast and sends nothing. The password must then pass
                // ValidationUtils.blankValidation before either request starts.
                if(BDCloseAccountActivity.review != null && BDCloseAccountActivity.review.trim().length() > 0) {

                    if(ValidationUtils.blankValidation(edit_text_password)){

                        // isDelete picks the endpoint; both calls take the same arguments.
                        if(BDCloseAccountActivity.isDelete){
                            deleteAccount((BDActivity) getActivity(),BDCloseAccountActivity.reason,rating,BDCloseAccountActivity.review,password);
                        }else{
                            pauseAccount((BDActivity) getActivity(),BDCloseAccountActivity.reason,rating,BDCloseAccountActivity.review,password);
                        }
                    }
                }else {

                    Toast.makeText(getActivity(),getString(R.string.error_signup_invalid),Toast.LENGTH_LONG).show();
                }

            }
        });


        rootView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the whole flow by finishing the host activity, without sending any
                // request.
                getActivity().finish();
            }
        });



        return rootView;
    }


    /**
     * Shows a blocking progress dialog, then sends the pause request asynchronously; the callback
     * hides the dialog before reading the reply. An error reply with a body is parsed as JSON and
     * its "message" field is shown. A successful reply with a body opens the confirmation dialog,
     * while a successful reply without a body shows nothing more.
     */
    private void pauseAccount(final BDActivity context, String reason, String rate, String review, String password) {


        context.showProgressDialog(null, false, false, null);
        // The reason_text field is always sent empty.
        BDApiClient.getInstance().pauseAccount(BDConstants.LANGUAGE, reason, "", rate, review, password).enqueue(new Callback<AddToFavouritesResponse>() {
            @Override
            public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                try {
                    context.hideProgressDialog();
                    if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        context.showAlertDialog(null, jObjError.getString("message"), 0, context.getString(R.string.button_ok), null, true, null);
                    } else if (response != null && response.body() != null && response.isSuccessful()) {

                        showCloseAccountDialog();

                    }

                } catch (Exception e) {
                    // Reached when the error body is not JSON or has no "message" field, or when
                    // any later step throws; a generic service error is shown instead.
                    context.showAlertDialog(null, context.getString(R.string.service_error), 0, context.getString(R.string.button_ok), null, true, null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                // A transport failure only clears the progress dialog.
                context.hideProgressDialog();
            }
        });
    }

    /**
     * Mirrors pauseAccount step for step, including the empty reason_text argument, but calls the
     * delete endpoint.
     */
    private void deleteAccount(final BDActivity context, String reason, String rate, String review, String password) {


        context.showProgressDialog(null, false, false, null);
        BDApiClient.getInstance().deleteAccount(BDConstants.LANGUAGE, reason, "", rate, review, password).enqueue(new Callback<AddToFavouritesResponse>() {
            @Override
            public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                try {
                    context.hideProgressDialog();
                    if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        context.showAlertDialog(null, jObjError.getString("message"), 0, context.getString(R.string.button_ok), null, true, null);
                    } else if (response != null && response.body() != null && response.isSuccessful()) {

                        showCloseAccountDialog();

                    }

                } catch (Exception e) {
                    context.showAlertDialog(null, context.getString(R.string.service_error), 0, context.getString(R.string.button_ok), null, true, null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                context.hideProgressDialog();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so both labels follow whatever isDelete holds when the page comes
        // back to the front.
        if(BDCloseAccountActivity.isDelete){
            button_continue.setText(getResources().getString(R.string.text_close_account_permanent_delete_account));
            header_close_account.setText(getResources().getString(R.string.text_close_account_p4_confirm_delete));
        }else{
            button_continue.setText(getResources().getString(R.string.text_close_account_pause_account_button));
            header_close_account.setText(getResources().getString(R.string.text_close_account_p4_confirm_pause));
        }
    }

    /**
     * Confirms that the account was closed. Tapping OK or dismissing the dialog logs the user out,
     * finishes the activity and posts CloseAccountEvent, once.
     */
    public void showCloseAccountDialog(){

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.fragment_close_account_page5);
        // Clears the window's default background so that only the inflated layout draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Sizes the dialog to six sevenths of the stored device width and five sevenths of its
        // height. Multiplying before dividing keeps integer precision; a width of 1080 gives 6480
        // / 7 = 925.
        dialog.getWindow().setLayout(6 * BDConstants.DEVICE_WIDTH / 7, 5 * BDConstants.DEVICE_HEIGHT / 7);

        // Reuses the page-five layout and only swaps the message text for the delete or pause
        // outcome.
        if(BDCloseAccountActivity.isDelete){
            ((TextView) dialog.findViewById(R.id.text_message)).setText(getString(R.string.text_close_account_p5_message_after_delete_account));
        }else{
            ((TextView) dialog.findViewById(R.id.text_message)).setText(getString(R.string.text_close_account_p5_message_after_pause_account));
        }

        dialog.findViewById(R.id.text_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is closed once the activity is finishing, so the dismiss listener
                // skips its own logout.
                Utils.doLogout(getActivity());
                getActivity().finish();
                dialog.dismiss();
                // Posted after logout and finish, so subscribers to CloseAccountEvent are told
                // once the flow has ended.
                EventBus.getDefault().post(new CloseAccountEvent(0));
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // A null activity means the fragment is already detached, and calling doLogout or
                // finish on it would fail. The isFinishing check covers the case where OK has
                // already run.
                if(getActivity() != null && !getActivity().isFinishing()){
                    Utils.doLogout(getActivity());
                    getActivity().finish();
                    EventBus.getDefault().post(new CloseAccountEvent(0));
                }
            }
        });

        dialog.show();
    }
}
