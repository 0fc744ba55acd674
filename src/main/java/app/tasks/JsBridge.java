/*
 * Lets script in the page drive MainActivity: the printer, saving and sharing images, vibration,
 * app updates, page printing, the server address and toasts. The printer calls and saveImage pass
 * the activity's boolean straight back, except disconnectPrinter, which returns nothing, so the
 * script knows at once whether the call worked. Each posted Runnable carries this bridge together
 * with the call's arguments, and the script gets no return value from it. Its effect, such as a
 * toast or a started activity, appears only when the UI thread runs it.
 */
package app.tasks;

import android.webkit.JavascriptInterface;

import com.pelrovik.app.MainActivity;

/**
 * The page's bridge, registered as "P99Android". Its methods run on the WebView's bridge thread:
 * the Runnable tasks go to the UI thread; the printer and save calls answer the page directly.
 */
public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final boolean connectPrinter(String address) {
        // BridgeTest expects false for a string that isn't a Bluetooth address.
        return activity.connectBluetooth(address);
    }

    @JavascriptInterface
    public final void disconnectPrinter() {
        activity.disconnectBluetooth();
    }

    @JavascriptInterface
    public final boolean printReceipt(String receiptJson) {
        return activity.printReceiptAsImage(receiptJson);
    }

    @JavascriptInterface
    public final boolean printImage(int printerWidth, String imageDataUrl) {
        return activity.printBase64Image(printerWidth, imageDataUrl);
    }

    @JavascriptInterface
    public final boolean saveImage(String base64Data, String filename) {
        return activity.saveImageToDevice(base64Data, filename);
    }

    @JavascriptInterface
    public final void shareImage(String base64Data, String filename, String title, String text) {
        activity.runOnUiThread(new ShareImageRunnable(this, base64Data, filename, title, text));
    }

    @JavascriptInterface
    public final void vibrate(long duration) {
        activity.runOnUiThread(new VibrateRunnable(this, duration));
    }

    @JavascriptInterface
    public final void downloadUpdate(String apkUrl, String versionName) {
        activity.runOnUiThread(new DownloadTask(this, apkUrl, versionName));
    }

    @JavascriptInterface
    public final void printPage(String title) {
        // printPage, setServerUrl and showToast all use WebTask, and the final 0, 1 or 2 picks
        // which job it does.
        activity.runOnUiThread(new WebTask(this, title, 0));
    }

    @JavascriptInterface
    public final void setServerUrl(String url) {
        activity.runOnUiThread(new WebTask(this, url, 1));
    }

    @JavascriptInterface
    public final void showToast(String message) {
        activity.runOnUiThread(new WebTask(this, message, 2));
    }
}
