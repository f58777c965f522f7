package com.selrarel.boneup.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The phone, under Robolectric: the app's host here. It starts the app's activities as Android does,
 * runs their loaders, delayed work and the jobs enqueued for the app's services, finishes
 * DownloadManager's downloads over HTTP, and lets a user tap, type, open the menu and go back.
 * The start command (AppHost) and the tests drive the app through it.
 */
public class Phone {

    /** Android's JobScheduler, keeping each work item enqueued to it for the phone to run. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** Android's DownloadManager, which gives each download its local file when it is queued. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download-" + System.nanoTime());
            request.setDestinationUri(Uri.fromFile(file));
            return super.enqueue(request);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents for apps other than this one: the market, a browser, the home screen. */
    public final List<Intent> outside = new ArrayList<>();

    public Phone() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        WorkScheduler.work.clear();
    }

    public Activity launch(Intent intent) {
        start(intent);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        try {
            stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the main thread, then starts, finishes and runs what the app asked for meanwhile. */
    public void idleFor(Duration duration) {
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idleFor(duration);
            if (top() != null) {
                // the screen draws a frame, which moves what scrolls and slides (the drawer)
                draw(top().getWindow().getDecorView());
                shadowOf(Looper.getMainLooper()).idle();
            }
            changed = false;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
                start(next);
            }
            while (!WorkScheduler.work.isEmpty()) {
                Robolectric.setupService(ProcessDownloadsService.class).onHandleWork(WorkScheduler.work.remove(0));
                changed = true;
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                changed = true;
            }
        }
    }

    public void settle() {
        idleFor(Duration.ofSeconds(1));
    }

    /** DownloadManager finishes every queued download, fetching it over HTTP, and says so. */
    public void finishDownloads() throws IOException {
        DownloadManager downloadManager = app.getSystemService(DownloadManager.class);
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
                File file = new File(shadowOf(request).getDestination().getPath());
                try (InputStream stream = new URL(shadowOf(request).getUri().toString()).openStream()) {
                    Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                shadowOf(app.getContentResolver()).registerInputStream(downloadManager.getUriForDownloadedFile(id), new FileInputStream(file));
            }
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        settle();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View screen() {
        return (dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView();
    }

    /** Collects the shown views, only those inside the screen's bounds when onScreen is set. */
    private static void collect(View view, List<View> views, boolean onScreen) {
        // a web view is never laid out here, where no page is rendered
        if (view.getVisibility() != View.VISIBLE || onScreen && !(view instanceof WebView) && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views, onScreen);
            }
        }
    }

    /** The views shown: the showing dialog's, else the top activity's (the closed drawer's too). */
    public List<View> views() {
        List<View> views = new ArrayList<>();
        collect(screen(), views, false);
        return views;
    }

    /** The texts on screen: the top activity's, then the showing dialog's. */
    public List<String> texts() {
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views, true);
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), views, true);
        }
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                // the page as text: the host here renders no HTML
                String page = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style.*</style>", "");
                texts.add(Html.fromHtml(page, 0).toString().trim().replaceAll("\\s*\n\\s*", "\n"));
            }
        }
        return texts;
    }

    /** Taps the view showing the text (or described by it), or with the id after '#'. */
    public void tap(String what) {
        int id = what.startsWith("#") ? app.getResources().getIdentifier(what.substring(1), "id", app.getPackageName()) : 0;
        for (View view : views()) {
            if (id != 0 ? view.getId() == id : what.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && what.contentEquals(((TextView) view).getText())) {
                while (view != null && !view.hasOnClickListeners()) {
                    if (view.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        list.performItemClick(view, list.getPositionForView(view), 0);
                        settle();
                        return;
                    }
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view != null && view.isEnabled()) {
                    view.performClick();
                    settle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing to tap on screen: " + what);
    }

    /** Types the text into the first field on screen and presses Done. */
    public void type(String text) {
        for (View view : views()) {
            if (view instanceof EditText) {
                ((EditText) view).setText(text);
                ((EditText) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no text field on screen");
    }

    public void menu(String title) {
        Activity activity = top();
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    private static Bitmap draw(View decor) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void screenshot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = draw(decor);
        View screen = screen();
        if (screen != decor) {
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((decor.getWidth() - screen.getWidth()) / 2f, (decor.getHeight() - screen.getHeight()) / 2f);
            screen.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
