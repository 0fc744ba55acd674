/*
 * Reads the server address typed into the input when clicked, stores it on the activity and loads
 * the web app, or shows a toast saying why it could not. Surrounding whitespace is trimmed first,
 * and an empty result asks for an address.
 */
package app.tasks;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrovik.app.MainActivity;
import com.pelrovik.app.R;

import kotlin.text.StringsKt;

public final class ServerAddressClickListener implements View.OnClickListener {
    public final EditText serverInput;
    public final MainActivity activity;

    public ServerAddressClickListener(EditText serverInput, MainActivity activity) {
        this.serverInput = serverInput;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String address = StringsKt.trim(serverInput.getText().toString()).toString();
        int messageId;
        if (address.length() > 0) {
            // Addresses without a scheme default to http
            activity.setServerUrl(!address.startsWith("http") ? "http://".concat(address) : address);
            if (activity.isNetworkAvailable()) {
                activity.loadWebApp();
                return;
            }
            messageId = R.string.no_internet;
        } else {
            messageId = R.string.enter_server_address;
        }
        Toast.makeText(activity, activity.getString(messageId), Toast.LENGTH_SHORT).show();
    }
}
