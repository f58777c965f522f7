/*
 * Builds the playback list for one chapter. The constructor reads the chapter's training progress,
 * gathers the ids of cards with errors in every TestingType, reorders the cards through
 * PackUtils.prioritize and wraps them in a list adapter. The adapter marks the cards in the error
 * set, and getRepeatCount repeats those same cards more often. getRepeatCount and getDelay are the
 * per-card playback settings the PlaybackPage base calls.
 */
package com.selrarel.boneup.android.training;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.PackUtils;
import com.selrarel.boneup.android.data.TestingType;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.data.TrainingProgress;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class VocabularyListLoader extends PlaybackPage {

    private final Adapter adapter;

    private final List<Card> items;
    /**
     * Union of error card ids over all testing types; a card that failed in several types appears
     * once.
     */
    private final Set<String> errorIds;
    /**
     * Number of training runs recorded for the chapter, read once at construction; getRepeatCount
     * uses it to set the repetition.
     */
    private final int runsCount;

    @SuppressLint("SetTextI18n")
    VocabularyListLoader(TrackStore trackStore, Chapter chapter, List<Card> items) {
        super(trackStore, chapter);
        TrainingProgress progress = trackStore.getTrack(chapter);
        runsCount = progress.getTrainingRunsCount();
        // Decided once for the whole list: if any card has an image, every row uses the image
        // layout, so recycled rows always share one layout.
        final boolean showImages = items.stream().anyMatch(Card::hasImage);
        errorIds = new HashSet<>();
        for (TestingType type: TestingType.values())
            errorIds.addAll(progress.getErrors(type));
        this.items = PackUtils.prioritize(items, errorIds);
        this.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return VocabularyListLoader.this.items.size();
            }

            @Override
            public Object getItem(int i) {
                return VocabularyListLoader.this.items.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so each visibility below is set in both directions; otherwise
                // a previous card's transcription, error marker or image could show on the new
                // card.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    convertView = inflater.inflate(showImages ?
                            R.layout.view_training_vocabulary_image_card :
                            R.layout.view_training_vocabulary_card, parent, false);
                }

                Card card = VocabularyListLoader.this.items.get(position);
                ((TextView) convertView.findViewById(R.id.flTextView)).setText(card.getForeignText());
                ((TextView) convertView.findViewById(R.id.nlTextView)).setText(card.getNativeText());
                TextView trTextView = convertView.findViewById(R.id.trTextView);
                if (AppUtils.isBlank(card.getTranscription()))
                    trTextView.setVisibility(View.GONE);
                else {
                    trTextView.setVisibility(View.VISIBLE);
                    trTextView.setText("[" + card.getTranscription() + "]");
                }

                convertView.findViewById(R.id.errorMarkerImageView).setVisibility(
                        errorIds.contains(card.getId()) ? View.VISIBLE : View.GONE);
                if (showImages) {
                    ImageView iv = convertView.findViewById(R.id.imageView);
                    if (card.hasImage()) {
                        iv.setVisibility(View.VISIBLE);
                        iv.setImageURI(Uri.fromFile(card.getImageFile()));
                    } else
                        iv.setVisibility(View.GONE);
                }
                    
                return convertView;
            }
        };
    }

    /**
     * A card without audio plays once. A non-error card plays twice while there are at most three
     * runs. After that, if there are at most five cards per run (integer division, e.g. 40 cards
     * over 10 runs gives 4), each card plays once; otherwise error cards play three times and
     * other cards twice. With zero runs, an error card skips the ratio test and gets 3.
     */
    @Override
    int getRepeatCount(Card card) {
        if (!card.hasAudio())
            return 1;
        boolean prioritize = errorIds.contains(card.getId());
        if (runsCount <= 3 && !prioritize)
            return 2;
        if (runsCount != 0 && items.size() / runsCount <= 5)
            return 1;    
        else
            return prioritize ? 3 : 2;
    }

    /**
     * The pause after a card is worked out by PackUtils from the card and its audio duration.
     */
    @Override
    long getDelay(Card card, int audioDuration) {
        return PackUtils.estimateDelayFor(card, audioDuration);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    List<? extends Card> getItems() {
        return items;
    }
}
