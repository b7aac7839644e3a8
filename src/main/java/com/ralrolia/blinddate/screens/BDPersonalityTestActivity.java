/*
 * Runs a personality questionnaire: it fetches the questions, shows one per page, stores each
 * chosen answer by question index, and posts the answers after the last page. The flow is
 * onCreate, then initUI, then getPersonalityTest. If the server reports the test as already
 * completed, the activity opens the result screen straight away and finishes. Otherwise
 * showPersonalityTest sets questions and answerArray together and gives the pager a new adapter.
 * Each setAnswer call stores one answer and advances the pager, and the call made on the last page
 * runs postPersonalityTest. That request's reply opens either the result screen or the photo
 * upload screen.
 */
package com.ralrolia.blinddate.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.NonSwipableViewPager;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.PersonalityTestAnswersResponse;
import com.ralrolia.blinddate.network.models.PersonalityTestQuestion;
import com.ralrolia.blinddate.network.models.PersonalityTestResponse;
import com.ralrolia.blinddate.screens.fragments.BDPersonalityTestQuestionFragment;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDPersonalityTestActivity extends BDActivity implements View.OnClickListener {

	/**
	 * Paging is turned off in initUI, so the pages change only through nextQuestion and
	 * previousQuestion calling setCurrentItem.
	 */
	private NonSwipableViewPager viewPager;
	private RelativeLayout layout_prev_ques;
	/**
	 * Both requests hand this view to BDApiClient.getInstance.
	 */
	private LinearLayout layout_network_error_container;
	/**
	 * Null until the questions response arrives. A question's index here is also its pager
	 * position and its slot in answerArray, and the help popup uses it too.
	 */
	private List<PersonalityTestQuestion> questions;
	/**
	 * Holds answers by question position. A new empty array is made each time questions are shown.
	 * JSONArray.put(int, ...) fills any skipped slots with null.
	 */
	public JSONArray answerArray;
	/**
	 * Copied from the questions response. After the answers are posted, it decides whether the
	 * next screen is the result or the photo upload.
	 */
	private Boolean isProfilePictureExist;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personality_test);
		// The views must be bound before getPersonalityTest, because its callback uses viewPager
		// and the error container.
		initUI();
		Utils.sendGoogleTracking(this, "Personality-Test Screen");
		getPersonalityTest();
	}

	private void initUI() {
		viewPager = (NonSwipableViewPager) findViewById(R.id.view_pager);
		viewPager.setPagingEnabled(false);
		layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_help).setOnClickListener(this);
		layout_prev_ques = (RelativeLayout) findViewById(R.id.layout_prev_ques);
		layout_prev_ques.setOnClickListener(this);
		// The pager starts on page 0, where no previous question exists. The listener below keeps
		// this link in step with the page.
		layout_prev_ques.setVisibility(View.INVISIBLE);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// For example, the link is hidden on page 0 and shown from page 1 onward.
				if (position == 0) {
					layout_prev_ques.setVisibility(View.INVISIBLE);
				} else {
					layout_prev_ques.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

			case R.id.layout_prev_ques:
				previousQuestion();
				break;

			case R.id.button_help:
				popupDisplay();
				break;
			case R.id.button_back:
				onBackPressed();
				break;
			default:
				break;

		}

	}

	private void getPersonalityTest() {
		// If getInstance returns null, no request is sent and no progress dialog appears.
		if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
			showProgressDialog(getResources().getString(R.string.progress_message_please_wait), false, false, null);
			BDApiClient.getInstance(this, layout_network_error_container, false).getPersonalityTest(BDConstants.LANGUAGE).enqueue(new Callback<PersonalityTestResponse>() {
				@Override
				public void onResponse(Call<PersonalityTestResponse> call, Response<PersonalityTestResponse> response) {
					try {
						// Successful responses, and responses without an error body, go on to the
						// status check. Any other response has its error body read as JSON.
						if (response == null || response.isSuccessful() || response.errorBody() == null) {
							if (response.body() != null && response.body().getStatus().equals("success")) {
								hideProgressDialog();
								// The test is already done, so the questions are skipped. isDirect
								// is set to true, which stops the result screen from posting
								// OpenFragmentEvent when it closes. finish removes this screen
								// from the back stack.
								if (response.body().getData().is_completed()) {
									Intent inActivityTestResult = new Intent(BDPersonalityTestActivity.this, BDPersonalityTestResultActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("testResultData", response.body().getData().getResult());
									bundle.putBoolean("isDirect", true);
									inActivityTestResult.putExtras(bundle);
									startActivity(inActivityTestResult);
									overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
									finish();
								} else {
									showPersonalityTest(response.body().getData().getQuestions());
									// The value is stored here for use later, when
									// postPersonalityTest chooses the next screen.
									isProfilePictureExist = response.body().getData().isProfile_photo_exists();
								}
							} else {
								hideProgressDialog();
								showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
							}
						} else {
							hideProgressDialog();
							// The error body is expected to be JSON with a "message" field. If
							// parsing fails, the catch below only hides the dialog and logs the
							// error.
							JSONObject jObjError = new JSONObject(response.errorBody().string());
							showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
						}
					} catch (Exception e) {
						hideProgressDialog();
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<PersonalityTestResponse> call, Throwable t) {
					// On a transport failure the dialog is hidden and no alert is shown.
					hideProgressDialog();
				}
			});
		}
	}

	private void showPersonalityTest(List<PersonalityTestQuestion> questions) {

		this.questions = questions;
		answerArray = new JSONArray();
		// A new adapter always starts the pager again at the first question.
		viewPager.setAdapter(new PersonalityTestAdapter(getSupportFragmentManager(), questions));
	}

	/**
	 * Stores answer at index position and then moves on. JSONArray.put throws for a negative
	 * position, and in that case the pager does not advance.
	 */
	public void setAnswer(int position, int answer) {
		try {
			answerArray.put(position, answer);
			nextQuestion();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void nextQuestion() {
		int currentPos = viewPager.getCurrentItem();
		// With 10 questions, positions 0 to 8 move to the next page, and position 9 submits the
		// answers.
		if (currentPos < viewPager.getAdapter().getCount() - 1) {
			viewPager.setCurrentItem(currentPos + 1, true);
		} else if (currentPos == viewPager.getAdapter().getCount() - 1) {
			postPersonalityTest();
		}
	}

	private void previousQuestion() {
		int currentPos = viewPager.getCurrentItem();
		if (currentPos > 0) {
			viewPager.setCurrentItem(currentPos - 1, true);
		}
	}

	/**
	 * Makes a new question fragment for each page from the shared list and the page index. The
	 * page count is the size of the list.
	 */
	public class PersonalityTestAdapter extends FragmentStatePagerAdapter {
		List<PersonalityTestQuestion> questions;

		public PersonalityTestAdapter(FragmentManager fm, List<PersonalityTestQuestion> questions) {
			super(fm);
			this.questions = questions;
		}

		@Override
		public Fragment getItem(int i) {
			return BDPersonalityTestQuestionFragment.newInstance(questions, i);
		}

		@Override
		public int getCount() {
			return questions.size();
		}
	}

	/**
	 * Shows the current question's two help texts, one per line, in a popup under the help button.
	 * If this runs before the questions have loaded, the lookup throws and the catch skips the
	 * popup.
	 */
	public void popupDisplay() {

		try {
			PopupWindow popupWindow = new PopupWindow(this);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.popup_personality_test_help, null);
			// The text width is two thirds of DEVICE_WIDTH, so a width of 1080 gives 720.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(BDConstants.DEVICE_WIDTH * 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
			view.findViewById(R.id.text).setLayoutParams(lp);
			((TextView)view.findViewById(R.id.text)).setText(questions.get(viewPager.getCurrentItem()).getHelpOne()+"\n"+questions.get(viewPager.getCurrentItem()).getHelpTwo());
			// A focusable popup with a background drawable can be dismissed by touching outside
			// it. The transparent background leaves only the look of the layout.
			popupWindow.setFocusable(true);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(view);

			popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
			// The popup is anchored below the help button and raised by 20 dp so that it overlaps
			// the button.
			popupWindow.showAsDropDown(findViewById(R.id.button_help), 0, -Utils.dp2px(getResources(), 20));

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void postPersonalityTest() {
		if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
			showProgressDialog(getResources().getString(R.string.progress_message_please_wait), false, false, null);

			// Copies the answers in index order into an Integer list, which is the form the API
			// call takes.
			ArrayList<Integer> answers = new ArrayList<>();

			for (int i = 0; i < answerArray.length(); i++) {
				try {
					// get throws JSONException for a slot that was never filled. That slot is
					// logged and left out of the list.
					answers.add((Integer) answerArray.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			BDApiClient.getInstance(this, layout_network_error_container, false).postPersonalityTest(BDConstants.LANGUAGE, answers).enqueue(new Callback<PersonalityTestAnswersResponse>() {
				@Override
				public void onResponse(Call<PersonalityTestAnswersResponse> call, Response<PersonalityTestAnswersResponse> response) {
					try {
						if (response == null || response.isSuccessful() || response.errorBody() == null) {
							if (response.body() != null && response.body().getStatus().equals("success")) {

								if (response.body().getResult() != null) {
									// Users with a profile photo go directly to the result. Others
									// go to the photo upload screen first. Both screens receive
									// the same result, and this one finishes.
									if (isProfilePictureExist) {
										Intent inActivityTestResult = new Intent(BDPersonalityTestActivity.this, BDPersonalityTestResultActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("testResultData", response.body().getResult());
										inActivityTestResult.putExtras(bundle);
										startActivity(inActivityTestResult);
										finish();
										overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
									} else {
										Intent inActivityUploadPhoto = new Intent(BDPersonalityTestActivity.this, BDPersonalityTestUploadPhotoActivity.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable("testResultData", response.body().getResult());
										inActivityUploadPhoto.putExtras(bundle);
										startActivity(inActivityUploadPhoto);
										finish();
										overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
									}
									hideProgressDialog();
								} else {
									hideProgressDialog();
									showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
								}
							} else {
								hideProgressDialog();
								showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
							}
						} else {
							hideProgressDialog();
							JSONObject jObjError = new JSONObject(response.errorBody().string());
							showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
						}
					} catch (Exception e) {
						hideProgressDialog();
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<PersonalityTestAnswersResponse> call, Throwable t) {
					hideProgressDialog();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the same fade that is used when this screen hands over to the result screen.
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
	}
}
