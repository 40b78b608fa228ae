/*
 * Supplies a random UUID install id stored in a no-backup file, so it survives restarts but not
 * backup restore; it is cached per provider.
 */
package io.cloudx.sdk.internal.state

import android.content.Context

import io.cloudx.sdk.internal.ApplicationContext

import java.io.File
import java.util.UUID

internal class InstallIdProvider(private val context: Context) {

    val installId: String by lazy {
        val file = File(context.noBackupFilesDir, "cloudx_install_id")
        // A missing or blank file causes a new id to be generated and written over it.
        file.takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }
            ?: generateAndSave(file)
    }

    private fun generateAndSave(file: File): String {
        val id = UUID.randomUUID().toString()
        file.writeText(id)
        return id
    }

    companion object {
        val instance: InstallIdProvider by lazy {
            InstallIdProvider(context = ApplicationContext())
        }
    }
}
