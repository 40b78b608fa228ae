/*
 * Relays string-named actions from Unity to SolutionLoaderSDK and reports results back to a single
 * named Unity GameObject. PerformAction runs on the UI thread, installs a data source that serves
 * the shared token, then parses the JSON payload and dispatches it to the SDK. Any exception
 * thrown while parsing or dispatching becomes an OnError message. The token field is written by
 * the showSolution and sendContextUpdate actions and read whenever the SDK asks for context data.
 * Notifications are serialized into a JSON array with UTC timestamps before being sent.
 */
package com.helpshift.bridge

import android.content.Context
import android.util.Log
import com.helpshift.solutionloadersdk.SolutionDataSource
import com.helpshift.solutionloadersdk.SolutionLoaderSDK
import com.helpshift.solutionloadersdk.SolutionNotification
import com.unity3d.player.UnityPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class SolutionLoaderSDKBridge {
    companion object {
        /**
         * Shared across calls and read lazily by the data source, so the SDK's next lookup sees a
         * token set by any later action.
         */
        private var token: String = ""

        @JvmStatic
        fun PerformAction(context: Context, actionName: String, jsonData: String) {
                UnityPlayer.currentActivity.runOnUiThread {
                    // Reinstalled on every action. It ignores the requested keys and answers with
                    // only the current token.
                    SolutionLoaderSDK.dataSource =
                        object : SolutionDataSource {
                            override fun getContextData(keys: List<String>): Map<String, Any?> {
                                return mapOf(
                                    "token" to token
                                )
                            }
                        }
                    try {
                        val json = JSONObject(jsonData)
                        when (actionName) {
                            "initialize" -> {
                                Log.println(Log.INFO, "DEBUG", json.toString())
                                SolutionLoaderSDK.initialize(
                                    context,
                                    json.getString("deviceId"),
                                    json.getString("playerId"),
                                    json.getString("gameId"),
                                    json.getBoolean("handleAlert"),
                                    json.getBoolean("isDebugMode")
                                )
                            }

                            "showSolution" -> {
                                // Keeps the previous token when the payload has no jwtToken key.
                                token = json.optString("jwtToken", token)
                                SolutionLoaderSDK.showSolution(
                                    json.getString("solutionId"),
                                    json.getInt("style"),
                                    json.getInt("showClose")
                                )
                            }

                            "supportToggle" -> {
                                // Returning from the lambda skips onSupportClosed, so exactly one
                                // of the two callbacks runs per call.
                                if (json.getBoolean("isOpen")) {
                                    SolutionLoaderSDK.onSupportOpened()
                                    return@runOnUiThread
                                }
                                SolutionLoaderSDK.onSupportClosed()
                            }

                            "sendContextUpdate" -> {
                                  // This action reads the key "token" rather than "jwtToken". The
                                  // whole payload, token included, is then forwarded.
                                  token = json.optString("token", token)
                                  sendContextUpdateIfAvailable(json)
                            }

                            "checkForNotification" -> SolutionLoaderSDK.checkForNotifications { notifications ->
                                sendNotification(notifications)
                            }

                            else -> sendToUnity("OnUnknownAction", "Unknown Action Name")
                        }
                    } catch (exception: Exception) {
                        // A missing key or a wrong type in getString, getBoolean or getInt arrives
                        // here as a JSONException. SDK failures thrown synchronously are reported
                        // the same way.
                        sendError(exception)
                    }
                }
        }

        /**
         * Each notification becomes an object with id, message and a UTC timestamp. An empty list
         * sends "[]".
         */
        fun sendNotification(notifications: List<SolutionNotification>) {
            sendToUnity(
                "OnNotifications",
                JSONArray().apply {
                    notifications.forEach { notification ->
                        put(
                            JSONObject().apply {
                                put("id", notification.id)
                                put("message", notification.message)
                                put("timestamp", formatForJson(notification.timestamp))
                            }
                        )
                    }
                }.toString()
            )
        }

        // The SDK version in use may not provide sendContextUpdate, so it is looked up reflectively
        private fun sendContextUpdateIfAvailable(json: JSONObject) {
            // Takes the first public single-argument method with this name. If there is none, the
            // update is dropped without any report.
            val method = SolutionLoaderSDK::class.java.methods.find {
                it.name == "sendContextUpdate" && it.parameterTypes.size == 1
            } ?: return

            try {
                // The SDK object instance is the receiver. If the parameter type rejects a Map, or
                // the call itself throws, the failure is only logged and never sent to Unity.
                method.invoke(SolutionLoaderSDK, json.toMap())
            } catch (exception: Exception) {
                Log.println(Log.WARN, "DEBUG", "sendContextUpdate is not available: ${exception.message}")
            }
        }

        /**
         * Copies the top-level entries in key order and omits JSON nulls. Nested objects and
         * arrays stay as org.json types.
         */
        private fun JSONObject.toMap(): Map<String, Any?> {
            val map = linkedMapOf<String, Any?>()
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = get(key)
                if (value != JSONObject.NULL) {
                    map[key] = value
                }
            }
            return map
        }

        /**
         * A new formatter is built per call because SimpleDateFormat is not thread-safe. The
         * trailing Z is a literal, which is correct only because the zone is forced to UTC.
         */
        private fun formatForJson(date: Date): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(date)
        }

        fun sendError(exception: Exception) {
            sendToUnity("OnError", JSONObject().apply {
                put("status", "error")
                // When the exception has no message, org.json's put with a null value removes the
                // key, so the object carries only status.
                put("message", exception.message)
            }.toString())
        }

        fun sendToUnity(method: String, message: String) {
                // UnitySendMessage finds the GameObject by this name and calls the given method
                // with the message as its single string argument.
                UnityPlayer.UnitySendMessage(
                    "pfVipSocialButtonSolutionLoaderSDKListener",
                    method,
                    message
                )
        }
    }
}
