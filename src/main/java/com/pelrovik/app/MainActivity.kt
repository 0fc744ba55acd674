/*
 * Hosts a remote web app in a full-screen WebView and adds native helpers for printing receipts
 * and images, saving images and sharing them. The server address is read from and written to one
 * shared-preferences file, and the page loads only when a network reports internet capability;
 * otherwise an error screen with an address field is shown. Printing follows one path: receipt
 * JSON or a base64 image becomes a monochrome bitmap, `convertToRasterBytes` turns it into ESC/POS
 * bytes, and `sendToPrinter` writes them to the socket opened by `connectBluetooth`. That socket
 * and its stream are shared state, so a successful connect must come before any print call, and
 * any failed print drops the connection.
 */
package com.pelrovik.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton

import app.tasks.ImageSavedRunnable
import app.tasks.JsBridge
import app.tasks.MainChromeClient
import app.tasks.MainWebViewClient
import app.tasks.RefreshListener
import app.tasks.RetryClickListener
import app.tasks.SaveFailedRunnable
import app.tasks.ServerAddressClickListener

import kotlin.jvm.internal.Ref

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

import org.json.JSONObject

@Suppress("unused", "deprecation")
class MainActivity : AppCompatActivity() {

    /**
     * Each view field is assigned once in onCreate; touching one before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var progressBar: ProgressBar
    lateinit var errorLayout: FrameLayout
    lateinit var loadingOverlay: FrameLayout
    /**
     * Pending file-chooser callback, exposed as a plain field; onActivityResult delivers a result
     * to it once and then clears it.
     */
    @JvmField var filePathCallback: ValueCallback<Array<Uri?>?>? = null

    // ▼▼▼ BLUETOOTH PRINTER ▼▼▼
    var bluetoothSocket: BluetoothSocket? = null
    /**
     * Socket and stream are set together by connectBluetooth and cleared together by
     * disconnectBluetooth; a null stream is how the print methods tell there is no printer.
     */
    var outputStream: OutputStream? = null

    /**
     * Get the server URL from SharedPreferences.
     * Falls back to the default server when none is saved.
     */
    fun getServerUrl(): String {
        return getSharedPreferences("P99Prefs", MODE_PRIVATE)
            .getString("server_url", null)
            ?.takeIf { it.isNotBlank() }
            ?.trimEnd('/')
            ?: "https://server.example"
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Views are added to fullScreenContainer in stacking order (WebView inside swipeRefresh,
        // then progress bar, error screen, loading overlay), so later views draw on top and the
        // loading overlay hides everything while it is visible.
        super.onCreate(savedInstanceState)

        val fullScreenContainer = FrameLayout(this)
        fullScreenContainer.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fullScreenContainer.setBackgroundColor(Color.parseColor("#0033CC"))

        swipeRefresh = SwipeRefreshLayout(this)
        swipeRefresh.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        webView = WebView(this)
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.setBackgroundColor(Color.parseColor("#0033CC"))

        swipeRefresh.addView(webView)
        fullScreenContainer.addView(swipeRefresh)

        // A thin horizontal bar pinned to the top, 8 px tall, on a 0–100 scale; it starts hidden.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        val progressParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            8)
        progressParams.gravity = android.view.Gravity.TOP
        progressBar.layoutParams = progressParams
        progressBar.max = 100
        progressBar.progressDrawable.setColorFilter(
            Color.parseColor("#FFD700"),
            android.graphics.PorterDuff.Mode.SRC_IN)
        progressBar.visibility = View.GONE
        fullScreenContainer.addView(progressBar)

        // ▼▼▼ ERROR LAYOUT - WITH SERVER ADDRESS INPUT ▼▼▼
        errorLayout = FrameLayout(this)
        // The error screen starts GONE and is shown only through showErrorState; loadWebApp hides
        // it again.
        errorLayout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        errorLayout.setBackgroundColor(Color.parseColor("#001F8C"))
        errorLayout.visibility = View.GONE

        val errorContent = LinearLayout(this)
        val contentParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER)
        errorContent.layoutParams = contentParams
        errorContent.orientation = LinearLayout.VERTICAL
        errorContent.gravity = android.view.Gravity.CENTER
        errorContent.setPadding(64, 64, 64, 64)

        val errorIcon = TextView(this)
        errorIcon.text = ""
        errorIcon.textSize = 48f
        errorIcon.gravity = android.view.Gravity.CENTER
        errorContent.addView(errorIcon)

        // Error title
        val errorTitle = TextView(this)
        errorTitle.text = getString(R.string.error_title)
        errorTitle.setTextColor(Color.WHITE)
        errorTitle.textSize = 20f
        errorTitle.gravity = android.view.Gravity.CENTER
        errorTitle.setPadding(0, 24, 0, 8)
        errorContent.addView(errorTitle)

        val errorMsg = TextView(this)
        errorMsg.text = getString(R.string.error_message)
        errorMsg.setTextColor(Color.parseColor("#B3FFFFFF"))
        errorMsg.textSize = 14f
        errorMsg.gravity = android.view.Gravity.CENTER
        errorMsg.setPadding(0, 0, 0, 32)
        errorContent.addView(errorMsg)

        // Server address input row
        val addressRow = LinearLayout(this)
        // The input takes all leftover width because its width is 0 with weight 1.
        addressRow.orientation = LinearLayout.HORIZONTAL
        addressRow.gravity = android.view.Gravity.CENTER
        addressRow.setPadding(0, 0, 0, 16)

        val addressInput = EditText(this)
        val inputParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        addressInput.layoutParams = inputParams
        addressInput.hint = getString(R.string.server_address_hint)
        addressInput.setHintTextColor(Color.parseColor("#60FFFFFF"))
        addressInput.setTextColor(Color.WHITE)
        addressInput.textSize = 14f
        addressInput.setSingleLine(true)
        addressInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        val inputBg = android.graphics.drawable.GradientDrawable()
        inputBg.setColor(Color.parseColor("#1AFFFFFF"))
        inputBg.setStroke(2, Color.parseColor("#40FFFFFF"))
        inputBg.cornerRadius = 24f
        addressInput.background = inputBg
        addressInput.setPadding(32, 20, 32, 20)
        addressInput.gravity = android.view.Gravity.CENTER
        // Pre-fill with current server URL (without http:// prefix for cleaner display)
        val currentUrl = getServerUrl()
            .replace("http://", "")
            .replace("https://", "")
        addressInput.setText(currentUrl)
        addressRow.addView(addressInput)
        errorContent.addView(addressRow)

        // Help text
        val helpText = TextView(this)
        helpText.text = getString(R.string.server_address_help)
        helpText.setTextColor(Color.parseColor("#70FFFFFF"))
        helpText.textSize = 11f
        helpText.gravity = android.view.Gravity.CENTER
        helpText.setPadding(0, 0, 0, 20)
        errorContent.addView(helpText)

        // Buttons row
        val buttonRow = LinearLayout(this)
        // The two buttons sit side by side and are centred in a full-width row.
        buttonRow.orientation = LinearLayout.HORIZONTAL
        buttonRow.gravity = android.view.Gravity.CENTER
        buttonRow.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Connect button (primary action from address bar)
        val connectBtn = MaterialButton(this, null)
        // The click listener is given the address field itself, so it reads whatever the user
        // typed when tapped.
        connectBtn.text = getString(R.string.connect_server)
        connectBtn.setBackgroundColor(Color.parseColor("#FFD700"))
        connectBtn.setTextColor(Color.parseColor("#1a1a2e"))
        connectBtn.cornerRadius = 28
        connectBtn.setPadding(48, 0, 48, 0)
        val connectParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        connectParams.setMargins(8, 0, 8, 0)
        connectBtn.layoutParams = connectParams
        connectBtn.setOnClickListener(ServerAddressClickListener(addressInput, this))
        buttonRow.addView(connectBtn)

        // Retry button
        val retryButton = MaterialButton(this, null)
        retryButton.text = getString(R.string.retry)
        retryButton.setBackgroundColor(Color.parseColor("#0033CC"))
        retryButton.setTextColor(Color.WHITE)
        retryButton.cornerRadius = 28
        retryButton.setPadding(48, 0, 48, 0)
        val btnParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        btnParams.setMargins(8, 0, 8, 0)
        retryButton.layoutParams = btnParams
        retryButton.setOnClickListener(RetryClickListener(4, this))
        buttonRow.addView(retryButton)

        errorContent.addView(buttonRow)
        errorLayout.addView(errorContent)
        fullScreenContainer.addView(errorLayout)
        // ▲▲▲ END ERROR LAYOUT ▲▲▲

        loadingOverlay = FrameLayout(this)
        // No visibility is set here, so the overlay starts VISIBLE and covers the WebView from the
        // first frame.
        loadingOverlay.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loadingOverlay.setBackgroundColor(Color.parseColor("#0033CC"))

        val loadingContent = LinearLayout(this)
        loadingContent.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER)
        loadingContent.orientation = LinearLayout.VERTICAL
        loadingContent.gravity = android.view.Gravity.CENTER

        val spinner = ProgressBar(this)
        spinner.isIndeterminate = true
        spinner.indeterminateTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FFD700"))
        loadingContent.addView(spinner)

        val loadingText = TextView(this)
        loadingText.text = getString(R.string.loading)
        loadingText.setTextColor(Color.WHITE)
        loadingText.textSize = 14f
        loadingText.gravity = android.view.Gravity.CENTER
        loadingText.setPadding(0, 16, 0, 0)
        loadingContent.addView(loadingText)

        loadingOverlay.addView(loadingContent)
        fullScreenContainer.addView(loadingOverlay)
        setContentView(fullScreenContainer)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0033CC")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }


        // ▼▼▼ WEBVIEW SETTINGS ▼▼▼
        val settings = webView.settings
        // JavaScript and DOM storage are needed by the hosted web app; mixed-content compatibility
        // mode lets some insecure subresources load inside a secure page.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.textZoom = 100
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // The server sees the default WebView user agent with an app token appended.
        settings.userAgentString = settings.userAgentString + " K90LotteryApp/1.0"

        ServiceWorkerController.getInstance().getServiceWorkerWebSettings().apply {
            allowContentAccess = true
        }

        // Pages loaded in this WebView can reach the JsBridge object as a global named
        // "P99Android".
        webView.addJavascriptInterface(JsBridge(this), "P99Android")
        webView.webViewClient = MainWebViewClient(this)
        webView.webChromeClient = MainChromeClient(this)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        swipeRefresh.setColorSchemeColors(
            Color.parseColor("#FFD700"),
            Color.parseColor("#0033CC"),
            Color.parseColor("#001F8C"))
        swipeRefresh.setOnRefreshListener(RefreshListener(this))

        // Startup picks one path: with an internet-capable network the web app loads behind the
        // loading overlay, otherwise the overlay is swapped for the error screen.
        if (isNetworkAvailable()) loadWebApp() else showErrorState()

    }

    // ▼▼▼ BLUETOOTH PRINTER METHODS ▼▼▼

    /**
     * Connect to a Bluetooth thermal printer by its address.
     * Returns true if connection was successful.
     */
    fun connectBluetooth(address: String): Boolean {
        // Any earlier connection is closed first, so at most one printer socket is open.
        return try {
            disconnectBluetooth()  // Close any existing connection

            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            val device = adapter.getRemoteDevice(address)

            // Create RFCOMM socket and connect
            bluetoothSocket = device.createRfcommSocketToServiceRecord(rfcommUuid)
            // connect() blocks until the link is made or fails; a malformed address from
            // getRemoteDevice, a refused link or a missing permission all end in the catch, which
            // clears state and returns false.
            bluetoothSocket?.connect()

            // The address is stored only after connect() succeeds, so the saved printer is always
            // one that has connected at least once.
            outputStream = bluetoothSocket?.outputStream
            // Save printer address
            getSharedPreferences("P99Prefs", MODE_PRIVATE)
                .edit().putString("bt_printer_address", address).apply()
            true
        } catch (e: Exception) {
            Log.e("", "BT connect error: ${e.message}")
            disconnectBluetooth()
            false
        }
    }

    /**
     * Disconnect the current Bluetooth printer connection.
     */
    fun disconnectBluetooth() {
        // Both fields are set to null even when close throws, so afterwards sendToPrinter returns
        // false until connectBluetooth succeeds again.
        try {
            outputStream?.close()
            bluetoothSocket?.close()
        } catch (e: Exception) {
            Log.w("", "BT disconnect: ${e.message}")
        }
        outputStream = null
        bluetoothSocket = null
    }

    /**
     * Send raw byte data to the connected Bluetooth printer.
     */
    fun sendToPrinter(data: ByteArray): Boolean {
        // With no open stream nothing is written and false is returned; a write or flush failure
        // tears the connection down, so later calls fail fast rather than writing to a broken
        // socket.
        val stream = outputStream ?: return false
        return try {
            stream.write(data)
            stream.flush()
            true
        } catch (e: Exception) {
            Log.e("", "Print error: ${e.message}")
            disconnectBluetooth()
            false
        }
    }

    // ▲▲▲ END BLUETOOTH PRINTER ▲▲▲

    // ▼▼▼ PRINT IMAGE TO THERMAL PRINTER ▼▼▼

    /**
     * Decode a base64-encoded image and print it as raster to the thermal printer.
     *
     * Converts to 1-bit monochrome for best thermal print quality.
     * Image is scaled to the printer width.
     *
     * @param imageDataUrl  Base64 image, optionally with a "data:image/...;base64," prefix
     * @param printerWidth  Printer width in pixels
     * @return true if printed successfully
     */
    fun printBase64Image(printerWidth: Int, imageDataUrl: String): Boolean {
        // Any decode, scale or send failure is logged and reported as false instead of being
        // thrown.
        return try {
            // Strip the "data:image/...;base64," prefix if present
            val base64Data = imageDataUrl.replace(Regex("^data:image/[^;]+;base64,"), "")
            // After the regex strips a prefix such as "data:image/png;base64,", BitmapFactory
            // returns null for bytes that are not an image, and that null becomes the exception
            // here.
            val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
            var bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                ?: throw Exception("Failed to decode image")

            // Scale to printer width (maintaining aspect ratio)
            if (bitmap.width != printerWidth) {
                // Height scales by the same factor as width: an 800×1200 image printed at 384 px
                // gives a scale of 0.48 and a height of 576.
                val scale = printerWidth.toFloat() / bitmap.width.toFloat()
                val newHeight = (bitmap.height * scale).toInt()
                val scaled = Bitmap.createScaledBitmap(bitmap, printerWidth, newHeight, true)
                bitmap.recycle()
                bitmap = scaled
            }

            // Convert to 1-bit monochrome raster
            val rasterData = convertToRasterBytes(bitmap)
            // The bitmap is recycled once its pixels are copied into bytes; the result of
            // sendToPrinter becomes the method's result.
            bitmap.recycle()

            // Send raster data to printer
            sendToPrinter(rasterData)
        } catch (e: Exception) {
            Log.e("", "printBase64Image error: ${e.message}")
            false
        }
    }


    /**
     * Render receipt data to a bitmap and print it as raster.
     * The printer width comes from the receipt JSON's paperWidth field.
     *
     * @param receiptJson receipt JSON
     * @return true if printed successfully
     */
    fun printReceiptAsImage(receiptJson: String): Boolean {
        // A missing paperWidth counts as 32, so 32- or 42-column receipts render 384 px wide and
        // 48 or more render 576 px; invalid JSON lands in the catch and returns false.
        return try {
            val json = JSONObject(receiptJson)
            val paperWidth = json.optInt("paperWidth", 32)
            // paperWidth 48+ → 576px, everything else → 384px
            val printerWidth = if (paperWidth >= 48) 576 else 384
            val bitmap = renderReceipt(printerWidth, receiptJson)
            val rasterData = convertToRasterBytes(bitmap)
            bitmap.recycle()
            sendToPrinter(rasterData)
        } catch (e: Exception) {
            Log.e("", "printReceiptAsImage error: ${e.message}")
            false
        }
    }

    /**
     * Core receipt rendering engine.
     * Draws onto a tall bitmap, then crops it to the content height (100..4000 px).
     * Uses Kantumruy Pro (Bold/Regular) from assets, falling back to the system default.
     */
    fun renderReceipt(printerWidth: Int, receiptJson: String): Bitmap {
        // Sections are drawn top to bottom on one canvas, each advancing curY by the height its
        // helper returns; the JSON is parsed here again, independently of the caller.
        val json = JSONObject(receiptJson)
        val margin = 12f
        val textWidth = (printerWidth - margin * 2).toInt()

        // ── Typeface Setup ──
        val normalPaint = createTextPaint(24f, false)
        // Five paints share the two cached typefaces, so the font assets are read at most once for
        // each weight.
        val boldPaint = createTextPaint(24f, true)
        val headerPaint = createTextPaint(32f, true)
        val subheaderPaint = createTextPaint(26f, true)
        val smallPaint = createTextPaint(20f, false)

        // Line paint
        val linePaint = Paint().apply {
            // Dashes are 6 px drawn and 4 px gap.
            color = Color.DKGRAY
            strokeWidth = 1.5f
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)
        }

        // ── Create bitmap with generous height, then crop ──
        val maxHeight = 4000
        // A 384-px-wide canvas is 4000 px tall at this stage; content drawn beyond 4000 px is lost
        // when the height is clamped at the end.
        val bitmap = Bitmap.createBitmap(printerWidth, maxHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val curY = Ref.FloatRef()  // track vertical position
        curY.element = margin

        // ── HEADER ──
        val header = json.optString("header", "")
        // The header gets 4 px above and 2 px below on top of the 4 px that drawTextBlock already
        // adds.
        if (header.isNotEmpty()) {
            curY.element += 4f
            curY.element += drawTextBlock(canvas, header, headerPaint, textWidth, curY, margin, true) + 2f
        }

        val subheader = json.optString("subheader", "")
        if (subheader.isNotEmpty()) {
            curY.element += drawTextBlock(canvas, subheader, subheaderPaint, textWidth, curY, margin, true).toFloat()
        }

        drawSeparator(canvas, curY, printerWidth, linePaint)
        curY.element += 16f

        // ── INFO LINES ──
        val infoArray = json.optJSONArray("info")
        // Info lines are left-aligned and wrap at textWidth (360 px on a 384-px printer); the
        // separator after them appears only when the array exists.
        if (infoArray != null) {
            for (i in 0 until infoArray.length()) {
                curY.element += drawTextBlock(canvas, infoArray.getString(i), normalPaint, textWidth, curY, margin, false).toFloat()
            }
            drawSeparator(canvas, curY, printerWidth, linePaint)
            curY.element += 16f
        }

        // ── CONTENT LINES ──
        val linesArray = json.optJSONArray("lines")
        // A section title is printed only when it differs from the previous non-empty one, so
        // consecutive lines with the same section share one heading; an empty section neither
        // prints nor resets lastSection.
        if (linesArray != null) {
            var lastSection = ""
            for (i in 0 until linesArray.length()) {
                val line = linesArray.getJSONObject(i)
                val section = line.optString("section", "")
                if (section.isNotEmpty() && section != lastSection) {
                    curY.element += 4f
                    curY.element += drawTextBlock(canvas, section, boldPaint, textWidth, curY, margin, false).toFloat()
                    lastSection = section
                }
                val left = line.optString("left", "")
                val right = line.optString("right", "")
                val isBold = line.optBoolean("bold", false)
                val rowPaint = if (isBold) boldPaint else normalPaint

                if (right.isNotEmpty()) {
                    curY.element += drawLabelValueRow(canvas, left, right, rowPaint, textWidth, margin, printerWidth, curY).toFloat()
                } else {
                    curY.element += drawTextBlock(canvas, left, rowPaint, textWidth, curY, margin, false).toFloat()
                }
            }
        }

        drawSeparator(canvas, curY, printerWidth, linePaint)
        curY.element += 16f

        // ── TOTAL ──
        val total = json.optString("total", "")
        // The total row is drawn only when total is non-empty; an empty totalLabel still prints
        // the right-aligned value alone.
        if (total.isNotEmpty()) {
            val totalLabel = json.optString("totalLabel", "")
            curY.element += drawLabelValueRow(canvas, totalLabel, total, boldPaint, textWidth, margin, printerWidth, curY).toFloat()
        }

        // ── FOOTER ──
        val footer = json.optString("footer", "")
        // The footer brings its own separator, so no trailing separator appears when the footer is
        // empty.
        if (footer.isNotEmpty()) {
            drawSeparator(canvas, curY, printerWidth, linePaint)
            curY.element += 16f
            curY.element += drawTextBlock(canvas, footer, smallPaint, textWidth, curY, margin, true).toFloat()
        }

        // Add bottom margin
        curY.element += 24f

        // ── Crop bitmap to actual content height ──
        val finalHeight = curY.element.toInt().coerceIn(100, maxHeight)
        return Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
    }

    /**
     * Create a black, anti-aliased TextPaint using Kantumruy Pro Bold/Regular
     * from assets, with the system default as fallback.
     */
    private fun createTextPaint(textSize: Float, isBold: Boolean): TextPaint {
        // Only one typeface is loaded per call, picked by isBold; a missing or unreadable asset
        // makes createFromAsset throw, and the fallback is then cached so the asset is not tried
        // again.
        val paint = TextPaint().apply {
            isAntiAlias = true
            this.textSize = textSize
            this.color = Color.BLACK
        }

        // Load custom fonts from assets with system default fallback
        paint.typeface = if (isBold) {
            if (boldTypeface == null) {
                try {
                    boldTypeface = Typeface.createFromAsset(assets, "fonts/KantumruyPro-Bold.ttf")
                } catch (e: Exception) {
                    Log.w("", "KantumruyPro-Bold not found, using system default")
                    boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
            }
            boldTypeface
        } else {
            if (regularTypeface == null) {
                try {
                    regularTypeface = Typeface.createFromAsset(assets, "fonts/KantumruyPro-Regular.ttf")
                } catch (e: Exception) {
                    Log.w("", "KantumruyPro-Regular not found, using system default")
                    regularTypeface = Typeface.DEFAULT
                }
            }
            regularTypeface
        }

        return paint
    }

    // Cached typeface instances
    var regularTypeface: Typeface? = null
    /**
     * Both stay null until the first paint of that weight is created and then last for the
     * activity's lifetime.
     */
    var boldTypeface: Typeface? = null

    /**
     * Draw text wrapped to maxWidth using StaticLayout.
     * Returns the total pixel height consumed, including spacing.
     */
    private fun drawTextBlock(canvas: Canvas, text: String, paint: TextPaint,
                              maxWidth: Int, curY: Ref.FloatRef, startX: Float, center: Boolean): Int {
        // Empty text draws nothing and consumes no height, which lets callers add the result
        // without checking.
        if (text.isEmpty()) return 0

        val alignment = if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL
        // StaticLayout wraps the text to maxWidth and handles line breaks; the canvas is
        // translated so the layout draws at (startX, curY) and then restored, leaving later
        // drawing unaffected.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth)
            .setAlignment(alignment)
            .build()
        canvas.save()
        canvas.translate(startX, curY.element)
        layout.draw(canvas)
        canvas.restore()
        return layout.height + 4
    }

    /**
     * Draw a left-right aligned row: "Label" ... "Value"
     */
    private fun drawLabelValueRow(canvas: Canvas, left: String, right: String,
                                  paint: TextPaint, contentWidth: Int, startX: Float,
                                  printerWidth: Int, curY: Ref.FloatRef): Int {
        // The label wraps in the width left after the value plus an 8 px gap: for contentWidth 360
        // and a 60 px value that is 292 px; a value wider than 302 px would leave under 50, so 50
        // is used and the label may run under the value.
        val rightWidth = paint.measureText(right)
        val maxLeftWidth = (contentWidth - rightWidth - 8).toInt()  // 8px gap
        val layoutWidth = maxLeftWidth.coerceAtLeast(50)

        val layout = StaticLayout.Builder.obtain(left, 0, left.length, paint, layoutWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()

        canvas.save()
        canvas.translate(startX, curY.element)
        layout.draw(canvas)
        canvas.restore()

        // Draw right-aligned value on the baseline of the label's first line
        val valueX = printerWidth - startX - rightWidth
        // valueX puts the value's right edge at printerWidth minus the margin (384 − 12 − 60 =
        // 312), and valueY aligns it with the label's first-line baseline, even when the label
        // wraps onto more lines.
        val valueY = curY.element + layout.getLineBottom(0) - paint.descent()
        canvas.drawText(right, valueX, valueY, paint)

        // Every row consumes the full label layout height plus 6 px, so a wrapped label pushes the
        // next row down.
        return layout.height + 6
    }

    /**
     * Draw a horizontal separator line at the current vertical position.
     */
    private fun drawSeparator(canvas: Canvas, curY: Ref.FloatRef, printerWidth: Int, linePaint: Paint) {
        // The line is drawn 8 px below curY but curY is not advanced here; each caller adds 16 px
        // afterwards to step past it.
        val y = curY.element + 8f
        canvas.drawLine(12f, y, printerWidth - 12f, y, linePaint)
    }

    // ▲▲▲ END PRINT IMAGE ▲▲▲

    /**
     * Save a new server URL (trailing slashes removed).
     */
    fun setServerUrl(url: String) {
        // Only trailing slashes are removed; no scheme is added and no validation is done, so the
        // value is stored as given.
        val cleanUrl = url.trimEnd('/')
        getSharedPreferences("P99Prefs", MODE_PRIVATE)
            .edit().putString("server_url", cleanUrl).apply()
        Log.i("", "Server URL updated to: $cleanUrl")
    }

    /**
     * Save a Base64-encoded image to the device's Pictures/K90Lottery folder.
     * Uses MediaStore for Android 10+ or direct file for older versions.
     * Returns true on success.
     */
    fun saveImageToDevice(base64Data: String, filename: String): Boolean {
        // Anything after the first comma is treated as the base64 payload, so a data-URL prefix is
        // dropped; an empty filename becomes "ticket-<millis>.png".
        return try {
            val cleanBase64 = if (base64Data.contains(",")) base64Data.substringAfter(",") else base64Data
            val imageData = Base64.decode(cleanBase64, Base64.DEFAULT)
            val saveName = filename.ifEmpty { "ticket-${System.currentTimeMillis()}.png" }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10+: Use MediaStore API
                val contentValues = ContentValues().apply {
                    // IS_PENDING = 1 keeps the entry hidden from other apps while the bytes are
                    // written; it is cleared to 0 once the write finishes.
                    put(MediaStore.Images.Media.DISPLAY_NAME, saveName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/K90Lottery")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val resolver = contentResolver
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                    ?: run {
                        Log.e("", "MediaStore insert returned null URI")
                        return false
                    }
                resolver.openOutputStream(imageUri)?.use { out ->
                    out.write(imageData)
                    out.flush()
                }
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(imageUri, contentValues, null, null)

                Handler(Looper.getMainLooper()).post(ImageSavedRunnable(this, 1))
                true
            } else {
                // Android 9 and below: Direct file write
                val picturesDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "K90Lottery"
                )
                // On older releases the file goes straight into the public Pictures subfolder, and
                // resolveInside rejects names that would escape it.
                if (!picturesDir.exists()) picturesDir.mkdirs()
                val file = resolveInside(picturesDir, saveName)
                FileOutputStream(file).use { out ->
                    out.write(imageData)
                    out.flush()
                }
                // Notify media scanner so gallery apps pick it up
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                    // The media scanner broadcast makes the new file visible in the gallery;
                    // success is then reported through a runnable posted to the main thread.
                    data = Uri.fromFile(file)
                })
                Handler(Looper.getMainLooper()).post(ImageSavedRunnable(this, 2))
                true
            }
        } catch (e: Exception) {
            Log.e("", "saveImageToDevice failed: ${e.message}")
            Handler(Looper.getMainLooper()).post(SaveFailedRunnable(4, this, e))
            false
        }
    }

    /**
     * Share an image through the system share sheet.
     * Saves the Base64 image to cache as a temporary file, then uses
     * a FileProvider URI with Intent.ACTION_SEND for native sharing.
     */
    fun shareImageNative(base64Data: String, filename: String, chooserTitle: String, shareText: String) {
        // Failures are shown to the user in a toast rather than returned; there is no result
        // value.
        try {
            // Clean base64 (strip data:image/png;base64, prefix if present)
            val cleanBase64 = if (base64Data.contains(",")) {
                base64Data.substringAfter(",")
            } else {
                base64Data
            }
            // Same prefix stripping as saveImageToDevice: everything after the first comma is
            // decoded.
            val imageData = Base64.decode(cleanBase64, Base64.DEFAULT)

            // Save to cache directory (no storage permission needed)
            val shareFilename = filename.ifEmpty { "ticket-${System.currentTimeMillis()}.png" }
            // The local cacheDir is not yet in scope inside its own initializer, so File(cacheDir,
            // ...) uses the activity's cache directory.
            val cacheDir = File(cacheDir, "shared_images")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            val file = resolveInside(cacheDir, shareFilename)
            FileOutputStream(file).use { out ->
                out.write(imageData)
                out.flush()
            }

            // Create content URI via FileProvider
            val contentUri = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file
            )

            // Build share intent — ACTION_SEND opens system share sheet
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // The content URI works only if the manifest declares a FileProvider with the
                // "<package>.fileprovider" authority that covers this folder; the read-grant flag
                // lets the receiving app open it.
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, contentUri)
                if (shareText.isNotEmpty()) {
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent,
                if (chooserTitle.isNotEmpty()) chooserTitle else "Share"))

        } catch (e: Exception) {
            Log.e("", "shareImageNative failed: ${e.message}")
            Toast.makeText(this, "Share failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Resolve a file name against a folder, keeping the result inside that folder.
     */
    private fun resolveInside(dir: File, name: String): File {
        // Both paths are made canonical so "..", "." and symlinks are resolved before the check:
        // "../x.png" leaves the folder and is rejected, and a name that resolves to the folder
        // itself fails because the separator is required after the base path.
        val base = dir.canonicalFile
        val file = File(base, name).canonicalFile
        if (!file.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return file
    }

    fun loadWebApp() {
        errorLayout.visibility = View.GONE
        loadingOverlay.visibility = View.VISIBLE
        val savedUrl = getSharedPreferences("P99Prefs", MODE_PRIVATE)
            .getString("server_url", null)
        val baseUrl = if (!savedUrl.isNullOrBlank()) savedUrl.trimEnd('/') else "https://server.example"
        val loadUrl = "$baseUrl/app/"
        webView.loadUrl(loadUrl)
    }

    /**
     * The result reflects only that the active network advertises internet capability; it does not
     * show that the server can be reached.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Swaps the overlays; the WebView underneath is left as it is.
     */
    fun showErrorState() {
        loadingOverlay.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
    }

    /**
     * Only request code 200 is handled: a successful pick with data yields a one-element array,
     * anything else yields null, and the callback is cleared so it is never invoked twice.
     */
    @Deprecated("Deprecated in Java")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200) {
            val results: Array<Uri?>? = if (resultCode == RESULT_OK && data?.data != null) {
                arrayOf(data.data)
            } else null
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    /**
     * WebView lifecycle calls mirror the activity's; onDestroy closes the printer link and
     * unregisters the download receiver (runCatching absorbs the error when it was never
     * registered) before destroying the WebView.
     */
    override fun onResume() { super.onResume(); webView.onResume() }
    override fun onPause() { super.onPause(); webView.onPause() }
    override fun onDestroy() { disconnectBluetooth(); downloadReceiver?.let { runCatching { unregisterReceiver(it) } }; webView.destroy(); super.onDestroy() }

    /**
     * backPressedOnce arms the two-press exit; downloadId starts at −1 and downloadReceiver at
     * null, and onDestroy unregisters the receiver only when it is set.
     */
    @JvmField var backPressedOnce = false
    @JvmField var downloadId: Long = -1L
    @JvmField var downloadReceiver: BroadcastReceiver? = null

    /**
     * Back first navigates WebView history; at the root the first press only sets backPressedOnce
     * and shows a toast, and a second press while the flag is still true finishes the activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            } else {
                if (backPressedOnce) {
                    finish()
                    return true
                }
                backPressedOnce = true
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
                Handler(Looper.getMainLooper()).postDelayed(ImageSavedRunnable(this, 0), 2000)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        // Serial Port Profile UUID for the printer's RFCOMM socket
        val rfcommUuid: UUID = PrintService.MY_UUID_INSECURE

        /**
         * Convert a bitmap to ESC/POS raster image bytes (GS v 0), between printer set-up and feed and cut.
         * Rows are processed in chunks of at most 255.
         * A pixel is set when its weighted RGB luminance is below 128.
         */
        fun convertToRasterBytes(bitmap: Bitmap): ByteArray {
            // Rows are packed 8 pixels per byte, rounded up: 384 px gives 48 bytes, and 390 px
            // gives 49 with the spare bits in the last byte left at 0; 512 extra bytes cover the
            // command bytes.
            val width = bitmap.width
            val height = bitmap.height
            val byteWidth = (width + 7) / 8
            val estimatedSize = byteWidth * height + 512
            val output = ByteArrayOutputStream(estimatedSize)

            output.write(byteArrayOf(0x1B, 0x40))        // ESC @: initialise the printer
            output.write(byteArrayOf(0x1B, 0x61, 0x01))  // ESC a 1: centre

            // Chunk by max 255 rows
            var rowStart = 0
            // A 600-row image goes out as three GS v 0 blocks of 255, 255 and 90 rows, each with
            // its own header carrying width and height as low byte then high byte.
            while (rowStart < height) {
                val rowsInChunk = minOf(255, height - rowStart)

                // GS v 0: raster bit image, mode 0, byteWidth x rowsInChunk, low byte first
                output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
                    (byteWidth and 0xFF).toByte(), (byteWidth shr 8).toByte(),
                    (rowsInChunk and 0xFF).toByte(), (rowsInChunk shr 8).toByte()))

                // The leftmost pixel of each group of 8 goes into the high bit (0x80 shr 0); a
                // pixel is printed when its luminance is below 128, so pure red (about 76) prints
                // black and pure yellow (about 226) stays blank.
                for (y in rowStart until rowStart + rowsInChunk) {
                    for (bx in 0 until byteWidth) {
                        var bv = 0
                        for (bit in 0 until 8) {
                            val x = bx * 8 + bit
                            if (x < width) {
                                val pixel = bitmap.getPixel(x, y)
                                val gray = (0.299 * Color.red(pixel) +
                                        0.587 * Color.green(pixel) +
                                        0.114 * Color.blue(pixel)).toInt()
                                if (gray < 128) bv = bv or (0x80 shr bit)
                            }
                        }
                        output.write(bv)
                    }
                }
                rowStart += rowsInChunk
            }

            output.write(byteArrayOf(0x1B, 0x61, 0x00))  // ESC a 0: left alignment again
            output.write(byteArrayOf(0x1B, 0x64, 0x04))  // ESC d 4: feed four lines
            output.write(byteArrayOf(0x1D, 0x56, 0x00))  // GS V 0: cut the paper
            return output.toByteArray()
        }
    }
}
