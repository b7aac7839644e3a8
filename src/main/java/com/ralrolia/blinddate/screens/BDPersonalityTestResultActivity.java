/*
 * Shows a personality test result: the user's profile photo as a circle, the result's description,
 * and four read-only sliders set from the result's bar values. The result comes in the
 * "testResultData" extra. ButterKnife binds the views before initScreen fills them. Closing the
 * screen posts OpenFragmentEvent(0) unless the screen was opened with isDirect set to true, and
 * the matches button posts the event every time.
 */
package com.ralrolia.blinddate.screens;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalSeekbar;
import com.ralrolia.blinddate.events.OpenFragmentEvent;
import com.ralrolia.blinddate.network.models.PersonalityTestAnswersResult;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.greenrobot.eventbus.EventBus;

public class BDPersonalityTestResultActivity extends BDActivity {

	@InjectView(R.id.imageHeader)
	ImageView profileImage;
	@InjectView(R.id.description)
	TextView description;
	@InjectView(R.id.layout_sliders)
	LinearLayout layout_sliders;
	/**
	 * Static, so the slider thumb bitmap is drawn once and then shared by every slider and every
	 * instance of this activity.
	 */
	private static Bitmap thumb;
	private LayoutInflater layoutInflater;
	private PersonalityTestAnswersResult personalityTestAnswersResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personality_test_result);
		// The views must be injected before initScreen, which writes to description, profileImage
		// and layout_sliders.
		ButterKnife.inject(this);

		// Put into the extras by the test screen or the photo upload screen.
		personalityTestAnswersResult = (PersonalityTestAnswersResult) getIntent().getExtras().getSerializable("testResultData");
		initScreen();
	}

	@OnClick(R.id.button_close)
	void buttonBackClick() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// isDirect is true only when the test screen found the test already completed. In that
		// case no event is posted.
		if (!getIntent().getExtras().getBoolean("isDirect", false)) {
			EventBus.getDefault().post(new OpenFragmentEvent(0));
		}
	}

	@OnClick(R.id.btn_matches)
	void buttonMatchesClick() {
		onBackPressed();
		// onBackPressed has posted the event unless isDirect; a direct result posts it here.
		if (getIntent().getExtras().getBoolean("isDirect", false)) {
			EventBus.getDefault().post(new OpenFragmentEvent(0));
		}

	}

	private void initScreen() {

		layoutInflater = getLayoutInflater();

		description.setText(personalityTestAnswersResult.getDesc());
		// The image name saved in shared preferences is added to a fixed base path. If nothing is
		// saved, only the base path is requested.
		String url = BDConstants.MEDIA_URL + "usr-img/standard/" + BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, "");
		// The saved gender, "m" by default, picks the circular image options.
		ImageLoader.getInstance().displayImage(url, profileImage, Utils.getCircularUserImageOptions(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_GENDER, "m")), new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The loaded bitmap is center-cropped before being made circular, so the circle
				// comes from the middle of the image.
				RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(BDPersonalityTestResultActivity.this.getResources(), Utils.cropBitmapCenter(loadedImage));
				circularBitmapDrawable.setCircular(true);
				((ImageView) view).setImageDrawable(circularBitmapDrawable);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
		// Four sliders are added in order from getEbar, getSbar, getTbar and getJbar. Each is
		// paired with the min, max and label strings that end in the same number, 1 to 4.
		addAnswerSlider(getResources().getString(R.string.personality_test_result_min_value_1),
				getResources().getString(R.string.personality_test_result_max_value_1),
				personalityTestAnswersResult.getEbar(),
				getResources().getString(R.string.personality_test_result_about_you_1));

		addAnswerSlider(getResources().getString(R.string.personality_test_result_min_value_2),
				getResources().getString(R.string.personality_test_result_max_value_2),
				personalityTestAnswersResult.getSbar(),
				getResources().getString(R.string.personality_test_result_about_you_2));

		addAnswerSlider(getResources().getString(R.string.personality_test_result_min_value_3),
				getResources().getString(R.string.personality_test_result_max_value_3),
				personalityTestAnswersResult.getTbar(),
				getResources().getString(R.string.personality_test_result_about_you_3));

		addAnswerSlider(getResources().getString(R.string.personality_test_result_min_value_4),
				getResources().getString(R.string.personality_test_result_max_value_4),
				personalityTestAnswersResult.getJbar(),
				getResources().getString(R.string.personality_test_result_about_you_4));
	}

	/**
	 * Built lazily with the first caller's resources. Every later call returns the cached bitmap
	 * without redrawing it.
	 */
	private static Bitmap getSliderThumbBitmap(BDActivity activity) {
		if (thumb == null) {
			int heightWidth = Utils.dp2px(activity.getResources(), 20);
			LayerDrawable thumbDrawable = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.img_my_profile_thumb);
			// Draws the layered drawable into a square ARGB bitmap 20 dp on each side, since
			// CrystalSeekbar takes its thumbs as bitmaps.
			Bitmap bitmap = Bitmap.createBitmap(heightWidth, heightWidth, Bitmap.Config.ARGB_8888);
			thumbDrawable.setBounds(0, 0, heightWidth, heightWidth);
			thumbDrawable.draw(new Canvas(bitmap));
			thumb = bitmap;
		}
		return thumb;
	}

	private void addAnswerSlider(String text_min, String text_Max, final int answer, String aboutquestion) {
		try {
			// Inflated with no parent, then added to layout_sliders so that it stacks below the
			// sliders already there.
			View view = layoutInflater.inflate(R.layout.item_personality_test_answer_slider, null);
			((TextView)view.findViewById(R.id.text_min)).setText(text_min);
			((TextView)view.findViewById(R.id.text_ques)).setText(aboutquestion);
			((TextView)view.findViewById(R.id.text_max)).setText(text_Max);
			layout_sliders.addView(view);
			final CrystalSeekbar rangeBar = (CrystalSeekbar) view.findViewById(R.id.slider);
			rangeBar.setLeftThumbBitmap(getSliderThumbBitmap(this));
			rangeBar.setLeftThumbHighlightBitmap(getSliderThumbBitmap(this));
			// After 200 ms, the left thumb is moved to answer. The slider is then made
			// non-clickable, non-focusable and disabled, so the user cannot change the shown
			// value.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					rangeBar.setMinStartValue(answer).apply();
					rangeBar.setClickable(false);
					rangeBar.setFocusable(false);
					rangeBar.setEnabled(false);
				}
			}, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
