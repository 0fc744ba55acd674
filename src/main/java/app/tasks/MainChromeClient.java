/*
 * Forwards WebView page events to the activity's UI. Console messages go to the log with their
 * line number, load progress drives the activity's progress bar, and file-input requests from the
 * page open the system file chooser. The pending file callback is stored on the activity, so only
 * one chooser request is outstanding at a time.
 */
package app.tasks;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelrovik.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Intrinsics.checkNotNullParameter(consoleMessage, "consoleMessage");
        Log.d("P99App", "WebView: " + consoleMessage.message() + " [" + consoleMessage.lineNumber() + "]");
        // Returning true marks the message as handled by this client.
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView view, int newProgress) {
        Intrinsics.checkNotNullParameter(view, "view");
        ProgressBar progressBar = this.activity.progressBar;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        progressBar.setProgress(newProgress);
        // The bar is hidden once progress reaches 100 but never shown again here; onPageStarted in
        // the WebView client makes it visible.
        if (newProgress >= 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        MainActivity mainActivity = this.activity;
        ValueCallback valueCallback = mainActivity.filePathCallback;
        // An earlier request that never got an answer is cancelled with null first, because the
        // WebView waits on each callback until it receives a value.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        mainActivity.filePathCallback = filePathCallback;
        Intent chooserIntent = fileChooserParams.createIntent();
        try {
            // Request code 200 tags the chooser result, and the stored callback must later receive
            // the chosen URIs or null.
            mainActivity.startActivityForResult(chooserIntent, 200);
            return true;
        } catch (Exception unused) {
            // If no activity can take the chooser intent, the callback is cancelled and cleared,
            // and returning false tells the WebView no chooser was shown.
            ValueCallback pendingCallback = mainActivity.filePathCallback;
            if (pendingCallback != null) {
                pendingCallback.onReceiveValue(null);
            }
            mainActivity.filePathCallback = null;
            return false;
        }
    }
}
