/*
 * Fills a vocabulary topic's launcher panel in an activity. It hides the story description, shows
 * the main, progress and testing views, sets the progress bar from the topic's track and fills
 * seven test rows, one per TestingType. Each row and the "show all cards" view hold this launcher
 * in a tag. Their click listeners read the launcher back from that tag, so a listener installed on
 * a first bind still acts for whichever launcher bound the views last. A row click starts
 * TestingActivity and the all-cards click starts AllCardsActivity, each with the bundle id, topic
 * id and topic name as extras.
 */
package com.selrarel.boneup.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.LibraryItem;
import com.selrarel.boneup.android.data.TestingType;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.data.TrainingProgress;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;

import java.util.Date;
import java.util.Set;

class VocabularyLauncher extends LauncherBase {
    private final Chapter topic;

    VocabularyLauncher(LibraryItem source, TrackStore stats, Chapter topic) {
        super(source, stats);
        this.topic = topic;
    }

    /**
     * The testing type goes into the intent as its number, not as the enum, and the ids come from
     * getSource() and getTopic().
     */
    private void startTesting(Context context, TestingType testingType) {
        final Intent intent = new Intent(context, TestingActivity.class);
        intent.putExtra("bundleId", getSource().getId());
        intent.putExtra("topicId", getTopic().getId());
        intent.putExtra("topicName", getTopic().getName());
        intent.putExtra("testingTypeNumber", testingType.getNumber());
        context.startActivity(intent);
    }

    private void bindTestRow(View root, int testViewId, TestingType testingType, TrainingProgress track) {
        final View testView = root.findViewById(testViewId);

        // Rows are reused between launchers, so both branches are needed. An unavailable type is
        // made unclickable and tinted with the disabled color, and an available one gets its
        // clickability back and its tint cleared.
        if (!testingType.isAvailable(topic)) {
            testView.setClickable(false);
            testView.getBackground().setColorFilter(ContextCompat.getColor(testView.getContext(), R.color.colorDisabled), PorterDuff.Mode.LIGHTEN);
        } else {
            testView.setClickable(true);
            testView.getBackground().clearColorFilter();
        }

        final TextView descriptionTextView = testView.findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(testView.getResources().getString(testingType.getNameResId()));

        final Date runDate = track.getLastRun(testingType);
        final TextView runDateTextView = testView.findViewById(R.id.runDateTextView);
        final TextView runsCountTextView = testView.findViewById(R.id.runsCountTextView);
        final TextView scoreTextView = testView.findViewById(R.id.scoreTextView);
        // A null last-run date means this test type was never run. The count view then shows the
        // "not launched yet" text, the date is cleared and the score is hidden.
        if (runDate == null) {
            runsCountTextView.setText(testView.getContext().getString(R.string.main_activity_not_launched_yet));
            runDateTextView.setText(null);
            scoreTextView.setVisibility(View.GONE);
        } else {
            runDateTextView.setText(AppUtils.formatRelativeDate(testView.getContext(), runDate));

            // The count view shows errors, not runs. An empty error set gives the "no errors"
            // text, and otherwise formatCount picks one of the three plural resources for the
            // size, e.g. 3 wrong ids.
            final Set<String> wrongIds = track.getErrors(testingType);

            runsCountTextView.setText(wrongIds.isEmpty() ? testView.getContext().getString(R.string.main_activity_no_errors) :
                AppUtils.formatCount(wrongIds.size(), testView.getContext(),
                    R.string.plurals_error_1, R.string.plurals_error_2, R.string.plurals_error_5));

            scoreTextView.setVisibility(View.VISIBLE);
            // Whether the rating is numeric comes from the string resource app_numericGrade, which
            // is compared case-insensitively with "true".
            scoreTextView.setText(AppUtils.formatRating(track.trackScore(testingType, topic),
                "true".equalsIgnoreCase(testView.getContext().getString(R.string.app_numericGrade))));
        }

        // Tags are rewritten on every bind so that the shared listener starts the test for the
        // current launcher and testing type.
        testView.setTag(R.integer.tagData, this);
        testView.setTag(R.integer.tagTestingType, testingType);

        // The listener is installed only once per view, and only while the row is clickable. Later
        // binds just update the tags it reads.
        if (!testView.hasOnClickListeners() && testView.isClickable()) {
            testView.setOnClickListener(v -> ((VocabularyLauncher) v.getTag(R.integer.tagData)).startTesting(v.getContext(), (TestingType) v.getTag(R.integer.tagTestingType)));
        }
    }

    @Override
    String getDescription(boolean full) {
        // The full flag is ignored, so the short and full descriptions are both the topic name.
        return topic.getName();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    void bindView(Activity activity) {
        final View launcherMainView = activity.findViewById(R.id.launcherMainView);
        final View testingView = activity.findViewById(R.id.launchersTestingView);
        final ProgressBar progressBar = activity.findViewById(R.id.progressBar);

        activity.findViewById(R.id.storyDescriptionView).setVisibility(View.GONE);
        launcherMainView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        testingView.setVisibility(View.VISIBLE);

        final TrainingProgress track = getStats().getTrack(topic);

        bindRun(launcherMainView, activity.getString(R.string.main_activity_vocabulary_launcher), track);
        // The overall score is scaled by 100 and truncated to an int, so a score of 0.756 sets the
        // bar to 75.
        progressBar.setProgress((int) (track.overallScore(topic) * 100.0));

        bindTestRow(testingView, R.id.launcherTest1View, TestingType.TESTING_1, track);
        bindTestRow(testingView, R.id.launcherTest2View, TestingType.TESTING_2, track);
        bindTestRow(testingView, R.id.launcherTest3View, TestingType.TESTING_3, track);
        bindTestRow(testingView, R.id.launcherTest4View, TestingType.TESTING_4, track);
        bindTestRow(testingView, R.id.launcherTest5View, TestingType.TESTING_5, track);
        bindTestRow(testingView, R.id.launcherTest6View, TestingType.TESTING_6, track);
        bindTestRow(testingView, R.id.launcherTest7View, TestingType.TESTING_7, track);

        final View showAllCardsTextView = testingView.findViewById(R.id.showAllCardsTtextView);
        // As with the test rows, the tag is refreshed on each bind and the listener below is
        // installed only once, reading the current launcher from the tag.
        showAllCardsTextView.setTag(R.integer.tagData, this);

        if (!showAllCardsTextView.hasOnClickListeners()) {
            showAllCardsTextView.setOnClickListener(v -> {
                final VocabularyLauncher self = (VocabularyLauncher) v.getTag(R.integer.tagData);

                final Intent intent = new Intent(activity, AllCardsActivity.class);
                intent.putExtra("bundleId", self.getSource().getId());
                intent.putExtra("topicId", self.topic.getId());
                intent.putExtra("topicName", self.topic.getName());
                activity.startActivity(intent);
            });
        }
    }

    @Override
    Chapter getTopic() {
        return topic;
    }

    @Override
    TopicType getType() {
        return TopicType.VOCABULARY;
    }
}
