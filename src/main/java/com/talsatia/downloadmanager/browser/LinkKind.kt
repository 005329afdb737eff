package com.talsatia.downloadmanager.browser

/** What KIND of downloadable thing a recognized link or share payload is. */
enum class LinkKind {
    DIRECT_FILE,        // URL with a known file extension or on a known file host
    MAGNET,             // magnet URI
    TORRENT_FILE,       // .torrent URL
    VIDEO_STREAM_PAGE,  // page on a known video host
    GENERIC_URL,        // any other URL
}
