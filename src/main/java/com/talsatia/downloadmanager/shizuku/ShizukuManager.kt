/*
 * Runs privileged shell commands through a pluggable runner, which defaults to rish, to check
 * shell access, whitelist the app from Doze, install APKs, copy files and launch helper binaries.
 * When disabled, each operation returns Unavailable without running anything. Otherwise it maps
 * the runner's exit code to a ShizukuResult: zero succeeds, negative is Unavailable and positive
 * is Failure.
 */
package com.talsatia.downloadmanager.shizuku

import java.io.File

class ShizukuManager(
    val enabled: Boolean = true,
    private val packageName: String = "com.talsatia.downloadmanager",
    private val commandRunner: (String) -> Pair<Int, String> = ::defaultRishRunner,
) {
    fun isReady(): Boolean {
        if (!enabled) return false
        val (code, out) = commandRunner("id")
        // Ready only if `id` exits with 0 and its output contains uid=2000 or uid=0.
        return code == 0 && (out.contains("uid=2000") || out.contains("uid=0"))
    }

    fun whitelistFromDoze(): ShizukuResult {
        if (!enabled) return ShizukuResult.Unavailable("Shizuku mode is disabled in TalsaTia settings")
        val cmd = "dumpsys deviceidle whitelist +$packageName"
        val (code, out) = commandRunner(cmd)
        // The default runner returns -1 when the process cannot start, and that maps to
        // Unavailable rather than Failure.
        return if (code == 0) ShizukuResult.Success(out.trim())
        else if (code < 0) ShizukuResult.Unavailable(out)
        else ShizukuResult.Failure(code, out)
    }

    // Escape a string to be used as a single shell argument safely.
    private fun escapeShellArg(arg: String): String {
        // Replace single quotes with '\'' so they can be safely included within single quotes
        return "'" + arg.replace("'", "'\\''") + "'"
    }

    fun silentInstallApk(apkPath: String): ShizukuResult {
        if (!enabled) return ShizukuResult.Unavailable("Shizuku mode is disabled in TalsaTia settings")
        // For example, a'b becomes 'a'\''b', so the path stays a single argument.
        val quotedPath = escapeShellArg(apkPath)
        val cmd = "pm install -r $quotedPath"
        val (code, out) = commandRunner(cmd)
        // pm install can exit with 0 without printing Success, so the output is checked too; that
        // case becomes Failure with code 0.
        return if (code == 0 && out.contains("Success", ignoreCase = true)) ShizukuResult.Success(out.trim())
        else if (code < 0) ShizukuResult.Unavailable(out)
        else ShizukuResult.Failure(code, out)
    }

    fun moveToRestrictedDir(src: String, dest: String): ShizukuResult {
        if (!enabled) return ShizukuResult.Unavailable("Shizuku mode is disabled in TalsaTia settings")
        val quotedSrc = escapeShellArg(src)
        val quotedDest = escapeShellArg(dest)
        val cmd = "cp -f $quotedSrc $quotedDest"
        val (code, out) = commandRunner(cmd)
        return if (code == 0) ShizukuResult.Success(out.trim())
        else if (code < 0) ShizukuResult.Unavailable(out)
        else ShizukuResult.Failure(code, out)
    }

    fun runHelperBinary(bin: String, args: List<String>): ShizukuResult {
        if (!enabled) return ShizukuResult.Unavailable("Shizuku mode is disabled in TalsaTia settings")
        val cmd = buildString {
            append(bin)
            for (arg in args) {
                append(" ")
                append(escapeShellArg(arg))
            }
        }
        val (code, out) = commandRunner(cmd)
        return if (code == 0) ShizukuResult.Success(out.trim())
        else if (code < 0) ShizukuResult.Unavailable(out)
        else ShizukuResult.Failure(code, out)
    }

    companion object {
        fun candidateRishPaths(): List<String> = listOf(
            "/data/user/0/com.agy/files/usr/bin/rish",
            "/data/data/com.termux/files/usr/bin/rish",
            "rish",
        )

        fun defaultRishRunner(command: String): Pair<Int, String> {
            // Takes the first candidate that is executable and falls back to rish on the PATH; the
            // bare name always matches.
            val rishPath = candidateRishPaths().firstOrNull { path ->
                path == "rish" || File(path).canExecute()
            } ?: "rish"
            return runCatching {
                val process = ProcessBuilder(rishPath, "-c", command)
                    .redirectErrorStream(true)
                    .start()
                // The output is read to the end before waitFor, so the exit code is collected only
                // after the process closes its stream.
                val output = process.inputStream.bufferedReader().readText()
                process.waitFor() to output
            }.getOrElse { error ->
                -1 to (error.message ?: "Shizuku rish unavailable")
            }
        }
    }
}
