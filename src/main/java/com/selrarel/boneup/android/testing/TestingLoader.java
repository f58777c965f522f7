/*
 * Builds the exercise page for one chapter from loader arguments. It loads the bundle, its
 * progress store and the chapter's cards from Storage, finds the chapter by id in the bundle's
 * chapter or vocabulary list, then picks the page class for the requested testing type. Any
 * failure, including a missing chapter or an unsupported type, comes back as an error Result
 * rather than a thrown exception.
 */
package com.selrarel.boneup.android.testing;

import android.content.Context;
import android.os.Bundle;

import com.selrarel.boneup.android.data.BookBundle;
import com.selrarel.boneup.android.data.BookItem;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.LibraryItem;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.data.TestingType;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.util.Result;
import com.selrarel.boneup.android.util.ResultLoader;

import java.util.List;

public class TestingLoader extends ResultLoader<TestingView> {

    private final String bundleId;
    private final String topicId;
    private final TestingType testingType;

    public TestingLoader(Context context, Bundle args) {
        super(context);
        bundleId = args.getString("bundleId");
        topicId = args.getString("topicId");
        // A missing number falls back to 0 before TestingType.fromNumber maps it.
        testingType = TestingType.fromNumber(args.getInt("testingTypeNumber", 0));
    }

    @Override
    public Result<TestingView> loadInBackground() {
        try {
            LibraryItem item = Storage.loadBundle(getContext(), bundleId);
            TrackStore trackStore = Storage.loadTrackStore(getContext(), bundleId);
            List<Card> cards = Storage.loadCards(getContext(), bundleId, topicId);
            Chapter topic = null;

            // Only BookItem chapters and BookBundle vocabulary are searched; any other item,
            // including null, leaves topic null and ends in the exception below.
            if (item instanceof BookItem) {
                for (Chapter group : ((BookItem) item).getChapters()) {
                    if (topicId.equals(group.getId())) {
                        topic = group;
                        break;
                    }
                }
            } else if (item instanceof BookBundle) {
                for (Chapter group : ((BookBundle) item).getVocabulary()) {
                    if (topicId.equals(group.getId())) {
                        topic = group;
                        break;
                    }
                }
            }
            if (topic == null) {
                throw new Exception("fatal error - can't find topic");
            }

            TestingView page;
            // TESTING_1/2, 3/4 and 5/6 each share a page class and differ only in the boolean
            // flag; TESTING_3 passes false and TESTING_4 true, the reverse order of the other
            // pairs.
            switch (testingType) {
                case TESTING_1:
                    page = new ChoiceTesting12View(trackStore, topic, cards, true);
                    break;
                case TESTING_2:
                    page = new ChoiceTesting12View(trackStore, topic, cards, false);
                    break;
                case TESTING_3:
                    page = new ChoiceTesting34View(trackStore, topic, cards, false);
                    break;
                case TESTING_4:
                    page = new ChoiceTesting34View(trackStore, topic, cards, true);
                    break;
                case TESTING_5:
                    page = new TypingTestingView(trackStore, topic, cards, true);
                    break;
                case TESTING_6:
                    page = new TypingTestingView(trackStore, topic, cards, false);
                    break;
                case TESTING_7:
                    page = new MatchingTestPage(trackStore, topic, cards);
                    break;
                default:
                    throw new Exception("fatal error - unsupported testing type " + testingType.name());
            }
            return new Result<>(page);
        } catch (Exception e) {
            return new Result<>(e);
        }
    }
}
