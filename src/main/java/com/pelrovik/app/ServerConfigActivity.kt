/*
 * Builds a server-address setup screen in code and, on confirm, stores the address for
 * MainActivity to use. onCreate tints the system bars, then stacks an icon, title, description,
 * address field, help text, hidden spinner, status line, connect button and version label in a
 * vertical LinearLayout inside a ScrollView, and sets that as the content. The connect button's
 * listener reads the field and turns it into a URL. It writes that URL to the "P99Prefs"
 * preferences under "server_url", starts MainActivity and finishes this activity.
 */
package com.pelrovik.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

class ServerConfigActivity : AppCompatActivity() {

    /**
     * These four views are assigned only in onCreate and read by the connect listener; touching
     * them before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var addressInput: EditText
    lateinit var connectButton: MaterialButton
    lateinit var statusText: TextView
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This flag lets the window paint the status and navigation bar colors set next; the root
        // background below reuses the status bar color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0033CC")
        window.navigationBarColor = Color.parseColor("#001F8C")

        // Build UI programmatically
        val root = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#0033CC"))
        }

        val scrollView = ScrollView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // isFillViewport stretches the container to at least the viewport height, so the
            // centered content sits mid-screen when it is shorter than the screen.
            isFillViewport = true
        }

        val container = LinearLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Padding, margin and height numbers in this method are raw pixels, not dp, so their
            // physical size changes with screen density.
            setPadding(64, 80, 64, 80)
        }

        // Globe emoji icon
        val globe = TextView(this).apply {
            text = "🌐"
            textSize = 56f
            gravity = Gravity.CENTER
        }
        container.addView(globe)

        // Title
        val title = TextView(this).apply {
            text = getString(R.string.server_setup_title)
            setTextColor(Color.WHITE)
            textSize = 24f
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 8)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        container.addView(title)

        // Description
        val desc = TextView(this).apply {
            text = getString(R.string.server_setup_desc)
            // Colors in #AARRGGBB form put alpha first; #B3FFFFFF is white at about 70% opacity,
            // and the lower alphas used below make text fainter.
            setTextColor(Color.parseColor("#B3FFFFFF"))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 40)
        }
        container.addView(desc)

        // Address input
        addressInput = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 12 }
            hint = getString(R.string.server_address_hint)
            setHintTextColor(Color.parseColor("#60FFFFFF"))
            setTextColor(Color.WHITE)
            textSize = 16f
            setSingleLine(true)
            // Turning off suggestions keeps the keyboard from autocorrecting or suggesting words
            // while a host name is typed.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#1AFFFFFF"))
                setStroke(2, Color.parseColor("#40FFFFFF"))
                cornerRadius = 28f
            }
            setPadding(40, 28, 40, 28)
            gravity = Gravity.CENTER

            // Pre-fill the default server address without its scheme
            setText("https://server.example".replace("http://", "").replace("https://", ""))
        }
        container.addView(addressInput)

        // Help text
        val help = TextView(this).apply {
            text = getString(R.string.server_setup_help)
            setTextColor(Color.parseColor("#70FFFFFF"))
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 28)
        }
        container.addView(help)

        // Progress bar (hidden by default)
        progressBar = ProgressBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                bottomMargin = 12
            }
            isIndeterminate = true
            indeterminateTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FFD700"))
            // GONE rather than INVISIBLE, so the spinner takes no space until the connect listener
            // makes it visible.
            visibility = View.GONE
        }
        container.addView(progressBar)

        // Status text
        statusText = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 20 }
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#80FFFFFF"))
        }
        container.addView(statusText)

        // Connect button
        connectButton = MaterialButton(this).apply {
            // The button height is a fixed 140 pixels while the width fills the container.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                140
            ).apply { bottomMargin = 16 }
            text = getString(R.string.connect_server)
            setBackgroundColor(Color.parseColor("#FFD700"))
            setTextColor(Color.parseColor("#1a1a2e"))
            cornerRadius = 28
            textSize = 16f
            setPadding(48, 0, 48, 0)
            setOnClickListener {
                // Null text becomes "" and whitespace is trimmed, so a field holding only spaces
                // takes the blank branch and nothing is saved.
                val address = addressInput.text?.toString()?.trim() ?: ""
                if (address.isBlank()) {
                    statusText.text = getString(R.string.enter_server_address)
                    statusText.setTextColor(Color.parseColor("#FF5252"))
                } else {
                    // Show progress
                    connectButton.isEnabled = false
                    progressBar.visibility = View.VISIBLE
                    statusText.text = getString(R.string.testing_connection)
                    statusText.setTextColor(Color.parseColor("#FFD700"))
                    // Save it by the error screen's rules; MainActivity then loads it or shows its error screen
                    val url = if (!address.startsWith("http")) "http://$address" else address
                    getSharedPreferences("P99Prefs", MODE_PRIVATE)
                        .edit().putString("server_url", url.trimEnd('/')).apply()
                    startActivity(Intent(this@ServerConfigActivity, MainActivity::class.java))
                    // finish() removes this screen from the back stack, so Back from MainActivity
                    // does not return here.
                    finish()
                }
            }
        }
        container.addView(connectButton)

        // Version
        val version = TextView(this).apply {
            text = "KBLTR v2.2.0"
            setTextColor(Color.parseColor("#40FFFFFF"))
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(0, 40, 0, 0)
        }
        container.addView(version)

        // A ScrollView accepts only one direct child, so the whole column goes in as the single
        // container, and the ScrollView goes into the root.
        scrollView.addView(container)
        root.addView(scrollView)
        setContentView(root)
    }
}
