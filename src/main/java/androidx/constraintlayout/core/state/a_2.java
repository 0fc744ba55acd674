package androidx.constraintlayout.core.state;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrovik.app.MainActivity;

/** Pull to refresh: reloads the WebView. */
public final class a_2 implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public a_2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        activity.webView.reload();
    }
}
