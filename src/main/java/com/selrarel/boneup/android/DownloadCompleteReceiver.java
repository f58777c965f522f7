package com.selrarel.boneup.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands finished downloads over to {@link ProcessDownloadsService} for installing.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ProcessDownloadsService.enqueue(context, new Intent(context, ProcessDownloadsService.class));
    }
}
