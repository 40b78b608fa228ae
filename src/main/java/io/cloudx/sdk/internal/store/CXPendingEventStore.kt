package io.cloudx.sdk.internal.store

import io.cloudx.sdk.internal.CXLogger
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CXPendingEventStore<T>(
    private val file: File,
    private val serialize: (T) -> String,
    private val deserialize: (String) -> T
) {

    private val mutex = Mutex()
    private val logger = CXLogger.forComponent("CXPendingEventStore")

    /**
     * Holding the mutex keeps an append from slipping between the read and the delete, which would
     * drop that event.
     */
    suspend fun append(event: T) = mutex.withLock {
        try {
            file.parentFile?.mkdirs()
            // One event per line: readAllAndClear splits with readLines, so serialize must not
            // emit newlines.
            file.appendText(serialize(event) + "\n")
        } catch (e: Exception) {
            // The event is dropped, and the caller is not told.
            logger.e("Failed to append event to ${file.name}: ${e.message}")
        }
    }

    /**
     * Reads all stored lines, deletes the file, and returns deserialized events.
     * Corrupt lines (deserialization failures) are skipped and logged.
     */
    suspend fun readAllAndClear(): List<T> = mutex.withLock {
        if (!file.exists()) return emptyList()

        val lines = try {
            file.readLines()
        } catch (e: Exception) {
            logger.e("Failed to read ${file.name}: ${e.message}")
            // The file is left untouched, so its events stay for a later call.
            return emptyList()
        }

        val events = lines
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                try {
                    deserialize(line)
                } catch (e: Exception) {
                    logger.w("Skipping corrupt line in ${file.name}: ${e.message}")
                    null
                }
            }

        // If the file stays on disk, the same events would be read again later,
        // so nothing is returned in that case.
        val deleted = file.delete()
        if (!deleted) {
            logger.e("Failed to delete ${file.name}, skipping to prevent duplicate delivery")
            return emptyList()
        }

        return events
    }
}
