/*
 * Click handler whose job is chosen by an action code, and only code 4 does anything.
 */
package app.tasks;

import android.view.View;

import com.pelrovik.app.MainActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public RetryClickListener(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 4: {
                // Retry: load the web app again, as onCreate does
                if (activity.isNetworkAvailable()) {
                    activity.loadWebApp();
                } else {
                    // Offline, the error screen is shown again. MainActivityTest checks this by
                    // hiding the screen by hand first.
                    activity.showErrorState();
                }
                return;
            }
            default:
                return;
        }
    }
}
