/*
 * Runs one training session in a swipeable page flipper. A loader builds the ContentPage presenter
 * from the bundle and topic ids in the launching intent. The presenter supplies the adapter, the
 * options menu and page callbacks. Swipes and menu items move between pages, and each move updates
 * the title counter and notifies the presenter. The presenter's active flag doubles as the pause
 * state. While it is set, navigation is disabled and the pause pane covers a dimmed flipper.
 * Leaving the activity sets the flag, so the pane is shown on return.
 */
package com.selrarel.boneup.android;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.ProgressBar;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.training.ContentPage;
import com.selrarel.boneup.android.training.PageCallback;
import com.selrarel.boneup.android.training.PageLoader;
import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.Result;

public class TrainingActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private AdapterViewFlipper flipper;
    private ContentPage presenter;
    private GestureDetector gestureDetector;
    private View pausePane;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector only observes touches, and only once a presenter exists that is not active.
        // The event always reaches the normal dispatch, so page views still receive their touches.
        if (gestureDetector != null && presenter != null && !presenter.isActive()) {
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);

        progressBar = findViewById(R.id.progressBar);
        flipper = findViewById(R.id.viewFlipper);
        pausePane = findViewById(R.id.pausePane);

        progressBar.setVisibility(View.VISIBLE);
        flipper.setVisibility(View.GONE);
        findViewById(R.id.readingModeButton).setVisibility(View.GONE);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }


            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2,float velocityX, float velocityY) {
                if (flipper.getAdapter() != null && presenter != null && !presenter.isActive() && event1 != null && event2 != null) {
                    // The distances are absolute. For example, dx 100 and dy 30 gives a ratio of
                    // 3.3, which passes; dx 100 and dy 50 gives 2, which is rejected. A perfectly
                    // horizontal fling gives a ratio of Infinity and passes.
                    float dx = Math.abs(event1.getX() - event2.getX());
                    float dy = Math.abs(event1.getY() - event2.getY());
                    // only mostly horizontal swipes of at least 5 px turn the page
                    if (dx < 5 || (dx/dy < 2.5))
                        return false;
                    // A finger moving right goes back a page and one moving left goes forward. For
                    // example, a fling from x 300 to x 100 calls showNextPage.
                    if (event1.getX() < event2.getX()) {
                        return showPreviousPage();
                    } else if (event1.getX() > event2.getX()) {
                        return showNextPage();
                    }
                }
                return false;
            }
        });

        pausePane.setVisibility(View.GONE);
        // Continue clears the pause state, and interrupt closes the session.
        pausePane.findViewById(R.id.continueButton).setOnClickListener(v -> hidePausePane());
        pausePane.findViewById(R.id.interruptButton).setOnClickListener(v -> finish());

        // The adapter is not set yet, so the title starts as the bare topic name without a page
        // counter.
        updateTitle();
        Bundle args = new Bundle();
        args.putString("bundleId", getIntent().getStringExtra("bundleId"));
        args.putString("topicId", getIntent().getStringExtra("topicId"));
        // Loader id 0 with these args; initLoader hands back an existing loader with the same id
        // instead of creating a new one.
        getLoaderManager().initLoader(0,args, new LoaderManager.LoaderCallbacks<Result<ContentPage>>() {

            @Override
            public Loader<Result<ContentPage>> onCreateLoader(int id, Bundle args) {
                return new PageLoader(TrainingActivity.this, args);
            }

            @Override
            public void onLoadFinished(Loader<Result<ContentPage>> loader, Result<ContentPage> data) {
                // The progress bar is hidden on both success and error.
                progressBar.setVisibility(View.GONE);
                if (data.getError() != null) {
                    AppUtils.showError(TrainingActivity.this, data.getError());
                } else {
                    presenter = data.getValue();
                    flipper.setAdapter(presenter.getAdapter());
                    presenter.bindView(findViewById(R.id.trainingActivityView), new PageCallback() {
                        @Override
                        public void onFinished() {
                            finish();
                        }

                        @Override
                        public void goToItem(int index) {
                            showPage(index);
                        }
                    });
                    // The flipper appears 300 ms after binding. A presenter that is already active
                    // at that point brings up the pause pane. The menu is rebuilt because
                    // onCreateOptionsMenu returns false until the presenter is set.
                    flipper.postDelayed(() -> {
                        flipper.setVisibility(View.VISIBLE);
                        if (presenter.isActive()) {
                            showPausePane(true);
                        }
                        invalidateOptionsMenu();
                    }, 300);
                }
            }

            @Override
            public void onLoaderReset(Loader<Result<ContentPage>> loader) {
                // do nothing
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (presenter == null)
            return false;

        getMenuInflater().inflate(presenter.getMenuId(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Navigation and pause items work only while the presenter is loaded and not active. The
        // presenter gets the other item ids before the default handling.
        if (gestureDetector != null && presenter != null && !presenter.isActive()) {
            switch (item.getItemId()) {
                case R.id.menu_item_navigate_first:
                    showPage(0);
                    return true;
                case R.id.menu_item_navigate_last:
                    // The last page is count - 1, because flipper children are 0-based.
                    showPage(flipper.getAdapter().getCount() - 1);
                    return true;
                case R.id.menu_item_pause:
                    showPausePane(true);
                    return true;

                default:
                    return presenter.onMenuItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing false sets the presenter active without showing the pane. onResume then finds it
        // active and shows the pane over the dimmed flipper.
        showPausePane(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitle();
        // If nothing is paused, full opacity is restored and the presenter is told the current
        // page again after resuming.
        if (presenter == null || !presenter.isActive()) {
            flipper.setAlpha(1.0f);
            if (presenter != null) {
                presenter.onPageSelected(flipper.getDisplayedChild());
            }
        } else {
            pausePane.setVisibility(View.VISIBLE);
            flipper.setAlpha(0.15f);
        }
    }

    private void updateTitle() {
        String topicName = getIntent().getStringExtra("topicName");
        String subTitle;
        if (flipper.getAdapter() != null) {
            // For example, child 2 of 10 pages gives "[3/10] " followed by the topic name.
            subTitle = "[" + (flipper.getDisplayedChild() + 1) + "/" + flipper.getAdapter().getCount() + "] " + topicName;
        } else {
            subTitle = topicName;
        }

        setTitle(subTitle);
    }

    private void hidePausePane() {
        // Until the presenter has loaded there is nothing to resume, so the pane stays as it is.
        if (presenter != null) {
            pausePane.setVisibility(View.GONE);
            flipper.setAlpha(1.0f);
            presenter.setActive(false);
        }
    }

    /**
     * The animated flag controls only whether the pane and dimming are shown; the presenter is
     * marked active either way.
     */
    private void showPausePane(boolean animated) {
        if (presenter != null) {
            presenter.setActive(true);
        }

        if (animated) {
            pausePane.setVisibility(View.VISIBLE);
            flipper.setAlpha(0.15f);
        }
    }

    private void showPage(int position) {
        // Moving forward slides in from the right, and moving back slides in from the left. If the
        // position equals the current child, the animators set earlier are kept.
        if (flipper.getDisplayedChild() != position) {
            if (flipper.getDisplayedChild() < position) {
                flipper.setInAnimation(PageTransition.IN_FROM_RIGHT.createAnimator(flipper.getWidth()));
                flipper.setOutAnimation(PageTransition.OUT_TO_LEFT.createAnimator(flipper.getWidth()));

            } else {
                flipper.setInAnimation(PageTransition.IN_FROM_LEFT.createAnimator(flipper.getWidth()));
                flipper.setOutAnimation(PageTransition.OUT_TO_RIGHT.createAnimator(flipper.getWidth()));
            }
        }

        flipper.setDisplayedChild(position);
        updateTitle();
        // The presenter must already be set. This is reached only from goToItem, which is
        // registered after assignment, and from menu items that check for a presenter.
        presenter.onPageSelected(flipper.getDisplayedChild());
    }

    private boolean showNextPage() {
        // The flipper stops at the last page. Returning false leaves the fling unconsumed.
        if (flipper.getDisplayedChild() == flipper.getAdapter().getCount() - 1) {
            return false;
        }
        flipper.setInAnimation(PageTransition.IN_FROM_RIGHT.createAnimator(flipper.getWidth()));
        flipper.setOutAnimation(PageTransition.OUT_TO_LEFT.createAnimator(flipper.getWidth()));
        flipper.showNext();
        updateTitle();
        presenter.onPageSelected(flipper.getDisplayedChild());
        return true;
    }

    private boolean showPreviousPage() {
        // It also stops at the first page, mirroring showNextPage.
        if (flipper.getDisplayedChild() == 0) {
            return false;
        }
        flipper.setInAnimation(PageTransition.IN_FROM_LEFT.createAnimator(flipper.getWidth()));
        flipper.setOutAnimation(PageTransition.OUT_TO_RIGHT.createAnimator(flipper.getWidth()));
        flipper.showPrevious();
        updateTitle();
        presenter.onPageSelected(flipper.getDisplayedChild());
        return true;
    }
}
