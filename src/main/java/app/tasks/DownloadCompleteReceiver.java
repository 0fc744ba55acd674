/*
 * Waits for the completion broadcast of the one download the activity tracks and hands the
 * finished file to the package installer. On a match it unregisters itself, resolves the file's
 * URI through the DownloadManager and starts a view intent for it. It shows a toast instead when
 * the URI is missing or the launch throws.
 */
package app.tasks;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.pelrovik.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final DownloadManager downloadManager;

    public DownloadCompleteReceiver(MainActivity mainActivity, DownloadManager downloadManager) {
        this.activity = mainActivity;
        this.downloadManager = downloadManager;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A broadcast without the id extra yields -1, and broadcasts for any other download are
        // ignored.
        long downloadId = intent.getLongExtra("extra_download_id", -1L);
        if (downloadId == activity.downloadId) {
            try {
                // Unregistering first makes the receiver act once. An exception here, such as when
                // it is already unregistered, is swallowed so the install still goes ahead.
                activity.unregisterReceiver(this);
            } catch (Exception unused) {
            }
            try {
                Uri apkUri = this.downloadManager.getUriForDownloadedFile(downloadId);
                if (apkUri != null) {
                    Intent installIntent = new Intent("android.intent.action.VIEW");
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // The read grant lets the receiving installer open the content URI.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(installIntent);
                } else {
                    Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("P99App", "Install failed: " + e.getMessage());
                Toast.makeText(activity, "Install failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
