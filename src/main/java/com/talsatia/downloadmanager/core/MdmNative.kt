/*
 * Loads a native library once, when the object is first accessed, and exposes safe* wrappers that
 * catch any Throwable and return fallback values instead of failing.
 */
package com.talsatia.downloadmanager.core

object MdmNative {
    private val isNativeLoaded: Boolean

    init {
        // Any failure to load the library leaves the safe* wrappers on their fallback results.
        isNativeLoaded = try {
            System.loadLibrary("mdm_android")
            true
        } catch (t: Throwable) {
            false
        }
    }

    fun isNativeLoaded(): Boolean = isNativeLoaded

    fun safeInit(dataDir: String, downloadsDir: String): Boolean {
        return if (isNativeLoaded) {
            try { init(dataDir, downloadsDir) } catch (t: Throwable) { false }
        } else false
    }

    /**
     * Always returns JSON: an exception thrown by the native call yields ok false, while a library
     * that never loaded reports ok true with a fallback flag.
     */
    fun safeExecuteCommand(cmdJson: String): String {
        return if (isNativeLoaded) {
            try { executeCommand(cmdJson) } catch (t: Throwable) { """{"ok":false}""" }
        } else """{"ok":true,"fallback":true}"""
    }

    /**
     * Null means either the library is absent or the native call threw, and callers cannot tell
     * these apart.
     */
    fun safeGetSnapshotJson(): String? {
        return if (isNativeLoaded) {
            try { getSnapshotJson() } catch (t: Throwable) { null }
        } else null
    }

    fun safeGetLocalesJson(): String? {
        return if (isNativeLoaded) {
            try { getLocalesJson() } catch (t: Throwable) { null }
        } else null
    }

    @JvmStatic
    external fun init(dataDir: String, downloadsDir: String): Boolean

    @JvmStatic
    external fun executeCommand(cmdJson: String): String

    @JvmStatic
    external fun getSnapshotJson(): String

    @JvmStatic
    external fun getLocalesJson(): String
}
