/*
 * Renders one row of a lazy download list by looking up the item at the given index and handing it
 * to DownloadItemCard together with five click callbacks. Each callback is cached in the composer
 * and rebuilt only when the item instance or a value it uses changes. Deleting does not remove
 * anything here: it only stores the item in the shared itemPendingDelete state. Opening resolves
 * the item's file, shares it through a content URI with a chosen MIME type, and reports failures
 * with a toast.
 */
package com.talsatia.downloadmanager.ui.screens

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.core.content.FileProvider
import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.util.FileOpener

/**
 * Each instance serves one list; index must be a valid position in items, because items[index]
 * throws otherwise.
 */
class DownloadItemListContent(
    private val items: List<DownloadItemUi>,
    private val onTogglePauseResume: (DownloadItemUi) -> Unit,
    private val onRetryDownload: (DownloadItemUi) -> Unit,
    private val onInspectDownload: (DownloadItemUi) -> Unit,
    private val context: Context,
    private val itemPendingDelete: MutableState<DownloadItemUi?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

@Suppress("UNCHECKED_CAST")
override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
) {
sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
var dirty = changed
// A zero in bits 1–2 means the caller did not report the scope's state, so the composer is asked:
// 4 marks it changed and 2 marks it unchanged.
if (changed and 6 == 0) {
dirty = dirty or if (composer.changed(itemScope)) 4 else 2
}
if (changed and 48 == 0) {
dirty = dirty or if (composer.changed(index)) 32 else 16
}
// Skip when neither the scope nor the index changed and the composer allows skipping
if (!(dirty and 147 == 146 && composer.skipping)) {
if (isTraceInProgress()) {
traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
}
val item = items[index]
composer.startReplaceGroup(-1350705265)
composer.startReplaceGroup(1757547018)
// The toggle callback is rebuilt only when the handler or the item instance changes. Otherwise the
// stored lambda is reused, so the card gets the same instance across recompositions.
val toggleChanged = composer.changed(onTogglePauseResume) or composer.changedInstance(item)
var toggleValue = composer.rememberedValue()
if (toggleChanged || toggleValue === Composer.Empty) {
toggleValue = { onTogglePauseResume(item) }
composer.updateRememberedValue(toggleValue)
}
val onTogglePause = toggleValue as () -> Unit
composer.endReplaceGroup()
composer.startReplaceGroup(1757549190)
val retryChanged = composer.changed(onRetryDownload) or composer.changedInstance(item)
var retryValue = composer.rememberedValue()
if (retryChanged || retryValue === Composer.Empty) {
retryValue = { onRetryDownload(item) }
composer.updateRememberedValue(retryValue)
}
val onRetry = retryValue as () -> Unit
composer.endReplaceGroup()
composer.startReplaceGroup(1757551270)
// Only the item is compared, and the callback just records the item in the shared state.
val deleteChanged = composer.changedInstance(item)
var deleteValue = composer.rememberedValue()
if (deleteChanged || deleteValue === Composer.Empty) {
deleteValue = { itemPendingDelete.value = item }
composer.updateRememberedValue(deleteValue)
}
val onDelete = deleteValue as () -> Unit
composer.endReplaceGroup()
composer.startReplaceGroup(1757553381)
val inspectChanged = composer.changed(onInspectDownload) or composer.changedInstance(item)
var inspectValue = composer.rememberedValue()
if (inspectChanged || inspectValue === Composer.Empty) {
inspectValue = { onInspectDownload(item) }
composer.updateRememberedValue(inspectValue)
}
val onInspect = inspectValue as () -> Unit
composer.endReplaceGroup()
composer.startReplaceGroup(1757555504)
val openChanged = composer.changedInstance(context) or composer.changedInstance(item)
var openValue = composer.rememberedValue()
if (openChanged || openValue === Composer.Empty) {
openValue = {
    try {
        // A missing file gets the missing-file toast instead of an exception.
        val f = FileOpener.resolveFile(item)
        if (f.exists()) {
            // The authority must match the FileProvider declared as packageName plus ".fileprovider".
            // A file outside its configured paths throws here, and the catch below reports it.
            val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
            val mimeType = context.contentResolver.getType(contentUri)
                ?: if (f.extension.lowercase() == "apk") "application/vnd.android.package-archive" 
                   else android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
                   ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, mimeType)
                // Launching from a context that is not an activity requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Lets the receiving app read the content URI without access to the file itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } else {
            Log.e("DownloadsScreen", "File does not exist: $f")
            android.widget.Toast.makeText(context, "File is missing or was deleted", android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Covers a file outside the provider's paths and the case where no app handles the intent.
        Log.e("DownloadsScreen", "Cannot open file: ${e.message}")
        android.widget.Toast.makeText(context, "Cannot open file: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    }
}
composer.updateRememberedValue(openValue)
}
val onOpen = openValue as () -> Unit
composer.endReplaceGroup()
// The card gets only the cached callbacks, so it never sees items, index or itemPendingDelete.
DownloadItemCard(item, onTogglePause, onRetry, onDelete, onInspect, onOpen, composer, 0, 0)
composer.endReplaceGroup()
if (isTraceInProgress()) {
traceEventEnd()
}
} else {
// Reuses the row's previous output, so none of the callbacks are rebuilt.
composer.skipToGroupEnd()
}
}
}
