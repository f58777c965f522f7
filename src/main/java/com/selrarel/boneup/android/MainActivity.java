/*
 * Shows the current bundle's topics as a list, which sits in a navigation drawer when the layout
 * has one, next to a pane for the selected topic. ContentLoader loads the bundle, its track store
 * and the LauncherBase list in the background. onLoadFinished passes the result to showContent, or
 * returns to LibraryActivity when there is no value. showContent picks the topic saved in the
 * track store, or the first topic, and updateRegistrationView binds either its registration view
 * or its launchers view. The BillingManager created in onCreate is passed to every binding,
 * rebinds when its callback fires, and is disposed in onDestroy.
 */
package com.selrarel.boneup.android;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.billing.BillingManager;
import com.selrarel.boneup.android.data.AppPreferences;
import com.selrarel.boneup.android.data.LibraryItem;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.data.TrackStore;
import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.Result;
import com.selrarel.boneup.android.util.ResultLoader;
import com.selrarel.boneup.android.util.WelcomeDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Null when the layout has no drawer; every use below checks for that.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Passed to each topic binding; its callback rebinds the selected pane and redraws all rows.
     */
    private BillingManager reloadListener;

    private RecyclerView topicRecycler;
    private TopicAdapter topicAdapter;
    private View topicItemPane;

    private LoaderManager.LoaderCallbacks<Result<ContentResult>> loaderCallbacks;

    /**
     * Must be an element of topicAdapter.topics, because updateRegistrationView locates it with
     * indexOf.
     */
    private LauncherBase selectedTopic;

    private View mainContentPane;

    private void showContent(ContentResult content) {
        setTitle(AppUtils.capitalize(getString(content.course.getType().getNameRes())));
        ((TextView) findViewById(R.id.headerTextView)).setText(content.course.getDescription());
        ((ImageView) findViewById(R.id.drawerImageView)).setImageResource(content.course.getType().getIconRes());
        // Does not notify the adapter; onLoadFinished posts notifyDataSetChanged afterwards.
        topicAdapter.setTopics(content.topics);
        selectedTopic = null;
        // Restores the topic saved in the track store by comparing ids. Launchers with no topic
        // are skipped; if no id matches, the first topic is used. With an empty list selectedTopic
        // stays null and nothing is bound.
        String savedTopicId = content.trackStore.getSelectedTopicId();
        if (savedTopicId != null) {
            for (LauncherBase t : content.topics) {
                if (t.getTopic() != null && savedTopicId.equals(t.getTopic().getId())) {
                    selectedTopic = t;
                    break;
                }
            }
        }
        if (selectedTopic == null && !content.topics.isEmpty()) {
            selectedTopic = content.topics.get(0);
        }
        updateRegistrationView();
    }

    private void updateRegistrationView() {
        if (selectedTopic == null) {
            return;
        }

        // The row highlight comes from the selected topic's position in the adapter list, and the
        // list scrolls to it.
        topicAdapter.selectedPosition = topicAdapter.topics.indexOf(selectedTopic);

        topicRecycler.scrollToPosition(topicAdapter.selectedPosition);

        // A failed progress reset is reported, but the pane is still bound.
        try {
            selectedTopic.resetProgress();
        } catch (Exception ex) {
            AppUtils.showError(MainActivity.this, ex);
        }

        // Binds the selected topic into the detail pane with false, where the list rows pass true.
        selectedTopic.bindTopic(topicItemPane, reloadListener, false);

        // Exactly one of the two scroll views is left visible: the registration view for a locked
        // topic, the launchers view otherwise.
        if (selectedTopic.isLocked(reloadListener)) {
            selectedTopic.bindRegistration(MainActivity.this, reloadListener);
            findViewById(R.id.registrationScrollView).setVisibility(View.VISIBLE);
            findViewById(R.id.launchersScrollView).setVisibility(View.GONE);
        } else {
            selectedTopic.bindView(MainActivity.this);
            findViewById(R.id.registrationScrollView).setVisibility(View.GONE);
            findViewById(R.id.launchersScrollView).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        topicAdapter = new TopicAdapter();
        // Billing callbacks refresh the selected pane and every row, since lock state can change
        // after a purchase.
        reloadListener = new BillingManager(this, () -> {
            updateRegistrationView();
            topicAdapter.notifyDataSetChanged();
        });

        topicRecycler = findViewById(R.id.recyclerView);
        topicRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        topicRecycler.setAdapter(topicAdapter);

        mainContentPane = findViewById(R.id.mainContentPane);
        // Hidden until a load delivers content.
        mainContentPane.setVisibility(View.GONE);

        drawerLayout = findViewById(R.id.drawer);
        // The drawer toggle and the home button are set up only when the layout includes a drawer.
        if (drawerLayout != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            drawerToggle = new ActionBarDrawerToggle(this,
                    drawerLayout,
                    R.string.main_activity_drawer_open,
                    R.string.main_activity_drawer_close
            );
            drawerLayout.addDrawerListener(drawerToggle);
        }

        topicItemPane = findViewById(R.id.topicItemPane);

        loaderCallbacks = new LoaderManager.LoaderCallbacks<Result<ContentResult>>() {
            @Override
            public Loader<Result<ContentResult>> onCreateLoader(int id, Bundle args) {
                return new ContentLoader(MainActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<Result<ContentResult>> loader, Result<ContentResult> result) {
                if (result.getError() != null) {
                    AppUtils.showError(MainActivity.this, result.getError());
                }
                // With no value, from an error or a missing bundle, the current bundle is cleared
                // and the library is opened so the user can choose again.
                if (result.getValue() == null) {
                    AppPreferences.from(MainActivity.this).setCurrentBundle(null);
                    startActivity(new Intent(MainActivity.this, LibraryActivity.class));
                } else {
                    showContent(result.getValue());
                    mainContentPane.setVisibility(View.VISIBLE);
                    // Rows are redrawn 300 ms after the content is shown, which also repaints the
                    // selected-row highlight.
                    mainContentPane.postDelayed(topicAdapter::notifyDataSetChanged, 300);
                }
            }

            @Override
            public void onLoaderReset(Loader<Result<ContentResult>> loader) {
            }
        };

        findViewById(R.id.registrationButton).setOnClickListener(v -> {
            // The product SKU is read from the button's tagData tag when it is clicked.
            String productSku = (String) v.getTag(R.integer.tagData);
            reloadListener.launchPurchase(MainActivity.this, productSku);
        });

        AppPreferences appPreferences = AppPreferences.from(this);
        // The loader is set up only when a bundle is chosen; otherwise onResume sends the user to
        // the library.
        if (appPreferences.getCurrentBundle() != null) {
            getLoaderManager().initLoader(0, null, loaderCallbacks);
        }

        // Counted on every onCreate; AppPreferences later uses runs when deciding whether to ask
        // for a rating.
        appPreferences.incrementRunsCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Disposes billing before the activity is torn down.
        reloadListener.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first; other items open About, Dictionary or
        // Library.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_item_about: {
                intent = new Intent(this, AboutActivity.class);
                break;
            }
            case R.id.menu_item_dictionary: {
                intent = new Intent(this, DictionaryActivity.class);
                break;
            }
            case R.id.menu_item_library: {
                intent = new Intent(this, LibraryActivity.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a current bundle there is nothing to show, so the library opens and the rest of
        // the resume work is skipped.
        if (AppPreferences.from(this).getCurrentBundle() == null) {
            startActivity(new Intent(this, LibraryActivity.class));
            return;
        }

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }

        // Reloads on each resume, so a bundle chosen in LibraryActivity is shown on return.
        getLoaderManager().restartLoader(0, null, loaderCallbacks);

        // The rating check runs 300 ms later on the content pane's handler.
        mainContentPane.postDelayed(() -> {
            AppPreferences appPreferences = AppPreferences.from(MainActivity.this);
            if (appPreferences.shouldAskForRating()) {
                startActivity(new Intent(MainActivity.this, RateActivity.class));
            }
        }, 300);

        WelcomeDialog.showWelcomeDialog(this, WelcomeDialog.WelcomeScreen.MAIN);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Immutable bundle of loaded content handed from the loader thread to showContent.
     */
    private static class ContentResult {
        final LibraryItem course;
        final TrackStore trackStore;
        final List<LauncherBase> topics;

        ContentResult(LibraryItem course, TrackStore trackStore, List<LauncherBase> topics) {
            this.course = course;
            this.trackStore = trackStore;
            this.topics = topics;
        }
    }

    private static class ContentLoader extends ResultLoader<ContentResult> {
        ContentLoader(Context context) {
            super(context);
        }

        @Override
        public Result<ContentResult> loadInBackground() {
            try {
                AppPreferences appPrefs = AppPreferences.from(getContext());
                LibraryItem course = Storage.loadBundle(getContext(), appPrefs.getCurrentBundle());
                if (course == null) {
                    // The cast picks the value constructor with a null value, which onLoadFinished
                    // treats as no bundle.
                    return new Result<>((ContentResult) null);
                }
                TrackStore trackStore = Storage.loadTrackStore(getContext(), course.getId());
                List<LauncherBase> topics = LauncherBase.createLaunchers(course, trackStore);
                return new Result<>(new ContentResult(course, trackStore, topics));
            } catch (Exception ex) {
                // Exceptions become an error Result with no value, which also leads to the library
                // redirect.
                return new Result<>(ex);
            }
        }
    }

    class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {
        private final List<LauncherBase> topics = new ArrayList<>();
        /**
         * Index of the highlighted row; it is set by updateRegistrationView and by row clicks.
         */
        private int selectedPosition;

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            LauncherBase t = topics.get(position);
            // List rows pass true to bindTopic, where the detail pane passes false.
            t.bindTopic(holder.itemView, reloadListener, true);
            holder.itemView.setBackgroundColor(selectedPosition == position ? Color.LTGRAY : Color.TRANSPARENT);
        }

        void setTopics(List<LauncherBase> topics) {
            this.topics.clear();
            this.topics.addAll(topics);
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.view_topic_item, parent, false);
            return new TopicViewHolder(v);
        }

        class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            // TopicViewHolder is not static, because we're referencing MainActivity.this members

            TopicViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                // Taps on a holder with no adapter position, such as one being removed, are
                // ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // Both the old and the new row are notified so that only the new one keeps the
                // gray highlight.
                TopicAdapter.this.notifyItemChanged(selectedPosition);

                selectedPosition = position;

                TopicAdapter.this.notifyItemChanged(selectedPosition);

                selectedTopic = topics.get(selectedPosition);

                // Rebinds the detail pane for the newly chosen topic.
                MainActivity.this.updateRegistrationView();

                if (drawerLayout != null) {
                    // When there is a drawer, it closes 300 ms after the tap.
                    v.postDelayed(() -> drawerLayout.closeDrawer(GravityCompat.START), 300);
                }
            }
        }
    }
}
