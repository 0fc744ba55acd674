package com.pelrovik.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.tasks.JsBridge
import com.google.android.material.button.MaterialButton
import java.lang.reflect.Proxy
import java.time.Duration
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Robolectric builds a fresh application for each test, so these preferences start empty.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("P99Prefs", Context.MODE_PRIVATE)

    private fun start(online: Boolean = true, serverUrl: String? = null): MainActivity {
        serverUrl?.let { prefs.edit().putString("server_url", it).commit() }
        if (online) networkUp()
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    private fun MainActivity.lastUrl() = shadowOf(webView).lastLoadedUrl
    /**
     * Buttons are found by their text among the error layout's views, so relabelling a button
     * breaks the lookup.
     */
    private fun MainActivity.button(text: String) = views<MaterialButton>(errorLayout).first { it.text == text }
    private fun MainActivity.addressBox() = views<EditText>(errorLayout).single()
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * WebResourceRequest is an interface, and the proxy answers only getUrl and isForMainFrame,
     * returning null for any other method.
     */
    private fun request(url: String, mainFrame: Boolean = true) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            when (method.name) { "getUrl" -> Uri.parse(url); "isForMainFrame" -> mainFrame; else -> null }
        } as WebResourceRequest

    private val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "unreachable"
    }

    private val fileParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun splashStartsMainActivityAfterItsDelay() {
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        // Nothing starts before the splash delay has run.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        idle(1200)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun onlineItLoadsTheSavedServerAndRegistersTheBridge() {
        val activity = start(serverUrl = "http://localhost:8080/")
        assertEquals("http://localhost:8080/app/", activity.lastUrl())
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("P99Android") is JsBridge)
        // The loading overlay stays up until onPageFinished.
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        assertEquals(View.GONE, activity.errorLayout.visibility)
    }

    @Test
    fun offlineItShowsTheErrorScreenWithTheServerAddress() {
        val activity = start(online = false)
        assertNull(activity.lastUrl())
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
        // With nothing saved, the box offers the default address, server.example.
        assertEquals("server.example", activity.addressBox().text.toString())
    }

    @Test
    fun connectSavesTheAddressAndLoadsIt() {
        val activity = start(online = false)
        activity.addressBox().setText("   ")
        activity.button("Connect").performClick()
        assertEquals("Please enter a server address", ShadowToast.getTextOfLatestToast())
        // A blank entry is refused before anything is saved.
        assertFalse(prefs.contains("server_url"))

        activity.addressBox().setText(" localhost:8080 ")
        activity.button("Connect").performClick()
        assertEquals("http://localhost:8080", prefs.getString("server_url", null))
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(activity.lastUrl())

        networkUp()
        activity.button("Connect").performClick()
        assertEquals("http://localhost:8080/app/", activity.lastUrl())
        assertEquals(View.GONE, activity.errorLayout.visibility)
    }

    @Test
    fun retryLoadsAgainAndPullToRefreshReloads() {
        val activity = start(online = false)
        // Hiding the error screen by hand first shows that Retry itself brings it back while
        // offline.
        activity.errorLayout.visibility = View.GONE
        activity.button("Retry").performClick()
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)
        networkUp()
        activity.button("Retry").performClick()
        // The default server is reached over https.
        assertEquals("https://server.example/app/", activity.lastUrl())
        assertEquals(View.GONE, activity.errorLayout.visibility)

        // SwipeRefreshLayout has no getter for its listener, so the test reads the private
        // mListener field, and renaming that field in the library breaks this.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(activity.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun webClientShowsProgressErrorsAndKeepsOnlyTheServersLinks() {
        val activity = start(serverUrl = "http://localhost:8080")
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "http://localhost:8080/app/", null)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        // Progress 100 hides the bar that onPageStarted showed.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)

        activity.swipeRefresh.isRefreshing = true
        // Finishing the page hides the overlay, ends a pull to refresh and runs a script that
        // mentions p99AppReady.
        client.onPageFinished(webView, "http://localhost:8080/app/")
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
        assertFalse(activity.swipeRefresh.isRefreshing)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("p99AppReady"))

        // A failed request that isn't for the main frame leaves the page up, while a main-frame
        // error shows the error screen.
        client.onReceivedError(webView, request("http://localhost:8080/app.js", mainFrame = false), error)
        assertEquals(View.GONE, activity.errorLayout.visibility)
        client.onReceivedError(webView, request("http://localhost:8080/app/"), error)
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)

        // A link on the configured server stays in the WebView (false), while a link to another
        // host goes out as an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://localhost:8080/app/#/tickets")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/help")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://elsewhere.example/help", outside.dataString)
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val activity = start()
        val chrome = shadowOf(activity.webView).webChromeClient
        val results = mutableListOf<List<Uri?>?>()
        val callback = ValueCallback<Array<Uri?>?> { results.add(it?.toList()) }

        // The chooser is started with request code 200.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, fileParams))
        assertEquals(200, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // Opening a second chooser while one is pending answers the first callback with null.
        chrome.onShowFileChooser(activity.webView, callback, fileParams)
        assertEquals(listOf<List<Uri?>?>(null), results)

        val picked = Uri.parse("content://media/picked.png")
        // A picked file reaches the page as a one-element array, and a cancel gives null.
        activity.onActivityResult(200, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), results.last())
        chrome.onShowFileChooser(activity.webView, callback, fileParams)
        activity.onActivityResult(200, Activity.RESULT_CANCELED, null)
        assertNull(results.last())
    }

    @Test
    fun backGoesBackThenNeedsASecondPressWithinTwoSeconds() {
        val activity = start()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        // With no history, the first press only warns.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        // After exactly two seconds the window has closed, so the next press doesn't exit, but the
        // press right after it does.
        idle(2000)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)
    }
}
