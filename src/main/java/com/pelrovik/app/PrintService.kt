/*
 * A bound service that returns the same ServiceBinder, created with the service, to every client
 * that binds.
 */
package com.pelrovik.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.tasks.ServiceBinder
import java.util.UUID

class PrintService : Service() {

    companion object {
        // Bluetooth Serial Port Profile UUID
        val MY_UUID_INSECURE: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    val binder = ServiceBinder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
