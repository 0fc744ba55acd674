/*
 * Keeps the activity's loading UI in step with WebView navigation and decides which links stay
 * inside the app. onPageStarted shows the progress bar. onPageFinished hides it, the loading
 * overlay and the swipe-refresh spinner, then injects a bootstrap script. A main-frame load error
 * switches the activity to its error state. Links are compared against the host of the activity's
 * server URL: matching http or https links load in the WebView, and everything else goes to the
 * system as a view intent.
 */
package app.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrovik.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onPageFinished(view, url);
        // Each view field is checked before use; a null one means the activity has not set it yet,
        // and the Intrinsics call throws.
        ProgressBar progressBar = this.activity.progressBar;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        progressBar.setVisibility(View.GONE);
        View loadingOverlay = this.activity.loadingOverlay;
        if (loadingOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingOverlay");
            throw null;
        }
        loadingOverlay.setVisibility(View.GONE);
        SwipeRefreshLayout swipeRefreshLayout = this.activity.swipeRefresh;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
            throw null;
        }
        swipeRefreshLayout.setRefreshing(false);
        // The script marks the page as running inside the app. It dispatches a p99AppReady event
        // only the first time on a given window, guarded by _p99BridgeReady. It also adds a
        // passive touchmove listener that stops propagation while the page is scrolled below its
        // top.
        view.evaluateJavascript("(function() {\n    window._isP99App = true;\n    window._appVersion = '1.4.0';\n    \n    // Override console for debugging\n    if (typeof window._p99BridgeReady === 'undefined') {\n        window._p99BridgeReady = true;\n        \n        // Dispatch event for web app to detect native wrapper\n        window.dispatchEvent(new CustomEvent('p99AppReady', { \n            detail: { version: '1.4.0', platform: 'android' }\n        }));\n    }\n    \n    // Disable pull-to-refresh when scrolled\n    document.addEventListener('touchmove', function(e) {\n        if (window.scrollY > 0) {\n            e.stopPropagation();\n        }\n    }, { passive: true });\n})();", null);
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onPageStarted(view, url, favicon);
        ProgressBar progressBar = this.activity.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        super.onReceivedError(view, request, error);
        // Failures of subresources such as images or scripts are ignored; only a failed top-level
        // document replaces the page with the error state.
        if (request.isForMainFrame()) {
            this.activity.showErrorState();
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Uri requestUri = request.getUrl();
        String url = requestUri.toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        // URLs on the app's own host stay in the WebView; anything else goes to an external app
        String scheme = requestUri.getScheme();
        String host = requestUri.getHost();
        // Only hosts are compared, not ports or paths. Example: with a server URL whose host is
        // example.com, an https request to example.com on any port or path stays here. A tel: link
        // has no host, so it opens externally.
        String appHost = Uri.parse(this.activity.getServerUrl()).getHost();
        if (scheme != null && host != null && appHost != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host.equalsIgnoreCase(appHost)) {
            // Returning false lets the WebView load the URL itself.
            return false;
        }
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Exception unused) {
            Log.w("P99App", "Cannot open URL: " + url);
        }
        // True is returned even when no app could take the intent, so the WebView does not load a
        // foreign URL; the failure is only logged.
        return true;
    }
}
