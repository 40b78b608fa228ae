/*
 * Robolectric tests of LegacyStorage's readers of older app data. User info comes from the default
 * preferences, while FTUE states and display names come through CoherentStorageManager. The
 * manager's singleton is reset by reflection before each test.
 */
package com.cydero.diceunity

import android.app.Activity
import android.preference.PreferenceManager
import com.cydero.coherentstorage.CoherentStorageManager
import com.withbuddies.core.home.api.v3.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacyStorageTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun newManager() {
        CoherentStorageManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    @Suppress("DEPRECATION")
    fun userInfoIsEmptyWithoutAUserIdAndJoinsTheFieldsInOrder() {
        // With no UserId stored, the user info is the empty string.
        assertEquals("", LegacyStorage.getLegacyUserInfo(activity))
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("UserId", "77").putString("Email", "a@b.c").putString("Name", "Ann")
            .putBoolean("show_ads", false).putLong("account_created_date", 5L).putString("Password", "pw")
            .commit()
        // Fields are joined by | in a fixed order. Unset strings come out empty or as null, unset
        // booleans take their defaults, the stored date appears as 5 and the last field is the
        // stored password.
        assertEquals(
            "a@b.c|Ann||||77||null|null|null|null|false|false|false|true|false|false|true|true|false|false|false|5|0|pw",
            LegacyStorage.getLegacyUserInfo(activity)
        )
    }

    @Test
    fun ftueStatesAndDisplayNameAreReadThroughCoherentStorage() {
        activity.getSharedPreferences("SharedPreferencesString", 0).edit()
            .putString("wb_limited_events_intro", "x").putString("other", "y").commit()
        val manager = CoherentStorageManager.getInstance(activity, "unused")
        // An empty exclusion list is set before any put.
        manager.setExcludedTypes(ArrayList())
        manager.put("wb_limited_events_intro", "seen")
        manager.put(42L, User("Dicey"))
        // Output is one key=value line per state. The value is the one the manager stored, not the
        // raw x written above, and the other key is not listed.
        assertEquals("wb_limited_events_intro=seen\n", LegacyStorage.getLegacyFtueStates(activity))
        assertEquals("Dicey", LegacyStorage.getDisplayName(42L, activity))
        // An id with no stored User gives null.
        assertNull(LegacyStorage.getDisplayName(43L, activity))
    }
}
