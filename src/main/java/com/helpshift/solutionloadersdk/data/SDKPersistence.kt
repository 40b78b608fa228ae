/*
 * Stores the allowlist of authorized solutions and the pending notifications as Gson JSON strings
 * in a private SharedPreferences file. Each save replaces the whole stored value and writes in the
 * background through apply. Each read parses the string again, and a key that was never saved
 * reads as an empty map or list.
 */
package com.helpshift.solutionloadersdk.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.helpshift.solutionloadersdk.SolutionNotification

/**
 * The SDK's local storage: the allowlist of authorized solutions (solutionId to URL) and the
 * notifications waiting to be delivered.
 */
class SDKPersistence(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("solution_loader_sdk", Context.MODE_PRIVATE)
    val gson = Gson()
    val authorizedSolutionsKey = "authorized_solutions"
    private val notificationsKey = "pending_notifications"

    fun saveAuthorizedSolutions(solutions: Map<String, String>) {
        prefs.edit().putString(authorizedSolutionsKey, gson.toJson(solutions)).apply()
    }

    /** The solutions this device may load: the saved allowlist. */
    fun getAuthorizedSolutions(): Map<String, String> {
        val json = prefs.getString(authorizedSolutionsKey, null) ?: return emptyMap()
        // The anonymous TypeToken keeps the generic type, so Gson builds a Map<String, String>
        // rather than a raw map.
        return gson.fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
    }

    fun getPendingNotifications(): List<SolutionNotification> {
        val json = prefs.getString(notificationsKey, null) ?: return emptyList()
        return gson.fromJson(json, object : TypeToken<List<SolutionNotification>>() {}.type)
    }

    fun savePendingNotifications(notifications: List<SolutionNotification>) {
        prefs.edit().putString(notificationsKey, gson.toJson(notifications)).apply()
    }
}
