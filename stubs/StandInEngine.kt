// Stand-in for the native download engine (libmdm_android, the JNI side of core/MdmNative), which
// cannot be had here. It keeps the state that the commands build and reports it as the snapshot:
// downloads really fetched over HTTP in ranged parts, torrents recorded with no swarm behind them,
// queues, settings, link probes and locales. ShadowMdmNative routes MdmNative's calls here.
package stubs

import android.os.Environment
import com.talsatia.downloadmanager.core.DownloadItemUi
import com.talsatia.downloadmanager.core.MdmUiState
import com.talsatia.downloadmanager.core.ProbeResultUi
import com.talsatia.downloadmanager.core.ProbedStreamUi
import com.talsatia.downloadmanager.core.QueueUi
import com.talsatia.downloadmanager.core.SegmentUi
import com.talsatia.downloadmanager.core.SettingsUi
import com.talsatia.downloadmanager.core.TorrentItemUi
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Every command, snapshot, init and reset runs under this object's lock, while downloads run on
 * their own threads and share state with it only through the volatile fields of Transfer and Part.
 * Each start bumps the transfer's generation and spawns a run that plans the parts if needed, then
 * gives each unfinished part a worker thread writing into the .mdm.part file. Pause, cancel and
 * reset also bump the generation, so old workers stop at their next buffer and finish ignores
 * their run. A current run ends either Failed with a worker's error or Completed, with the part
 * file renamed to the target. The snapshot derives bytes, speed since the run began and ETA from
 * the parts' positions.
 */
object StandInEngine {
    const val EXTRACTOR_VERSION = "2026.12.1-standin"
    private const val MAX_PARTS = 4
    private const val DEVICE_STORAGE = "/storage/emulated/0"
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private class Part(val index: Int, val start: Long, @Volatile var pos: Long, @Volatile var end: Long) {
        @Volatile var active = false
    }

    private class Transfer(@Volatile var item: DownloadItemUi, val file: File) {
        val partFile = File(file.path + ".mdm.part")
        @Volatile var parts: List<Part> = emptyList()
        @Volatile var ranged = false
        @Volatile var generation = 0
        @Volatile var runStartedAt = 0L
        @Volatile var bytesAtRunStart = 0L
        fun downloaded() = parts.sumOf { it.pos - it.start }
    }

    private var downloadsDir = File(".")
    private val transfers = linkedMapOf<Long, Transfer>()
    private val torrents = mutableListOf<TorrentItemUi>()
    private val queues = linkedMapOf<String, QueueUi>()
    private var settings = JsonObject(emptyMap())
    private var nextDownloadId = 1L
    private var nextTorrentId = 1L

    init { reset() }

    @Synchronized
    fun reset() {
        transfers.values.forEach { it.generation++ }
        transfers.clear()
        torrents.clear()
        queues.clear()
        queues["Main"] = QueueUi("Main", running = true, maxConcurrent = 4, scheduleDays = (1..7).toList())
        queues["Overnight"] = QueueUi(
            "Overnight", running = false, maxConcurrent = 6, scheduleStart = "01:00", scheduleEnd = "07:00",
            scheduleDays = (1..7).toList(), shutdownOnComplete = true,
        )
        settings = JsonObject(emptyMap())
        nextDownloadId = 1
        nextTorrentId = 1
    }

    /** The device's shared storage lives in the host's emulated external storage folder. */
    private fun onDevice(path: String): File =
        if (path.startsWith(DEVICE_STORAGE)) File(Environment.getExternalStorageDirectory(), path.removePrefix(DEVICE_STORAGE))
        else File(path)

    @Synchronized
    fun init(dataDir: String, downloadsDir: String): Boolean {
        onDevice(dataDir).mkdirs()
        this.downloadsDir = onDevice(downloadsDir).apply { mkdirs() }
        return true
    }

    @Synchronized
    fun execute(cmdJson: String): String {
        val cmd = runCatching { json.parseToJsonElement(cmdJson).jsonObject }.getOrNull() ?: return error("bad command")
        fun str(key: String) = cmd[key]?.jsonPrimitive?.content
        fun transfer() = cmd["id"]?.jsonPrimitive?.longOrNull?.let { transfers[it] }
        return when (str("op")) {
            "add_download" -> {
                val url = str("url") ?: return error("url missing")
                val category = str("category") ?: "General"
                val name = str("file_name") ?: url.substringBefore('?').substringAfterLast('/').ifBlank { "download" }
                val file = File(File(downloadsDir, category), name)
                val item = DownloadItemUi(
                    id = nextDownloadId++, name = name, url = url, category = category, queue = str("queue") ?: "Main",
                    savePath = file.path, maxConnections = cmd["connections"]?.jsonPrimitive?.intOrNull ?: 1,
                )
                val t = Transfer(item, file)
                transfers[item.id] = t
                if (cmd["start_immediately"]?.jsonPrimitive?.booleanOrNull != false) start(t)
                ok("id" to JsonPrimitive(item.id))
            }
            "pause_download" -> transfer()?.let { t ->
                t.generation++
                t.parts.forEach { it.active = false }
                t.item = t.item.copy(status = "Paused")
                ok()
            } ?: error("unknown id")
            "resume_download", "retry_download" -> transfer()?.let { t ->
                if (t.item.status != "Completed" && t.item.status != "Downloading") start(t)
                ok()
            } ?: error("unknown id")
            "cancel_download" -> transfer()?.let { t ->
                t.generation++
                transfers.remove(t.item.id)
                if (cmd["delete_file"]?.jsonPrimitive?.booleanOrNull == true) {
                    t.file.delete()
                    t.partFile.delete()
                }
                ok()
            } ?: error("unknown id")
            "start_queue", "stop_queue" -> {
                val queue = queues[str("name")] ?: return error("unknown queue")
                val running = str("op") == "start_queue"
                queues[queue.name] = queue.copy(running = running)
                if (running) transfers.values.filter { it.item.queue == queue.name && it.item.status == "Queued" }.forEach { start(it) }
                ok()
            }
            "add_torrent" -> {
                val source = str("source") ?: return error("source missing")
                val params = source.substringAfter('?', "").split('&').filter { '=' in it }
                    .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val infoHash = params.firstOrNull { it.first == "xt" }?.second?.substringAfterLast(':') ?: ""
                val name = params.firstOrNull { it.first == "dn" }?.second
                    ?: infoHash.ifBlank { source.substringBefore('?').substringAfterLast('/') }
                torrents += TorrentItemUi(
                    id = nextTorrentId++, name = name, infoHash = infoHash, magnetOrSource = source, status = "Metadata",
                    sequential = cmd["sequential"]?.jsonPrimitive?.booleanOrNull ?: false,
                    trackers = params.filter { it.first == "tr" }.map { it.second },
                )
                ok()
            }
            "update_settings" -> {
                settings = JsonObject(settings + cmd.filterKeys { it != "op" })
                ok()
            }
            "probe_video" -> json.encodeToString(ProbeResultUi.serializer(), probe(str("url") ?: ""))
            "update_extractors" -> ok("version" to JsonPrimitive(EXTRACTOR_VERSION))
            else -> error("unknown op")
        }
    }

    @Synchronized
    fun snapshot(): String {
        val now = System.currentTimeMillis()
        val downloads = transfers.values.map { t ->
            val done = t.downloaded()
            val total = t.parts.sumOf { it.end - it.start }.takeIf { t.parts.all { it.end > 0 } } ?: 0L
            val running = t.item.status == "Downloading"
            val seconds = (now - t.runStartedAt) / 1000.0
            val speed = if (running && seconds > 0) ((done - t.bytesAtRunStart) / seconds).toLong() else 0L
            val active = t.parts.count { it.active }
            t.item.copy(
                downloadedBytes = done,
                totalBytes = if (t.item.status == "Completed") done else total,
                speedBps = speed,
                etaSeconds = if (speed > 0 && total > 0) (total - done) / speed else null,
                activeConnections = active,
                resumable = t.ranged,
                segments = t.parts.map { p ->
                    SegmentUi(p.index, p.start, p.pos, p.end, p.active, if (p.active) speed / active.coerceAtLeast(1) else 0L)
                },
            )
        }
        val state = MdmUiState(
            totalDownSpeedBps = downloads.sumOf { it.speedBps },
            activeThreadsTotal = downloads.sumOf { it.activeConnections },
            wakeLockActive = downloads.any { it.status == "Downloading" },
            freeDiskBytes = downloadsDir.usableSpace,
            downloads = downloads,
            torrents = torrents.toList(),
            queues = queues.values.map { q -> q.copy(downloadIds = downloads.filter { it.queue == q.name }.map { it.id }) },
            settings = json.decodeFromJsonElement(SettingsUi.serializer(), settings),
            isDownloading = downloads.any { it.status == "Downloading" },
        )
        return json.encodeToString(MdmUiState.serializer(), state)
    }

    fun locales(): String = """[
        {"code":"en","native_name":"English","english_name":"English","flag":"🇬🇧"},
        {"code":"de","native_name":"Deutsch","english_name":"German","flag":"🇩🇪"},
        {"code":"fr","native_name":"Français","english_name":"French","flag":"🇫🇷"},
        {"code":"ar","native_name":"العربية","english_name":"Arabic","flag":"🇸🇦","rtl":true}
    ]"""

    private fun ok(vararg fields: Pair<String, JsonPrimitive>) =
        JsonObject(mapOf("ok" to JsonPrimitive(true)) + fields).toString()

    private fun error(message: String) =
        JsonObject(mapOf("ok" to JsonPrimitive(false), "error" to JsonPrimitive(message))).toString()

    private fun open(url: String, range: String? = null): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            range?.let { setRequestProperty("Range", "bytes=$it") }
            if (responseCode >= 400) throw IllegalStateException("HTTP $responseCode")
        }

    /** Starts (or goes on with) a transfer in a new run; a run whose generation is stale stops. */
    private fun start(t: Transfer) {
        val generation = ++t.generation
        t.item = t.item.copy(status = "Downloading", errorMessage = null)
        t.runStartedAt = System.currentTimeMillis()
        t.bytesAtRunStart = t.downloaded()
        thread(name = "standin-download-${t.item.id}") {
            try {
                t.file.parentFile?.mkdirs()
                if (t.parts.isEmpty() || !t.ranged) plan(t)
                val failures = java.util.concurrent.ConcurrentLinkedQueue<String>()
                val workers = t.parts.filter { it.end <= 0 || it.pos < it.end }.map { part ->
                    thread {
                        try {
                            fetchPart(t, part, generation)
                        } catch (e: Exception) {
                            failures += e.message ?: e.toString()
                        }
                    }
                }
                workers.forEach { it.join() }
                finish(t, generation, failures.firstOrNull())
            } catch (e: Exception) {
                finish(t, generation, e.message ?: e.toString())
            }
        }
    }

    /** Splits the file into ranged parts when the server tells its length and accepts ranges. */
    private fun plan(t: Transfer) {
        val probe = open(t.item.url, "0-0")
        val total = probe.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull()
        val length = probe.contentLengthLong
        probe.disconnect()
        t.ranged = probe.responseCode == 206 && total != null && total > 0
        if (!t.ranged) {
            t.parts = listOf(Part(0, 0, 0, length.coerceAtLeast(0)))
            return
        }
        val count = t.item.maxConnections.coerceIn(1, MAX_PARTS).toLong().coerceAtMost(total!!)
        val size = total / count
        RandomAccessFile(t.partFile, "rw").use { it.setLength(total) }
        t.parts = (0 until count).map { i ->
            val start = i * size
            Part(i.toInt(), start, start, if (i == count - 1) total else start + size)
        }
    }

    private fun fetchPart(t: Transfer, part: Part, generation: Int) {
        val connection = open(t.item.url, if (t.ranged) "${part.pos}-${part.end - 1}" else null)
        part.active = true
        try {
            RandomAccessFile(t.partFile, "rw").use { out ->
                if (!t.ranged) out.setLength(0)
                out.seek(part.pos)
                connection.inputStream.use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (t.generation == generation) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        part.pos += read
                    }
                }
            }
            if (!t.ranged && t.generation == generation) part.end = part.pos
        } finally {
            part.active = false
            connection.disconnect()
        }
    }

    @Synchronized
    private fun finish(t: Transfer, generation: Int, failure: String?) {
        if (t.generation != generation) return
        t.parts.forEach { it.active = false }
        t.item = if (failure != null) {
            t.item.copy(status = "Failed", errorMessage = failure)
        } else {
            t.partFile.renameTo(t.file)
            t.item.copy(status = "Completed")
        }
    }

    private fun probe(url: String): ProbeResultUi = try {
        val connection = open(url)
        val type = connection.contentType?.substringBefore(';')?.trim() ?: "application/octet-stream"
        val size = connection.contentLengthLong
        connection.disconnect()
        val fileName = url.substringBefore('?').substringAfterLast('/').ifBlank { connection.url.host }
        val ext = fileName.substringAfterLast('.', type.substringAfter('/'))
        val kind = type.substringBefore('/')
        val category = when (kind) {
            "video" -> "Video"
            "audio" -> "Music"
            else -> "General"
        }
        ProbeResultUi(
            ok = true, platform = "Direct", title = fileName, author = connection.url.host, watermarkFree = true,
            extractorVersion = EXTRACTOR_VERSION,
            streams = listOf(
                ProbedStreamUi(
                    label = "Original ($type)", formatKind = kind, ext = ext, category = category, fileName = fileName,
                    sizeBytes = size.coerceAtLeast(0), url = url,
                )
            ),
        )
    } catch (e: Exception) {
        ProbeResultUi(ok = false, error = e.message ?: e.toString())
    }
}
