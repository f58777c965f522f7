/*
 * Sets up the multiple-choice test in listening mode, so the prompt is the card's audio and only
 * cards with audio are asked. reversed selects TESTING_1, otherwise TESTING_2, and both use the
 * same layout.
 */
package com.selrarel.boneup.android.testing;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.TestingType;
import com.selrarel.boneup.android.data.TrackStore;

import java.util.List;

/** Testing of type 1 and 2. */
class ChoiceTesting12View extends ChoiceTestingView {

  ChoiceTesting12View(TrackStore trackStore, Chapter topic, List<Card> cards, boolean reversed) {
    super(trackStore, topic, cards, reversed, true);
  }

  @Override
  protected TestingType getType() {
    return reversed ? TestingType.TESTING_1 : TestingType.TESTING_2;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.view_testing_1_2;
  }

}
