/*
 * Runs one of two UI actions on the activity, picked by the action code given at construction.
 * Code 0 clears the activity's backPressedOnce flag. Every other code shows a saved-image toast
 * and tells the page through the WebView, calling window._onImageSaved(true) when the page defines
 * it.
 */
package app.tasks;

import android.webkit.WebView;
import android.widget.Toast;

import com.pelrovik.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ImageSavedRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ImageSavedRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                activity.backPressedOnce = false;
                return;
            }
            case 1: {
                Toast.makeText(activity, "Image saved to Pictures/K90Lottery", Toast.LENGTH_SHORT).show();
                WebView webView = activity.webView;
                if (webView == null) {
                    // A null webView means the activity has not set it yet, and the Intrinsics
                    // call throws, so the throw null after it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // The typeof guard turns the call into a no-op on pages that define no
                // _onImageSaved handler.
                webView.evaluateJavascript("if(typeof window._onImageSaved==='function')window._onImageSaved(true);",
                        null);
                return;
            }
            default: {
                Toast.makeText(activity, "Image saved to Pictures/K90Lottery", Toast.LENGTH_SHORT).show();
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView.evaluateJavascript("if(typeof window._onImageSaved==='function')window._onImageSaved(true);",
                        null);
                return;
            }
        }
    }
}
