/*
 * Works out a device hardware address for the update code by trying one source after another until
 * one gives a value, falling back to the Android ID. Each private lookup catches its own
 * exceptions and returns null on failure, so the elvis chain in invoke moves on to the next
 * source. The order of the chain decides which address wins when several sources would answer. The
 * single result, whatever its case or format, goes to the ResultCallback on the main dispatcher.
 */
package app.update

import F3.ResultCallback
import com.golden.iptv.MainActivity
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MacAddressResolver(
    private val activity: MainActivity,
    private val listener: ResultCallback
) {
    // Tries each source in turn and falls back to the Android ID.
    suspend operator fun invoke() {
        Log.d("NetworkCheck", "getNetworkEthernetMac5")
        // The sources run in order: system properties, the eth0 line of ip link, the eth0 sysfs
        // file, the first wlan interface, the wlan0 sysfs file, then the whole getprop dump. The
        // value is null only if every source fails and Settings.Secure also returns null for
        // ANDROID_ID.
        val macAddress = macFromSystemProperties()
            ?: macFromIpLink()
            ?: MainActivity.readMacFromFile("/sys/class/net/eth0/address")
            ?: macFromInterfaces()
            ?: MainActivity.readMacFromFile("/sys/class/net/wlan0/address")
            ?: macFromGetprop()
            ?: getAndroidId()

        // Only the callback moves to the main thread; the lookups above, including the shell
        // commands, run on whatever dispatcher invoke was called from.
        withContext(Dispatchers.Main) {
            listener.success(macAddress)
        }
    }

    private fun macFromSystemProperties(): String? {
        try {
            // Any exception here or in the loop, such as the class not being found or a failed
            // cast, ends the whole property search with null rather than skipping one property.
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            Log.d("NetworkCheck", "MAC from SystemProperties started")

            val propertyNames = listOf(
                "persist.sys.wifi.mac", "ro.boot.wifimacaddr", "ro.boot.mac",
                "ro.vendor.wifimac", "ro.vendor.macaddr", "ro.boot.btmacaddr",
                "ro.hardware.wifimac", "persist.service.bdroid.mac", "ril.wifi_macaddr",
                "net.eth0.macaddr", "net.wlan0.macaddr"
            )

            for (prop in propertyNames) {
                // get is static, so the receiver passed to invoke is ignored; the first non-empty
                // property that differs from 02:00:00:00:00:00 is returned as it is, without any
                // format check.
                val mac = method.invoke(clazz, prop) as String
                Log.d("NetworkCheck", "Testing $prop -> $mac")
                if (mac.isNotEmpty() && mac != "02:00:00:00:00:00") {
                    Log.d("NetworkCheck", "MAC from SystemProperties FOUND: $mac")
                    return mac
                }
            }
        } catch (e: Exception) {
            Log.e("NetworkCheck", "Error getting MAC from SystemProperties", e)
        }
        return null
    }

    private fun macFromIpLink(): String? {
        try {
            val command = arrayOf("sh", "-c", "ip link show eth0")
            val process = Runtime.getRuntime().exec(command)

            // Only standard output is read. The first line that MainActivity.parseMac accepts, and
            // that isn't 02:00:00:00:00:00, wins.
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    val mac: String? = MainActivity.parseMac(line)
                    if (mac != null && mac != "02:00:00:00:00:00") {
                        Log.d("NetworkCheck", "FOUND via ip: eth0 -> $mac")
                        return mac
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("NetworkCheck", "Error running ip link show eth0", e)
        }
        return null
    }

    private fun macFromInterfaces(): String? {
        try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                for (networkInterface in java.util.Collections.list(interfaces)) {
                    val name = networkInterface.name.lowercase(Locale.getDefault())
                    // The name is lowercased, so "WLAN0" also matches. A wlan interface with no
                    // hardware address is skipped, and the first one that has an address is
                    // returned.
                    if (name.startsWith("wlan")) {
                        val macBytes = networkInterface.hardwareAddress ?: continue
                        // Each byte becomes two uppercase hex digits, so bytes 0x0A, 0xFF give
                        // "0A:FF".
                        val mac = macBytes.joinToString(":") {
                            String.format("%02X", it)
                        }
                        Log.d("NetworkCheck", "MAC from Network Interface ($name): $mac")
                        return mac
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("NetworkCheck", "Error getting MAC from interfaces", e)
        }
        return null
    }

    private fun macFromGetprop(): String? {
        try {
            Log.d("NetworkCheck", "getMacFromGetprop Started")
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "getprop"))
            val reader = InputStreamReader(process.inputStream, Charsets.UTF_8)
            // getprop prints lines like "[ro.boot.mac]: [AA:BB:CC:DD:EE:FF]". The text after "]:
            // [" is cut at the next "]" and handed to parseMac, while lines without "]: [" become
            // an empty string. firstNotNullOfOrNull stops reading at the first match, and useLines
            // closes the reader.
            return reader.useLines { lines ->
                lines.firstNotNullOfOrNull { line ->
                    var propValue = line.substringAfter("]: [", "")
                    val closingBracket = propValue.indexOf(']')
                    if (closingBracket != -1) {
                        propValue = propValue.substring(0, closingBracket)
                    }
                    val mac = MainActivity.parseMac(propValue.trim())
                    if (mac != null && mac != "02:00:00:00:00:00") {
                        Log.d("NetworkCheck", "FOUND via getprop: $line -> $mac")
                        // Only this source lowercases its result, so callers can get either case
                        // depending on which source answered.
                        mac.lowercase(Locale.ROOT)
                    } else null
                }
            }
        } catch (e: Exception) {
            Log.e("NetworkCheck", "Error running getprop", e)
            return null
        }
    }

    private fun getAndroidId(): String? {
        return Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
