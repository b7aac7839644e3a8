/*
 * Shows one personality-test question with its number, the question total and two answer options,
 * highlighting any answer already stored in the hosting BDPersonalityTestActivity's answerArray.
 * newInstance stores the selected question together with its position and the list size in the
 * arguments, and onCreate reads them back. Tapping an option stores 1 or 2 through setAnswer under
 * the question's own number and swaps the button backgrounds. The host must be a
 * BDPersonalityTestActivity, because getActivity is cast to that type.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.network.models.PersonalityTestQuestion;
import com.ralrolia.blinddate.screens.BDPersonalityTestActivity;

import java.util.List;

import org.json.JSONException;

public class BDPersonalityTestQuestionFragment extends BDFragments implements View.OnClickListener {

  /**
   * position must be a valid index into questions. Only that one question is kept; the list itself
   * contributes just its size.
   */
  public static Fragment newInstance(List<PersonalityTestQuestion> questions, int position) {
    BDPersonalityTestQuestionFragment fragment = new BDPersonalityTestQuestionFragment();
    Bundle args = new Bundle();
    args.putSerializable("ques", questions.get(position));
    args.putInt("position", position);
    args.putInt("total", questions.size());
    fragment.setArguments(args);
    return fragment;
  }

  PersonalityTestQuestion question;
  int position;
  int total;
  View rootView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    question = (PersonalityTestQuestion) args.getSerializable("ques");
    position = args.getInt("position");
    total = args.getInt("total");
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.item_personality_test, container, false);
    TextView text_ques_no = (TextView) rootView.findViewById(R.id.text_ques_no);
    TextView text_ques_no_total = (TextView) rootView.findViewById(R.id.text_ques_no_total);
    TextView text_ques = (TextView) rootView.findViewById(R.id.text_ques);
    TextView button_ans_1 = (TextView) rootView.findViewById(R.id.button_ans_1);
    TextView button_ans_2 = (TextView) rootView.findViewById(R.id.button_ans_2);

    // Numbers below 10 get a leading zero: position 4 shows "05", position 11 shows "12".
    if (position + 1 < 10) {
      text_ques_no.setText("0" + (position + 1));
    } else {
      text_ques_no.setText("" + (position + 1));
    }

    text_ques_no_total.setText(getString(R.string.text_personality_test_of) + " " + total);
    // Concatenating with "" turns a null field into the text "null" instead of throwing.
    text_ques.setText("" + question.getQuestion());
    button_ans_1.setText("" + question.getOptionOne());
    button_ans_2.setText("" + question.getOptionTwo());
    try {
      // answerArray is indexed by the question's own number, not its position. A stored 1 marks
      // the first option, and any other non-null value marks the second.
      if (!((BDPersonalityTestActivity) getActivity()).answerArray.isNull(
          Integer.parseInt(question.getQuestion_no()))) {
        if (((BDPersonalityTestActivity) getActivity()).answerArray.getInt(
            Integer.parseInt(question.getQuestion_no())) == 1) {
          button_ans_1.setBackgroundResource(R.drawable.personality_test_answer_enabled);
        } else {
          button_ans_2.setBackgroundResource(R.drawable.personality_test_answer_enabled);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Both options share this fragment's onClick, which tells them apart by view id.
    button_ans_1.setOnClickListener(this);
    button_ans_2.setOnClickListener(this);
    return rootView;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // The answer is stored first; then the other button is reset to its default drawable, so
      // only one option looks selected.
      case R.id.button_ans_1:
        ((BDPersonalityTestActivity) getActivity()).setAnswer(Integer.parseInt(question.getQuestion_no()),
            1);
        rootView.findViewById(R.id.button_ans_1)
            .setBackgroundResource(R.drawable.personality_test_answer_enabled);
        rootView.findViewById(R.id.button_ans_2)
            .setBackgroundResource(R.drawable.btn_personality_test);
        break;
      case R.id.button_ans_2:
        ((BDPersonalityTestActivity) getActivity()).setAnswer(Integer.parseInt(question.getQuestion_no()),
            2);
        rootView.findViewById(R.id.button_ans_1)
            .setBackgroundResource(R.drawable.btn_personality_test);
        rootView.findViewById(R.id.button_ans_2)
            .setBackgroundResource(R.drawable.personality_test_answer_enabled);
        break;
    }
  }
}
