package com.selrarel.boneup.android;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The start command's host part, not a test: starts the manifest's launcher activity on the phone,
 * performs the user's steps (BONEUP_STEPS, one a line: tap:TEXT, tap:#id, type:TEXT, menu:TITLE, back,
 * wait (downloads finish, half a minute passes), open:FILE (a .lp file opened with the app)), prints each screen that comes up
 * and saves a picture of the last one to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = new Phone();
        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        print(phone, "start");
        String steps = System.getenv("BONEUP_STEPS");
        for (String step : steps == null ? new String[0] : steps.split("\n")) {
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.isEmpty()) {
                continue;
            } else if (step.startsWith("tap:")) {
                phone.tap(arg);
            } else if (step.startsWith("type:")) {
                phone.type(arg);
            } else if (step.startsWith("menu:")) {
                phone.menu(arg);
            } else if (step.equals("back")) {
                phone.back();
            } else if (step.equals("wait")) {
                phone.finishDownloads();
                phone.idleFor(Duration.ofSeconds(30));
            } else if (step.startsWith("open:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(arg).getAbsoluteFile()));
                phone.launch(intent.setComponent(intent.resolveActivity(app.getPackageManager())));
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
            print(phone, step);
        }
        File picture = new File("target/screen.png");
        phone.screenshot(picture);
        System.out.println("picture of the screen: " + picture.getAbsolutePath());
    }

    private static void print(Phone phone, String step) {
        System.out.println("== " + step + " -> " + phone.top().getClass().getSimpleName());
        for (String text : phone.texts()) {
            System.out.println("  " + text.replace("\n", "\n  "));
        }
        for (Intent intent : phone.outside) {
            System.out.println("  (opened outside the app: " + intent + ")");
        }
        phone.outside.clear();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  (toast: " + ShadowToast.getTextOfLatestToast() + ")");
            ShadowToast.reset();
        }
    }
}
