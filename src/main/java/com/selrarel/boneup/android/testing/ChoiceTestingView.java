/*
 * Runs a four-option multiple-choice quiz over a topic's cards. The constructor filters the cards
 * and orders them; bindView wires the question text and the four panes, then calls showQuestion.
 * showQuestion waits briefly, may play the prompt audio and arms a timeout. A pick goes to
 * onVariantChosen, while a wrong pick or the timeout goes to revealAnswer. Both paths end in
 * advanceQuestion, which fades to the next card or passes the collected error ids to finish.
 * currentIndex and errorIds are shared by these timed steps, which all run through the base
 * class's handler.
 */
package com.selrarel.boneup.android.testing;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.PackUtils;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Multiple choice testing screen. */
abstract class ChoiceTestingView extends TestingView {
  private final List<Card> questions;
  private final Set<String> errorIds = new LinkedHashSet<>();
  private final List<TextView> choiceViews = new ArrayList<>(4);
  private final List<View> paneViews = new ArrayList<>(4);
  /**
   * Swaps the two sides: false asks with the foreign text and expects the native text, true does
   * the reverse.
   */
  final boolean reversed;
  private View rootView;
  /**
   * When true, the prompt is the card's audio and questionView is never bound.
   */
  private boolean listening;
  private TextView questionView;
  private int currentIndex;

  ChoiceTestingView(TrackStore trackStore, Chapter topic, List<Card> cards, boolean reversed, boolean listening) {
    super(trackStore, topic);
    // Assigned before the filter loop because getPrompt, getAnswer and the subclass getType all
    // read it.
    this.reversed = reversed;
    this.listening = listening;
    List<Card> filtered = new ArrayList<>(cards.size());
    for (Card card : cards) {
      // Drops cards that can't be asked in this mode: no audio when listening, a blank prompt
      // otherwise, and a blank answer in either mode.
      if (listening && !card.hasAudio()
          || !listening && AppUtils.isBlank(getPrompt(card))
          || AppUtils.isBlank(getAnswer(card))) {
        continue;
      }
      filtered.add(card);
    }
    // The errors recorded for this test type on the topic's track are passed to
    // PackUtils.prioritize, and its result becomes the question list.
    questions = PackUtils.prioritize(filtered, trackStore.getTrack(topic).getErrors(getType()));
  }

  private String getAnswer(Card card) {
    return reversed ? card.getForeignText() : card.getNativeText();
  }

  private void onVariantChosen(int index) {
    // Cancelling stops the pending timeout from revealing after a pick, and disabling every pane
    // allows only one pick per question.
    cancelDelayed();
    for (View paneView : paneViews) {
      paneView.setClickable(false);
      paneView.getBackground().clearColorFilter();
    }
    // A pick is judged by comparing the pane's text with the card's answer text.
    boolean valid = choiceViews.get(index).getText().equals(getAnswer(questions.get(currentIndex)));
    View pane = paneViews.get(index);
    pane.getBackground().setColorFilter(ContextCompat.getColor(pane.getContext(), valid
        ? R.color.colorTestingValid
        : R.color.colorTestingInvalid), PorterDuff.Mode.LIGHTEN);
    if (!valid) {
      // A wrong pick takes the same reveal path as the timeout, which also records the error.
      revealAnswer();
      return;
    }
    playValid();
    postDelayed(this::advanceQuestion, 1000);
  }

  private String getPrompt(Card card) {
    return !reversed ? card.getForeignText() : card.getNativeText();
  }

  /**
   * Reached by a wrong pick or by the timeout. The error is recorded first, and errorIds keeps
   * each card once, in the order of its first miss.
   */
  private void revealAnswer() {
    playInvalid();
    Card question = questions.get(currentIndex);
    errorIds.add(question.getId());
    String answer = getAnswer(question);
    View answerPane = null;
    for (int i = 0; i < choiceViews.size(); i++) {
      if (choiceViews.get(i).getText().equals(answer)) {
        answerPane = paneViews.get(i);
        break;
      }
    }
    if (answerPane == null) {
      return;
    }
    View pane = answerPane;
    // After 1 s the correct pane gets the hint tint and the card's audio plays; 3 s later the quiz
    // moves on.
    postDelayed(
        () -> {
          pane.getBackground().setColorFilter(ContextCompat.getColor(pane.getContext(), R.color.colorTestingHint), PorterDuff.Mode.LIGHTEN);
          playAudio(question.getAudioFile());
          postDelayed(this::advanceQuestion, 3000);
        },
        1000);
  }

  private void showQuestion() {
    // Progress is one-based: the first of ten questions reports 1 of 10.
    reportProgress(questions.size(), currentIndex + 1);
    Card question = questions.get(currentIndex);
    if (!listening) {
      questionView.setText(getPrompt(question));
    }
    for (View paneView : paneViews) {
      paneView.setClickable(true);
      paneView.getBackground().clearColorFilter();
    }
    List<String> options = new ArrayList<>(4);
    // Distractors from PackUtils.findSimilar are shuffled, then the answer is inserted at a random
    // slot from 0 to their count inclusive. With three distractors, nextInt(4) can place it in any
    // of the four panes.
    options.addAll(PackUtils.findSimilar(question, questions, reversed));
    Collections.shuffle(options);
    options.add(new Random().nextInt(options.size() + 1), getAnswer(question));
    int totalLength = 0;
    // Panes beyond the option count are blanked. The summed text length sets the timeout; for
    // example, four five-letter options give 20.
    for (int i = 0; i < choiceViews.size(); i++) {
      TextView view = choiceViews.get(i);
      if (i < options.size()) {
        String option = options.get(i);
        view.setText(option);
        totalLength += option.length();
      } else {
        view.setText("");
      }
    }
    // Copied into an effectively final local so the lambda can capture it.
    int finalTotalLength = totalLength;
    // Waits 900 ms before playing the prompt audio and arming the auto-reveal timeout.
    postDelayed(
        () -> {
          if (listening) {
            playAudio(question.getAudioFile());
          }
          postDelayed(this::revealAnswer, PackUtils.estimateDelay(finalTotalLength));
        },
        900);
  }

  private void advanceQuestion() {
    if (currentIndex < questions.size() - 1) {
      currentIndex++;
      // fadeThen shows the next question while the view is fully faded out.
      fadeThen(rootView, this::showQuestion);
    } else {
      finish(errorIds);
    }
  }

  @Override
  public void bindView(View rootView) {
    this.rootView = rootView;
    if (!listening) {
      this.questionView = rootView.findViewById(R.id.questionTextView);
      questionView.setTextColor(ContextCompat.getColor(questionView.getContext(), reversed ? R.color.colorTextNl : R.color.colorTextFl));
    }
    // Cleared so that binding again still leaves exactly four entries, whose positions match the
    // click indexes 0 to 3.
    choiceViews.clear();
    choiceViews.add(rootView.<TextView>findViewById(R.id.variantTextView1));
    choiceViews.add(rootView.<TextView>findViewById(R.id.variantTextView2));
    choiceViews.add(rootView.<TextView>findViewById(R.id.variantTextView3));
    choiceViews.add(rootView.<TextView>findViewById(R.id.variantTextView4));
    for (TextView textView : choiceViews) {
      textView.setTextColor(ContextCompat.getColor(textView.getContext(), reversed ? R.color.colorTextFl : R.color.colorTextNl));
    }
    paneViews.clear();
    View pane1 = rootView.findViewById(R.id.variantPane1);
    // mutate gives each pane its own background state, so a color filter tints only that pane and
    // not other views sharing the drawable.
    pane1.setBackground(pane1.getBackground().mutate());
    pane1.setOnClickListener(view -> onVariantChosen(0));
    paneViews.add(pane1);
    View pane2 = rootView.findViewById(R.id.variantPane2);
    pane2.setBackground(pane2.getBackground().mutate());
    pane2.setOnClickListener(view -> onVariantChosen(1));
    paneViews.add(pane2);
    View pane3 = rootView.findViewById(R.id.variantPane3);
    pane3.setBackground(pane3.getBackground().mutate());
    pane3.setOnClickListener(view -> onVariantChosen(2));
    paneViews.add(pane3);
    View pane4 = rootView.findViewById(R.id.variantPane4);
    pane4.setBackground(pane4.getBackground().mutate());
    pane4.setOnClickListener(view -> onVariantChosen(3));
    paneViews.add(pane4);
    showQuestion();
  }

  @Override
  public void setPaused(boolean paused) {
    super.setPaused(paused);
    if (!paused) {
      // Resuming restarts the current question, because pausing cancelled its timers.
      showQuestion();
    }
  }

}
