/*
 * Plays a chapter's dialogue lines and shows each one as a card with its foreign and native text
 * between two speaker icons. The distinct speaker names, in order of first appearance, decide
 * which slot the current speaker takes and who is shown opposite, and the speaking person's icon
 * gets the active tint. Playback timing comes from PlaybackPage, with each line played once and
 * the delay taken from PackUtils.estimateDelayFor.
 */
package com.selrarel.boneup.android.training;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.Contributor;
import com.selrarel.boneup.android.data.PackUtils;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ConversationPage extends PlaybackPage {
    private final List<Contributor> items;
    private final Adapter adapter;

    ConversationPage(TrackStore trackStore, Chapter topic, List<Contributor> people) {
        super(trackStore, topic);
        items = people;
        // Blank names are skipped and repeats collapse while first-speaking order is kept; e.g.
        // lines by A, B, A, C give A, B, C.
        Set<String> names = new LinkedHashSet<>();
        for (Contributor person : people) {
            String name = person.getPersonName();
            if (AppUtils.isBlank(name)) {
                continue;
            }
            names.add(name);
        }
        List<String> speakers = new ArrayList<>(names);
        adapter =
                new BaseAdapter() {

                    // Tints the icon and sets the name in one of the two speaker slots; color
                    // arrives as a resource id and is resolved to a colour value here.
                    private void setPersonCard(
                            View rootView,
                            int iconId,
                            int nameId,
                            String name,
                            int color) {
                        color = ContextCompat.getColor(rootView.getContext(), color);
                        ((ImageView) rootView.findViewById(iconId)).setColorFilter(color);
                        ((TextView) rootView.findViewById(nameId)).setText(name);
                    }

                    @Override
                    public int getCount() {
                        return people.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return people.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View rootView = convertView;
                        if (convertView == null) {
                            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                            rootView =
                                    inflater.inflate(
                                            R.layout.view_training_conversation_card,
                                            parent,
                                            false);
                        }
                        Contributor item = people.get(position);
                        ((TextView) rootView.findViewById(R.id.flTextView))
                                .setText(item.getForeignText());
                        ((TextView) rootView.findViewById(R.id.nlTextView))
                                .setText(item.getNativeText());

                        String interlocutor;
                        // Lines without a speaker get two placeholder names, both with the
                        // inactive tint.
                        if (AppUtils.isBlank(item.getPersonName())) {
                            setPersonCard(
                                    rootView,
                                    R.id.personImage1,
                                    R.id.personTextView1,
                                    "John Doe",
                                    R.color.colorPersonInactive);
                            interlocutor = "Jane Doe";
                            setPersonCard(
                                    rootView,
                                    R.id.personImage2,
                                    R.id.personTextView2,
                                    interlocutor,
                                    R.color.colorPersonInactive);
                        } else {
                            // the next speaker in order (wrapping around) is shown opposite
                            int index = speakers.indexOf(item.getPersonName());
                            // Example with speakers A, B, C: B faces C and C wraps to A. With a
                            // single speaker the index is also the last, so that speaker faces
                            // themself.
                            interlocutor =
                                    index == speakers.size() - 1
                                            ? speakers.get(0)
                                            : speakers.get(index + 1);
                            // Even positions in the speaker list go in slot 1 and odd ones in slot
                            // 2. With speakers A and B, A (0) is active in slot 1 with B inactive
                            // in slot 2, and B (1) is active in slot 2 with A inactive in slot 1.
                            if (index % 2 == 0) {
                                setPersonCard(
                                        rootView,
                                        R.id.personImage1,
                                        R.id.personTextView1,
                                        item.getPersonName(),
                                        R.color.colorPersonActive);
                                setPersonCard(
                                        rootView,
                                        R.id.personImage2,
                                        R.id.personTextView2,
                                        interlocutor,
                                        R.color.colorPersonInactive);
                            } else {
                                setPersonCard(
                                        rootView,
                                        R.id.personImage2,
                                        R.id.personTextView2,
                                        item.getPersonName(),
                                        R.color.colorPersonActive);
                                setPersonCard(
                                        rootView,
                                        R.id.personImage1,
                                        R.id.personTextView1,
                                        interlocutor,
                                        R.color.colorPersonInactive);
                            }
                        }
                        return rootView;
                    }
                };
    }

    /**
     * Each dialogue line is played once before moving on.
     */
    @Override
    int getRepeatCount(Card card) {
        return 1;
    }

    @Override
    long getDelay(Card card, int audioDuration) {
        return PackUtils.estimateDelayFor(card, audioDuration);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The same list the adapter shows, so playback indexes match the card positions.
     */
    @Override
    List<? extends Card> getItems() {
        return items;
    }
}
