/*
 * Wraps the private "state" SharedPreferences file with typed access to the current bundle,
 * bilingual reading, per-screen welcome flags, a launch counter and a rate-reminder schedule.
 * Every write uses apply(), so commits happen asynchronously. shouldAskForRating compares the
 * counter kept by incrementRunsCount with the threshold and date stored by setRateReminder.
 */
package com.selrarel.boneup.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrarel.boneup.android.util.WelcomeDialog;

public class AppPreferences {
    private final SharedPreferences prefs;

    private AppPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static AppPreferences from(Context context) {
        return new AppPreferences(context.getSharedPreferences("state", Context.MODE_PRIVATE));
    }

    private int getRunsCount() {
        return prefs.getInt("runsCount", 0);
    }

    public String getCurrentBundle() {
        return prefs.getString("currentBundle", null);
    }

    public void setCurrentBundle(String currentBundle) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null bundle removes the key, so getCurrentBundle returns its null default again.
        if (currentBundle == null) {
            editor.remove("currentBundle");
        } else {
            editor.putString("currentBundle", currentBundle);
        }
        editor.apply();
    }

    public void setBilingualReading(boolean value) {
        prefs.edit().putBoolean("bilingualReading", value).apply();
    }

    public boolean isWelcomeShown(WelcomeDialog.WelcomeScreen screen) {
        // Each welcome screen has its own key, built from the enum constant's name, and defaults
        // to not shown.
        return prefs.getBoolean("welcome." + screen.name(), false);
    }

    public void incrementRunsCount() {
        // An unset counter reads as 0, so the first call stores 1.
        final int runsCount = getRunsCount();
        prefs.edit().putInt("runsCount", runsCount + 1).apply();
    }

    public void markWelcomeShown(WelcomeDialog.WelcomeScreen screen) {
        prefs.edit().putBoolean("welcome." + screen.name(), true).apply();
    }

    public void setRateReminder(boolean isChecked) {
        SharedPreferences.Editor editor;
        // When unchecked, the threshold becomes Integer.MAX_VALUE and the date is removed. When
        // checked, the threshold becomes the current run count plus 7 and the date becomes now
        // plus 432,000,000 ms, which is five days, and both must be reached before asking.
        if (!isChecked) {
            editor = prefs.edit()
                .putInt("rateRunsCount", Integer.MAX_VALUE)
                .remove("rateDate");
        } else {
            final int runsCount = getRunsCount();
            editor = prefs.edit()
                .putInt("rateRunsCount", runsCount + 7) // raise intervals
                .putLong("rateDate", System.currentTimeMillis() + 432000000L); // 5 days
        }
        editor.apply();
    }

    public boolean isBilingualReading() {
        // Bilingual reading is on until it is explicitly turned off.
        return prefs.getBoolean("bilingualReading", true);
    }

    public boolean shouldAskForRating() {
        // An unset threshold reads as 0 and is treated as 7 runs. For example, with 10 runs and no
        // stored threshold, 10 is at least 7, and a missing date reads as 0, which is already
        // past, so the result is true.
        int rateRunsCount = prefs.getInt("rateRunsCount", 0);
        if (rateRunsCount == 0) {
            rateRunsCount = 7;
        }

        if (getRunsCount() < rateRunsCount) {
            return false;
        }

        final long rateDate = prefs.getLong("rateDate", 0L);
        return rateDate <= System.currentTimeMillis();
    }
}
