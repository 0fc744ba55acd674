/*
 * Reports a failed image save on the UI thread when built with action code 4, and any other code
 * does nothing.
 */
package app.tasks;

import android.widget.Toast;

import com.pelrovik.app.MainActivity;

public final class SaveFailedRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Exception error;

    public SaveFailedRunnable(int action, MainActivity activity, Exception error) {
        this.action = action;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // An exception with no message still gives a toast, reading "Save failed: null".
            case 4: {
                // saveImageToDevice failed
                Toast.makeText(activity, "Save failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
                // Because of the typeof guard, a page that defines no _onImageSaved gets no
                // callback and no script error.
                activity.webView.evaluateJavascript(
                        "if(typeof window._onImageSaved==='function')window._onImageSaved(false);", null);
                return;
            }
            default:
                return;
        }
    }
}
