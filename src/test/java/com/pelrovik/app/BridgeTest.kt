/*
 * Robolectric tests that call JsBridge as the page would, fetching it from the WebView under
 * "P99Android" and checking what each action visibly does. Native graphics mode makes bitmaps
 * really render, so receipts and images become real raster bytes. The PrintRecorder shadow keeps
 * print jobs instead of printing them. connectedPrinter grants the Bluetooth permission and routes
 * the RFCOMM socket's output into a PrinterSink, and chunks then parses those bytes as one ESC/POS
 * job. Runnables the bridge posts run at once, since the test runs on the main thread, but later
 * work such as toasts and broadcasts needs idle().
 */
package com.pelrovik.app

import android.Manifest
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import app.tasks.JsBridge
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PrintRecorder::class])
class BridgeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    /**
     * The cast fails if anything other than a JsBridge is registered under this name.
     */
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("P99Android") as JsBridge

    /** Stands in for the printer: keeps what the socket's output stream is given. */
    private class PrinterSink : PipedOutputStream() {
        val bytes = ByteArrayOutputStream()
        /**
         * Both write overloads go to the buffer, so nothing reaches the pipe, which has no reader
         * connected and would throw an IOException.
         */
        override fun write(b: Int) = bytes.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = bytes.write(b, off, len)
    }

    private fun connectedPrinter(): PrinterSink {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val sink = PrinterSink()
        // The activity writes to the socket made for this address and MainActivity.rfcommUuid, so
        // its printer output lands in sink.bytes.
        shadowOf(device.createRfcommSocketToServiceRecord(MainActivity.rfcommUuid)).setOutputStream(sink)
        assertTrue(bridge.connectPrinter("00:11:22:33:44:55"))
        return sink
    }

    private data class Chunk(val byteWidth: Int, val rows: Int, val blackBytes: Int)

    /** Reads one print job: set-up, GS v 0 chunks, feed and cut; fails on anything else. */
    private fun chunks(bytes: ByteArray): List<Chunk> {
        /**
         * Every job must start with ESC @ (reset) and ESC a 1 (centre).
         */
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 1), bytes.copyOfRange(0, 5))
        val chunks = mutableListOf<Chunk>()
        var at = 5
        /**
         * Kotlin bytes are signed, and masking with 0xFF turns, say, -1 into 255.
         */
        fun u(i: Int) = bytes[i].toInt() and 0xFF
        while (u(at) == 0x1D && u(at + 1) == 0x76) {
            assertEquals(listOf(0x30, 0), listOf(u(at + 2), u(at + 3)))
            // Width in bytes and height in rows are little-endian: 48 bytes (384 dots) arrives as
            // 30 00, and 255 rows as FF 00.
            val byteWidth = u(at + 4) + (u(at + 5) shl 8)
            val rows = u(at + 6) + (u(at + 7) shl 8)
            val data = bytes.copyOfRange(at + 8, at + 8 + byteWidth * rows)
            chunks.add(Chunk(byteWidth, rows, data.count { it.toInt() != 0 }))
            at += 8 + byteWidth * rows
        }
        /**
         * The job must end with ESC a 0 (left), ESC d 4 (feed four lines) and GS V 0 (cut), with
         * nothing after.
         */
        assertArrayEquals(byteArrayOf(0x1B, 0x61, 0, 0x1B, 0x64, 4, 0x1D, 0x56, 0), bytes.copyOfRange(at, bytes.size))
        return chunks
    }

    private fun pngDataUrl(width: Int, height: Int): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // With an all-black source, every raster byte should come out non-zero.
        bitmap.eraseColor(Color.BLACK)
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun lastScript() = shadowOf(activity.webView).lastEvaluatedJavascript

    @Test
    fun connectsThePrinterAndPrintsReceiptsAsRaster() {
        assertFalse(bridge.connectPrinter("not-an-address"))
        assertNull(activity.outputStream)

        val sink = connectedPrinter()
        assertEquals(PrintService.MY_UUID_INSECURE, MainActivity.rfcommUuid)
        assertEquals("00:11:22:33:44:55",
            app.getSharedPreferences("P99Prefs", Context.MODE_PRIVATE).getString("bt_printer_address", null))

        val receipt = """{"header":"Shop","subheader":"Receipt","info":["Date: today","Till 2"],
            "lines":[{"section":"Tickets","left":"Ticket A"},{"left":"Ticket B","right":"2.00"},
            {"left":"Bonus","right":"1.00","bold":true}],"totalLabel":"Total","total":"3.00","footer":"Thanks"}"""
        assertTrue(bridge.printReceipt(receipt))
        val narrow = chunks(sink.bytes.toByteArray())
        // Without paperWidth, rows are 48 bytes (384 dots) wide, and this receipt needs more than
        // one band.
        assertTrue(narrow.size > 1 && narrow.all { it.byteWidth == 48 && it.blackBytes > 0 })
        // The first band is 255 rows high, and the rest of the receipt follows in further bands.
        assertEquals(255, narrow[0].rows)

        sink.bytes.reset()
        // Putting "paperWidth":48 first in the object widens every row to 72 bytes, or 576 dots.
        assertTrue(bridge.printReceipt(receipt.replace("{\"header\"", "{\"paperWidth\":48,\"header\"")))
        assertTrue(chunks(sink.bytes.toByteArray()).all { it.byteWidth == 72 })
    }

    @Test
    fun printsAnImageScaledToThePrinterWidth() {
        // With no printer connected, printImage returns false.
        assertFalse(bridge.printImage(384, pngDataUrl(8, 4)))
        val sink = connectedPrinter()
        assertTrue(bridge.printImage(384, pngDataUrl(8, 4)))
        // An 8 by 4 image scaled to 384 dots grows by 384 / 8 = 48, so it is 192 rows high and
        // fits one band, and all 48 × 192 = 9216 bytes are black.
        assertEquals(listOf(Chunk(48, 192, 48 * 192)), chunks(sink.bytes.toByteArray()))
        // The test expects this data URL to be refused even with the printer connected.
        assertFalse(bridge.printImage(384, "data:image/png;base64,bm90IGFuIGltYWdl"))
    }

    @Test
    fun savesTheImageThroughTheMediaStore() {
        val resolver = shadowOf(app.contentResolver)
        val saved = ByteArrayOutputStream()
        // The test expects the MediaStore insert to give this URI, so the bytes the activity
        // writes there collect in saved.
        resolver.registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved)
        // Only the Base64 after the comma is written, as the check below shows. The toast and page
        // callback come on the main looper, which is why idle() follows.
        assertTrue(bridge.saveImage("data:image/png;base64,iVBORw0K", "ticket.png"))
        idle()
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Pictures/K90Lottery", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("ticket.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertArrayEquals(Base64.decode("iVBORw0K", Base64.DEFAULT), saved.toByteArray())
        assertEquals("Image saved to Pictures/K90Lottery", ShadowToast.getTextOfLatestToast())
        assertTrue(lastScript().contains("_onImageSaved(true)"))

        // "%%%" isn't Base64, so the call returns false, and the failure path shows a toast and
        // calls _onImageSaved(false).
        assertFalse(bridge.saveImage("%%%", "bad.png"))
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save failed"))
        assertTrue(lastScript().contains("_onImageSaved(false)"))
    }

    @Test
    fun sharesTheImageThroughTheFileProvider() {
        // No idle() is needed, because the share task is posted from the main thread and runs at
        // once.
        bridge.shareImage("iVBORw0K", "ticket.png", "Share ticket", "My ticket")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // The file goes under shared_images in the FileProvider authority, with the name it was
        // given.
        assertEquals("content://com.pelrovik.app.fileprovider/shared_images/ticket.png",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertEquals("My ticket", send.getStringExtra(Intent.EXTRA_TEXT))

        // A file name that climbs out of the folder is refused with a toast and starts no
        // activity.
        bridge.shareImage("iVBORw0K", "../x.png", "", "")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Share failed"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun vibratesForTheGivenTime() {
        bridge.vibrate(40)
        assertEquals(40, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun downloadsTheUpdateAndOpensItsInstaller() {
        bridge.downloadUpdate("/files/app.apk", "2.3.0")
        val downloads = app.getSystemService(DownloadManager::class.java)
        val id = activity.downloadId
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals("https://downloads.example/files/app.apk", request.uri.toString())
        assertTrue(request.title.contains("2.3.0"))

        // A completion broadcast for another download id is ignored.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        // Only once the request is marked successful does its completion open the package
        // installer, after which the receiver is unregistered.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is app.tasks.DownloadCompleteReceiver })

        // This request's status is never set to successful, so its completion gives the "Download
        // failed" toast.
        bridge.downloadUpdate("https://downloads.example/other.apk", "2.4.0")
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadId))
        idle()
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printsThePageSavesTheServerAndShowsToasts() {
        bridge.setServerUrl("http://localhost:9000/")
        // The saved URL loses its trailing slash, but the toast shows the URL as it was passed.
        assertEquals("http://localhost:9000",
            app.getSharedPreferences("P99Prefs", Context.MODE_PRIVATE).getString("server_url", null))
        assertEquals("Server: http://localhost:9000/", ShadowToast.getTextOfLatestToast())
        bridge.showToast("Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        bridge.printPage("Ticket")
        // PrintRecorder caught the job that printPage gave the print manager, and the job asks for
        // A4.
        val (name, adapter, attributes) = PrintRecorder.printed.single()
        assertEquals("Ticket", name)
        assertTrue(adapter != null)
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes?.mediaSize)
    }
}

/** Stands in for the system print service: keeps each job that the print manager is given. */
@Implements(PrintManager::class)
class PrintRecorder {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        // Records the job and returns null instead of a PrintJob, so nothing is really printed.
        printed.add(Triple(name, adapter, attributes))
        return null
    }

    companion object {
        /**
         * The list lives in the companion because Robolectric creates the shadow itself, leaving
         * the tests no instance to ask.
         */
        val printed = mutableListOf<Triple<String, PrintDocumentAdapter?, PrintAttributes?>>()
    }
}
