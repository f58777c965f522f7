/*
 * Builds and binds the rows that start a training session. createLaunchers turns a library item
 * into a list of vocabulary, dialog or story launchers. Each launcher fills its list row through
 * bindTopic, using a lock icon or a progress-coloured marker, and fills the main panel through
 * bindRun. A click on that panel reads the launcher back from the view tag and starts
 * TrainingActivity with the bundle id, topic id and title as extras. Subclasses supply the topic,
 * type and description. The source item and the progress store are shared by all launchers built
 * from one item.
 */
package com.selrarel.boneup.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.billing.BillingManager;
import com.selrarel.boneup.android.billing.PurchaseItem;
import com.selrarel.boneup.android.data.BookBundle;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.ConversationBundle;
import com.selrarel.boneup.android.data.BookItem;
import com.selrarel.boneup.android.data.LibraryItem;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.data.TrainingProgress;
import com.selrarel.boneup.android.data.Unit;
import com.selrarel.boneup.android.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

abstract class LauncherBase {
    private final LibraryItem source;
    private final TrackStore stats;

    LauncherBase(LibraryItem source, TrackStore stats) {
        this.source = source;
        this.stats = stats;
    }

    /**
     * Dispatches on the runtime type of the item. An item that matches none of the three kinds
     * yields an immutable empty list, so callers must not add to the result.
     */
    static List<LauncherBase> createLaunchers(LibraryItem bundle, TrackStore stats) {
        List<LauncherBase> launchers;

        if (bundle instanceof BookItem) {
            List<Chapter> topics = ((BookItem) bundle).getChapters();
            launchers = new ArrayList<>(topics.size());
            for (Chapter topic : topics) {
                launchers.add(new VocabularyLauncher(bundle, stats, topic));
            }
            // Book chapters are listed alphabetically. String.valueOf turns a null name into the
            // text "null", so a null name sorts instead of throwing. Conversation chapters and
            // book vocabulary keep the source order.
            Collections.sort(launchers, (topic1, topic2) -> String.valueOf(topic1.getTopic().getName())
                    .compareTo(String.valueOf(topic2.getTopic().getName())));

        } else if (bundle instanceof ConversationBundle) {
            List<Chapter> topics = ((ConversationBundle) bundle).getChapters();
            launchers = new ArrayList<>(topics.size());
            for (Chapter topic : topics) {
                launchers.add(new DialogLauncher(bundle, stats, topic));
            }
        } else if (bundle instanceof BookBundle) {
            BookBundle book = (BookBundle) bundle;
            // This is only an initial capacity hint; the list still grows if a story adds more
            // launchers.
            launchers = new ArrayList<>(book.getVocabulary().size() + book.getStories().size() * 3);
            for (Chapter topic : book.getVocabulary()) {
                launchers.add(new VocabularyLauncher(bundle, stats, topic));
            }
            for (Unit story : book.getStories()) {
                // Every story gets a whole-story launcher with a null topic. Only stories with
                // more than one chapter also get one launcher per chapter. With a single chapter,
                // the StoryLauncher constructor adopts that chapter itself, so that story yields
                // one row, not two.
                launchers.add(new StoryLauncher(bundle, stats, story, null));
                if (story.getChapters().size() > 1) {
                    for (Chapter topic : story.getChapters()) {
                        launchers.add(new StoryLauncher(bundle, stats, story, topic));
                    }
                }
            }

        } else {
            launchers = Collections.emptyList();
        }

        return launchers;
    }

    /**
     * This is reached only through the click listener that bindRun installs. StoryLauncher calls
     * bindRun only when its topic is set, so getTopic() is non-null here. The extra keys must
     * match those TrainingActivity reads.
     */
    private void startTraining(Context context) {
        Intent intent = new Intent(context, TrainingActivity.class);
        intent.putExtra("bundleId", getSource().getId());
        intent.putExtra("topicId", getTopic().getId());
        intent.putExtra("topicName", getDescription(false));
        context.startActivity(intent);
    }

    /**
     * Returns -1 when there is no topic, and bindTopic then hides the marker. For dialogs, the run
     * count decides the colour: 0 runs gives red, 1 to 3 gives yellow, and 4 or more gives green.
     * Other types use a 0..1 fraction: below 0.33 is red, above 0.66 is green, and yellow
     * otherwise.
     */
    private int markerColorRes() {
        Chapter topic = getTopic();
        if (topic == null) {
            return -1;
        }
        double progress;
        if (getType() == TopicType.DIALOG) {
            int rank = stats.getTrack(topic).getTrainingRunsCount();
            if (rank < 1) {
                return R.color.colorMarkerRed;
            } else {
                return rank > 3 ? R.color.colorMarkerGreen : R.color.colorMarkerYellow;
            }
        } else if (getType() == TopicType.VOCABULARY) {
            progress = stats.getTrack(topic).overallScore(topic);
        } else {
            // Stories and chapters use reading position over card count. For example, index 5 of
            // 10 cards gives 0.5, which is yellow. Multiplying by 1.0 forces double division, so
            // zero cards yields NaN or Infinity instead of an exception.
            progress = stats.getTrack(topic).getTrainingCardIndex() * 1.0 / topic.getCardsCount();
        }
        if (progress < 0.33) {
            return R.color.colorMarkerRed;
        } else {
            return progress > 0.66 ? R.color.colorMarkerGreen : R.color.colorMarkerYellow;
        }

    }

    LibraryItem getSource() {
        return source;
    }

    /**
     * Shows the run count with the matching plural form, chosen from the three string resources by
     * AppUtils.formatCount. StoryLauncher overrides this to show a card position instead.
     */
    protected String formatRunInfo(Context context, TrainingProgress trainingInfo) {
        return  AppUtils.formatCount(trainingInfo.getTrainingRunsCount(),
                context, R.string.plurals_time_1, R.string.plurals_time_2, R.string.plurals_time_5);
    }

    abstract String getDescription(boolean includeStoryName);

    abstract void bindView(Activity activity);

    void bindRegistration(Activity activity, BillingManager billingManager) {
        activity.findViewById(R.id.storyDescriptionView).setVisibility(View.GONE);
        TextView priceTextView = activity.findViewById(R.id.registrationPriceTextView);
        TextView descriptionTextView = activity.findViewById(R.id.registrationDescriptionTextView);
        TextView notesTextView = activity.findViewById(R.id.registrationNotesTextView);
        Button registerButton = activity.findViewById(R.id.registrationButton);
        ImageView iconImageView = activity.findViewById(R.id.registrationImageView);

        // While billing is not ready, every purchase control is hidden. The description shows the
        // plain registration text when the error resource is 0, or the error message wrapped in
        // the registration error template otherwise.
        if (!billingManager.isReady()) {
            registerButton.setVisibility(View.GONE);
            iconImageView.setVisibility(View.GONE);
            priceTextView.setVisibility(View.GONE);
            notesTextView.setVisibility(View.GONE);
            descriptionTextView.setText(billingManager.getErrorRes() == 0 ? activity.getString(R.string.main_activity_registration_description) :
                    activity.getString(R.string.main_activity_registration_error,
                            activity.getString(billingManager.getErrorRes())));
        } else {
            // The purchase item is looked up by the source's type, and the same type supplies the
            // icon.
            PurchaseItem item = billingManager.getItem(source.getType());
            registerButton.setText(item.getCaptionRes());
            registerButton.setVisibility(View.VISIBLE);
            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageResource(source.getType().getIconRes());
            notesTextView.setVisibility(View.VISIBLE);
            // A null title means no price is shown, so the price view is hidden rather than left
            // with old text.
            if (item.getTitle() != null) {
                priceTextView.setText(item.getTitle());
                priceTextView.setVisibility(View.VISIBLE);
            } else {
                priceTextView.setVisibility(View.GONE);
            }
            descriptionTextView.setText(item.getDescriptionRes());
            // The SKU is stored on the button under tagData so that a click handler can read it
            // from the view.
            registerButton.setTag(R.integer.tagData, item.getSku());
        }
    }

    void bindTopic(View view, BillingManager billingManager, boolean asSubTopic) {
        ImageView iconImageView = view.findViewById(R.id.topicIconImageView);
        // Chapters listed under their story are indented by 30 px. Rows that are not sub-topics
        // get a description that includes the story name.
        iconImageView.setPadding(asSubTopic && getType() == TopicType.CHAPTER ? 30:0,0,0,0);
        iconImageView.setImageResource(getType().iconResId);
        ((TextView) view.findViewById(R.id.topicTextView)).setText(getDescription(!asSubTopic));
        TextView cardsCountTextView = view.findViewById(R.id.cardsCountTextView);

        // Card counts appear only on top-level rows that have a topic; whole-story rows with
        // several chapters and sub-topic rows hide them.
        if (getTopic() == null || asSubTopic) {
            cardsCountTextView.setVisibility(View.GONE);
        } else {
            cardsCountTextView.setVisibility(View.VISIBLE);
            cardsCountTextView.setText( AppUtils.formatCount(getTopic().getCardsCount(), cardsCountTextView.getContext(),
                    R.string.plurals_card_1, R.string.plurals_card_2, R.string.plurals_card_5));
        }

        ImageView markerImageView = view.findViewById(R.id.topicMarkerImageView);

        // A locked topic shows the lock icon instead of the progress marker. The colour filter is
        // cleared so that a tint set earlier by the marker branch on this ImageView does not
        // colour the lock.
        if (isLocked(billingManager)) {
            markerImageView.setVisibility(View.VISIBLE);
            markerImageView.setImageResource(R.drawable.ic_topic_lock);
            markerImageView.clearColorFilter();
        } else {
            int markerColorRes = markerColorRes();
            if (markerColorRes == -1) {
                markerImageView.setVisibility(View.GONE);
            } else {
                markerImageView.setImageResource(R.drawable.ic_topic_marker);
                markerImageView.setColorFilter(ContextCompat.getColor(view.getContext(), markerColorRes));
                markerImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    void bindRun(View view, String description, TrainingProgress trainingInfo) {

        ((TextView) view.findViewById(R.id.descriptionTextView)).setText(description);
        Date dt = trainingInfo.getTrainingLastRun();

        TextView dateTextView = view.findViewById(R.id.runDateTextView);
        TextView countTextView = view.findViewById(R.id.runsCountTextView);

        // A null last-run date means the topic was never trained. The date view is hidden and a
        // "not launched" text replaces the run count.
        if (dt == null) {
            dateTextView.setVisibility(View.GONE);
            countTextView.setText(R.string.main_activity_not_launched_yet);
        } else {
            dateTextView.setVisibility(View.VISIBLE);
            dateTextView.setText(AppUtils.formatRelativeDate(view.getContext(), dt));
            countTextView.setText(formatRunInfo(view.getContext(), trainingInfo));
        }

        // The tag is reset on every bind, but the listener is installed only once. A reused view
        // therefore always starts the launcher bound to it most recently, not the first one.
        view.setTag(R.integer.tagData, this);
        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(v -> ((LauncherBase) v.getTag(R.integer.tagData)).startTraining(v.getContext()));
        }
    }

    boolean isLocked(BillingManager billingManager) {
        Chapter topic = getTopic();
        // Launchers without a topic are never locked, and billing is not asked about them.
        return topic != null && billingManager.isLocked(source, topic);
    }

    abstract Chapter getTopic();

    TrackStore getStats() {
        return stats;
    }

    abstract TopicType getType();

    /**
     * Without a topic this does nothing. Otherwise it records this topic's id as the store's
     * selected topic and persists the store.
     */
    void resetProgress() {
        if (getTopic() == null) {
            return;
        }
        stats.setSelectedTopicId(getTopic().getId());
        stats.save();
    }
}
