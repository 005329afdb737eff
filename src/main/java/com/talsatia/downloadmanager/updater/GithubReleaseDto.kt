package com.talsatia.downloadmanager.updater

/**
 * Release metadata used by the updater.
 */
data class GithubReleaseDto(
    val tagName: String,
    val name: String = "",
    val prerelease: Boolean,
    val upstreamCommit: String = "",
    val apkDownloadUrl: String,
    val releaseNotes: String = "",
    val sizeBytes: Long = 0L,
    val publishedAt: String = "",
)
