/*
 * Runs a background update job in one of two modes, fixed by the constructor used. In check mode
 * it sends the current version to a URL, compares the version it gets back, and passes a JSON
 * summary string or an error to the callback. In download mode it saves an APK from a URL and
 * opens the system installer on it. That mode reports its state through the activity's
 * downloadStatus: DOWNLOADING, then percent strings, then INSTALLING, then INSTALL_DONE. In that
 * mode the callback is used only for a failed download.
 */
package app.update

import F3.ResultCallback
import com.golden.iptv.MainActivity
import androidx.core.content.FileProvider
import android.content.Intent
import android.os.AsyncTask
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// action 0 checks for an update, any other value downloads and installs the APK.
class UpdateTask : AsyncTask<String?, Int?, Any?> {
    val action: Int
    val callback: ResultCallback
    /**
     * Holds the version String when action is 0 and the MainActivity otherwise; every cast below
     * relies on that pairing.
     */
    val target: Any

    constructor(
        activity: MainActivity,
        callback: ResultCallback
    ) : super() {
        this.action = 1
        this.target = activity
        this.callback = callback
    }

    constructor(
        callback: ResultCallback,
        currentVersion: String
    ) : super() {
        this.action = 0
        this.callback = callback
        this.target = currentVersion
    }

    override fun doInBackground(vararg params: String?): Any? {
        // params[0] is the request URL in both modes.
        when (action) {
            0 -> {
                val currentVersion = target as String
                return try {
                    val baseUrl = params[0] ?: return null
                    val encodedVersion = URLEncoder.encode(currentVersion, "UTF-8")
                    // The version is added as a query parameter, e.g. base "…/check?app=tv" and
                    // version "1.2.0" become "…/check?app=tv&currentVersion=1.2.0".
                    val separator = if (baseUrl.contains("?")) "&" else "?"
                    val connection = URL(baseUrl + separator + "currentVersion=" + encodedVersion)
                        .openConnection() as HttpURLConnection
                    val response = BufferedInputStream(connection.inputStream).bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    // A reply without "version", or a body that isn't valid JSON, throws here and
                    // ends in null, which onPostExecute turns into UPDATE_ERROR. A missing "url"
                    // becomes an empty string.
                    val newVersion = json.getString("version")
                    val forceUpdate = json.optBoolean("force_update", false)
                    val updateUrl = json.optString("url", "")
                    // An update counts as available only when the server version is strictly
                    // newer, e.g. "1.10" against "1.9".
                    val isAvailable = compareVersions(newVersion, currentVersion) > 0
                    val result = JSONObject()
                    result.put("isAvailable", isAvailable)
                    result.put("forceUpdate", forceUpdate)
                    result.put("newVersion", newVersion)
                    result.put("updateUrl", updateUrl)
                    result
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            else -> {
                val activity = target as MainActivity
                val urlString = params[0]
                return try {
                    activity.downloadStatus = "DOWNLOADING"
                    val url = URL(urlString)
                    val connection = url.openConnection() as HttpURLConnection
                    try {
                        connection.connect()
                        // The file name is fixed, so FileOutputStream truncates and overwrites any
                        // earlier download.
                        val file = File(activity.applicationContext.getExternalFilesDir(null), "GoldenIPTV.apk")
                        BufferedInputStream(connection.inputStream).use { input ->
                            FileOutputStream(file).use { output ->
                                val data = ByteArray(1024)
                                var total: Long = 0
                                // With no length (a chunked reply) there is no percentage to show.
                                val length = connection.contentLength
                                while (true) {
                                    val count = input.read(data)
                                    if (count == -1) break
                                    total += count.toLong()
                                    if (length > 0) {
                                        // total is a Long, so 100 * total can't overflow Int;
                                        // 512000 of 2048000 bytes gives 25.
                                        val progress = (100 * total / length).toInt()
                                        publishProgress(progress)
                                    }
                                    output.write(data, 0, count)
                                }
                                output.flush()
                            }
                        }
                        // The File becomes the task result; any exception gives null instead, and
                        // the connection is closed either way.
                        file
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        when (action) {
            1 -> {
                super.onProgressUpdate(*values)
                // Runs on the main thread. A null progress value is shown as "0".
                val progress = values[0] ?: 0
                (target as MainActivity).downloadStatus = progress.toString()
            }
            else -> super.onProgressUpdate(*values)
        }
    }

    override fun onPostExecute(result: Any?) {
        when (action) {
            0 -> {
                val json = result as JSONObject?
                if (json != null) {
                    callback.success(json.toString())
                } else {
                    callback.error("UPDATE_ERROR", "Failed to check for update", null)
                }
            }
            else -> {
                val file = result as File?
                if (file != null) {
                    val activity = target as MainActivity
                    activity.downloadStatus = "INSTALLING"
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The authority is the package name plus ".provider". getUriForFile throws if
                    // no FileProvider with that authority covers the external files directory, and
                    // nothing here catches it.
                    val uri = FileProvider.getUriForFile(
                        activity.applicationContext,
                        activity.applicationContext.packageName + ".provider",
                        file
                    )
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK is needed because the installer is started from the application
                    // context, and the read grant lets the installer open the content URI.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    activity.applicationContext.startActivity(intent)
                    // Set right after the installer is launched, so it does not mean the
                    // installation has finished.
                    activity.downloadStatus = "INSTALL_DONE"
                } else {
                    callback.error("DOWNLOAD_FAILED", "Failed to download the APK", null)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun compareVersions(v1: String, v2: String): Int {
            // Parts are compared as numbers over the shorter length, with a non-numeric part
            // counting as 0. If that common prefix is equal, the longer version is greater, so
            // "1.2.0" beats "1.2" while "1.a" equals "1.0".
            val v1Parts = v1.split(".")
            val v2Parts = v2.split(".")
            val length = minOf(v1Parts.size, v2Parts.size)
            for (i in 0 until length) {
                val part1 = v1Parts[i].toIntOrNull() ?: 0
                val part2 = v2Parts[i].toIntOrNull() ?: 0
                if (part1 != part2) return part1.compareTo(part2)
            }
            return v1Parts.size.compareTo(v2Parts.size)
        }
    }
}
