/*
 * Launcher for one dialog chapter. It names itself after the chapter, shows only the main run
 * panel on the activity, and passes the chapter's training progress to the base class's shared run
 * binding.
 */
package com.selrarel.boneup.android;

import android.app.Activity;
import android.view.View;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.LibraryItem;
import com.selrarel.boneup.android.data.TrackStore;

class DialogLauncher extends LauncherBase {
    private final Chapter topic;

    DialogLauncher(LibraryItem source, TrackStore stats, Chapter topic) {
        super(source, stats);
        this.topic = topic;
    }

    @Override
    String getDescription(boolean includeStoryName) {
        return topic.getName();
    }

    @Override
    void bindView(Activity activity) {
        // Hide the story description, progress bar and testing views so only the run panel is
        // left. bindRun then stores this launcher as that panel's tag, which the panel's click
        // listener reads.
        activity.findViewById(R.id.storyDescriptionView).setVisibility(View.GONE);
        activity.findViewById(R.id.launcherMainView).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
        activity.findViewById(R.id.launchersTestingView).setVisibility(View.GONE);
        bindRun(activity.findViewById(R.id.launcherMainView), activity.getString(R.string.main_activity_vocabulary_launcher), getStats().getTrack(topic));
    }

    @Override
    Chapter getTopic() {
        return topic;
    }

    @Override
    TopicType getType() {
        return TopicType.DIALOG;
    }
}
