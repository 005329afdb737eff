/*
 * Models the possible states of an update check as a closed set, so an exhaustive when must handle
 * all five cases.
 */
package com.talsatia.downloadmanager.updater

sealed class UpdateCheckResult {
    /**
     * Idle and Checking are singleton objects carrying no data.
     */
    object Idle : UpdateCheckResult()

    object Checking : UpdateCheckResult()

    data class UpToDate(
        val currentVersion: String,
        val checkedAt: String,
    ) : UpdateCheckResult()

    data class UpdateAvailable(
        val version: String,
        val tagName: String,
        val releaseName: String,
        val apkUrl: String,
        val releaseNotes: String,
        val sizeBytes: Long,
        val isPrerelease: Boolean,
    ) : UpdateCheckResult()

    data class Error(
        val message: String,
    ) : UpdateCheckResult()
}
