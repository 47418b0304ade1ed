/*
 * Checks version comparison and MAC parsing directly, without the server or a launched screen.
 */
package com.golden.iptv

import app.update.UpdateTask.Companion.compareVersions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules that the update check and the MAC lookup rest on.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun compareVersionsComparesPartsAsNumbers() {
        // Compared as strings, 1.10.0 would sort below 1.9.0; compared as numbers, 10 beats 9.
        assertEquals(1, compareVersions("1.10.0", "1.9.0"))
        assertEquals(-1, compareVersions("1.0.0", "2.0"))
        assertEquals(0, compareVersions("1.2.3", "1.2.3"))
        assertEquals(1, compareVersions("1.0.1", "1.0"))
    }

    @Test
    fun macIsTheFirstAddressInALineOrFile() {
        assertEquals("12:34:56:78:9a:bc", MainActivity.parseMac("link/ether 12:34:56:78:9a:bc brd ff:ff:ff:ff:ff:ff"))
        assertEquals("AA:BB:CC:DD:EE:FF", MainActivity.parseMac("AA:BB:CC:DD:EE:FF"))
        // Five pairs are not an address, so there is no match.
        assertNull(MainActivity.parseMac("12:34:56:78:9a"))
        val address = folder.newFile().apply { writeText("12:34:56:78:9a:bc\n") }
        assertEquals("12:34:56:78:9a:bc", MainActivity.readMacFromFile(address.path))
        // An empty file and a missing one both give null.
        assertNull(MainActivity.readMacFromFile(folder.newFile().path))
        assertNull(MainActivity.readMacFromFile(folder.root.path + "/missing"))
    }
}
