/*
 * Sets up the multiple-choice test with a written prompt, so cards with a blank prompt are
 * skipped. reversed selects TESTING_4, otherwise TESTING_3, and both use the same layout.
 */
package com.selrarel.boneup.android.testing;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.TestingType;
import com.selrarel.boneup.android.data.TrackStore;

import java.util.List;

/** Testing of type 3 and 4. */
class ChoiceTesting34View extends ChoiceTestingView {

  ChoiceTesting34View(TrackStore trackStore, Chapter topic, List<Card> cards, boolean reversed) {
    super(trackStore, topic, cards, reversed, false);
  }

  @Override
  protected TestingType getType() {
    return reversed ? TestingType.TESTING_4 : TestingType.TESTING_3;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.view_testing_3_4;
  }

}
