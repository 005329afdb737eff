/*
 * Locates a download's file on disk and then either opens it in another app or deletes it. Both
 * openFile and deletePhysicalFiles start from resolveFile, which probes candidate paths in order
 * and returns the first that exists, or a best guess when none does. openFile shares the file
 * through the app's FileProvider with a MIME type from detectMimeType, and reports failures as a
 * Toast rather than throwing.
 */
package com.talsatia.downloadmanager.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.core.MdmRepository

import java.io.File

object FileOpener {

    /**
     * The returned File may not exist, so callers must check exists(). For example, with a blank
     * savePath, category "Video", name "a.mp4" and no candidate present, the result is
     * DEFAULT_DOWNLOADS_DIR/Video/a.mp4.
     */
    fun resolveFile(item: DownloadItemUi): File {
        // 1. Try the stored save path
        if (item.savePath.isNotBlank()) {
            val file = File(item.savePath)
            if (file.exists()) return file
        }

        // 2. Try the category subdirectory under TalsaTia
        val downloadsDir = File(MdmRepository.DEFAULT_DOWNLOADS_DIR)
        // The child path contains a slash, so File resolves it into a subdirectory named after the
        // category.
        val categoryFile = File(downloadsDir, "${item.category}/${item.name}")
        if (categoryFile.exists()) return categoryFile

        // 3. Try the file name directly under TalsaTia
        val rootFile = File(downloadsDir, item.name)
        if (rootFile.exists()) return rootFile

        // 4. Try fallback Downloads public directory
        val publicRootFile = File("/storage/emulated/0/Download", item.name)
        if (publicRootFile.exists()) return publicRootFile

        // Nothing exists: return the stored path or the category path so the caller can report it
        return if (item.savePath.isNotBlank()) File(item.savePath) else categoryFile
    }

    fun detectMimeType(file: File): String {
        val extension = file.extension.lowercase()
        return try {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        } catch (_: Throwable) {
            null
        } ?: when (extension) {
            "mp4" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "avi" -> "video/x-msvideo"
            "mov" -> "video/quicktime"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/wav"
            "aac" -> "audio/aac"
            "ogg" -> "audio/ogg"
            "flac" -> "audio/flac"
            "apk" -> "application/vnd.android.package-archive"
            "pdf" -> "application/pdf"
            "zip" -> "application/zip"
            "rar" -> "application/x-rar-compressed"
            "7z" -> "application/x-7z-compressed"
            "tar" -> "application/x-tar"
            "gz" -> "application/gzip"
            "iso" -> "application/x-iso9660-image"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "txt" -> "text/plain"
            "html" -> "text/html"
            else -> "*/*"
        }
    }

    fun openFile(context: Context, item: DownloadItemUi) {
        val file = resolveFile(item)

        // The message shows the fallback path from resolveFile, so the user sees where the file
        // was expected.
        if (!file.exists()) {
            Toast.makeText(
                context,
                "File not found: ${item.name}\n(Checked: ${file.absolutePath})",
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        try {
            // The authority is packageName plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException for files outside the provider's configured paths, and the
            // Throwable catch below turns that into a Toast.
            val contentUri =
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    file,
                )
            val mimeType = detectMimeType(file)

            // FLAG_ACTIVITY_NEW_TASK: required when starting an activity from a non-Activity context
            // FLAG_GRANT_READ_URI_PERMISSION: tells the target app it may read this URI
            val baseIntent =
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(contentUri, mimeType)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

            // Package archives skip the chooser and start whichever activity handles the view
            // intent.
            if (mimeType == "application/vnd.android.package-archive") {
                // For APKs: skip the chooser and start the view intent directly
                context.startActivity(baseIntent)
            } else {
                // For all other file types: show the chooser so the user picks their preferred app
                val chooser =
                    Intent.createChooser(baseIntent, "Open \"${file.name}\" with...").apply {
                        // The chooser is a separate Intent, so it needs NEW_TASK again for
                        // non-Activity contexts.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                context.startActivity(chooser)
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "No application available to open this file format (${file.extension}).",
                Toast.LENGTH_SHORT,
            ).show()
        } catch (e: Throwable) {
            Toast.makeText(
                context,
                "Unable to open file: ${e.localizedMessage ?: "Unknown error"}",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
    /**
     * Returns true only when the resolved file existed and its delete() succeeded. Removing the
     * partial file does not affect the result, and any exception yields false.
     */
    fun deletePhysicalFiles(item: DownloadItemUi): Boolean {
        return try {
            val file = resolveFile(item)
            // The partial file sits beside the final file with ".mdm.part" appended to the full
            // name, so a.mp4 becomes a.mp4.mdm.part.
            val partFile = File("${file.absolutePath}.mdm.part")
            
            var success = false
            if (file.exists()) {
                success = file.delete()
            }
            if (partFile.exists()) {
                partFile.delete()
            }
            success
        } catch (_: Throwable) {
            false
        }
    }
}
