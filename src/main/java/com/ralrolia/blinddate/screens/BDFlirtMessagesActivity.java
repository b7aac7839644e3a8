/*
 * Shows a vertical list of flirt messages for the user passed in the launching intent, loaded from
 * the API once in onCreate. onCreate reads the extras first, then initUI builds the adapter over
 * flirtMessageList, and then getFlirtMessages adds its results to that same list and notifies
 * the adapter, so it never has to be rebuilt. handleNoFlirtMessagesText shows or hides the
 * empty-state text after each response outcome. Two main-thread event-bus handlers react to a sent
 * flirt, which may open a chat with this user, and to an upgrade-account prompt.
 */
package com.ralrolia.blinddate.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.FlirtMessagesAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.events.FlirtSentEvent;
import com.ralrolia.blinddate.events.UpgradeAccountEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.FlirtMessagesResponse;
import com.ralrolia.blinddate.network.models.Flirtmessage;
import com.ralrolia.blinddate.network.models.UserBaseModel;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDFlirtMessagesActivity extends BDActivity implements View.OnClickListener {

    /**
     * The adapter holds this same list instance, so it must exist before any response arrives;
     * only the success branch of the API callback adds items to it.
     */
    private List<Flirtmessage> flirtMessageList;

    private LinearLayoutManager layoutManager;
    private FlirtMessagesAdapter flirtMessagesAdapter;

    private RecyclerView recyclerView;
    /**
     * Static, so it holds the container of the most recently created instance; it is handed to
     * BDApiClient.getInstance with the request.
     */
    public static LinearLayout layout_network_error_container;
    private TextView text_header, text_no_flirt_messages;

    private String name = "";
    private String userId = "";
    private String age;

    /**
     * Profile the screen was opened for; the adapter receives it, and the FlirtSentEvent handler
     * builds the chat intent from it.
     */
    private UserBaseModel user;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flirt_messages);
        // The extras must be read before initUI, because the adapter needs user and the header
        // needs name and age.
        if (getIntent().getExtras() != null) {
            name = getIntent().getStringExtra(BDConstants.INTENT_PARAM_F_NAME);
            user = (UserBaseModel) getIntent().getSerializableExtra(BDConstants.INTENT_PARAM_USER);
            userId = user.get_id();
            // The int extra, 0 when absent, becomes text by concatenation, e.g. 27 becomes "27".
            age =  getIntent().getIntExtra(BDConstants.INTENT_PARAM_AGE,0)+"";
        }
        initUI();
        // The request starts only after initUI, so flirtMessageList and the adapter exist when the
        // callback adds items.
        getFlirtMessages();
    }

    private void initUI() {
        text_header = (TextView) findViewById(R.id.text_header);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        text_no_flirt_messages = (TextView) findViewById(R.id.text_no_flirt_messages);

        findViewById(R.id.button_back).setOnClickListener(this);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        flirtMessageList = new ArrayList<Flirtmessage>();

        flirtMessagesAdapter = new FlirtMessagesAdapter(this, flirtMessageList, user);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(flirtMessagesAdapter);

        // The header joins name and age with a comma, e.g. a name and age 27 show as "<name>, 27".
        text_header.setText(name+", "+age);

    }

    private void getFlirtMessages() {
        // When getInstance returns null, nothing is requested and no progress dialog is shown.
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);
            // This is the only request the screen makes, so the list holds whatever this single
            // reply returns.
            BDApiClient.getInstance(this, layout_network_error_container, false).getFlirtMessages(BDConstants.LANGUAGE, 0, 50).enqueue(new Callback<FlirtMessagesResponse>() {
                @Override
                public void onResponse(Call<FlirtMessagesResponse> call, Response<FlirtMessagesResponse> response) {
                    hideProgressDialog();
                    try {
                        // A non-2xx reply with an error body shows that body's "message" field. A
                        // body that is not JSON, or that has no such field, throws into the catch,
                        // which shows the generic service error instead.
                        if (response != null
                                && (!response.isSuccessful() && response.errorBody() != null)) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            if (response.body().getFlirtmessages() != null && response.body().getFlirtmessages().size() > 0) {
                                flirtMessageList.addAll(response.body().getFlirtmessages());
                                // The change notification is posted to the RecyclerView's message
                                // queue rather than called inline.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        flirtMessagesAdapter.notifyDataSetChanged();
                                    }
                                });
                                handleNoFlirtMessagesText();
                            } else {
                                handleNoFlirtMessagesText();
                            }
                        } else {
                            handleNoFlirtMessagesText();
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        handleNoFlirtMessagesText();
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<FlirtMessagesResponse> call, Throwable t) {
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * The empty-state text is visible exactly when flirtMessageList is null or has no items.
     */
    private void handleNoFlirtMessagesText() {
        if (flirtMessageList != null && flirtMessageList.size() > 0) {
            text_no_flirt_messages.setVisibility(View.GONE);
        } else {
            text_no_flirt_messages.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Closes with the same slide-down animation that onBackPressed uses.
            case R.id.button_back: {
                finish();
                overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed so the slide-down replaces the default
        // exit animation.
        overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
    }

    /**
     * When the event asks to close the screen, only the progress dialog is hidden. Otherwise a
     * chat with this user opens, but only if BDChatService.normalContactsMap already has the
     * user's id, and this screen then finishes either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlirtSentEvent event) {
        hideProgressDialog();
        if (!event.isCloseScreen()) {
            if(BDChatService.normalContactsMap != null && BDChatService.normalContactsMap.containsKey(user.get_id())) {
                Intent intent = new Intent(this, BDChatActivity.class);
                intent.putExtra("userid",
                        user.get_id());
                intent.putExtra("username", user.getName());
                intent.putExtra("age", Utils.getAge(user.getDate_of_birth()));
                // An empty string is sent when the user has no profile photo.
                intent.putExtra("pic", user.getProfile_photo()!=null?user.getProfile_photo().getImage():"");
                intent.putExtra("gender", user.getGender());
                intent.putExtra("loc", user.getArea());
                intent.putExtra("bc", false);
                startActivity(intent);
            }
            finish();
            overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
        }
    }

    /**
     * An event catcher that is for upgrade account screen trigger
     *
     * @param event object of Upgrade Account event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpgradeAccountEvent event) {
        hideProgressDialog();
        // The upgrade dialog appears only while getActivityVisibility reports true; otherwise the
        // event only hides the progress dialog.
        if (getActivityVisibility()) {
            Utils.showUpgradeAccountDialog(BDFlirtMessagesActivity.this, event.getMessage());
        }
    }
}
