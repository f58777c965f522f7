/*
 * Lists the packets available to the library and lets the user download, cancel, open or delete
 * them. Each action ends in refreshList, which hides the list, shows the spinner and restarts
 * loader 0. PacketListLoader then pairs each remote entry with its DownloadManager download, and
 * onLoadFinished hands the items to PacketListAdapter before revealing the list. While the
 * activity is started, an "updateUI" local broadcast also triggers a refresh. The chosen packet is
 * shared with MainActivity through AppPreferences' current bundle. An ACTION_VIEW launch with data
 * instead asks whether to pass that URI to ProcessDownloadsService.
 */
package com.selrarel.boneup.android;

import android.Manifest;
import android.app.DownloadManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.AppPreferences;
import com.selrarel.boneup.android.data.LibraryEntry;
import com.selrarel.boneup.android.data.LibraryMerger;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.Result;
import com.selrarel.boneup.android.util.ResultLoader;
import com.selrarel.boneup.android.util.WelcomeDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryActivity extends AppCompatActivity {

    /**
     * Shown in place of packetRecycler while a load runs; refreshList and onLoadFinished always
     * toggle the two views as a pair.
     */
    private View progressBar;
    private RecyclerView packetRecycler;
    private PacketListAdapter packetAdapter;
    private LoaderManager.LoaderCallbacks<Result<List<PacketItem>>> loaderCallbacks;
    private BroadcastReceiver downloadReceiver;

    /**
     * The DownloadManager call runs on a background thread. onPostExecute then refreshes on the
     * main thread, so the list is rebuilt from the download state after the removal.
     */
    private void removeDownload(final ProcessDownloadsService.DownloadEntry entry) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.remove(entry.downloadId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                refreshList();
            }
        }).execute();
    }

    private void deletePacket(final LibraryEntry packet) {
        AppPreferences appPrefs = AppPreferences.from(this);
        // Clears the current bundle first if it is the packet being deleted. Without this,
        // MainActivity, which loads the current bundle on resume, would try to open a bundle whose
        // directory no longer exists.
        if (packet.getId().equals(appPrefs.getCurrentBundle())) {
            appPrefs.setCurrentBundle(null);
        }

        final File packsDir = Storage.getPacksDir(this);
        final File file = new File(packsDir, packet.getId());
        // If the packet directory is already gone, there is nothing to delete, so only the list is
        // reloaded and no background task is started.
        if (!file.exists()) {
            refreshList();
            return;
        }

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The recursive delete runs off the main thread. The refresh waits for
                // onPostExecute so the row is not rebuilt while files are still being removed.
                AppUtils.deleteRecursively(file);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                refreshList();
            }
        }).execute();
    }

    /**
     * Stores the packet id as the current bundle and closes the library. MainActivity restarts its
     * loader on every resume, so it picks up the new bundle when it comes back.
     */
    private void openPacket(LibraryEntry packet) {
        AppPreferences appPreferences = AppPreferences.from(this);
        appPreferences.setCurrentBundle(packet.getId());

        finish();
    }

    private void downloadPacket(LibraryEntry packet) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The download URL is the repository URL string with the packet's file path appended as
        // is, so getFile must be relative to that base.
        Uri uri = Uri.parse(getString(R.string.app_repositoryUrl) + packet.getFile());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(getString(R.string.library_activity_download_item_title, packet.getType()));
        request.setDescription(packet.getDescription());
        // The download is hidden from the system Downloads UI; progress is shown only in this
        // list's rows.
        request.setVisibleInDownloadsUi(false);
        downloadManager.enqueue(request);

        Log.d(toString(), "downloading packet " + packet.getId());

        // Reloading right after enqueue lets the loader match the new download to this packet, so
        // the row switches to its progress bar and Cancel button.
        refreshList();
    }

    private void refreshList() {
        packetRecycler.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // restartLoader drops any result in flight and always starts a fresh load. onLoadFinished
        // restores the list visibility afterwards.
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onBackPressed() {
        AppPreferences appPreferences = AppPreferences.from(this);
        // With no current bundle, plain back would return to MainActivity, whose onResume would
        // immediately start this activity again. Going to the home screen avoids that loop.
        if (appPreferences.getCurrentBundle() == null) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_library);

        getSupportActionBar().setTitle(R.string.library_activity_title);

        packetAdapter = new PacketListAdapter();
        packetRecycler = findViewById(R.id.recyclerView);
        packetRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        packetRecycler.setAdapter(packetAdapter);
        packetRecycler.addItemDecoration(new DividerItemDecoration(packetRecycler.getContext(), LinearLayoutManager.VERTICAL));
        progressBar = findViewById(R.id.progressBar);

        // Any "updateUI" broadcast reloads the list. An optional "message" extra is also shown as
        // a toast.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
                String message = intent.getStringExtra("message");
                if (message != null) {
                    AppUtils.showToast(LibraryActivity.this, message);
                }
            }
        };

        loaderCallbacks = new LoaderManager.LoaderCallbacks<Result<List<PacketItem>>>() {
            @Override
            public Loader<Result<List<PacketItem>>> onCreateLoader(int id, Bundle args) {
                return new PacketListLoader(LibraryActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<Result<List<PacketItem>>> loader, Result<List<PacketItem>> result) {
                // On error the adapter keeps its previous items, but the list is still made
                // visible again below.
                if (result.getError() != null) {
                    AppUtils.showError(LibraryActivity.this, result.getError());
                } else {
                    packetAdapter.setItems(result.getValue());
                }
                // Items are swapped at once, but the adapter is notified only 300 ms later,
                // together with the visibility flip. This keeps setItems and notifyDataSetChanged
                // paired.
                packetRecycler.postDelayed(() -> {
                    packetAdapter.notifyDataSetChanged();
                    packetRecycler.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }, 300);
            }

            @Override
            public void onLoaderReset(Loader<Result<List<PacketItem>>> loader) {
            }
        };
        // initLoader reuses an existing loader 0 if there is one; onResume then restarts it
        // regardless.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every return to the foreground, so downloads that changed while the activity
        // was paused are reflected.
        refreshList();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so broadcasts are only handled while the
        // activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("updateUI"));

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            final Uri data = getIntent().getData();
            if (data != null) {
                // The permission request is asynchronous, so the confirmation dialog below is
                // built and shown without waiting for the user's answer.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},0);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.common_dialog_confirmation_title);
                builder.setMessage(R.string.library_activity_add_file_question);
                // Hands the opened URI to ProcessDownloadsService under the "uri" extra, then
                // closes the library.
                builder.setPositiveButton(R.string.library_activity_button_add, (dialog, which) -> {
                    Intent processIntent = new Intent(this, ProcessDownloadsService.class);
                    processIntent.putExtra("uri", data);
                    ProcessDownloadsService.enqueue(this, processIntent);
                    finish();
                });
                builder.setNegativeButton(R.string.library_activity_button_dont_add, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
                builder.show();
            } else {
                // A view intent without data has nothing to add, so the activity closes at once.
                finish();
            }
        } else {
            // Ordinary launches show the LIBRARY welcome screen.
            WelcomeDialog.showWelcomeDialog(this, WelcomeDialog.WelcomeScreen.LIBRARY);
        }
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, mirroring the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);

        super.onStop();
    }

    /**
     * task is null for local packets and for remote packets that have no matching download.
     */
    private static class PacketItem {
        final LibraryEntry packet;
        final ProcessDownloadsService.DownloadEntry task;

        PacketItem(LibraryEntry packet, ProcessDownloadsService.DownloadEntry task) {
            this.packet = packet;
            this.task = task;
        }
    }

    private static class PacketListLoader extends ResultLoader<List<PacketItem>> {
        PacketListLoader(Context context) {
            super(context);
        }

        @Override
        public Result<List<PacketItem>> loadInBackground() {
            try {
                List<PacketItem> items = new ArrayList<>();
                // Downloads are queried once per load, before the library list, and reused for
                // every entry.
                List<ProcessDownloadsService.DownloadEntry> downloadTasks =
                        ProcessDownloadsService.DownloadEntry.queryDownloads(getContext());
                List<LibraryEntry> libraryPackets = LibraryMerger.loadLibraries(getContext());
                // Item order follows the order returned by loadLibraries.
                for (LibraryEntry packet : libraryPackets) {
                    PacketItem item;
                    if (!packet.isLocal()) {
                        ProcessDownloadsService.DownloadEntry taskEntry = null;
                        // Takes the first download whose URI ends with the packet's file path; for
                        // example, a download URI ending in "packs/a.zip" matches the file
                        // "packs/a.zip". The scan is linear, so the cost grows with entries times
                        // downloads.
                        for (ProcessDownloadsService.DownloadEntry t : downloadTasks) {
                            if (t.uri.endsWith(packet.getFile())) {
                                taskEntry = t;
                                break;
                            }
                        }
                        item = new PacketItem(packet, taskEntry);
                    } else {
                        item = new PacketItem(packet, null);
                    }
                    items.add(item);
                }
                return new Result<>(items);
            } catch (Exception ex) {
                // Any failure while querying or merging is returned as an error Result, which
                // onLoadFinished shows instead of crashing the loader thread.
                return new Result<>(ex);
            }
        }
    }

    private class PacketListAdapter extends RecyclerView.Adapter<PacketListAdapter.PacketViewHolder> {
        /**
         * Owned copy of the rows; it changes only through setItems.
         */
        private final List<PacketItem> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(PacketViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        /**
         * Replaces the contents without notifying observers; the caller must follow with
         * notifyDataSetChanged, as onLoadFinished does.
         */
        void setItems(List<PacketItem> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public PacketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.view_library_item, parent, false);
            return new PacketViewHolder(v);
        }

        /**
         * Row holders are recycled, so bind must reset visibility, enabled state, text and
         * listeners for whatever the previous item left behind.
         */
        class PacketViewHolder extends RecyclerView.ViewHolder {
            // PacketViewHolder is not static, because we're referencing LibraryActivity members

            private final ImageView imageView;
            private final ImageButton infoButton;
            private final TextView descriptionText;
            private final Button openButton;
            private final Button deleteButton;
            private final View progressBar;
            private final TextView sizeText;
            private final TextView sourceText;

            PacketViewHolder(View v) {
                super(v);

                imageView = v.findViewById(R.id.imageView);
                infoButton = v.findViewById(R.id.imageButton);
                descriptionText = v.findViewById(R.id.descriptionTextView);
                openButton = v.findViewById(R.id.openButton);
                deleteButton = v.findViewById(R.id.deleteButton);
                progressBar = v.findViewById(R.id.progressBar);
                sizeText = v.findViewById(R.id.sizeTextView);
                sourceText = v.findViewById(R.id.sourceTextView);
            }

            void bind(PacketItem item) {
                imageView.setImageResource(item.packet.getType().getIconRes());

                if (AppUtils.isBlank(item.packet.getSource())) {
                    infoButton.setVisibility(View.GONE);
                } else {
                    infoButton.setVisibility(View.VISIBLE);
                    // The tag holds the item currently bound. The listener, attached only once per
                    // holder, reads the tag instead of capturing the item, so a recycled row shows
                    // the right source.
                    infoButton.setTag(R.integer.tagData, item);
                    if (!infoButton.hasOnClickListeners()) {
                        infoButton.setOnClickListener(v -> {
                            PacketItem taggedItem = (PacketItem) v.getTag(R.integer.tagData);
                            AlertDialog.Builder builder = new AlertDialog.Builder(LibraryActivity.this);
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setTitle(LibraryActivity.this.getResources().getString(
                                    R.string.library_activity_packet_annotation_title,
                                    LibraryActivity.this.getResources().getString(
                                            taggedItem.packet.getType().getNameRes())));
                            builder.setMessage(taggedItem.packet.getSource());
                            builder.setPositiveButton(R.string.common_button_ok, (dialog, which) -> dialog.dismiss());
                            builder.show();
                        });
                    }
                }

                descriptionText.setText(item.packet.getDescription());

                final String sizeString;
                // Remote packet: the size is the download size, and the two buttons become
                // Download and Cancel.
                if (!item.packet.isLocal()) {
                    sizeString = AppUtils.formatFileSize(sizeText.getContext(), item.packet.getSize());
                    openButton.setText(R.string.library_activity_button_download);
                    deleteButton.setText(R.string.library_activity_button_cancel);

                    // No matching download: only Download is offered. It disables itself on click
                    // so a second tap cannot enqueue twice before the refresh rebinds the row.
                    if (item.task == null) {
                        openButton.setEnabled(true);
                        openButton.setOnClickListener(v -> {
                            openButton.setEnabled(false);
                            downloadPacket(item.packet);
                        });
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        switch (item.task.status) {
                            // A finished or failed download offers neither button. Any other
                            // status offers Cancel, which disables itself and removes the
                            // download.
                            case DownloadManager.STATUS_FAILED:
                            case DownloadManager.STATUS_SUCCESSFUL:
                                openButton.setEnabled(false);
                                deleteButton.setVisibility(View.GONE);
                                break;
                            default:
                                openButton.setEnabled(false);
                                deleteButton.setEnabled(true);
                                deleteButton.setVisibility(View.VISIBLE);
                                deleteButton.setOnClickListener(v -> {
                                    deleteButton.setEnabled(false);
                                    removeDownload(item.task);
                                });
                        }
                    }
                } else {
                    // Local packet: the size text is two lines, a topic count and a card count.
                    // Each is worded with its _1, _2 and _5 plural strings.
                    sizeString = AppUtils.formatCount(
                            item.packet.getSectionCount(),
                            openButton.getContext(),
                            R.string.plurals_topic_1,
                            R.string.plurals_topic_2,
                            R.string.plurals_topic_5
                    )
                            + "\n"
                            + AppUtils.formatCount(
                            item.packet.getCardCount(),
                            openButton.getContext(),
                            R.string.plurals_card_1,
                            R.string.plurals_card_2,
                            R.string.plurals_card_5);
                    openButton.setText(R.string.library_activity_button_open);
                    openButton.setEnabled(true);
                    // Both buttons are disabled on click, so no second action can start while the
                    // activity finishes.
                    openButton.setOnClickListener(v -> {
                        openButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        LibraryActivity.this.openPacket(item.packet);
                    });

                    deleteButton.setText(R.string.library_activity_button_delete);
                    deleteButton.setEnabled(true);
                    deleteButton.setVisibility(View.VISIBLE);
                    // Both buttons stay disabled until deletePacket's refresh rebinds the row.
                    deleteButton.setOnClickListener(v -> {
                        openButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        LibraryActivity.this.deletePacket(item.packet);
                    });
                }

                sizeText.setText(sizeString);

                // The spinner shows only for a remote packet with a matched download, whatever
                // that download's status is.
                progressBar.setVisibility(item.packet.isLocal() || item.task == null ? View.GONE : View.VISIBLE);

                // The source link shows only the host of the annotation URI, but a tap opens the
                // full URI with ACTION_VIEW.
                sourceText.setText(AppUtils.getHost(item.packet.getAnnotation()));
                sourceText.setOnClickListener(v -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(item.packet.getAnnotation()));
                    startActivity(intent);
                });
            }
        }
    }
}
