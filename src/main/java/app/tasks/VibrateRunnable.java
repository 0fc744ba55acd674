/*
 * Vibrates the device once for the duration given at construction, reaching the activity through
 * the JsBridge. On Android O and later it builds a one-shot VibrationEffect at the default
 * amplitude; older releases use the plain duration overload. If there is no vibrator service
 * nothing happens. Exceptions, such as createOneShot rejecting a duration that is not positive,
 * are only logged.
 */
package app.tasks;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public final class VibrateRunnable implements Runnable {
    public final JsBridge bridge;
    public final long duration;

    public VibrateRunnable(JsBridge bridge, long duration) {
        this.bridge = bridge;
        this.duration = duration;
    }

    @Override
    public final void run() {
        try {
            Object systemService = bridge.activity.getSystemService("vibrator");
            Vibrator vibrator = systemService instanceof Vibrator ? (Vibrator) systemService : null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (vibrator != null) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } else if (vibrator != null) {
                vibrator.vibrate(duration);
            }
        } catch (Exception e) {
            Log.w("P99Bridge", "Vibrate failed: " + e.getMessage());
        }
    }
}
