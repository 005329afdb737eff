/*
 * Lists the update channels, each pairing a stored id with a display name.
 */
package com.talsatia.downloadmanager.updater

/** Available update channels. */
enum class UpdateChannel(val id: String, val displayName: String) {
    STABLE("stable", "Stable Release"),
    NIGHTLY_BUGFIX("nightly", "Bug-Fix / Nightly Channel"),
}
