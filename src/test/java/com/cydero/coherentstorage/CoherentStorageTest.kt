/*
 * Robolectric tests for CoherentStorageManager over the SharedPreferences file it writes to. They
 * cover cached and on-disk reads, salt-bound integrity, deletion and low-memory trimming. Each
 * test resets the singleton by reflection. flush waits for the asynchronous writes and then clears
 * the caches, so later reads come from the file.
 */
package com.cydero.coherentstorage

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoherentStorageTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val file get() = app.getSharedPreferences("SharedPreferencesString", 0)

    @Before
    fun newManager() {
        // Nulls the static instance field so the next getInstance builds a fresh manager with the
        // salt it is given. Without this, every test would share the first manager made.
        CoherentStorageManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** As getInstance gives it, before any setExcludedTypes. */
    private fun manager(salt: String) = CoherentStorageManager.getInstance(app, salt)

    /** Waits for the manager's disk writes, then drops the caches so reads come from disk. */
    private fun flush(manager: CoherentStorageManager, vararg keys: String) {
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 seconds until every key is in the file. On timeout it
        // carries on, and the test's own assertions fail instead.
        while (!keys.all { file.contains(it) } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        manager.clearAllCaches()
    }

    @Test
    fun valuesSurviveTheCacheAndAreCheckedUnderTheSalt() {
        val manager = manager("salt")
        manager.put("a", "one")
        manager.putAll(mapOf("b" to "two", "c" to "three"))
        assertEquals("one", manager.get("a", String::class.java))
        flush(manager, "a", "b", "c")
        assertEquals("two", manager.get("b", String::class.java))
        assertEquals(setOf("one", "two", "three"), manager.getAll(String::class.java).toSet())

        // After the reset, getInstance takes the new salt, so a value written under the first salt
        // reads back as null.
        newManager()
        val other = manager("another salt")
        assertNull(other.get("a", String::class.java))
    }

    @Test
    fun tamperedValueGivesNull() {
        val manager = manager("salt")
        manager.put("a", "one")
        flush(manager, "a")
        val stored = file.getString("a", "")!!
        // Replaces the first character of the stored string with x, so the stored value no longer
        // matches what the manager wrote.
        file.edit().putString("a", "x" + stored.substring(1)).commit()
        assertNull(manager.get("a", String::class.java))
    }

    @Test
    fun deleteAndClearRemoveValues() {
        val manager = manager("salt")
        manager.put("a", "one")
        manager.put("b", "two")
        flush(manager, "a", "b")
        manager.delete("a", String::class.java)
        assertNull(manager.get("a", String::class.java))
        manager.clearAllData()
        assertEquals(emptyList<String>(), manager.getAll(String::class.java))
    }

    @Test
    fun lowMemoryTrimsTheCacheToFiveEntries() {
        val manager = manager("salt")
        (1..8).forEach { manager.put("k$it", "v$it") }
        // After trimming, eight puts leave the five most recent entries, k4 to k8. With misses set
        // to throw, reading k3 must raise CacheMissException.
        manager.onLowMemory()
        manager.setErrorIfCacheMiss(true)
        assertEquals("v4", manager.get("k4", String::class.java))
        try {
            manager.get("k3", String::class.java)
            throw AssertionError("k3 should have been trimmed")
        } catch (expected: CacheMissException) {
        }
    }
}
