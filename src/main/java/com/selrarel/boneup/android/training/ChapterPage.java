/*
 * Shows a story chapter as a list of cards, each with its foreign and native text, under a reading
 * mode that shows both sides or hides one. The mode starts from the bilingual-reading preference.
 * The menu item switches between bilingual and foreign-only and saves that choice, while a rotated
 * toggle button flips between foreign-only and native-only. On bind the saved card is scrolled
 * back into place and a run is recorded. Every page change stores the current card in the
 * chapter's progress and saves the track store.
 */
package com.selrarel.boneup.android.training;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrarel.boneup.android.data.AppPreferences;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.data.TrainingProgress;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;

import java.util.List;

class ChapterPage extends ContentPage {

    private final TrackStore trackStore;
    private final Chapter topic;
    private final BaseAdapter adapter;
    private final List<Card> cards;
    /**
     * Read by the adapter on every getView, so a change needs notifyDataSetChanged to redraw the
     * cards.
     */
    private ReadingMode readingMode = ReadingMode.BILINGUAL;
    private ImageButton toggleButton;
    private View rootView;

    ChapterPage(TrackStore trackStore, Chapter topic, List<Card> cards) {
        this.trackStore = trackStore;
        this.topic = topic;
        // The adapter reads the constructor's cards parameter, which is the same list later stored
        // in the field.
        adapter =
                new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return cards.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return cards.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Recycled views are reused as they are; texts and visibilities are all
                        // set again below, so nothing from a previous card remains.
                        View rootView = convertView;
                        if (convertView == null) {
                            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                            rootView =
                                    inflater.inflate(
                                            R.layout.view_training_chapter_card, parent, false);
                        }
                        Card card = cards.get(position);

                        View flContainer = rootView.findViewById(R.id.flScrollView);
                        View nlContainer = rootView.findViewById(R.id.nlScrollView);
                        TextView flText = rootView.findViewById(R.id.flTextView);
                        TextView nlText = rootView.findViewById(R.id.nlTextView);
                        flText.setText(card.getForeignText());
                        nlText.setText(card.getNativeText());

                        // BILINGUAL shows both scroll views, FL only the foreign one and NL only
                        // the native one.
                        switch (readingMode) {
                            case BILINGUAL:
                                flContainer.setVisibility(View.VISIBLE);
                                nlContainer.setVisibility(View.VISIBLE);
                                break;
                            case FL:
                                flContainer.setVisibility(View.VISIBLE);
                                nlContainer.setVisibility(View.GONE);
                                break;
                            case NL:
                                flContainer.setVisibility(View.GONE);
                                nlContainer.setVisibility(View.VISIBLE);
                                break;
                        }
                        return rootView;
                    }
                };
        this.cards = cards;
    }

    /**
     * Needs toggleButton, so it must not run before bindView has looked it up.
     */
    private void setReadingMode(ReadingMode mode) {
        readingMode = mode;
        // The toggle button only appears in the single-language modes, rotated 90 degrees for FL
        // and 270 degrees for NL.
        switch (readingMode) {
            case BILINGUAL:
                toggleButton.setVisibility(View.GONE);
                break;
            case FL:
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setRotation(90);
                break;
            case NL:
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setRotation(270);
                break;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void bindView(View view, PageCallback listener) {
        this.rootView = view;
        toggleButton = view.findViewById(R.id.readingModeButton);
        toggleButton.setOnClickListener(
                (vw) -> {
                    // In bilingual mode the button is hidden and a click does nothing; otherwise
                    // the click swaps FL and NL.
                    if (readingMode == ReadingMode.BILINGUAL) {
                        return;
                    }
                    if (readingMode == ReadingMode.FL) {
                        setReadingMode(ReadingMode.NL);
                    } else {
                        setReadingMode(ReadingMode.FL);
                    }
                });
        // A saved false preference always starts in FL, never in NL.
        setReadingMode(
                AppPreferences.from(view.getContext()).isBilingualReading()
                        ? ReadingMode.BILINGUAL
                        : ReadingMode.FL);

        TrainingProgress progress = trackStore.getTrack(topic);
        String trainingCardId = progress.getTrainingCardId();
        // The saved card is found by id rather than by stored position, so a changed card order
        // still lands on the right card; with no match no jump is made.
        if (trainingCardId != null) {
            for (int i = 0; i < cards.size(); i++) {
                String id = cards.get(i).getId();
                if (trainingCardId.equals(id)) {
                    int position = i;
                    // restore the saved position on the view's next message loop pass
                    view.post(() -> listener.goToItem(position));
                    break;
                }
            }
        }

        // Opening the chapter counts as one run and is saved at once; a save failure is shown to
        // the user rather than thrown.
        progress.recordRun();
        try {
            trackStore.save();
        } catch (Exception e) {
            AppUtils.showError(view.getContext(), e);
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        if (itemId == R.id.menu_item_reading_mode) {
            // The menu only switches between BILINGUAL and FL; from NL it goes to BILINGUAL. The
            // new mode is then saved as the preference.
            setReadingMode(readingMode == ReadingMode.BILINGUAL ? ReadingMode.FL : ReadingMode.BILINGUAL);
            AppPreferences.from(rootView.getContext()).setBilingualReading(readingMode == ReadingMode.BILINGUAL);
            return true;
        }
        return false;
    }

    @Override
    public int getMenuId() {
        return R.menu.menu_reading;
    }

    @Override
    public void onPageSelected(int position) {
        // Stores both the card id and its position, then saves immediately so the place is kept
        // after leaving the chapter.
        trackStore.getTrack(topic).setTrainingCard(cards.get(position).getId(), position);
        try {
            trackStore.save();
        } catch (Exception e) {
            AppUtils.showError(rootView.getContext(), e);
        }
    }
}
