/*
 * Builds and wires the editable "more about me" part of the profile screen from a JSON schema,
 * along with the about-me box, the verification badges and section expand/collapse. initSchemaJson
 * must run first. addMoreAboutMeChildren then walks each schema section, inflates a header and a
 * container for it, and hands each field to a handler chosen by its "type". That handler reads the
 * current value from the given User and adds a row. Each row's listener writes the user's edits
 * into fragment.editUser.getCompleteJson() under the field's "alias", so that JSON object is the
 * state all rows share. Static fields cache the parsed schema, one thumb bitmap and the one
 * currently expanded section.
 */
package com.ralrolia.blinddate.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.DialogMultiSelectionAdapter;
import com.ralrolia.blinddate.adapters.DialogSelectionAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.constants.BDKeyValueMapping;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnSeekbarChangeListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalRangeSeekbar;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalSeekbar;
import com.ralrolia.blinddate.network.models.User;
import com.ralrolia.blinddate.network.models.UserBaseModel;
import com.ralrolia.blinddate.network.models.Verification;
import com.ralrolia.blinddate.screens.BDMobileVerificationActivity;
import com.ralrolia.blinddate.screens.fragments.BDMyProfileFragment;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDMyProfileEditHelper {

	/**
	 * Field names used as JSON keys through name(). In this file only about_me, gender,
	 * pref_gender, lname, mobile_number and character_traits are read from this enum; other fields
	 * are keyed by the schema's alias strings instead.
	 */
	public enum ENUM_UPDATE_FIELDS{
		about_me, gender, pref_gender, pref_min_age, pref_max_age,
		date_of_birth, name, lname, mobile_number, zipcode, how_far_can_date_km, lang_speak,
		religion, drinks, how_often_drink_alcohol, body_type, height, education, have_kids,
		kids_in_future, occupation, work_timing, satisfied_with_life, income, married_times,
		pref_body_type, pref_min_height, pref_max_height, pref_education, pref_religion_important,
		pref_have_kids, pref_want_kids, pref_attitude_to_others_economy, stylish, attractive,
		athletic, overweight, plain, healthy, sexy, pref_attractiveness, watching_movies, listening_music,
		watching_tv, reading, parties, dining_out, travelling, shopping, family, talking_with_friends,
		conversation, hosting_entertaining, church_involvement, character_traits
	}

	/**
	 * Values of a field's "input_type" that addAnswerText recognises, compared case-insensitively
	 * against name(). Any other value, including a missing one, gets a multi-line text box with
	 * capitalised sentences.
	 */
	private enum ENUM_INPUT_TYPE_TEXTBOX {
		single_line_text, multi_line_text, numeric, email, phone, password, postal_code
	}

	/**
	 * Mirrors the about-me box into fragment.editUser: after every edit, the trimmed text replaces
	 * the about_me entry, so no separate save step is needed. Only changes made after the watcher
	 * is attached are copied; text already in the box when this is called is not written until the
	 * next edit.
	 */
	public static void handleAboutMe(final BDMyProfileFragment fragment, final EditText edit_about_me) {
		edit_about_me.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					fragment.editUser.getCompleteJson().put(ENUM_UPDATE_FIELDS.about_me.name(), edit_about_me.getText().toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Parsed schema: the first element of the array in BDConstants.schemaString, holding one
	 * object per profile section. It stays null until initSchemaJson succeeds.
	 */
	private static JSONArray schemaJson;

	/**
	 * Must run before addMoreAboutMeChildren. A parse failure is only logged and leaves schemaJson
	 * as it was, so a bad schema string shows up later as an exception inside the builder's catch.
	 */
	public static void initSchemaJson(){
		try {
			schemaJson = new JSONArray(BDConstants.schemaString).getJSONArray(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the section list from scratch: existing children are removed, then each schema
	 * section becomes an inflated block with a localised header and a container filled field by
	 * field. The user argument supplies the starting values, while every row writes edits into
	 * fragment.editUser. One catch surrounds the whole loop, so on any exception, including a null
	 * schema, sections built before the failure stay on screen and later ones are skipped.
	 */
	public static void addMoreAboutMeChildren(BDActivity activity, BDMyProfileFragment fragment, User user, LinearLayout parentLayout) {
		try {
			if (parentLayout != null) {
				parentLayout.removeAllViews();
			}

			LayoutInflater layoutInflater = activity.getLayoutInflater();
			ArrayList<View> viewsList = new ArrayList<>();
			for (int i = 0; i < schemaJson.length(); i++) {
				JSONObject jsonObject = schemaJson.getJSONObject(i);
				// Section names are objects keyed by language code. The current
				// BDConstants.LANGUAGE, turned into a string, picks the label, and a missing
				// translation throws and ends the build.
				String headerString = jsonObject.getJSONObject("name").getString("" + BDConstants.LANGUAGE);
				View view = layoutInflater.inflate(R.layout.item_my_profile_more_about_me_child, null);
				((TextView) view.findViewById(R.id.text_header)).setText(headerString);
				LinearLayout container = ((LinearLayout) view.findViewById(R.id.layout_container));
				JSONArray fieldsArray = jsonObject.getJSONArray("fields");
				for (int j = 0; j < fieldsArray.length(); j++) {
					JSONObject fieldObject = fieldsArray.getJSONObject(j);
					// The field type decides the widget. "text" and "textbox" share one handler;
					// unrecognised types add nothing, so a new schema type is ignored until a case
					// is added here.
					switch (fieldObject.getString("type")) {
						case "text":
							handleTextBox(user, fieldObject, layoutInflater, container, fragment);
							break;
						case "textbox":
							handleTextBox(user, fieldObject, layoutInflater, container, fragment);
							break;
						case "date-picker":
							handleDatePicker(activity, user, fieldObject, layoutInflater, container, fragment);
							break;
						case "select":
							handleSelectType(activity, user, fieldObject, layoutInflater, container, fragment);
							break;
						case "multi-select":
							handleMultiSelectType(activity, user, fieldObject, layoutInflater, container, fragment);
							break;
						case "checkbox":
							handleCheckboxType(user, fieldObject, layoutInflater, container, fragment);
							break;
						case "range-slider":
							handleRangeSlider(activity, user, fieldObject, layoutInflater, container, fragment);
							break;
						default:
							break;
					}
				}
				// Each section is added in schema order and also collected, so the collapse logic
				// below can wire every header.
				parentLayout.addView(view);
				viewsList.add(view);
			}
			// Runs after all sections exist, so every container starts hidden with a down arrow.
			handleExpandCollapseSections(activity, viewsList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Range sliders come in three sub_type forms, each in its own try so one bad field does not
	 * stop the rest. "1" is a two-thumb range whose ends are stored under separate min and max
	 * aliases; "2" is a single thumb with localised end captions; "3" is a single thumb whose
	 * value label follows it. Saved values come from user via optInt, which yields 0 when the
	 * alias is absent. Unknown sub_types add nothing.
	 */
	private static void handleRangeSlider(BDActivity activity, User user, JSONObject fieldObject, LayoutInflater layoutInflater, LinearLayout container, BDMyProfileFragment fragment) {
		switch (fieldObject.optString("sub_type")) {
			case "1":
				try {
					String case1minAlias = fieldObject.getJSONObject("nodes").getJSONObject("min").optString("alias");
					String case1maxAlias = fieldObject.getJSONObject("nodes").getJSONObject("max").optString("alias");
					// In this form the end captions are plain strings, not per-language objects as
					// in sub_type "2".
					String minText = fieldObject.getJSONObject("nodes").getJSONObject("min").optString("caption");
					String maxText = fieldObject.getJSONObject("nodes").getJSONObject("max").optString("caption");
					// Bounds come from the nodes' value entries; optInt gives 0 if one is missing.
					int min = fieldObject.getJSONObject("nodes").getJSONObject("min").optInt("value");
					int max = fieldObject.getJSONObject("nodes").getJSONObject("max").optInt("value");
					addAnswerRange(activity, layoutInflater, container, min, max, user.getCompleteJson().optInt(case1minAlias), user.getCompleteJson().optInt(case1maxAlias), minText, maxText, fieldObject.getJSONObject("caption").getString("" + BDConstants.LANGUAGE), fieldObject, fragment);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "2":
				try {
					String case2minText = (fieldObject.getJSONObject("nodes").getJSONObject("min").getJSONObject("caption").getString("" + BDConstants.LANGUAGE));
					String case2maxText = (fieldObject.getJSONObject("nodes").getJSONObject("max").getJSONObject("caption").getString("" + BDConstants.LANGUAGE));
					// Sub_type "2" keeps a single value under the field's own alias, read from
					// user with 0 as the default.
					int case2value = user.getCompleteJson().optInt(fieldObject.optString("alias"));
					addAnswerSlider(activity, layoutInflater, container, case2minText, case2maxText, case2value, fieldObject.getJSONObject("caption").getString("" + BDConstants.LANGUAGE), fieldObject, fragment);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "3":
				try {
					int case3min = fieldObject.getJSONObject("nodes").getJSONObject("min").optInt("value");
					int case3max = fieldObject.getJSONObject("nodes").getJSONObject("max").optInt("value");
					int case3value = user.getCompleteJson().optInt(fieldObject.optString("alias"));
					addAnswerMovingSlider(activity, layoutInflater, container, case3min, case3max, case3value, fieldObject.getJSONObject("caption").getString("" + BDConstants.LANGUAGE), fieldObject, fragment);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Adds a one-thumb slider whose only labels are the question and the two end captions. Moving
	 * the thumb writes nothing; only the final value reported to the listener is stored, as an int
	 * under the field's alias.
	 */
	private static void addAnswerSlider(BDActivity activity, LayoutInflater layoutInflater, LinearLayout linearLayout, String minText, String maxText, final int value, String ques, final JSONObject fieldObject, final BDMyProfileFragment fragment) {
		try {
			View view = layoutInflater.inflate(R.layout.item_my_profile_answer_slider, null);
			final TextView text_min = (TextView) view.findViewById(R.id.text_min);
			text_min.setText(minText);

			final TextView text_ques = (TextView) view.findViewById(R.id.text_ques);
			text_ques.setText(ques);

			final TextView text_max = (TextView) view.findViewById(R.id.text_max);
			text_max.setText(maxText);

			linearLayout.addView(view);

			final CrystalSeekbar rangeBar = (CrystalSeekbar) view.findViewById(R.id.slider);
			rangeBar.setLeftThumbBitmap(getFilterSeekbarBitmap(activity));
			rangeBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap(activity));

			// The saved value is applied 200 ms later, after the row has been added above. Minimum
			// and maximum are never set here, so the widget keeps its own default bounds.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					rangeBar.setMinStartValue(value).apply();
				}
			}, 200);

			rangeBar.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {
				@Override
				public void finalValue(Number value) {
					try {
						fragment.editUser.getCompleteJson().put(fieldObject.optString("alias"), value.intValue());
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a two-thumb range row. The bounds come from the schema and the start values from the
	 * user. While a thumb is dragged, moveRangeText updates and repositions the two labels; on
	 * release, both ends are written to fragment.editUser.
	 */
	private static void addAnswerRange(final BDActivity activity, LayoutInflater layoutInflater, LinearLayout linearLayout, final int min, final int max, final int minStart, final int maxStart, String minText, String maxText, String ques, final JSONObject fieldObject, final BDMyProfileFragment fragment) {
		try {
			View view = layoutInflater.inflate(R.layout.item_my_profile_answer_range, null);

			final TextView text_age_range_min = (TextView) view.findViewById(R.id.text_min);
			text_age_range_min.setText("" + minText);

			final TextView text_ques = (TextView) view.findViewById(R.id.text_ques);
			text_ques.setText("" + ques);

			final TextView text_age_range_max = (TextView) view.findViewById(R.id.text_max);
			text_age_range_max.setText("" + maxText);

			linearLayout.addView(view);

			// Density-based scale factor used in every label-margin calculation for this row. It
			// is computed once here and captured by both callbacks.
			final float seekbarDelta = getRangeBarDelta(activity);

			final CrystalRangeSeekbar rangeBar = (CrystalRangeSeekbar) view.findViewById(R.id.slider);
			rangeBar.setLeftThumbBitmap(getFilterSeekbarBitmap(activity));
			rangeBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap(activity));
			rangeBar.setRightThumbBitmap(getFilterSeekbarBitmap(activity));
			rangeBar.setRightThumbHighlightBitmap(getFilterSeekbarBitmap(activity));

			rangeBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
				@Override
				public void valueChanged(Number minValue, Number maxValue) {
					moveRangeText(min, max, minValue, maxValue, text_age_range_min, text_age_range_max, rangeBar, seekbarDelta, false);
				}
			});

			// Bounds and start values are applied 200 ms later on the bar itself. When both saved
			// values are 0, as optInt returns for missing aliases, the thumbs start at the full
			// schema span; for example, min 18 and max 100 with nothing saved places them at 18
			// and 100. The final moveRangeText call passes isSetDefault true, so it also places
			// the labels when the thumbs sit close together.
			rangeBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					rangeBar.setMinValue(min).setMaxValue(max);
					if (minStart == 0 && maxStart == 0)
						rangeBar.setMinStartValue(min).setMaxStartValue(max);
					else
						rangeBar.setMinStartValue(minStart).setMaxStartValue(maxStart);
					rangeBar.apply();
					moveRangeText(min, max, minStart, maxStart, text_age_range_min, text_age_range_max, rangeBar, seekbarDelta, true);
				}
			}, 200);

			rangeBar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
				@Override
				public void finalValue(Number minValue, Number maxValue) {
					try {
						// The aliases are re-read from the schema on every release rather than
						// captured. The minimum is stored as given, while the maximum is capped at
						// the schema max, so a value of 101 against a max of 100 is saved as 100.
						String minAlias = fieldObject.getJSONObject("nodes").getJSONObject("min").optString("alias");
						String maxAlias = fieldObject.getJSONObject("nodes").getJSONObject("max").optString("alias");

						fragment.editUser.getCompleteJson().put(minAlias, minValue.intValue());
						if (maxValue.intValue() > max) {
							fragment.editUser.getCompleteJson().put(maxAlias, max);
						} else {
							fragment.editUser.getCompleteJson().put(maxAlias, maxValue.intValue());
						}
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the range row's two labels for the current thumb values and shifts them with margins
	 * so they follow the thumbs. A value of 0 is treated as unset and replaced by the bound, which
	 * covers rows with no saved range. When the max thumb is above max - 1, its label reads max -
	 * 1 with a plus, so max 100 shows "99+ ". Labels closer than gap units share one line, with
	 * the max label prefixed by "- ".
	 */
	private static void moveRangeText(int min, int max, Number minValue, Number maxValue, TextView text_age_range_min, TextView text_age_range_max, CrystalRangeSeekbar rangeBar, float seekbarDelta, boolean isSetDefault) {
		if (minValue.intValue() == 0) {
			minValue = min;
		}
		if (maxValue.intValue() == 0) {
			maxValue = max;
		}
		try {

			// Closeness threshold in slider units, wider when the max value has three digits.
			// Example: values 40 and 45 differ by 5, within the gap of 8, so the labels read "40"
			// and "- 45". Values 25 and 100 differ by 75, over the gap of 18, so with a max of 100
			// they read "25" and "99+ ".
			int gap = maxValue.intValue() > 99 ? 18 : 8;

			text_age_range_min.setText(String.valueOf(minValue));
			if (maxValue.intValue() - minValue.intValue() <= gap) {
				if (maxValue.intValue() > max - 1) {
					text_age_range_max.setText("- " + String.valueOf(max - 1) + "+ ");
				} else {
					text_age_range_max.setText("- " + maxValue);
				}
			} else {
				if (maxValue.intValue() > max - 1) {
					text_age_range_max.setText(String.valueOf(max - 1) + "+ ");
				} else {
					text_age_range_max.setText(String.valueOf(maxValue));
				}
			}

			// A min above the schema max is shown as the max instead.
			if (minValue.intValue() > max) {
				text_age_range_min.setText(String.valueOf(max));
			}

			int rangeBarWidth = rangeBar.getWidth();
			// Before the first layout pass the bar reports a width of 0, so an estimate of the
			// device width less 70 dp is used.
			if (rangeBarWidth == 0) {

				rangeBarWidth = BDConstants.DEVICE_WIDTH - Utils.dp2px(rangeBar.getContext().getResources(), 70);
			}

			// dx is the width in pixels of one slider unit, scaled below by seekbarDelta.
			float dx = rangeBarWidth / (rangeBar.getMaxValue() - rangeBar.getMinValue());
			// Labels that are far apart are pushed inward: the max label's right margin grows with
			// its distance from max, and the min label's left margin grows with its distance from
			// min. With min 18, max 100 and values 25 and 100, the max label gets no margin and
			// the min label gets 7 units.
			if (maxValue.intValue() - minValue.intValue() > gap) {

				RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) text_age_range_max.getLayoutParams();
				llp.setMargins(0, 0, (int) ((max - maxValue.intValue()) * (seekbarDelta * dx)), 0);
				text_age_range_max.setLayoutParams(llp);

				llp = (RelativeLayout.LayoutParams) text_age_range_min.getLayoutParams();
				llp.setMargins((int) ((minValue.intValue() - min) * (seekbarDelta * dx)), 0, 0, 0);
				text_age_range_min.setLayoutParams(llp);
			}

			// Close labels are repositioned only for the initial placement; during drags they keep
			// their previous margins. The max label is offset from the right by max - minValue -
			// gap units, for example 100 - 40 - 8 = 52 units with max 100, min value 40 and gap 8.
			if (isSetDefault) {
				if (maxValue.intValue() - minValue.intValue() <= gap) {
					RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) text_age_range_max.getLayoutParams();
					llp.setMargins(0, 0, (int) ((max - minValue.intValue() - gap) * (seekbarDelta * dx)), 0);
					text_age_range_max.setLayoutParams(llp);

					llp = (RelativeLayout.LayoutParams) text_age_range_min.getLayoutParams();
					llp.setMargins((int) ((minValue.intValue() - min) * (seekbarDelta * dx)), 0, 0, 0);
					text_age_range_min.setLayoutParams(llp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a per-density factor for screens in the normal size class, used to scale the
	 * two-thumb label margins. Other size classes return 0, which makes every margin computed from
	 * it 0. Densities not listed fall back to the same factor as hdpi.
	 */
	private static float getRangeBarDelta(Context context) {
		float seekbar_delta = 0;
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			switch (context.getResources().getDisplayMetrics().densityDpi) {
				case DisplayMetrics.DENSITY_MEDIUM://mdpi
					seekbar_delta = (float) 0.76;
					break;
				case DisplayMetrics.DENSITY_HIGH://hdpi
					seekbar_delta = (float) 0.79;
					break;
				case DisplayMetrics.DENSITY_XHIGH://xhdpi
					seekbar_delta = (float) 0.93;
					break;
				case DisplayMetrics.DENSITY_XXHIGH://xxhdpi
					seekbar_delta = (float) 0.93;
					break;
				case DisplayMetrics.DENSITY_560:
					seekbar_delta = (float) 0.98;
					break;
				case DisplayMetrics.DENSITY_XXXHIGH://xxxhdpi
					seekbar_delta = (float) 0.98;
					break;
				default:
					seekbar_delta = (float) 0.79;
			}
		}
		return seekbar_delta;
	}

	/**
	 * Adds a one-thumb slider whose value label tracks the thumb. It reuses the plain slider
	 * layout, with the text_min view serving as the moving label and the text_max view left
	 * untouched. Bounds and start value come from the schema and the user, applied 200 ms later.
	 */
	private static void addAnswerMovingSlider(BDActivity activity, LayoutInflater layoutInflater, LinearLayout linearLayout, final int min, final int max, final int value, String ques, final JSONObject fieldObject, final BDMyProfileFragment fragment) {
		try {
			View view = layoutInflater.inflate(R.layout.item_my_profile_answer_slider, null);
			linearLayout.addView(view);

			final TextView text_ques = (TextView) view.findViewById(R.id.text_ques);
			text_ques.setText(ques);

			final CrystalSeekbar seekbar = (CrystalSeekbar) view.findViewById(R.id.slider);
			seekbar.setLeftThumbBitmap(getFilterSeekbarBitmap(activity));
			seekbar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap(activity));
			final float seekbarDelta = getSeekBarDelta(activity);
			final TextView textValue = (TextView) view.findViewById(R.id.text_min);
			// The label shows the saved value at once, before the thumb is positioned.
			textValue.setText("" + value);
			seekbar.postDelayed(new Runnable() {
				@Override
				public void run() {
					seekbar.setMinValue(min).setMaxValue(max).setMinStartValue(value).apply();
				}
			}, 200);

			seekbar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
				@Override
				public void valueChanged(Number value) {
					// Each change rewrites the label and sets its left margin to the distance from
					// min, times the pixel width of one unit, times seekbarDelta. The device-width
					// estimate is used if the bar has not been laid out.
					textValue.setText("" + value.intValue());
					RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) textValue.getLayoutParams();
					int seekBarWidth = seekbar.getWidth();
					if (seekBarWidth == 0) {
						seekBarWidth = BDConstants.DEVICE_WIDTH - Utils.dp2px(seekbar.getContext().getResources(), 70);
					}
					llp1.setMargins((int) ((value.intValue() - min) * seekbarDelta * (seekBarWidth / (seekbar.getMaxValue() - min))), 0, 0, 0);
					textValue.setLayoutParams(llp1);
				}
			});

			// Only values reported on release are stored, under the field's alias.
			seekbar.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {
				@Override
				public void finalValue(Number value) {
					try {
						fragment.editUser.getCompleteJson().put(fieldObject.optString("alias"), value.intValue());
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public counterpart of getRangeBarDelta with smaller factors, used for single-thumb label
	 * offsets. It also returns 0 outside the normal screen size class, and unlisted densities get
	 * their own default rather than reusing a listed value.
	 */
	public static float getSeekBarDelta(Context context) {
		float seekbar_delta = 0;
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			switch (context.getResources().getDisplayMetrics().densityDpi) {
				case DisplayMetrics.DENSITY_MEDIUM://mdpi
					seekbar_delta = (float) 0.7;
					break;
				case DisplayMetrics.DENSITY_HIGH://hdpi
					seekbar_delta = (float) 0.73;
					break;
				case DisplayMetrics.DENSITY_XHIGH://xhdpi
					seekbar_delta = (float) 0.88;
					break;
				case DisplayMetrics.DENSITY_XXHIGH://xxhdpi
					seekbar_delta = (float) 0.88;
					break;
				case DisplayMetrics.DENSITY_560:
					seekbar_delta = (float) 0.90;
					break;
				case DisplayMetrics.DENSITY_XXXHIGH://xxxhdpi
					seekbar_delta = (float) 0.90;
					break;
				default:
					seekbar_delta = (float) 0.71;
			}
		}
		return seekbar_delta;
	}

	/**
	 * Thumb image shared by every slider thumb and highlight state. It is built on first use and
	 * then kept in this static field.
	 */
	private static Bitmap thumb;

	/**
	 * Renders the layered thumb drawable into a 20 dp square ARGB bitmap once. Later calls return
	 * the same bitmap whichever activity asks, so the size follows the density of the first
	 * caller.
	 */
	private static Bitmap getFilterSeekbarBitmap(BDActivity activity) {
		if (thumb == null) {
			int dimen = Utils.dp2px(activity.getResources(), 20);

			LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.img_my_profile_thumb);
			Bitmap filterSeekbarBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
			layerDrawable.setBounds(0, 0, dimen, dimen);
			layerDrawable.draw(new Canvas(filterSeekbarBitmap));

			thumb = filterSeekbarBitmap;
		}
		return thumb;
	}

	/**
	 * Adds one character-trait chip to the section's flow layout. The alias has the form
	 * character_traits.<key>, and the part after that prefix is looked up in the user's traits
	 * object; a missing object or key shows the chip unselected. The flow layout is made visible
	 * if it was gone, once its first chip is added.
	 */
	private static void handleCheckboxType(User user, JSONObject fieldObject, LayoutInflater layoutInflater, LinearLayout container, BDMyProfileFragment fragment) {
		try {
			JsonObject characterTraitsValues = user.getCharacter_traits();
			String key = fieldObject.getString("alias").substring(new String("character_traits.").length());
			String showTraitString = fieldObject.getJSONObject("caption").getString("" + BDConstants.LANGUAGE);
			boolean isSelected = false;
			if (characterTraitsValues != null && characterTraitsValues.has(key)) {
				isSelected = characterTraitsValues.get(key).getAsBoolean();
			}
			FlowLayout flowLayout = (FlowLayout) container.findViewById(R.id.layout_flow);
			addTrait(flowLayout, showTraitString, isSelected, fieldObject, fragment);
			if (container.findViewById(R.id.layout_flow).getVisibility() == View.GONE) {
				container.findViewById(R.id.layout_flow).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a tappable chip whose tag holds its selected state as a Boolean. A white background
	 * with blue text means selected; gray with dark gray text means unselected.
	 */
	private static void addTrait(FlowLayout flowLayout, String trait, boolean isSelected, JSONObject fieldObject, BDMyProfileFragment fragment) {
		try {
			String key = fieldObject.getString("alias").substring(new String("character_traits.").length());
			final TextView textView = new TextView(flowLayout.getContext());
			textView.setText(Utils.toTitleCase(trait));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			if (isSelected) {
				textView.setBackgroundResource(R.drawable.my_profile_character_traits_white);
				textView.setTextColor(flowLayout.getContext().getResources().getColor(R.color.new_color_text_blue));
			} else {
				textView.setBackgroundResource(R.drawable.my_profile_character_traits_gray);
				textView.setTextColor(flowLayout.getContext().getResources().getColor(R.color.new_color_text_dark_gray));
			}
			textView.setTag(isSelected);
			textView.setGravity(Gravity.CENTER);
			FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels, not dp.
			lp.setMargins(12, 10, 12, 10);
			textView.setLayoutParams(lp);
			flowLayout.addView(textView);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Tapping flips the tag and writes the new state into the character_traits
						// object of fragment.editUser. An existing entry is read back through
						// getString, parsed into a new JSONObject, updated for this key and put
						// back, so traits edited earlier are kept. Without an entry, a new object
						// holding only this key is stored.
						boolean isSelected = (boolean) textView.getTag();
						if (isSelected) {
							textView.setTag(false);
							if (fragment.editUser.getCompleteJson().has(ENUM_UPDATE_FIELDS.character_traits.name())) {
								JSONObject jsonObject = new JSONObject(fragment.editUser.getCompleteJson().getString(ENUM_UPDATE_FIELDS.character_traits.name()));
								jsonObject.put(key, false);
								fragment.editUser.getCompleteJson().remove(ENUM_UPDATE_FIELDS.character_traits.name());
								fragment.editUser.getCompleteJson().put(ENUM_UPDATE_FIELDS.character_traits.name(), jsonObject);
							} else {
								fragment.editUser.getCompleteJson().put(ENUM_UPDATE_FIELDS.character_traits.name(), new JSONObject().put(key, false));
							}
							textView.setBackgroundResource(R.drawable.my_profile_character_traits_gray);
							textView.setTextColor(flowLayout.getContext().getResources().getColor(R.color.new_color_text_dark_gray));
						} else {
							textView.setTag(true);
							if (fragment.editUser.getCompleteJson().has(ENUM_UPDATE_FIELDS.character_traits.name())) {
								JSONObject jsonObject = new JSONObject(fragment.editUser.getCompleteJson().getString(ENUM_UPDATE_FIELDS.character_traits.name()));
								jsonObject.put(key, true);
								fragment.editUser.getCompleteJson().remove(ENUM_UPDATE_FIELDS.character_traits.name());
								fragment.editUser.getCompleteJson().put(ENUM_UPDATE_FIELDS.character_traits.name(), jsonObject);
							} else {
								fragment.editUser.getCompleteJson().put(ENUM_UPDATE_FIELDS.character_traits.name(), new JSONObject().put(key, true));
							}
							textView.setBackgroundResource(R.drawable.my_profile_character_traits_white);
							textView.setTextColor(flowLayout.getContext().getResources().getColor(R.color.new_color_text_blue));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Options for a multi-select field come from the catalog named by its catalog_key, through
	 * BDKeyValueMapping.
	 */
	private static void handleMultiSelectType(BDActivity activity, User user, JSONObject fieldObject, LayoutInflater layoutInflater, LinearLayout container, BDMyProfileFragment fragment) {
		try {
			JSONArray optionsArray = BDKeyValueMapping.getArrayForKey(fieldObject.optString("catalog_key"));
			addMultiSelectText(activity, layoutInflater, container, fieldObject.getJSONObject("caption").getString("" + BDConstants.LANGUAGE), optionsArray, fieldObject, fragment);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a read-only answer line listing the current selections and opens the multi-selection
	 * dialog on tap. Unlike the single-select path, the starting selection is read from
	 * fragment.editUser, not from the user object.
	 */
	private static void addMultiSelectText(final BDActivity activity, LayoutInflater layoutInflater, final LinearLayout linearLayout, String ques, final JSONArray optionsArray, final JSONObject fieldObject, final BDMyProfileFragment fragment) {
		try {
			String answerText = "";
			JSONArray selectArray = fragment.editUser.getCompleteJson().optJSONArray(fieldObject.optString("alias"));
			// Each stored id is mapped to its display value, each followed by ", ", and the last
			// two characters are cut off: two ids give "A, B, " and then "A, B". With nothing
			// selected, the two-space placeholder is cut to an empty string, so the substring
			// always has two characters to remove.
			if (selectArray != null && selectArray.length() > 0) {
				for (int x = 0; x < selectArray.length(); x++) {
					answerText = answerText + BDKeyValueMapping.getValue(selectArray.getString(x)) + ", ";
				}
			} else {
				answerText = "  ";
			}
			answerText = answerText.substring(0, answerText.length() - 2);

			View view = layoutInflater.inflate(R.layout.item_my_profile_select_text, null);

			final TextView text_ques = (TextView) view.findViewById(R.id.text_ques);
			text_ques.setText(ques);

			final TextView edit = (TextView) view.findViewById(R.id.text_answer);
			edit.setText(answerText);

			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The array is fetched again at tap time so the dialog starts from the latest
					// saved selection; an empty array is used when none exists.
					JSONArray selectArray = fragment.editUser.getCompleteJson().optJSONArray(fieldObject.optString("alias"));
					if (selectArray == null) {
						selectArray = new JSONArray();
					}
					Utils.hideKeyboard(activity, edit);
					showMultiSelectionDialog(activity, optionsArray, selectArray, fieldObject, fragment, edit);
				}
			});

			// Fields with can_be_modified set to false get a disabled answer that ignores taps.
			// The flag defaults to true when absent, and the other row builders apply the same
			// rule.
			if (!fieldObject.optBoolean("can_be_modified", true)) {
				edit.setClickable(false);
				edit.setFocusable(false);
				edit.setEnabled(false);
				edit.setCursorVisible(false);
			}

			linearLayout.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the list of choices and the text to show for a single-select field, from one of two
	 * sources. Inline "options" are converted into an array of {id, value} objects with labels in
	 * the current language, and the shown text is the stored id as is. Without options, the
	 * catalog named by catalog_key supplies the array, and the stored id is mapped to its display
	 * value.
	 */
	private static void handleSelectType(BDActivity activity, User user, JSONObject fieldObject, LayoutInflater layoutInflater, LinearLayout container, BDMyProfileFragment fragment) {
		try {
			String selectedValue = "";
			JSONArray array = null;
			if (fieldObject.has("options")) {
				selectedValue = user.getCompleteJson().optString(fieldObject.optString("alias"));
				array = new JSONArray();
				try {
					JSONObject optionsObject = fieldObject.getJSONObject("options");
					Iterator<String> iter = optionsObject.keys();
					while (iter.hasNext()) {
						String iterKey = iter.next();
						array.put(new JSONObject().put("id", iterKey).put("value", optionsObject.getJSONObject(iterKey).getString(BDConstants.LANGUAGE)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					selectedValue = (String) BDKeyValueMapping.getValue(user.getCompleteJson().optString(fieldObject.optString("alias")));
					array = BDKeyValueMapping.getArrayForKey(fieldObject.optString("catalog_key"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Gender fields store one-letter codes. m, f and b are replaced by Swedish labels when
			// the app language is Swedish and by English labels otherwise; other codes pass
			// through unchanged.
			if (selectedValue != null && selectedValue.length() > 0) {
				if (fieldObject.optString("alias").equalsIgnoreCase(ENUM_UPDATE_FIELDS.gender.name()) || fieldObject.optString("alias").equalsIgnoreCase(ENUM_UPDATE_FIELDS.pref_gender.name())) {
					if (BDConstants.LANGUAGE.equals(BDConstants.LANGUAGE_SWEDISH)) {
						if (selectedValue.equalsIgnoreCase("m")) {
							selectedValue = "Man";
						} else if (selectedValue.equalsIgnoreCase("f")) {
							selectedValue = "Kvinna";
						} else if (selectedValue.equalsIgnoreCase("b")) {
							selectedValue = "Båda";
						}
					} else {
						if (selectedValue.equalsIgnoreCase("m")) {
							selectedValue = "Male";
						} else if (selectedValue.equalsIgnoreCase("f")) {
							selectedValue = "Female";
						} else if (selectedValue.equalsIgnoreCase("b")) {
							selectedValue = "Both";
						}
					}
				}
			}
			addSelectText(activity, layoutInflater, container, fieldObject.getJSONObject("caption").getString("" + BDConstants.LANGUAGE), selectedValue, array, fieldObject, fragment);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a question with a tappable answer that opens the single-selection dialog. Fields that
	 * cannot be modified also hide the select arrow.
	 */
	private static void addSelectText(final BDActivity activity, LayoutInflater layoutInflater, final LinearLayout linearLayout, String ques, String answer, final JSONArray array, final JSONObject fieldObject, final BDMyProfileFragment fragment) {
		try {
			View view = layoutInflater.inflate(R.layout.item_my_profile_select_text, null);

			final TextView text_ques = (TextView) view.findViewById(R.id.text_ques);
			text_ques.setText(ques);

			final TextView edit = (TextView) view.findViewById(R.id.text_answer);
			edit.setText(answer);

			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activity, edit);
					showSelectionDialog(activity, array, fieldObject, fragment, edit);
				}
			});

			if (!fieldObject.optBoolean("can_be_modified", true)) {
				edit.setClickable(false);
				edit.setFocusable(false);
				edit.setEnabled(false);
				edit.setCursorVisible(false);
				view.findViewById(R.id.icon_select).setVisibility(View.INVISIBLE);
			}

			linearLayout.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a list dialog of the given {id, value} entries. Picking an item writes its id to
	 * fragment.editUser under the field's alias, shows its value and closes the dialog. The
	 * header's Done button only closes the dialog and stores nothing. The expanded height is two
	 * thirds of the device width.
	 */
	private static void showSelectionDialog(BDActivity activity, final JSONArray array, final JSONObject fieldObject, final BDMyProfileFragment fragment, final TextView edit) {
		int dialogHeight = BDConstants.DEVICE_WIDTH * 2 / 3;
		View headerView = activity.getLayoutInflater().inflate(R.layout.item_dialog_button_done, null);
		DialogSelectionAdapter adapter = new DialogSelectionAdapter(activity, array);
		final DialogPlus dialog = DialogPlus.newDialog(activity).setContentBackgroundResource(R.drawable.dialog_selection_card_bg).setOverlayBackgroundResource(0).setAdapter(adapter).setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
				try {
					JSONObject selectObject = array.getJSONObject(position);
					edit.setText(selectObject.optString("value"));
					fragment.editUser.getCompleteJson().put(fieldObject.optString("alias"), selectObject.optString("id"));
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).setExpanded(true, dialogHeight).setHeader(headerView).create();
		dialog.show();
		headerView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows the catalog with checkable entries, starting from selectArray. Nothing is stored while
	 * items are toggled. Only Done writes the adapter's selection array to the alias and refreshes
	 * the answer text, using the same joining as addMultiSelectText. The dialog is dismissed after
	 * Done even if saving fails. Its height is the device height minus the status bar.
	 */
	private static void showMultiSelectionDialog(BDActivity activity, final JSONArray array, JSONArray selectArray, final JSONObject fieldObject, final BDMyProfileFragment fragment, final TextView edit) {
		int dialogHeight = BDConstants.DEVICE_HEIGHT - getStatusBarHeight(activity);
		View headerView = activity.getLayoutInflater().inflate(R.layout.item_dialog_button_done, null);
		TextView buttonDone = (TextView) headerView.findViewById(R.id.button_done);
		final DialogMultiSelectionAdapter adapter = new DialogMultiSelectionAdapter(activity, array, selectArray);
		final DialogPlus dialog = DialogPlus.newDialog(activity).setContentBackgroundResource(R.drawable.dialog_selection_card_bg).setOverlayBackgroundResource(0).setAdapter(adapter).setExpanded(true, dialogHeight).setHeader(headerView).create();
		dialog.show();
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONArray selectArray = adapter.getSelectArray();
					String answerText = "";
					if (selectArray != null && selectArray.length() > 0) {
						for (int x = 0; x < selectArray.length(); x++) {
							answerText = answerText + BDKeyValueMapping.getValue(selectArray.getString(x)) + ", ";
						}
					} else {
						answerText = "  ";
					}
					answerText = answerText.substring(0, answerText.length() - 2);
					edit.setText(answerText);
					fragment.editUser.getCompleteJson().put(fieldObject.optString("alias"), selectArray);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Returns the position of id within selectArray, or -1 when it is absent or the lookup fails.
	 * Elements are compared as strings.
	 */
	public static int getIndexFromArray(String id, JSONArray selectArray) {
		try {
			for (int i = 0; i < selectArray.length(); i++) {
				if (id.equals(selectArray.optString(i))) {
					return i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name; 0 is returned when the resource
	 * does not exist.
	 */
	private static int getStatusBarHeight(BDActivity activity) {
		int result = 0;
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Shows a stored date field. A value in yyyy-MM-dd HH:mm:ss form is reduced to its yyyy-MM-dd
	 * part for display. A value that does not parse, including an empty one, is shown unchanged
	 * after the failure is logged.
	 */
	private static void handleDatePicker(final BDActivity activity, User user, JSONObject fieldObject, LayoutInflater layoutInflater, final LinearLayout container, final BDMyProfileFragment fragment) {
		try {
			String value = user.getCompleteJson().optString(fieldObject.optString("alias"));
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date mDate = sdf.parse(value);
				long timeInMilliseconds = mDate.getTime();
				calendar.setTimeInMillis(timeInMilliseconds);
				String dateFormatString = "yyyy-MM-dd";
				value = DateFormat.format(dateFormatString, calendar).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			addDatePicker(activity, layoutInflater, container, fieldObject.getJSONObject("caption").getString("" + BDConstants.LANGUAGE), value, fieldObject, fragment);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void addDatePicker(final BDActivity activity, LayoutInflater layoutInflater, final LinearLayout linearLayout, String ques, String answer, final JSONObject fieldObject, final BDMyProfileFragment fragment) {
		try {
			View view = layoutInflater.inflate(R.layout.item_my_profile_date_picker, null);

			final TextView text_ques = (TextView) view.findViewById(R.id.text_ques);
			text_ques.setText(ques);

			final TextView edit = (TextView) view.findViewById(R.id.text_answer);
			final View eyeIcon = view.findViewById(R.id.img_eye);
			edit.setText(answer);

			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A picked date is formatted as yyyy-MM-dd, shown, and stored under the alias
					// in that short form, not in the longer form read by handleDatePicker.
					DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
							try {
								Calendar calendar = Calendar.getInstance();
								calendar.set(year, monthOfYear, dayOfMonth);
								String dateFormatString = "yyyy-MM-dd";
								String date = DateFormat.format(dateFormatString, calendar).toString();
								edit.setText(date);
								fragment.editUser.getCompleteJson().put(fieldObject.optString("alias"), date);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					Utils.showDatePickerDialog(activity, listener);
				}
			});

			if (!fieldObject.optBoolean("can_be_modified", true)) {
				edit.setClickable(false);
				edit.setFocusable(false);
				edit.setEnabled(false);
				edit.setCursorVisible(false);
				view.findViewById(R.id.icon_select).setVisibility(View.INVISIBLE);
			}

			// Only the date_of_birth field gets the eye icon, which shows the tooltip beside it.
			if (fieldObject.optString("alias", "").equalsIgnoreCase("date_of_birth")) {
				eyeIcon.setVisibility(View.VISIBLE);
				eyeIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showToolTip(linearLayout.getContext(), eyeIcon);
					}
				});
			}

			linearLayout.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stored value as text, an empty string when absent, and adds an editable row for
	 * it.
	 */
	private static void handleTextBox(User user, JSONObject fieldObject, LayoutInflater layoutInflater, LinearLayout container, BDMyProfileFragment fragment) {
		try {
			String value = user.getCompleteJson().optString(fieldObject.optString("alias"));
			addAnswerText(layoutInflater, container, fieldObject.getJSONObject("caption").getString("" + BDConstants.LANGUAGE), value, fieldObject, fragment);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds an editable text row whose keyboard and line mode follow the field's input_type.
	 */
	private static void addAnswerText(LayoutInflater layoutInflater, final LinearLayout linearLayout, String ques, String answer, JSONObject fieldObject, BDMyProfileFragment fragment) {
		try {
			View view = layoutInflater.inflate(R.layout.item_my_profile_answer_text, null);

			final TextView text_ques = (TextView) view.findViewById(R.id.text_ques);
			text_ques.setText(ques);

			final EditText edit = (EditText) view.findViewById(R.id.text_answer);
			final View eyeIcon = view.findViewById(R.id.img_eye);
			edit.setText(answer);

			String inputType = fieldObject.optString("input_type");
			if (inputType.equalsIgnoreCase(ENUM_INPUT_TYPE_TEXTBOX.single_line_text.name())) {
				edit.setSingleLine(true);
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			} else if (inputType.equalsIgnoreCase(ENUM_INPUT_TYPE_TEXTBOX.multi_line_text.name())) {
				edit.setSingleLine(false);
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			} else if (inputType.equalsIgnoreCase(ENUM_INPUT_TYPE_TEXTBOX.email.name())) {
				edit.setSingleLine(true);
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if (inputType.equalsIgnoreCase(ENUM_INPUT_TYPE_TEXTBOX.numeric.name())) {
				edit.setSingleLine(true);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (inputType.equalsIgnoreCase(ENUM_INPUT_TYPE_TEXTBOX.phone.name())) {
				edit.setSingleLine(true);
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (inputType.equalsIgnoreCase(ENUM_INPUT_TYPE_TEXTBOX.password.name())) {
				edit.setSingleLine(true);
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if (inputType.equalsIgnoreCase(ENUM_INPUT_TYPE_TEXTBOX.postal_code.name())) {
				edit.setSingleLine(true);
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
			} else {
				edit.setSingleLine(false);
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			}

			// Fields that cannot be modified are disabled and cannot take focus, so the user
			// cannot edit them.
			if (!fieldObject.optBoolean("can_be_modified", true)) {
				edit.setClickable(false);
				edit.setFocusable(false);
				edit.setEnabled(false);
				edit.setCursorVisible(false);
			}

			// The lname, email and mobile_number fields get the eye icon with the tooltip.
			if (fieldObject.optString("alias", "").equalsIgnoreCase(ENUM_UPDATE_FIELDS.lname.name()) || fieldObject.optString("alias", "").equalsIgnoreCase("email") || fieldObject.optString("alias", "").equalsIgnoreCase(ENUM_UPDATE_FIELDS.mobile_number.name())) {
				eyeIcon.setVisibility(View.VISIBLE);
				eyeIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showToolTip(linearLayout.getContext(), eyeIcon);
					}
				});
			}

			// The watcher is attached after the setText above, so filling in the saved value does
			// not write it back into editUser. Moving it earlier would copy every field into the
			// edit JSON during the build.
			addTextChangeListener(edit, fieldObject, fragment);
			linearLayout.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the trimmed text under the field's alias after every change, replacing the previous
	 * entry.
	 */
	private static void addTextChangeListener(final EditText edit, final JSONObject fieldObject, final BDMyProfileFragment fragment) {
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					fragment.editUser.getCompleteJson().put(fieldObject.optString("alias"), edit.getText().toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Container of the one section currently expanded, or null. It is static, so it is shared by
	 * every section list built by this class and outlives a rebuild.
	 */
	private static View previousExpandView = null;

	/**
	 * Header belonging to previousExpandView, kept so its arrow can be turned back down when the
	 * section is closed.
	 */
	private static View previousExpandHeaderView = null;

	/**
	 * Makes the sections an accordion: each starts collapsed. Tapping a header either closes the
	 * open section, or closes the previous one and opens this one, so these taps leave at most one
	 * section open. The keyboard is hidden on each tap.
	 */
	public static void handleExpandCollapseSections(final BDActivity activity, ArrayList<View> views
	) {
		for (int i = 0; i < views.size(); i++) {
			final View headerView = views.get(i).findViewById(R.id.layout_header);
			final View containerView = views.get(i).findViewById(R.id.layout_container);
			((ImageView) headerView.findViewById(R.id.arrow)).setImageResource(R.drawable.other_users_arrow_down);
			containerView.setVisibility(View.GONE);
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (containerView.getVisibility() == View.VISIBLE) {
						if (previousExpandView != null) {
							((ImageView) previousExpandHeaderView.findViewById(R.id.arrow)).setImageResource(R.drawable.other_users_arrow_down);
							Utils.collapse(previousExpandView);
						}
						previousExpandView = null;
						previousExpandHeaderView = null;
					} else {
						if (previousExpandView != null) {
							((ImageView) previousExpandHeaderView.findViewById(R.id.arrow)).setImageResource(R.drawable.other_users_arrow_down);
							Utils.collapse(previousExpandView);
						}
						previousExpandView = containerView;
						previousExpandHeaderView = headerView;
						((ImageView) headerView.findViewById(R.id.arrow)).setImageResource(R.drawable.other_users_arrow_up);
						Utils.expand(containerView);
					}
					Utils.hideKeyboard(activity, headerView);
				}
			});
		}
	}

	/**
	 * Sets the email, Facebook and phone rows to verified or unverified icons, text and colour
	 * from the user's verification object; nothing changes when that object is null. Unverified
	 * Facebook and phone rows become tappable to start that verification.
	 */
	public static void handleVerification(final BDFragments fragment, final BDActivity activity, final UserBaseModel user, View view) {
		try {
			ImageView image_verified_phone = (ImageView) view.findViewById(R.id.image_verified_phone);
			ImageView image_verified_mail = (ImageView) view.findViewById(R.id.image_verified_mail);
			ImageView image_verified_fb = (ImageView) view.findViewById(R.id.image_verified_fb);

			TextView text_verified_phone = (TextView) view.findViewById(R.id.text_verified_phone);
			TextView text_verified_mail = (TextView) view.findViewById(R.id.text_verified_mail);
			TextView text_verified_fb = (TextView) view.findViewById(R.id.text_verified_fb);

			if (user.getVerification() != null) {
				Verification verification = user.getVerification();
				if (verification.isEmail_verified()) {
					image_verified_mail.setImageResource(R.drawable.icon_my_profile_mail_verified);

					text_verified_mail.setText(view.getContext().getString(R.string.my_profile_mail_verified));
					text_verified_mail.setBackgroundResource(R.drawable.my_profile_items_translucent_bg);
					text_verified_mail.setTextColor(view.getContext().getResources().getColor(R.color.my_profile_text_verified));
				} else {
					image_verified_mail.setImageResource(R.drawable.icon_my_profile_mail_unverified);

					text_verified_mail.setText(view.getContext().getString(R.string.my_profile_mail_unverified));
					text_verified_mail.setBackgroundResource(R.drawable.my_profile_items_translucent_bg);
					text_verified_mail.setTextColor(view.getContext().getResources().getColor(R.color.my_profile_text_unverified));
				}

				if (verification.isFacebook_verified()) {
					image_verified_fb.setImageResource(R.drawable.icon_my_profile_fb_verified);

					text_verified_fb.setText(view.getContext().getString(R.string.my_profile_fb_verified));
					text_verified_fb.setBackgroundResource(R.drawable.my_profile_items_translucent_bg);
					text_verified_fb.setTextColor(view.getContext().getResources().getColor(R.color.my_profile_text_verified));
				} else {
					image_verified_fb.setImageResource(R.drawable.icon_my_profile_fb_unverified);

					text_verified_fb.setText(view.getContext().getString(R.string.my_profile_fb_unverified));
					text_verified_fb.setBackgroundResource(R.drawable.my_profile_items_translucent_bg);
					text_verified_fb.setTextColor(view.getContext().getResources().getColor(R.color.my_profile_text_unverified));

					View.OnClickListener fbVerificationListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Starts a Facebook login asking for public_profile and user_friends
							// read permissions, with the fragment receiving the result.
							LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "user_friends"));
						}
					};

					image_verified_fb.setOnClickListener(fbVerificationListener);
					text_verified_fb.setOnClickListener(fbVerificationListener);
				}

				if (verification.isPhone_verified()) {
					image_verified_phone.setImageResource(R.drawable.icon_my_profile_phone_verified);

					text_verified_phone.setText(view.getContext().getString(R.string.my_profile_phone_verified));
					text_verified_phone.setBackgroundResource(R.drawable.my_profile_items_translucent_bg);
					text_verified_phone.setTextColor(view.getContext().getResources().getColor(R.color.my_profile_text_verified));
				} else {
					image_verified_phone.setImageResource(R.drawable.icon_my_profile_phone_unverified);

					text_verified_phone.setText(view.getContext().getString(R.string.my_profile_phone_unverified));
					text_verified_phone.setBackgroundResource(R.drawable.my_profile_items_translucent_bg);
					text_verified_phone.setTextColor(view.getContext().getResources().getColor(R.color.my_profile_text_unverified));

					View.OnClickListener mobileVerificationListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the mobile verification screen with the user's mobile number
							// as an extra, sliding it up. The cast requires the model passed in to
							// be a User.
							Intent intent = new Intent(activity, BDMobileVerificationActivity.class);
							intent.putExtra(BDConstants.INTENT_PARAM_POS, ((User) user).getMobile_number());
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
						}
					};

					image_verified_phone.setOnClickListener(mobileVerificationListener);
					text_verified_phone.setOnClickListener(mobileVerificationListener);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a tooltip with the signup hint text below the anchor, at most half the device width
	 * wide, which closes on a touch inside or outside it. Each call builds a new tooltip with the
	 * fixed id 101.
	 */
	private static void showToolTip(Context context, View anchor) {
		Tooltip.make(context,
				new Tooltip.Builder(101)
						.anchor(anchor, Tooltip.Gravity.BOTTOM)
						.closePolicy(new Tooltip.ClosePolicy()
								.insidePolicy(true, true)
								.outsidePolicy(true, true), 0)
						.withStyleId(R.style.ToolTipLayoutCustomStyle)
						.activateDelay(200)
						.showDelay(200)
						.text(context.getResources(), R.string.text_tooltip_signup)
						.maxWidth(BDConstants.DEVICE_WIDTH / 2)
						.withArrow(true)
						.withOverlay(false)
						.build()
		).show();
	}

}
