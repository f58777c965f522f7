/*
 * Launcher for a whole story or one of its chapters. When it holds no topic, it acts as a story
 * header that shows the title and notes instead of a run panel. When it holds a chapter, it binds
 * that chapter's reading progress like any other launcher.
 */
package com.selrarel.boneup.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.LibraryItem;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.data.TrainingProgress;
import com.selrarel.boneup.android.data.Unit;

class StoryLauncher extends LauncherBase {
    private final Chapter topic;
    private final Unit story;

    StoryLauncher(LibraryItem source, TrackStore stats, Unit story, Chapter topic) {
        super(source, stats);
        // An explicit chapter wins. With none given, a story that has exactly one chapter adopts
        // it, so it can still be trained. A story with several chapters keeps a null topic and
        // acts as a header.
        if (topic != null) {
            this.topic = topic;
        } else {
            this.topic = story.getChapters().size() == 1 ? story.getChapters().get(0) : null;
        }
        this.story = story;
    }

    @Override
    protected String formatRunInfo(Context context, TrainingProgress trainingInfo) {
        // The stored card index is 0-based and is shown 1-based. For example, index 4 in a 20-card
        // chapter is shown as 5 of 20. This runs only when topic is set, because bindRun is called
        // only in that case.
        return context.getString(R.string.main_activity_book_runs_count, trainingInfo.getTrainingCardIndex() + 1, topic.getCardsCount());
    }

    @Override
    String getDescription(boolean includeStoryName) {
        // Headers and single-chapter stories show just the story title. A chapter shows its own
        // name, with the story title on a line above it when includeStoryName is true.
        if (topic == null || story.getChapters().size() == 1) {
            return story.getTitle();
        } else {
            return includeStoryName ? story.getTitle() + '\n' + topic.getName() : topic.getName();
        }
    }

    @Override
    void bindView(Activity activity) {
        activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
        activity.findViewById(R.id.launchersTestingView).setVisibility(View.GONE);
        View storyDescription = activity.findViewById(R.id.storyDescriptionView);
        View launcherView = activity.findViewById(R.id.launcherMainView);

        // With no topic there is nothing to launch, so the story title and notes replace the run
        // panel.
        if (topic == null) {
            storyDescription.setVisibility(View.VISIBLE);
            ((TextView)storyDescription.findViewById(R.id.storyTitleTextView)).setText(story.getTitle());
            ((TextView)storyDescription.findViewById(R.id.storyNotesTextView)).setText(story.getNotes());
            launcherView.setVisibility(View.GONE);
        } else {
            storyDescription.setVisibility(View.GONE);
            launcherView.setVisibility(View.VISIBLE);
            TrainingProgress trainingInfo = getStats().getTrack(topic);
            bindRun(launcherView, activity.getString(R.string.main_activity_book_launcher), trainingInfo);
        }
    }

    @Override
    Chapter getTopic() {
        return topic;
    }

    @Override
    TopicType getType() {
        // A single-chapter story still counts as STORY even though it holds a topic. Only chapters
        // of a multi-chapter story are CHAPTER, and only CHAPTER rows get the sub-topic indent.
        return topic == null || story.getChapters().size() == 1 ? TopicType.STORY : TopicType.CHAPTER;
    }
}
