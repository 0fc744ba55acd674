/*
 * Carries the arguments of a share request from the JsBridge and, when run, passes them unchanged
 * to the activity's shareImageNative. Any exception thrown by the share is caught, logged with its
 * message and shown as a short toast, so a failed share never leaves run.
 */
package app.tasks;

import android.util.Log;
import android.widget.Toast;

import com.pelrovik.app.MainActivity;

public final class ShareImageRunnable implements Runnable {
    public final JsBridge bridge;
    public final String base64Data;
    public final String filename;
    public final String title;
    public final String text;

    public ShareImageRunnable(JsBridge bridge, String base64Data, String filename, String title, String text) {
        this.bridge = bridge;
        this.base64Data = base64Data;
        this.filename = filename;
        this.title = title;
        this.text = text;
    }

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        try {
            activity.shareImageNative(base64Data, filename, title, text);
        } catch (Exception e) {
            Log.e("P99Bridge", "shareImage error: " + e.getMessage());
            Toast.makeText(activity, "Share failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
