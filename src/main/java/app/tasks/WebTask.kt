/*
 * Carries out one of three actions chosen by the action code, using text as the print job name,
 * the new server URL or the toast message. Codes other than 0 and 1 fall through to the toast.
 */
package app.tasks

import android.print.PrintAttributes
import android.print.PrintManager
import android.widget.Toast

/** Bridge request run on the UI thread: 0 prints the page, 1 switches the server URL, anything else shows a toast. */
class WebTask(
    val bridge: JsBridge,
    val text: String,
    val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val mainActivity = bridge.activity
                val printManager =
                    mainActivity.getSystemService("print") as PrintManager
                val webView = mainActivity.webView
                // The same text names both the adapter's document and the print job at the print
                // call.
                val printDocumentAdapter =
                    webView.createPrintDocumentAdapter(text)
                val builder = PrintAttributes.Builder()
                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                // The print attributes request A4 paper at 300×300 dpi with zero minimum margins
                // as defaults.
                builder.setResolution(
                    PrintAttributes.Resolution("default", "Default", 300, 300)
                )
                builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                printManager.print(text, printDocumentAdapter, builder.build())
                return
            }
            1 -> {
                val mainActivity = bridge.activity
                mainActivity.setServerUrl(text)
                // The toast echoes the URL passed to setServerUrl.
                Toast.makeText(mainActivity, "Server: $text", Toast.LENGTH_SHORT).show()
                return
            }
            else -> {
                Toast.makeText(bridge.activity, text, Toast.LENGTH_SHORT).show()
                return
            }
        }
    }
}
