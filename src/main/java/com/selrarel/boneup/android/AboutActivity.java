/*
 * Shows the about screen. It sets the about layout and title, then puts the package's version
 * name, formatted through about_activity_version, into the version text view. If the package
 * manager cannot find the app's own package, the exception goes to AppUtils.showError instead.
 */
package com.selrarel.boneup.android;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;

/**
 * {@link AppCompatActivity} showing the application's name, version and purpose.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        setTitle(R.string.menu_item_about);

        try {
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.versionTextView)).setText(getString(R.string.about_activity_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.showError(this, e);
        }
    }
}
