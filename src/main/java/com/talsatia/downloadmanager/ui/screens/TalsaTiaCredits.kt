package com.talsatia.downloadmanager.ui.screens

object TalsaTiaCredits {
    const val CREATOR_NAME = "Alex Rowan"
    const val CREATOR_EMAIL = "alex.rowan@mail.example"
    const val HEADLINE = "Created by Alex Rowan with Antigravity"

    /** TalsaTia Android public repository. */
    const val GITHUB_URL = "https://code.example/arowan/talsatia-android"

    /** Upstream project this fork is derived from. */
    const val UPSTREAM_URL = "https://code.example/upstream-dev/misterdownloadmanager"

    const val BUILT_WITH = "Antigravity"

    /**
     * Standard mailto form of CREATOR_EMAIL, so a URI handler can open a message addressed to it.
     */
    fun mailtoUri(): String = "mailto:$CREATOR_EMAIL"
}
