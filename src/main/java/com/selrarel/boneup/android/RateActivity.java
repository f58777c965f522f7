/*
 * Asks the user to rate the app, either opening its store page or recording through AppPreferences
 * that the reminder should come back later; the rate image pulses while the screen is visible.
 */
package com.selrarel.boneup.android;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selrarel.boneup.android.data.AppPreferences;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;

/**
 * {@link AppCompatActivity} prompting to rate application.
 */
public class RateActivity extends AppCompatActivity {

    private ObjectAnimator colorFade;

    /**
     * Opens the store page; on success the rate reminder is turned off, and if the link cannot be
     * opened the error is shown and the reminder stays on. The screen closes in both cases.
     */
    private void openMarketAndFinish() {
        try {
            final Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("market://details?id=com.selrarel.boneup.android.ruen"));
            startActivity(rateIntent);
            AppPreferences.from(this).setRateReminder(false);
        } catch (Exception e) {
            AppUtils.showError(this, e);
            AppPreferences.from(RateActivity.this).setRateReminder(true);
        }
        RateActivity.this.finish();
    }

    /**
     * Leaving with Back counts as "remind me later".
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppPreferences.from(this).setRateReminder(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rate);

        setTitle(getString(R.string.rate_activity_title));

        findViewById(R.id.rateImageButton).setOnClickListener(view -> openMarketAndFinish());

        findViewById(R.id.rateNowButton).setOnClickListener(view -> openMarketAndFinish());

        findViewById(R.id.remindLaterButton).setOnClickListener(view -> {
            AppPreferences.from(RateActivity.this).setRateReminder(true);
            RateActivity.this.finish();
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fades the rate image between half and full opacity, 500 ms each way, without end; a new
        // animator is built on every start.
        colorFade = ObjectAnimator.ofFloat(findViewById(R.id.rateImageButton), "alpha", 0.5f, 1.0f);
        colorFade.setRepeatCount(ValueAnimator.INFINITE);
        colorFade.setRepeatMode(ValueAnimator.REVERSE);
        colorFade.setDuration(500).start();
    }

    @Override
    protected void onStop() {
        // Cancelled here so the endless animation does not keep running while the activity is
        // stopped.
        colorFade.cancel();
        super.onStop();
    }

}
