/*
 * Watches SolutionLoaderSDK.currentCommand and turns commands into native UI. OpenSolution starts
 * SolutionActivity with url, style and showClose extras, filling nulls from the SDK defaults.
 * FeatureDisabledStatus may show an alert. While isShowing is true, incoming commands are dropped;
 * it is reset by SolutionActivity.dismissCallback on destroy or by the alert's OK or cancel.
 */
package com.helpshift.solutionloadersdk.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.helpshift.solutionloadersdk.CloseCommand
import com.helpshift.solutionloadersdk.FeatureDisabledStatus
import com.helpshift.solutionloadersdk.OpenSolution
import com.helpshift.solutionloadersdk.SolutionCommand
import com.helpshift.solutionloadersdk.SolutionLoaderSDK

/**
 * Observer that reacts to SDK state changes and executes native UI actions.
 */
class SolutionCommandHandler(private val context: Context) {
    private val sdk = SolutionLoaderSDK
    private var isShowing = false

    init {
        // observeForever has no lifecycle owner and is never removed, so this handler keeps
        // receiving commands on the main thread for as long as the LiveData lives, including its
        // current value at registration.
        sdk.currentCommand.observeForever { command ->
            handleCommand(command)
        }
    }

    /**
     * A command arriving while the UI is up is discarded rather than queued.
     */
    private fun handleCommand(command: SolutionCommand) {
        // Prevent multiple UI instances
        if (isShowing) return

        when (command) {
            is OpenSolution -> {
                val style = command.style ?: sdk.defaultPresentationStyle
                val showClose = command.showClose ?: sdk.defaultShowCloseButton
                
                isShowing = true
                // Installed before startActivity so the activity's onDestroy finds it and clears
                // the flag.
                SolutionActivity.dismissCallback = {
                    isShowing = false
                }
                
                val intent = Intent(context, SolutionActivity::class.java).apply {
                    putExtra("url", command.url)
                    putExtra("style", style.value)
                    putExtra("showClose", showClose)
                    // Needed because the context may not be an Activity, and starting an activity
                    // from another context requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            is FeatureDisabledStatus -> {
                if (sdk.defaultShowAlertOnKillSwitch) {
                    showNotice(sdk.killSwitchAlertMessage)
                }
            }
            is CloseCommand -> {
            }
            else -> {}
        }
    }

    /**
     * Both ways of dismissing the alert reset isShowing.
     */
    private fun showNotice(message: String) {
        AlertDialog.Builder(context)
            .setTitle("Notice")
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                isShowing = false
            }
            .setOnCancelListener {
                isShowing = false
            }
            .show()
    }
}
