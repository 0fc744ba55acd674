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
        long longExtra = intent.getLongExtra("extra_download_id", -1L);
        MainActivity mainActivity = this.activity;
        if (longExtra == mainActivity.downloadId) {
            try {
                mainActivity.unregisterReceiver(this);
            } catch (Exception unused) {
            }
            MainActivity mainActivity2 = this.activity;
            long j = mainActivity2.downloadId;
            mainActivity2.getClass();
            try {
                Uri uriForDownloadedFile = this.downloadManager.getUriForDownloadedFile(j);
                if (uriForDownloadedFile != null) {
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    intent2.setDataAndType(uriForDownloadedFile, "application/vnd.android.package-archive");
                    intent2.addFlags(1);
                    intent2.addFlags(268435456);
                    mainActivity2.startActivity(intent2);
                } else {
                    Toast.makeText(mainActivity2, "Download failed", 0).show();
                }
            } catch (Exception e) {
                Log.e("P99App", "Install failed: " + e.getMessage());
                Toast.makeText(mainActivity2, "Install failed: " + e.getMessage(), 1).show();
            }
        }
    }
}
