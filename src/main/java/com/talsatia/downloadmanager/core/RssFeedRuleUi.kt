package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * UI DTO for an RSS feed rule.
 *
 * Multi-word fields are serialized under explicit snake_case names.
 */
@Serializable
data class RssFeedRuleUi(
    val id: Long = 0L,
    val title: String = "",
    @SerialName("feed_url") val feedUrl: String = "",
    @SerialName("include_regex") val includeRegex: String = "",
    @SerialName("exclude_regex") val excludeRegex: String = "",
    val category: String = "General",
    val enabled: Boolean = true,
    @SerialName("last_checked") val lastChecked: String? = null,
)
