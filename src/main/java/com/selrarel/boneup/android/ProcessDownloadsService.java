/*
 * Turns downloaded language-pack archives into installed packs, reporting progress through
 * notifications and a local broadcast. Work arrives through enqueue and runs in onHandleWork on
 * the JobIntentService worker thread. An intent carrying a "uri" extra is read directly from that
 * content URI; otherwise the system DownloadManager is scanned for finished downloads from the app
 * repository. Each archive stream goes to extractPacket, which unzips it into a fresh cache
 * folder, installs it through LanguagePack into the packs directory and then deletes the temporary
 * folder. Stage picks the title, text, category and id of each status notification shown along the
 * way.
 */
package com.selrarel.boneup.android;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selrarel.boneup.android.data.LanguagePack;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An {@link JobIntentService} subclass for handling asynchronous downloads processing.
 */
public class ProcessDownloadsService extends JobIntentService {

    /**
     * Snapshot of one DownloadManager row, copied out of the cursor so the values stay usable
     * after the cursor is closed.
     */
    static class DownloadEntry {

        final long downloadId;
        final String uri;
        final int status;
        final int reason;
        final String localUri;

        @NonNull
        static List<DownloadEntry> queryDownloads(@NonNull Context context) {
            final List<DownloadEntry> downloadEntries = new ArrayList<>();
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                final String repositoryUrl = context.getString(R.string.app_repositoryUrl);
                final DownloadManager.Query downloadQuery = new DownloadManager.Query();
                // try-with-resources closes the cursor even if reading a row throws.
                try (final Cursor cursor = downloadManager.query(downloadQuery)) {
                    while (cursor.moveToNext()) {
                        final String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                        if (uri.startsWith(repositoryUrl) && uri.toLowerCase().endsWith(".lp")) {
                            downloadEntries.add(new DownloadEntry(cursor));
                        }
                    }
                }
            }
            return downloadEntries;
        }

        /**
         * Reads the current cursor row; the caller must have positioned the cursor on a valid row
         * first.
         */
        private DownloadEntry(@NonNull Cursor cursor) {
            downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        }

    }

    /**
     * Each constant supplies the string resources, category and notification id for one status
     * notification.
     */
    private enum Stage {

        DONE {

            @Override
            int getTitleRes() {
                return R.string.downloads_service_done_title;
            }

            @Override
            int getDescriptionRes() {
                return R.string.downloads_service_done_description;
            }

            @Override
            String getCategory() {
                return NotificationCompat.CATEGORY_SERVICE;
            }

        },

        PROCESSING {

            @Override
            int getTitleRes() {
                return R.string.downloads_service_processing_title;
            }

            @Override
            int getDescriptionRes() {
                return R.string.downloads_service_processing_description;
            }

            @Override
            String getCategory() {
                return NotificationCompat.CATEGORY_SERVICE;
            }

        },

        ERROR {

            @Override
            int getTitleRes() {
                return R.string.downloads_service_error_title;
            }

            @Override
            int getDescriptionRes() {
                return R.string.downloads_service_error_description;
            }

            @Override
            String getCategory() {
                return NotificationCompat.CATEGORY_ERROR;
            }

            // ERROR posts under its own id 1 while DONE and PROCESSING share id 0, so DONE
            // replaces the PROCESSING notification but an error notice stays visible beside them.
            @Override
            int getNotificationId() {
                return 1;
            }

        };

        abstract int getTitleRes();

        abstract int getDescriptionRes();

        abstract String getCategory();

        int getNotificationId() {
            return 0;
        }

    }

    /**
     * All work for this service shares job id 1000; JobIntentService expects one fixed id per
     * service class.
     */
    static void enqueue(Context context, @NonNull Intent intent) {
        enqueueWork(context, ProcessDownloadsService.class, 1000, intent);
    }

    /**
     * Posts the notification for the given stage and also broadcasts its description locally as
     * the "message" extra of an "updateUI" intent, so open screens can show the same text. The
     * broadcast is sent even when no notification manager is available.
     */
    private static void showStatusNotification(@NonNull Context context, Stage stage) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the channel is created on first use
        // and found by its id on later calls.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "boneup-notifications-channel";
            if (notificationManager.getNotificationChannel(channelId) == null) {
                final String channelName = context.getString(R.string.notifications_channel_title);
                final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // This channel id must match the one created above.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "boneup-notifications-channel");
        builder.setSmallIcon(R.drawable.ic_notification_logo);
        builder.setContentTitle(context.getString(stage.getTitleRes()));
        builder.setContentText(context.getString(stage.getDescriptionRes()));
        builder.setCategory(stage.getCategory());
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);

        // Tapping the notification opens LibraryActivity with its declared parent activities
        // placed beneath it in the back stack.
        final Intent resultIntent = new Intent(context, LibraryActivity.class);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LibraryActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        if (notificationManager != null) {
            notificationManager.notify(stage.getNotificationId(), builder.build());
        }

        final Intent updateIntent = new Intent("updateUI");
        updateIntent.putExtra("message", context.getString(stage.getDescriptionRes()));
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

    }

    /**
     * Creates an ProcessDownloadsService.
     */
    public ProcessDownloadsService() {
    }

    /**
     * Handles an archive given as a content URI. If the resolver returns no stream, no
     * notification is shown at all; any failure, including one thrown while extracting, ends with
     * the ERROR notification instead of DONE.
     */
    private void processUri(@NonNull Uri uri) {
        try {
            Log.d(this.toString(), "processing direct URI " + uri);
            final InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                showStatusNotification(this, Stage.PROCESSING);
                // The stream is closed even when extraction throws; the exception still reaches
                // the outer catch.
                try {
                    extractPacket(inputStream);
                } finally {
                    inputStream.close();
                }
                showStatusNotification(this, Stage.DONE);
            }
        } catch (Throwable t) {
            Log.e(this.toString(), "failed processing direct URI " + uri, t);
            showStatusNotification(this, Stage.ERROR);
        }
    }

    /**
     * Unzips the archive into a new cache subfolder named after the current time in milliseconds,
     * installs the pack from it and deletes the subfolder. Every failure is thrown for the caller
     * to report, including when the folder cannot be created, since mkdirs returns false if it
     * already exists.
     */
    private void extractPacket(@NonNull InputStream inputStream) throws Exception {
        final File folder = new File(getCacheDir(), String.valueOf(System.currentTimeMillis()));
        if (folder.mkdirs()) {
            Log.d(this.toString(), "extracting packet to folder " + folder);

            // The trailing separator makes the prefix check exact: with folder /cache/123, an
            // entry "../1234/x" resolves to /cache/1234/x, which would pass a check against
            // "/cache/123" but fails against "/cache/123/".
            final String folderPath = folder.getCanonicalPath() + File.separator;
            final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
            for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null; ) {
                final File file = new File(folder, zipEntry.getName());
                // Rejects any entry whose resolved path lies outside the extraction folder, which
                // aborts the whole packet.
                if (!file.getCanonicalPath().startsWith(folderPath)) {
                    throw new Exception("entry outside of folder " + zipEntry.getName());
                }
                try (final OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                    byte[] buffer = new byte[1024];
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // loop copies exactly one entry's bytes.
                    for (int c; (c = zis.read(buffer)) != -1; ) {
                        os.write(buffer, 0, c);
                    }
                }
                // A timestamp that cannot be applied is only logged; extraction continues.
                if (!file.setLastModified(zipEntry.getTime())) {
                    Log.w(this.toString(), "failed setting timestamp for " + file);
                }
            }

            Log.d(this.toString(), "packet extracted to folder " + folder);

            final File packsFolder = Storage.getPacksDir(this);
            if (!packsFolder.exists()) {
                if (!packsFolder.mkdirs()) {
                    throw new Exception("can't create folder " + packsFolder);
                }
            }

            final LanguagePack languagePack = new LanguagePack(folder);
            // The install target is a subfolder of the packs directory named after the pack; it is
            // reused if it already exists.
            final File destinationFolder = new File(packsFolder, languagePack.getName());
            if (!destinationFolder.exists()) {
                if (!destinationFolder.mkdirs()) {
                    throw new Exception("can't create folder " + destinationFolder);
                }
            }

            Log.d(this.toString(), "processing packet " + folder + " -> " + destinationFolder);

            languagePack.install(destinationFolder);

            Log.d(this.toString(), "packet processed to folder " + destinationFolder);

            AppUtils.deleteRecursively(folder);

        } else {
            throw new Exception("can't create folder " + folder);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final Uri uri = intent.getParcelableExtra("uri");
        if (uri != null) {
            processUri(uri);
        } else {
            final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            boolean error = false;
            final List<DownloadEntry> downloadsToProcess = new ArrayList<>();
            for (DownloadEntry c : DownloadEntry.queryDownloads(this)) {
                // Failed downloads are removed and flagged as an error; successful ones are
                // collected; pending, running and paused downloads are left for a later pass.
                switch (c.status) {
                    case DownloadManager.STATUS_FAILED:
                        Log.d(this.toString(), "download failed " + c.uri + " reason=" + c.reason);
                        if (downloadManager != null) {
                            downloadManager.remove(c.downloadId);
                        }
                        error = true;
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d(this.toString(), "download completed " + c.uri + " -> " + c.localUri);
                        downloadsToProcess.add(c);
                        break;
                    default:
                        break;
                }
            }
            if (!downloadsToProcess.isEmpty()) {
                showStatusNotification(this, Stage.PROCESSING);
                if (downloadManager != null) {
                    // Each collected download is removed once attempted, whether extraction
                    // succeeded or not, so a broken archive is not retried; a download whose file
                    // URI cannot be resolved is skipped and stays in DownloadManager.
                    for (DownloadEntry c : downloadsToProcess) {
                        final Uri downloadUri = downloadManager.getUriForDownloadedFile(c.downloadId);
                        if (downloadUri == null) {
                            continue;
                        }
                        try {
                            Log.d(this.toString(), "processing packet " + downloadUri);
                            final InputStream inputStream = getContentResolver().openInputStream(downloadUri);
                            if (inputStream != null) {
                                try {
                                    extractPacket(inputStream);
                                } finally {
                                    inputStream.close();
                                }
                            }
                        } catch (Throwable t) {
                            Log.e(this.toString(), "failed processing download " + downloadUri, t);
                            error = true;
                        }
                        downloadManager.remove(c.downloadId);
                    }
                }
                // One final notification covers the whole batch: ERROR if any download failed or
                // any extraction threw, DONE otherwise.
                showStatusNotification(this, error ? Stage.ERROR : Stage.DONE);
            } else {
                Log.d(this.toString(), "no downloads for processing found");
                // With nothing to process, a notification appears only when failed downloads were
                // found and removed.
                if (error) {
                    showStatusNotification(this, Stage.ERROR);
                }
            }
        }
    }

}
