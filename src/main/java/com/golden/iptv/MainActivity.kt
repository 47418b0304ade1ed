/*
 * Builds the app's screen and starts its jobs, each reporting to its own TextView through showOn.
 * The MAC lookup runs on an IO coroutine. The update check is an UpdateTask given the installed
 * versionName. When its JSON result says isAvailable, it starts a second UpdateTask with the
 * result's updateUrl. The companion's MAC parsing needs no screen, so tests call it directly.
 */
package com.golden.iptv

import F3.ResultCallback
import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import app.update.MacAddressResolver
import app.update.UpdateTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var downloadView: TextView

    // Set by UpdateTask, partly from its background thread; the screen shows each value.
    var downloadStatus: String = ""
        set(value) {
            field = value
            // The field is set first, then the view update is posted to the UI thread, since
            // writes from a background thread may not touch the view.
            runOnUiThread { downloadView.text = value }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This must run before any write to downloadStatus, whose setter reads this lateinit view.
        downloadView = findViewById<TextView>(R.id.download)!!

        val macView = findViewById<TextView>(R.id.mac)!!
        CoroutineScope(Dispatchers.IO).launch {
            MacAddressResolver(this@MainActivity, showOn(macView))()
        }

        val updateView = findViewById<TextView>(R.id.update)!!
        val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName!!
        UpdateTask(showOn(updateView) { result ->
            val update = JSONObject(result)
            if (update.getBoolean("isAvailable")) {
                UpdateTask(this, showOn(downloadView)).execute(update.getString("updateUrl"))
            }
        }, currentVersion).execute(getString(R.string.update_url))
    }

    // Shows a job's result, or its error's code and message, on the given view.
    private fun showOn(view: TextView, then: (String) -> Unit = {}) = object : ResultCallback {
        override fun success(result: String?) {
            view.text = result
            // A null result blanks the view but skips then.
            if (result != null) then(result)
        }

        override fun error(code: String, message: String, details: Any?) {
            view.text = "$code: $message"
        }
    }

    companion object {
        /**
         * Matches six colon-separated hex pairs in either case, e.g. 12:34:56:78:9a:bc.
         */
        private val MAC = Regex("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")

        // The first MAC address that the line holds, or null.
        fun parseMac(line: String): String? = MAC.find(line)?.value

        /**
         * A read failure gives null, as does a file holding no address.
         */
        fun readMacFromFile(path: String): String? = try {
            parseMac(File(path).readText())
        } catch (e: Exception) {
            null
        }
    }
}
