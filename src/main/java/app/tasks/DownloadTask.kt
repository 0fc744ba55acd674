/*
 * Builds a DownloadManager request for the update APK and enqueues it, storing the returned id on
 * the activity. It then replaces any earlier completion receiver with a new one and marks the
 * page's version label as downloading. Any exception along the way is logged and shown as a toast.
 */
package app.tasks

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast

/** Downloads an update APK through the system DownloadManager and watches for its completion. */
class DownloadTask(
    val bridge: JsBridge,
    val apkUrl: String,
    val versionName: String
) : Runnable {
    override fun run() {
        val mainActivity = bridge.activity
        try {
            val url = if (apkUrl.startsWith("http")) apkUrl else "https://downloads.example$apkUrl"
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle("Acme v$versionName")
            request.setDescription("Downloading update...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file name includes the version, so version "2.0" is saved as
            // Downloads/AcmeApp-2.0.apk.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "AcmeApp-$versionName.apk"
            )
            request.setMimeType("application/vnd.android.package-archive")
            request.setRequiresCharging(false)
            request.setRequiresDeviceIdle(false)
            val downloadManager =
                mainActivity.getSystemService("download") as DownloadManager
            // The enqueue call returns this download's id, and it overwrites any id stored earlier
            // on the activity.
            mainActivity.downloadId = downloadManager.enqueue(request)
            Toast.makeText(mainActivity, "Downloading update...", Toast.LENGTH_SHORT).show()
            val downloadCompleteReceiver =
                DownloadCompleteReceiver(mainActivity, downloadManager)
            // The previous receiver is unregistered first, so repeated runs keep at most one
            // registered; runCatching swallows the error thrown if it was already unregistered.
            mainActivity.downloadReceiver?.let { runCatching { mainActivity.unregisterReceiver(it) } }
            mainActivity.downloadReceiver = downloadCompleteReceiver
            val intentFilter = IntentFilter("android.intent.action.DOWNLOAD_COMPLETE")
            // The RECEIVER_EXPORTED flag exists only from API 33, so older versions use the
            // flagless overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The download manager's broadcast comes from another app, so the receiver is exported.
                mainActivity.registerReceiver(downloadCompleteReceiver, intentFilter, Context.RECEIVER_EXPORTED)
            } else {
                mainActivity.registerReceiver(downloadCompleteReceiver, intentFilter)
            }
            // The script checks that the element exists first, so pages without the label are left
            // untouched.
            mainActivity.webView.evaluateJavascript(
                "if(document.getElementById('appVersionLabel'))" +
                    "document.getElementById('appVersionLabel').innerHTML='" +
                    "<span style=\"color:var(--blue);\">Downloading...</span>'",
                null
            )
        } catch (e: Exception) {
            // A null exception message is printed as "null".
            Log.e("ExampleApp", "Download failed: ${e.message}")
            Toast.makeText(
                mainActivity,
                "Download failed: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
