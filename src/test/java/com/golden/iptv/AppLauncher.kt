/*
 * Runs the app once under Robolectric and prints each view's final text. idleUntil, shared with
 * MainActivityTest, drives the main looper while background jobs finish.
 */
package com.golden.iptv

import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts the app as Android would, under Robolectric, and prints what its screen shows:
// mvn -q test -Dtest=AppLauncher (with the update server from stubs/update-server up).
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = listOf(R.id.mac, R.id.update, R.id.download).map { activity.findViewById<TextView>(it)!! }
        // The download view is the one waited on before printing. On timeout the texts print as
        // they stand.
        idleUntil { views[2].text.matches(Regex("INSTALL_DONE|DOWNLOAD_FAILED.*")) }
        for (view in views) {
            println(activity.resources.getResourceEntryName(view.id) + ": " + view.text)
        }
    }
}

// Runs the work posted to the main looper until done() holds, for 20 seconds at most.
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        // Runs everything posted so far, including runOnUiThread updates, so views change only
        // here.
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > deadline) return
        Thread.sleep(20)
    }
}
