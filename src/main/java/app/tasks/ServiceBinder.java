package app.tasks;

import android.os.Binder;

/** The binder that PrintService hands to the clients that bind it. */
public final class ServiceBinder extends Binder {
}
