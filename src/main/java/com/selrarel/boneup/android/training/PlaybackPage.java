/*
 * Drives timed playback through a list of cards. Each selected item is played getRepeatCount
 * times, with audio when the card has some and a pause from getDelay after each play. After that
 * the page asks for the next item or, after the last one, records a run and reports completion.
 * All steps go through one Handler, and stopPending cancels them and resets the player on every
 * page change and pause. Playback only advances while isActive() is false: setActive(true) halts
 * and frees the player, and setActive(false) restarts the current item.
 */
package com.selrarel.boneup.android.training;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;

import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;

import java.io.IOException;
import java.util.List;

abstract class PlaybackPage extends ContentPage {

    private final TrackStore trackStore;
    private final Chapter topic;
    private Handler handler;
    private PageCallback listener;
    private View view;
    private int index;
    private int repeatsLeft;
    private MediaPlayer player;

    PlaybackPage(TrackStore trackStore, Chapter topic) {
        this.trackStore = trackStore;
        this.topic = topic;
    }

    private void scheduleStep(Runnable r, long delay) {
        // Created on first use; the no-argument Handler posts to the looper of the thread that
        // calls this first.
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(r, delay);
    }

    private void stopPending() {
        if (handler != null) {
            // A null token removes every pending step and message of this handler.
            handler.removeCallbacksAndMessages(null);
        }
        releasePlayer();
    }

    private void advance() {
        stopPending();
        if (isActive()) {
            return;
        }
        // Example with one repeat: onPageSelected sets repeatsLeft to 1, the first advance plays
        // and drops it to 0, and the next advance moves to index + 1 or finishes on the last item.
        if (repeatsLeft == 0) {
            if (index == getItems().size() - 1) {
                // Finished
                trackStore.getTrack(topic).recordRun();
                try {
                    trackStore.save();
                } catch (Exception e) {
                    AppUtils.showError(view.getContext(), e);
                }
                listener.onFinished();
            } else {
                listener.goToItem(index + 1);
            }
            return;
        }

        Card item = getItems().get(index);
        int audioDuration = 0;
        if (item.hasAudio()) {
            Uri data = Uri.fromFile(item.getAudioFile());
            // An existing player is reset by releasePlayer and reused with the new source;
            // otherwise MediaPlayer.create builds and prepares one, and it can return null.
            if (player != null) {
                releasePlayer();
                try {
                    player.setDataSource(view.getContext(), data);
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    AppUtils.showError(view.getContext(), e);
                }
            } else {
                player = MediaPlayer.create(view.getContext(), data);
                if (player != null) {
                    player.start();
                }
            }
            // Without a player, or for a card without audio, the delay is computed from a duration
            // of 0.
            audioDuration = player != null ? player.getDuration() : 0;
        }
        long delay = getDelay(item, audioDuration);
        repeatsLeft--;
        scheduleStep(() -> advance(), delay);
    }

    abstract int getRepeatCount(Card card);

    abstract long getDelay(Card card, int audioDuration);

    @Override
    public final void bindView(View view, PageCallback listener) {
        this.view = view;
        // The screen stays on so playback isn't cut off by the display timing out.
        view.setKeepScreenOn(true);
        this.listener = listener;
        // Starts at the stored index, which is 0 on the first bind.
        listener.goToItem(index);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (isActive()) {
            stopPending();
            if (player != null) {
                player.release();
                player = null;
            }
        } else {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            onPageSelected(index);
        }
    }

    @Override
    public int getMenuId() {
        return R.menu.menu_training;
    }

    @Override
    public void onPageSelected(int position) {
        index = position;
        stopPending();
        if (isActive()) {
            return;
        }
        Card item = getItems().get(index);
        repeatsLeft = getRepeatCount(item);
        // The first play starts 900 ms after the item is selected.
        scheduleStep(() -> advance(), 900);
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.stop();
        }
        // reset returns the player to its idle state so a new data source can be set on it.
        player.reset();
    }

    abstract List<? extends Card> getItems();
}
