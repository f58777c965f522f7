/*
 * Shows a one-time information dialog for each app screen. Each WelcomeScreen constant supplies
 * its message resource, and AppPreferences records which screens have already shown theirs.
 */
package com.selrarel.boneup.android.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.selrarel.boneup.android.data.AppPreferences;
import com.selrarel.boneup.android.ruen.R;

public class WelcomeDialog {

    public enum WelcomeScreen {
        MAIN {
            @Override
            int getMessageRes() {
                return R.string.main_activity_welcome_content;
            }
        },
        LIBRARY {
            @Override
            int getMessageRes() {
                return R.string.library_activity_welcome_content;
            }
        },
        DICTIONARY {
            @Override
            int getMessageRes() {
                return R.string.dict_activity_welcome_content;
            }
        };

        abstract int getMessageRes();
    }

    public static void showWelcomeDialog(Context context, WelcomeScreen screen) {
        AppPreferences preferences = AppPreferences.from(context);
        if (preferences.isWelcomeShown(screen))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.common_dialog_info_title);
        builder.setMessage(screen.getMessageRes());
        builder.setPositiveButton(R.string.common_button_ok, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.setCancelable(true);
        // The screen is marked as shown before the dialog appears, so later calls return early
        // whether the user taps OK, cancels or leaves.
        preferences.markWelcomeShown(screen);
        builder.show();
    }
}
