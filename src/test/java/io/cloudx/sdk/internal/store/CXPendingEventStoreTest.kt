/*
 * Checks a file-backed store that writes each appended value through a serializer, reads the
 * values back through a parser, and empties itself on a read.
 */
package io.cloudx.sdk.internal.store

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CXPendingEventStoreTest {

    @Test
    fun readAllAndClearSkipsCorruptLinesAndEmptiesTheStore() = runBlocking {
        // Deleting the temp file leaves only a unique path, so the store starts with no file.
        val file = File.createTempFile("pending", ".txt").apply { delete() }
        val store = CXPendingEventStore(file, { n: Int -> n.toString() }, { it.toInt() })
        store.append(1)
        store.append(2)
        // Writes a line that toInt cannot parse between two stored values.
        file.appendText("not a number\n")
        store.append(3)

        assertEquals(listOf(1, 2, 3), store.readAllAndClear())
        assertFalse(file.exists())
        assertEquals(emptyList<Int>(), store.readAllAndClear())
    }
}
