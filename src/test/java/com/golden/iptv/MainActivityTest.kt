/*
 * Runs MainActivity under Robolectric against an HttpServer that answers the update check with a
 * canned JSON reply and serves fixed bytes as the APK. Each test starts a server with serve and
 * launches the activity. It then waits through shown for a view to reach the expected text before
 * asserting on it, on downloadStatus, on the saved files or on the started intent. The server is
 * stopped after every test so the next can bind the same port.
 */
package com.golden.iptv

import android.content.Intent
import android.os.AsyncTask
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

// The app's jobs as MainActivity starts them, against a local update server on the setting's port.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are the bytes /app.apk sends; the install test compares the saved file with them.
     */
    private val apk = byteArrayOf(80, 75, 3, 4, 1, 2, 3)
    private val queries = mutableListOf<String>()
    private lateinit var server: HttpServer

    // Answers the update check with the given reply and serves the APK at /app.apk.
    private fun serve(reply: String) {
        val url = URL(RuntimeEnvironment.getApplication().getString(R.string.update_url))
        // Listens on update_url's port. The replies' url fields name port 8080, so downloads reach
        // this server only when that port matches.
        server = HttpServer.create(InetSocketAddress(url.port), 0)
        server.createContext(url.path) { exchange ->
            queries += exchange.requestURI.query
            // Length 0 sends the reply chunked, so its size need not be known first.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        server.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns the view's text once done holds, or whatever it shows after idleUntil's 20 seconds.
     */
    private fun MainActivity.shown(id: Int, done: (CharSequence) -> Boolean = { it.isNotEmpty() }): String {
        val view = findViewById<TextView>(id)!!
        idleUntil { done(view.text) }
        return view.text.toString()
    }

    private fun MainActivity.downloads() = getExternalFilesDir(null)!!.listFiles()!!.toList()

    @Test
    fun macLookupShowsTheSystemPropertysAddress() {
        ShadowSystemProperties.override("persist.sys.wifi.mac", "12:34:56:78:9a:bc")
        serve("""{"version": "1.0.0"}""")
        assertEquals("12:34:56:78:9a:bc", launch().shown(R.id.mac))
    }

    @Test
    fun updateCheckWithTheSameVersionDownloadsNothing() {
        serve("""{"version": "1.0.0", "url": "http://localhost:8080/app.apk"}""")
        val activity = launch()
        assertFalse(JSONObject(activity.shown(R.id.update)).getBoolean("isAvailable"))
        assertEquals(listOf("currentVersion=1.0.0"), queries)
        // A download would run on AsyncTask's serial executor: let it finish first.
        val drained = CountDownLatch(1)
        // The serial executor runs tasks in order, so this one runs only after any queued
        // download.
        AsyncTask.SERIAL_EXECUTOR.execute { drained.countDown() }
        drained.await()
        assertEquals("", activity.downloadStatus)
        assertEquals(emptyList<File>(), activity.downloads())
    }

    @Test
    fun newerVersionIsDownloadedAndItsInstallStarted() {
        serve("""{"version": "1.1.0", "url": "http://localhost:8080/app.apk"}""")
        val activity = launch()
        // Waits for INSTALL_DONE itself rather than the first non-empty text.
        assertEquals("INSTALL_DONE", activity.shown(R.id.download) { it == "INSTALL_DONE" })
        assertEquals("INSTALL_DONE", activity.downloadStatus)
        assertArrayEquals(apk, activity.downloads().single().readBytes())
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        // The APK is handed over as a content URI under the com.golden.iptv.provider authority.
        assertEquals("com.golden.iptv.provider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun replyWithoutAVersionShowsUpdateError() {
        serve("""{"url": "http://localhost:8080/app.apk"}""")
        assertEquals("UPDATE_ERROR: Failed to check for update", launch().shown(R.id.update))
    }

    @Test
    fun apkAddressAnswering404ShowsDownloadFailed() {
        // Nothing serves /missing.apk, so HttpServer answers 404. Since 2.0 is newer than 1.0.0,
        // the download is still tried.
        serve("""{"version": "2.0", "url": "http://localhost:8080/missing.apk"}""")
        val activity = launch()
        val shown = activity.shown(R.id.download) { it.startsWith("DOWNLOAD_FAILED") }
        assertEquals("DOWNLOAD_FAILED: Failed to download the APK", shown)
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }
}
