/*
 * Runs a typed-answer quiz in which the user enters each card's foreign text. With promptShown
 * true the prompt is the card's audio and no question text is bound; otherwise the native text is
 * shown. bindView wires the answer field so that Enter calls checkAnswer, and showQuestion arms a
 * timeout that calls revealAnswer. A correct answer or a reveal leads to advanceQuestion, which
 * fades to the next card or passes the missed ids to finish.
 */
package com.selrarel.boneup.android.testing;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.PackUtils;
import com.selrarel.boneup.android.data.TestingType;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Testing of type 5 and 6. */
class TypingTestingView extends TestingView {
  private final List<Card> questions;
  private final boolean promptShown;
  private final Set<String> errorIds = new LinkedHashSet<>();
  private View rootView;
  private TextView promptView;
  private TextView correctAnswerView;
  private int index;
  private EditText answerField;

  TypingTestingView(TrackStore trackStore, Chapter topic, List<Card> cards, boolean promptShown) {
    super(trackStore, topic);
    this.promptShown = promptShown;
    List<Card> filtered = new ArrayList<>(cards.size());
    for (Card card : cards) {
      // Keeps only cards usable in this mode: audio when promptShown, native text otherwise, and
      // foreign text always, since that is what the user must type.
      if (promptShown && !card.hasAudio()
          || !promptShown && AppUtils.isBlank(card.getNativeText())
          || AppUtils.isBlank(card.getForeignText())) {
        continue;
      }
      filtered.add(card);
    }
    questions = PackUtils.prioritize(filtered, trackStore.getTrack(topic).getErrors(getType()));
  }

  private void checkAnswer() {
    // Cancelling first stops the timeout from revealing after submission, and disabling the field
    // blocks a second submit.
    cancelDelayed();
    answerField.setEnabled(false);
    // PackUtils.matchesName decides whether the typed text is accepted for this card.
    boolean valid = PackUtils.matchesName(questions.get(index), answerField.getText().toString());
    if (!valid) {
      revealAnswer();
      return;
    }
    playValid();
    postDelayed(this::advanceQuestion, 1000);
  }

  private void revealAnswer() {
    // Disabled here as well, because the timeout reaches this method without going through
    // checkAnswer.
    answerField.setEnabled(false);
    playInvalid();
    Card question = questions.get(index);
    // Each missed card id is kept once, in the order of its first miss.
    errorIds.add(question.getId());
    correctAnswerView.setText(question.getForeignText());
    correctAnswerView.setVisibility(View.VISIBLE);
    // After 1 s the card's audio plays; 3 s later the quiz moves on, with the correct answer still
    // visible.
    postDelayed(
        () -> {
          playAudio(question.getAudioFile());
          postDelayed(this::advanceQuestion, 3000);
        },
        1000);
  }

  private void showQuestion() {
    reportProgress(questions.size(), index + 1);
    Card question = questions.get(index);
    if (!promptShown) {
      promptView.setText(question.getNativeText());
    }
    // Clears the answer state left over from the previous card.
    correctAnswerView.setVisibility(View.GONE);
    answerField.setEnabled(true);
    answerField.setText("");
    // After 900 ms the field takes focus and the soft keyboard is requested, then the timeout is
    // armed.
    postDelayed(
        () -> {
          answerField.requestFocus();
          InputMethodManager imm = (InputMethodManager) answerField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null) {
            imm.showSoftInput(answerField, InputMethodManager.SHOW_IMPLICIT);
          }
          if (promptShown) {
            playAudio(question.getAudioFile());
          }
          // The timeout grows with both texts: "house" and "casa" give 5 * (5 + 4) = 45, which is
          // passed to PackUtils.estimateDelay.
          postDelayed(this::revealAnswer, PackUtils.estimateDelay(5 * (question.getForeignText().length() + question.getNativeText().length())));
        },
        900);
  }

  private void advanceQuestion() {
    if (index < questions.size() - 1) {
      index++;
      // Shows the next card while the view is fully faded out.
      fadeThen(rootView, this::showQuestion);
    } else {
      finish(errorIds);
    }
  }

  @Override
  public void bindView(View rootView) {
    this.rootView = rootView;
    if (!promptShown) {
      promptView = rootView.findViewById(R.id.questionTextView);
    }
    answerField = rootView.findViewById(R.id.editText);
    // Pressing Enter in the field submits the answer.
    AppUtils.setOnEnterAction(answerField, this::checkAnswer);
    correctAnswerView = rootView.findViewById(R.id.correctAnswerTextView);
    correctAnswerView.setVisibility(View.GONE);
    showQuestion();
  }

  @Override
  public void setPaused(boolean paused) {
    super.setPaused(paused);
    // Pausing hides the keyboard. Resuming restarts the current card, which clears the typed text
    // and re-arms the timers that pausing cancelled.
    if (paused) {
      InputMethodManager imm = (InputMethodManager) answerField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(answerField.getWindowToken(), 0);
      }
      return;
    }
    showQuestion();
  }

  @Override
  protected TestingType getType() {
    return promptShown ? TestingType.TESTING_5 : TestingType.TESTING_6;
  }

  @Override
  public int getLayoutRes() {
    return promptShown ? R.layout.view_testing_5 : R.layout.view_testing_6;
  }

}
