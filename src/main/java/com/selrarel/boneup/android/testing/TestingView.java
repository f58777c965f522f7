/*
 * Provides the shared machinery of a test screen. It holds a lazily created Handler for timed
 * steps, one player for card audio and two for the right and wrong sounds, and reports progress
 * and the end of the test to a TestingListener. attach must be called before anything that reports
 * or plays sound, since context and listener start out null. Subclasses bind their layout, drive
 * questions with postDelayed and cancelDelayed, and call finish with the ids of missed cards.
 * setPaused(true) stops all timers and releases all three players, which are created again on next
 * use.
 */
package com.selrarel.boneup.android.testing;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.TestingType;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/** Base class for testing screens. */
@SuppressWarnings("WeakerAccess")
public abstract class TestingView {

  private final TrackStore trackStore;
  private final Chapter topic;
  private Context context;
  private TestingListener listener;
  private boolean paused;
  private Handler handler;
  private MediaPlayer voicePlayer;
  private MediaPlayer validPlayer;
  private MediaPlayer invalidPlayer;

  TestingView(TrackStore trackStore, Chapter topic) {
    this.trackStore = trackStore;
    this.topic = topic;
  }

  /** Fades the view out and back in, running the action when fully faded out. */
  static void fadeThen(View view, Runnable action) {
    // The fade runs 500 ms from opaque to transparent, then repeats once in reverse, so the full
    // fade out and back in takes 1 s. The action runs at the repeat, while the view is invisible.
    AlphaAnimation animation = new AlphaAnimation(1f, 0f);
    animation.setDuration(500);
    animation.setRepeatCount(1);
    animation.setRepeatMode(Animation.REVERSE);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        action.run();
      }
    });
    view.startAnimation(animation);
  }

  final void cancelDelayed() {
    if (handler != null) {
      // A null token removes every pending callback and message posted to this handler.
      handler.removeCallbacksAndMessages(null);
    }
  }

  final void reportProgress(int total, int progress) {
    listener.onProgress(total, progress);
  }

  public void attach(Context context, TestingListener listener) {
    this.context = context;
    this.listener = listener;
  }

  public abstract void bindView(View rootView);

  final void playAudio(File file) {
    if (file == null) {
      return;
    }
    Uri fileUri = Uri.fromFile(file);
    // The first play creates a player already prepared for the file. If creation fails the field
    // stays null, and the next call tries again.
    if (voicePlayer == null) {
      voicePlayer = MediaPlayer.create(context, fileUri);
      if (voicePlayer != null) {
        voicePlayer.start();
      }
      return;
    }
    // Later plays reuse the player: stop it if it is busy, reset it to idle, then prepare
    // synchronously from the new file before starting.
    if (voicePlayer.isPlaying()) {
      voicePlayer.stop();
    }
    voicePlayer.reset();
    try {
      voicePlayer.setDataSource(context, fileUri);
      voicePlayer.prepare();
      voicePlayer.start();
    } catch (IOException e) {
      // A file that can't be read is shown to the user as an error rather than thrown.
      AppUtils.showError(context, e);
    }
  }

  final void postDelayed(Runnable action, long delay) {
    if (handler == null) {
      // Created on first use and bound to the calling thread's looper, so timed actions run on
      // that thread.
      handler = new Handler();
    }
    handler.postDelayed(action, delay);
  }

  final void finish(Collection<String> errorIds) {
    // Errors are recorded under this screen's test type before saving. A failed save is shown, but
    // the listener is still told the test has ended.
    trackStore.getTrack(topic).recordErrors(getType(), errorIds);
    try {
      trackStore.save();
    } catch (Exception e) {
      AppUtils.showError(context, e);
    }
    listener.onTestFinished();
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
    // Resuming only clears the flag; each subclass restarts its own question.
    if (!paused) {
      return;
    }
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    if (voicePlayer != null) {
      if (voicePlayer.isPlaying()) {
        voicePlayer.stop();
      }
      voicePlayer.release();
      // Nulled after release so the play methods create fresh players.
      voicePlayer = null;
    }
    if (validPlayer != null) {
      validPlayer.release();
      validPlayer = null;
    }
    if (invalidPlayer != null) {
      invalidPlayer.release();
      invalidPlayer = null;
    }
  }

  protected abstract TestingType getType();

  public abstract int getLayoutRes();

  public boolean isPaused() {
    return paused;
  }

  final void playInvalid() {
    if (invalidPlayer == null) {
      invalidPlayer = MediaPlayer.create(context, R.raw.invalid);
    }
    // A sound that is still playing is rewound so it restarts from the beginning.
    if (invalidPlayer.isPlaying()) {
      invalidPlayer.seekTo(0);
    }
    invalidPlayer.start();
  }

  final void playValid() {
    if (validPlayer == null) {
      validPlayer = MediaPlayer.create(context, R.raw.valid);
    }
    if (validPlayer.isPlaying()) {
      validPlayer.seekTo(0);
    }
    validPlayer.start();
  }

}
