/*
 * Carries a link found by LinkParser, with its kind and an optional suggested filename.
 */
package com.talsatia.downloadmanager.browser

data class ParsedLinkTarget(
    val uri: String,
    val kind: LinkKind,
    val suggestedName: String? = null,
)
