/*
 * Reloads the activity's WebView on a pull to refresh and leaves the spinner running.
 * MainActivityTest shows the spinner stopping once the page finishes.
 */
package app.tasks;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrovik.app.MainActivity;

/** Pull to refresh: reloads the WebView. */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public RefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        activity.webView.reload();
    }
}
