/*
 * Runs a matching exercise: each card of a chapter becomes two shuffled grid tiles, one with its
 * foreign text and one with its native text, and the learner pairs them by tapping. A tap on an
 * unselected tile either selects it or, when another tile is already selected, is checked against
 * that tile. A match shrinks the remaining list and reports progress; a mismatch adds the card's
 * id to a set of errors. Each tile's state decides how CardHolder colours its cell and whether the
 * cell takes clicks, and delayed callbacks clear the feedback after 1.5 s. When the last pair
 * matches, finish receives the error ids.
 */
package com.selrarel.boneup.android.testing;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.TestingType;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.ruen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class MatchingTestPage extends TestingView {

    /**
     * The caller's card list itself, not a copy, shrunk by one card per matched pair; its size is
     * the remaining count that is shown and reported.
     */
    private final List<Card> remaining;
    /**
     * Holds two tiles per card, so half its size is the chapter's card count; the order is fixed
     * after the constructor's shuffle, and indexOf on this list gives each tile's adapter
     * position.
     */
    private final List<Tile> cards;
    /**
     * Distinct ids of cards that were mistapped; a card counts once however often it is missed,
     * and insertion order is kept for finish.
     */
    private final Set<String> errorIds = new LinkedHashSet<>();
    private TextView errorsText;
    private TextView remainsText;
    private final RecyclerView.Adapter<CardHolder> adapter =
            new RecyclerView.Adapter<CardHolder>() {

                // One listener is shared by all holders; the tapped tile is read back from the
                // view tag that bind sets.
                private final View.OnClickListener clickListener = view -> onCardClick(view);

                @Override
                public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View rootView =
                            inflater.inflate(R.layout.view_testing_7_item, parent, false);
                    return new CardHolder(rootView, clickListener);
                }

                @Override
                public void onBindViewHolder(CardHolder holder, int position) {
                    holder.bind(cards.get(position));
                }

                @Override
                public int getItemCount() {
                    return cards.size();
                }
            };

    MatchingTestPage(TrackStore trackStore, Chapter topic, List<Card> topicCards) {
        super(trackStore, topic);
        remaining = topicCards;
        // Example: 4 cards give 8 tiles, each card once as a foreign tile (true) and once as a
        // native tile (false).
        cards = new ArrayList<>(topicCards.size() * 2);
        for (Card card : topicCards) {
            cards.add(new Tile(card, true));
            cards.add(new Tile(card, false));
        }
        Collections.shuffle(cards);
    }

    private void onCardClick(View view) {
        // The tag is written by CardHolder.bind on every bind, so it names the tile currently
        // shown in this cell even after recycling.
        Tile item = (Tile) view.getTag(R.integer.tagData);
        if (item.state != CardState.SELECTED) {
            Tile selected = null;
            // At most one tile is SELECTED at a time, because a tile is only selected when this
            // scan finds none.
            for (Tile c : cards) {
                if (c.state == CardState.SELECTED) {
                    selected = c;
                    break;
                }
            }
            if (selected != null) {
                // check match
                if (item.item == selected.item) {
                    recordMatch(selected, item);
                } else {
                    recordError(item);
                }
                // recordMatch and recordError refresh their own cells, so the shared refresh below
                // is skipped.
                return;
            } else {
                item.state = CardState.SELECTED;
            }
        } else {
            item.state = CardState.NORMAL;
        }
        adapter.notifyItemChanged(cards.indexOf(item));
    }

    private void recordError(Tile secondCard) {
        // The id of the tapped tile's card is logged, not the selected one's. The selected tile
        // stays SELECTED, so the learner can try another partner for it.
        errorIds.add(secondCard.item.getId());
        // INVALID makes the cell unclickable until the delayed reset below restores NORMAL after
        // 1500 ms.
        secondCard.state = CardState.INVALID;
        adapter.notifyItemChanged(cards.indexOf(secondCard));
        errorsText.setText(String.valueOf(errorIds.size()));
        playInvalid();
        postDelayed(
                () -> {
                    secondCard.state = CardState.NORMAL;
                    adapter.notifyItemChanged(cards.indexOf(secondCard));
                },
                1500);
    }

    private void recordMatch(Tile firstCard, Tile secondCard) {
        // Both tiles share one card, so a single removal covers the pair.
        remaining.remove(firstCard.item);
        firstCard.state = CardState.VALID;
        secondCard.state = CardState.VALID;
        adapter.notifyItemChanged(cards.indexOf(firstCard));
        adapter.notifyItemChanged(cards.indexOf(secondCard));
        remainsText.setText(String.valueOf(remaining.size()));
        // The tiles hold two per card, so this is the starting card count. Example: with 8 tiles
        // and 1 card left after a match, the report is (4, 3).
        int sizeBefore = cards.size() / 2;
        reportProgress(sizeBefore, sizeBefore - remaining.size());
        playValid();
        postDelayed(
                () -> {
                    if (remaining.isEmpty()) {
                        finish(errorIds);
                    } else {
                        firstCard.state = CardState.DISABLED;
                        secondCard.state = CardState.DISABLED;
                        adapter.notifyItemChanged(cards.indexOf(firstCard));
                        adapter.notifyItemChanged(cards.indexOf(secondCard));
                    }
                },
                1500);
    }

    @Override
    public void bindView(View view) {
        remainsText = view.findViewById(R.id.remainsValueTextView);
        errorsText = view.findViewById(R.id.errorsValueTextView);
        remainsText.setText(String.valueOf(remaining.size()));
        errorsText.setText("0");
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Three columns in landscape, two otherwise.
        int spans = view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), spans));
        recyclerView.setAdapter(adapter);
        int size = cards.size() / 2;
        // Progress is also reported at bind, so a rebound view reflects matches already made.
        reportProgress(size, size - remaining.size());
    }

    @Override
    public void setPaused(boolean value) {
        super.setPaused(value);
        // Resuming rebinds every cell so each one shows its tile's current state.
        if (!value) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected TestingType getType() {
        return TestingType.TESTING_7;
    }

    /**
     * NORMAL and SELECTED cells take clicks; VALID, INVALID and DISABLED cells do not, as set in
     * CardHolder.bind.
     */
    private enum CardState {
        NORMAL,
        SELECTED,
        VALID,
        INVALID,
        DISABLED
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_testing_7;
    }

    private static class Tile {
        final Card item;
        /**
         * True for the tile showing the card's foreign text, false for the native-text tile.
         */
        final boolean showsFl;
        CardState state = CardState.NORMAL;

        Tile(Card item, boolean showsFl) {
            this.item = item;
            this.showsFl = showsFl;
        }
    }

    private static class CardHolder extends RecyclerView.ViewHolder {

        private final TextView label;

        CardHolder(View view, View.OnClickListener clickListener) {
            super(view);
            view.setOnClickListener(clickListener);
            label = view.findViewById(R.id.textView);
        }

        void bind(Tile card) {
            // Stores the tile for onCardClick to read when this cell is tapped.
            this.itemView.setTag(R.integer.tagData, card);
            label.setText(card.showsFl ? card.item.getForeignText() : card.item.getNativeText());
            label.setTextColor(
                    ContextCompat.getColor(
                            label.getContext(),
                            card.showsFl ? R.color.colorTextFl : R.color.colorTextNl));

            // 0 means no tint, in which case the background's colour filter is cleared instead.
            int bgColor = 0;
            switch (card.state) {
                // SELECTED falls through to NORMAL, so a selected tile stays clickable and can be
                // tapped again to deselect it.
                case SELECTED:
                    bgColor = R.color.colorTestingHint;
                case NORMAL:
                    itemView.setClickable(true);
                    break;
                case VALID:
                    itemView.setClickable(false);
                    bgColor = R.color.colorTestingValid;
                    break;
                case INVALID:
                    itemView.setClickable(false);
                    bgColor = R.color.colorTestingInvalid;
                    break;
                case DISABLED:
                    itemView.setClickable(false);
                    bgColor = R.color.colorDisabled;
                    break;
                default:
                    itemView.setClickable(false);
            }

            Drawable background = itemView.getBackground();
            if (bgColor != 0) {
                // LIGHTEN keeps the lighter of the background and the state colour in each
                // channel.
                background.setColorFilter(
                        ContextCompat.getColor(label.getContext(), bgColor), PorterDuff.Mode.LIGHTEN);
            } else {
                background.clearColorFilter();
            }
        }
    }
}
