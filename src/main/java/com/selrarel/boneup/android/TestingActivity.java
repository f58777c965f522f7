/*
 * Runs one testing session for a topic: a loader builds a TestingView from the bundle, topic and
 * testing-type number in the launching intent, and the activity inflates that view's layout into a
 * ViewStub and binds it. Pausing is tracked through the TestingView's own paused flag, with a
 * pause pane shown over a dimmed test from which the user can continue or quit. Progress reports
 * from the view update the title, and finishing the test closes the activity.
 */
package com.selrarel.boneup.android;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.testing.TestingListener;
import com.selrarel.boneup.android.testing.TestingLoader;
import com.selrarel.boneup.android.testing.TestingView;
import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.Result;

/**
 * {@link AppCompatActivity} running through testing types.
 */
public class TestingActivity extends AppCompatActivity {

    private TestingView testingView;
    private ProgressBar progressBar;
    private View pausePane;
    private View testingRootView;

    /**
     * Pauses the testing view whenever one exists; the argument only decides whether the pause
     * pane and dimming appear now. onPause passes false, and the pane then appears in onResume,
     * which reads the view's paused flag.
     */
    private void setPaused(boolean paused) {
        if (testingView != null) {
            testingView.setPaused(true);
        }
        if (paused) {
            pausePane.setVisibility(View.VISIBLE);
            if (testingRootView != null) {
                testingRootView.setAlpha(0.15f);
            }
        }
    }

    /**
     * Unpauses the view only once its layout has been inflated, that is when testingRootView is
     * set.
     */
    private void resumeTesting() {
        pausePane.setVisibility(View.GONE);
        if (testingRootView != null) {
            testingRootView.setAlpha(1.0f);
            testingView.setPaused(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_testing);

        progressBar = findViewById(R.id.progressBar);
        pausePane = findViewById(R.id.pausePane);

        // The title starts as the topic name and later gets a progress prefix.
        setTitle(getIntent().getStringExtra("topicName"));

        progressBar.setVisibility(View.VISIBLE);
        pausePane.setVisibility(View.GONE);

        pausePane.findViewById(R.id.continueButton).setOnClickListener(view -> resumeTesting());

        pausePane.findViewById(R.id.interruptButton).setOnClickListener(view -> finish());

        final Bundle loaderArgs = new Bundle();
        loaderArgs.putString("bundleId", getIntent().getStringExtra("bundleId"));
        loaderArgs.putString("topicId", getIntent().getStringExtra("topicId"));
        loaderArgs.putInt("testingTypeNumber", getIntent().getIntExtra("testingTypeNumber", 0));

        // The loader gets the intent's values as arguments; initLoader reuses an existing loader
        // with id 0 instead of creating a new one.
        getLoaderManager().initLoader(0, loaderArgs, new LoaderManager.LoaderCallbacks<Result<TestingView>>() {

            @Override
            public Loader<Result<TestingView>> onCreateLoader(int id, Bundle args) {
                return new TestingLoader(TestingActivity.this, args);
            }

            @Override
            public void onLoadFinished(Loader<Result<TestingView>> loader, Result<TestingView> data) {
                // On error the progress bar is still hidden and the error shown, but no test view
                // is attached.
                progressBar.setVisibility(View.GONE);
                if (data.getError() == null) {
                    testingView = data.getValue();
                    testingView.attach(TestingActivity.this, new TestingListener() {

                        @Override
                        public void onTestFinished() {
                            TestingActivity.this.finish();
                        }

                        @Override
                        public void onProgress(int total, int progress) {
                            // For example, progress 3 of 10 gives the title "[3/10] " followed by
                            // the topic name.
                            TestingActivity.this.setTitle("[" + progress + "/" + total + "] " + TestingActivity.this.getIntent().getStringExtra("topicName"));
                        }

                    });
                    final ViewStub viewStub = findViewById(R.id.viewStub);
                    viewStub.setLayoutResource(testingView.getLayoutRes());
                    testingRootView = viewStub.inflate();
                    testingView.bindView(testingRootView);
                    // Checked after 300 ms, once the freshly bound view can report whether it is
                    // paused; if so, the pause pane is shown.
                    testingRootView.postDelayed(() -> {
                        if (testingView.isPaused()) {
                            setPaused(true);
                        }
                    }, 300);
                } else {
                    AppUtils.showError(TestingActivity.this, data.getError());
                }
            }

            @Override
            public void onLoaderReset(Loader<Result<TestingView>> loader) {
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_testing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The pause item is handled only when a test is loaded and running; otherwise the item
        // falls to the default handling.
        if (testingView == null) {
            return super.onOptionsItemSelected(item);
        } else if (testingView.isPaused()) {
            return super.onOptionsItemSelected(item);
        } else {
            if (item.getItemId() == R.id.menu_item_pause) {
                setPaused(true);
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        setPaused(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the screen in line with the view's paused flag: a paused test gets the pane and
        // dimming, otherwise the test is shown at full opacity and unpaused.
        if (testingView != null && testingView.isPaused()) {
            pausePane.setVisibility(View.VISIBLE);
            if (testingRootView != null) {
                testingRootView.setAlpha(0.15f);
            }
        } else {
            if (testingRootView != null) {
                testingRootView.setAlpha(1.0f);
                testingView.setPaused(false);
            }
        }
    }

}
