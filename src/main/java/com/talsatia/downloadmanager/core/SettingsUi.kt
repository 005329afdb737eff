/*
 * Holds the app's settings as an immutable data class that kotlinx.serialization can encode and
 * decode, with each property stored under the snake_case key given by its @SerialName rather than
 * its Kotlin name.
 */
package com.talsatia.downloadmanager.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SettingsUi(
    @SerialName("max_connections") val maxConnections: Int = 32,
    @SerialName("min_split_kb") val minSplitKb: Int = 64,
    @SerialName("speed_limit_kbps") val speedLimitKbps: Long = 0,
    @SerialName("dns_mode") val dnsMode: String = "system",
    @SerialName("custom_dns_server") val customDnsServer: String = "https://cloudflare-dns.com/dns-query",
    @SerialName("proxy_url") val proxyUrl: String = "",
    @SerialName("proxy_pac_url") val proxyPacUrl: String = "",
    @SerialName("vpn_interface_lock") val vpnInterfaceLock: String = "",
    @SerialName("vpn_kill_switch") val vpnKillSwitch: Boolean = false,
    @SerialName("shizuku_enabled") val shizukuEnabled: Boolean = false,
    @SerialName("shizuku_auto_install_apk") val shizukuAutoInstallApk: Boolean = false,
    @SerialName("shizuku_doze_whitelist") val shizukuDozeWhitelist: Boolean = true,
    @SerialName("clipboard_monitor") val clipboardMonitor: Boolean = true,
    @SerialName("browser_catch_enabled") val browserCatchEnabled: Boolean = true,
    @SerialName("cnl2_enabled") val cnl2Enabled: Boolean = true,
    @SerialName("remote_control_enabled") val remoteControlEnabled: Boolean = false,
    @SerialName("remote_control_port") val remoteControlPort: Int = 8463,
    @SerialName("theme_id") val themeId: String = "obsidian",
    @SerialName("dark_mode") val darkMode: String = "dark",
    @SerialName("locale_code") val localeCode: String = "en",
    @SerialName("update_channel") val updateChannel: String = "stable",
    @SerialName("upstream_version") val upstreamVersion: String = "0.5.2",
    @SerialName("upstream_commit") val upstreamCommit: String = "5032e73a68ba5ca05a8d1611aee2678a1423b24f",
    @SerialName("debrid_accounts") val debridAccounts: List<DebridAccountUi> = emptyList(),
)
