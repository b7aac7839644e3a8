/*
 * Collects the first page of signup: the user's own gender, the genders they are looking for, and
 * a preferred age range on a two-thumb seekbar. Values are restored from and saved to the hosting
 * BDSignupActivity. The Next button saves, then asks the activity to validate before adding the
 * second page. The age labels above the thumbs are shifted by margins computed from the bar width
 * and a density factor, so they follow the thumbs and don't overlap when the thumbs are close.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalRangeSeekbar;
import com.ralrolia.blinddate.screens.BDSignupActivity;
import com.ralrolia.blinddate.utils.Utils;

public class BDSignupPage1Fragment extends Fragment implements View.OnClickListener{
    private CheckBox i_am_cb_1;//Male
    private CheckBox i_am_cb_2;//Female
    private CheckBox checkbox_button_male2;//Looking for male
    private CheckBox checkbox_button_female2;//Looking for female

    private CrystalRangeSeekbar rangeAgeBar;
    private TextView text_age_range_min;
    private TextView text_age_range_max;
    /**
     * The chosen age range. It is set only when a drag ends or when values are restored, and it is
     * what saveValues hands to the activity.
     */
    private int prefMinAge;
    private int prefMaxAge;
    private Bitmap filterSeekbarBitmap;
    /**
     * Density-based factor that scales each age step's pixel width when placing the labels. It
     * stays 0 unless setDeltaValuesAccordingToScreenDPI assigns it.
     */
    private float age_seekbar_delta;

    public static Fragment newInstance() {
	BDSignupPage1Fragment fragment = new BDSignupPage1Fragment();
	return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.fragment_signup_page1, container, false);
	// Must run before any label margin is computed, since every margin is multiplied by
	// age_seekbar_delta.
	setDeltaValuesAccordingToScreenDPI(getActivity());
	view.findViewById(R.id.button_next).setOnClickListener(this);
	i_am_cb_1 = (CheckBox) view.findViewById(R.id.radio_button_male1);
	i_am_cb_2 = (CheckBox) view.findViewById(R.id.radio_button_female1);
	i_am_cb_1.setChecked(false);
	i_am_cb_2.setChecked(false);
	checkbox_button_male2 = (CheckBox) view.findViewById(R.id.checkbox_button_male2);
	checkbox_button_female2 = (CheckBox) view.findViewById(R.id.checkbox_button_female2);
	// Must run before setSavedValues, which uses rangeAgeBar and the two labels found here.
	setupRangeBar(view);
	setSavedValues();
	// Listeners are attached only after saved values are restored, so restoring a checked state
	// doesn't trigger the mutual toggling below.
	handleMyGenderButtons();
	return view;
    }
    private void handleMyGenderButtons(){
	i_am_cb_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		if(isChecked)
		    i_am_cb_2.setChecked(false);
		else
		    i_am_cb_2.setChecked(true);

	    }
	});
	i_am_cb_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		if(isChecked)
		    i_am_cb_1.setChecked(false);
		else
		    i_am_cb_1.setChecked(true);
	    }
	});
    }
    

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.button_next:
	    // Saved first, so the activity validates the current selections rather than stale ones.
	    saveValues();
	if(validateInputs())
	    BDSignupActivity.addFragment(getActivity().getSupportFragmentManager(),
		    BDSignupPage2Fragment.newInstance());
	else
	    ((BDActivity) getActivity()).showAlertDialog(null,
		    getString(R.string.error_signup_invalid),
		    0, getString(R.string.button_ok), null, true, null);

	    break;

	default:
	    break;
	}

    }

    private boolean validateInputs(){
	return ((BDSignupActivity)getActivity()).validateInputsForPage1();
    }
    
    
    public void saveValues(){
	// Stays empty when neither box is checked.
	String iAm="";
	if(i_am_cb_1.isChecked())
	    iAm="M";
	else if(i_am_cb_2.isChecked())
	    iAm="F";
	String lookingFor="";
	// "B" when both genders are wanted, "M" or "F" for one, and empty for none.
	if(checkbox_button_male2.isChecked() && checkbox_button_female2.isChecked())
	    lookingFor="B";
	else if(checkbox_button_male2.isChecked())
	    lookingFor="M";
	else if(checkbox_button_female2.isChecked())
	    lookingFor="F";
    	((BDSignupActivity)getActivity()).saveValeuesForPage1(iAm,lookingFor,prefMinAge,prefMaxAge);
    }
    public void setSavedValues(){
	((BDSignupActivity)getActivity()).setValeuesForPage1(i_am_cb_1,i_am_cb_2,checkbox_button_male2,checkbox_button_female2);
	prefMinAge=((BDSignupActivity)getActivity()).prefMinAge;
	prefMaxAge=((BDSignupActivity)getActivity()).prefMaxAge;
	// A value of zero or less for either age means nothing was saved, so the defaults are applied
	// instead.
	if(prefMinAge>0 && prefMaxAge>0){
	    rangeAgeBar.setMinStartValue(prefMinAge).setMaxStartValue(prefMaxAge).apply();
	    // Posted so the bar has been laid out and getWidth returns its real size.
	    rangeAgeBar.post(new Runnable() {
		@Override
		public void run() {
		    int gap;
		    // Three-digit maxima use a wider minimum gap of 16 ages instead of 8 before the labels
		    // are treated as too close.
		    if (prefMaxAge > 99)
			gap = 16;
		    else
			gap = 8;
		    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) text_age_range_max.getLayoutParams();
		    RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) text_age_range_min.getLayoutParams();
		    // Pixels per age step across the bar. For example, an 830 px bar spanning 83 ages
		    // gives dx = 10.
		    float dx = ((rangeAgeBar.getWidth()) / (rangeAgeBar.getMaxValue() - rangeAgeBar.getMinValue()));
		    // Both thumbs are at the left end: the min label stays at the edge, and the max
		    // label's right margin shrinks by gap ages so it sits clear of the min label.
		    if (prefMaxAge - prefMinAge < gap && prefMinAge == 18) {//@Min
			llp.setMargins(0, 0, (int) ((101 - prefMaxAge - gap) * (age_seekbar_delta * dx)), 0);
			text_age_range_max.setLayoutParams(llp);
			llp1.setMargins(0, 0, 0, 0);
			text_age_range_min.setLayoutParams(llp1);
		    } else if (prefMaxAge - prefMinAge < gap && prefMaxAge == 101) {//@Max
			llp.setMargins(0, 0, 0, 0);
			text_age_range_max.setLayoutParams(llp);
			llp1.setMargins((int) ((prefMinAge - 18 - gap) * (age_seekbar_delta * dx)), 0, 0, 0);
			text_age_range_min.setLayoutParams(llp1);
		    } else if (prefMaxAge - prefMinAge < gap) {//@Normal
			// newGap is the shortfall from the minimum gap. For example, with gap 8, min 40 and
			// max 45, newGap is 3. Since 40 - 18 >= 8, the max label gets a right margin of 101 -
			// 45 - 3 = 53 ages, and the min label a left margin of 22 ages.
			int newGap = gap - (prefMaxAge - prefMinAge);
			// Near the left edge there is no room to move the min label further, so here it is the
			// min label that absorbs newGap.
			if (prefMinAge - 18 < gap) {
			    llp.setMargins(0, 0, (int) ((101 - prefMaxAge) * (age_seekbar_delta * dx)), 0);
			    text_age_range_max.setLayoutParams(llp);
			    llp1.setMargins((int) ((prefMinAge - 18 - newGap) * (age_seekbar_delta * dx)), 0, 0, 0);
			    text_age_range_min.setLayoutParams(llp1);
			} else {
			    llp.setMargins(0, 0, (int) ((101 - prefMaxAge - newGap) * (age_seekbar_delta * dx)), 0);
			    text_age_range_max.setLayoutParams(llp);
			    llp1.setMargins((int) ((prefMinAge - 18) * (age_seekbar_delta * dx)), 0, 0, 0);
			    text_age_range_min.setLayoutParams(llp1);
			}
		    }

		}
	    });
	}else{
	    // Fallback defaults also become the values saveValues sends if the user never drags.
	    prefMinAge=BDConstants.DEFAULT_FILTER_AGE_MIN;
	    prefMaxAge=BDConstants.DEFAULT_FILTER_AGE_MAX;
	    rangeAgeBar.setMinStartValue(BDConstants.DEFAULT_FILTER_AGE_MIN).setMaxStartValue(BDConstants.DEFAULT_FILTER_AGE_MAX).apply();
	}
    }
    private void setupRangeBar(View view){
	rangeAgeBar=(CrystalRangeSeekbar)view.findViewById(R.id.range_age);
	text_age_range_min=(TextView)view.findViewById(R.id.text_age_range_min);
	text_age_range_max=(TextView)view.findViewById(R.id.text_age_range_max);
	// The same cached bitmap is used for both thumbs in normal and highlighted states.
	rangeAgeBar.setLeftThumbBitmap(getFilterSeekbarBitmap());
	rangeAgeBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap());
	rangeAgeBar.setRightThumbBitmap(getFilterSeekbarBitmap());
	rangeAgeBar.setRightThumbHighlightBitmap(getFilterSeekbarBitmap());
	rangeAgeBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
	    @Override
	    public void valueChanged(Number minValue,Number maxValue) {
		rangeAgeBar.post(new Runnable() {
		    @Override
		    public void run() {
			int gap;
			// Runs on every movement, so the labels track the thumbs while dragging.
			int max = maxValue.intValue();
			try {
			    if (max > 99)
				gap = 16;
			    else
				gap = 8;
			    text_age_range_min.setText(String.valueOf(minValue) + " " + getResources().getString(R.string.text_search_right_drawer_years));
			    // When the thumbs are within gap ages, the max text gets a "- " prefix so the two
			    // labels read as one range. Values above 100 show as "100+".
			    if ((maxValue.intValue() - minValue.intValue()) <= gap) {
				if (maxValue.intValue() > 100) {
				    text_age_range_max.setText("- " + String.valueOf(100) + "+");
				} else {
				    text_age_range_max.setText("- " + String.valueOf(maxValue));
				}
			    } else {
				if (maxValue.intValue() > 100) {
				    text_age_range_max.setText(String.valueOf(100) + "+");
				} else {
				    text_age_range_max.setText(String.valueOf(maxValue));
				}
			    }
			    // A min above 100 overwrites the text set above with a plain "100", without the
			    // years suffix.
			    if (minValue.intValue() > 100) {
				text_age_range_min.setText(String.valueOf(100));
			    }
			    float dx = ((rangeAgeBar.getWidth()) / (rangeAgeBar.getMaxValue() - rangeAgeBar.getMinValue()));
			    // Margins are recomputed only when the thumbs are farther apart than gap;
			    // otherwise the labels keep their current placement. For example, with dx 10,
			    // delta 0.95 and max 60, the right margin is (101 - 60) * 9.5, truncated to 389
			    // px.
			    if ((maxValue.intValue() - minValue.intValue()) > gap) {
				RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) (text_age_range_max).getLayoutParams();
				llp.setMargins(0, 0, (int) ((101 - maxValue.intValue()) * (age_seekbar_delta * dx)), 0);
				text_age_range_max.setLayoutParams(llp);
				RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) (text_age_range_min).getLayoutParams();
				llp1.setMargins((int) ((minValue.intValue() - 18) * (age_seekbar_delta * dx)), 0, 0, 0);
				text_age_range_min.setLayoutParams(llp1);
			    }
			} catch (Exception e) {
			}
		    }
		});
	    }
	});
	rangeAgeBar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
	    public void finalValue(Number minValue,Number maxValue) {
		// The min is capped at 100, but the max is stored as is and can be 101, which
		// setSavedValues treats as the right-end case.
		BDSignupPage1Fragment.this.prefMinAge = (minValue.intValue() <= 100) ? minValue.intValue() : 100;
		BDSignupPage1Fragment.this.prefMaxAge = maxValue.intValue();
	    }
	});
    }
    /**
     * Lazily renders the layered thumb drawable once into a 20 dp square bitmap and returns that
     * same instance on later calls.
     */
    private Bitmap getFilterSeekbarBitmap(){
	if (filterSeekbarBitmap == null) {
	    int dimen = Utils.dp2px(getResources(), 20);
	    LayerDrawable layerDrawable = (LayerDrawable)ContextCompat.getDrawable(getActivity(),R.drawable.img_signup_thumb);
	    filterSeekbarBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
	    layerDrawable.setBounds(0, 0, dimen, dimen);
	    layerDrawable.draw(new Canvas(filterSeekbarBitmap));
	}
	return filterSeekbarBitmap;
    }
    @Override
    public void onDestroy() {
	super.onDestroy();
	// Releases the shared thumb bitmap's pixels when the fragment is destroyed.
	if(filterSeekbarBitmap!=null)
	    filterSeekbarBitmap.recycle();
    }
    private void setDeltaValuesAccordingToScreenDPI(Context context){
	// Only normal-size screens set the factor. On other sizes it keeps its default 0, which makes
	// every computed label margin 0.
	if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
	    switch (context.getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
		age_seekbar_delta = (float) 0.93;
		break;
	    case DisplayMetrics.DENSITY_MEDIUM:
		age_seekbar_delta = (float) 0.92;
		break;
	    case DisplayMetrics.DENSITY_XHIGH:
		age_seekbar_delta = (float) 0.95;
		break;
	    case DisplayMetrics.DENSITY_XXHIGH:
		age_seekbar_delta = (float) 0.96;
		break;
	    // 560 dpi falls through to share the extra-extra-extra-high value.
	    case DisplayMetrics.DENSITY_560:
	    case DisplayMetrics.DENSITY_XXXHIGH:
		age_seekbar_delta = (float) 0.96;
		break;
	    default:
		age_seekbar_delta = (float) 0.93;
	    }

	}
    }

}
