/*
 * Checks that FileOpener.deletePhysicalFiles removes both the saved file and its ".mdm.part"
 * sibling. It returns true when something was deleted, and false on a second call when neither
 * file is left.
 */
package com.talsatia.downloadmanager.util

import com.talsatia.downloadmanager.AppTestBase
import com.talsatia.downloadmanager.core.DownloadItemUi
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FileOpenerTest : AppTestBase() {
    @Test
    fun deletePhysicalFilesRemovesTheFileAndItsPartialSibling() {
        val file = File.createTempFile("movie", ".mp4")
        val part = File(file.path + ".mdm.part").apply { writeText("partial") }
        val item = DownloadItemUi(name = file.name, savePath = file.path)
        assertTrue(FileOpener.deletePhysicalFiles(item))
        assertFalse(file.exists() || part.exists())
        assertFalse(FileOpener.deletePhysicalFiles(item))
    }

}
