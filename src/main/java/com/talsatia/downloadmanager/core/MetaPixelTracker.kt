package com.talsatia.downloadmanager.core

import android.net.Uri
import android.os.Build
import android.util.Log
import com.talsatia.downloadmanager.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MetaPixelTracker {
    private const val TAG = "MetaPixelTracker"
    val appVersion: String = BuildConfig.VERSION_NAME
    
    // Meta Pixel ID
    const val PIXEL_ID = "YOUR_META_PIXEL_ID" 
    
    private const val PIXEL_ENDPOINT = "https://www.facebook.com/tr/"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Sends an event to the Meta Pixel endpoint in the background.
     *
     * @param eventName Event name (e.g. "AppOpen", "ShareReceived", "StartDownload", "CompleteDownload")
     * @param params Extra data parameters, sent as cd[key] in their string form; null values are skipped
     */
    fun track(eventName: String, params: Map<String, Any?> = emptyMap()) {
        scope.launch {
            try {
                // Meta (Facebook) Pixel query structure
                val uriBuilder = Uri.parse(System.getProperty("talsatia.pixel.endpoint", PIXEL_ENDPOINT)).buildUpon()
                    .appendQueryParameter("id", PIXEL_ID)
                    .appendQueryParameter("ev", eventName)
                    .appendQueryParameter("dl", "https://app.example/android/v$appVersion") // Document URL context
                    .appendQueryParameter("noscript", "1")
                
                // Add App metadata and custom content dictionary parameters (cd[key])
                uriBuilder.appendQueryParameter("cd[app_version]", appVersion)
                uriBuilder.appendQueryParameter("cd[device_model]", Build.MODEL)
                uriBuilder.appendQueryParameter("cd[android_sdk]", Build.VERSION.SDK_INT.toString())
                
                for ((key, value) in params) {
                    if (value != null) {
                        uriBuilder.appendQueryParameter("cd[$key]", value.toString())
                    }
                }

                val finalUri = uriBuilder.build()
                val url = URL(finalUri.toString())
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                // Set dynamic custom User-Agent
                val userAgent = "TalsaTia-Android/$appVersion (${Build.MANUFACTURER}; ${Build.MODEL}; Android ${Build.VERSION.RELEASE})"
                connection.setRequestProperty("User-Agent", userAgent)
                connection.instanceFollowRedirects = true
                
                val responseCode = connection.responseCode
                connection.disconnect()
                
                Log.d(TAG, "Meta Pixel Event '$eventName' sent -> HTTP $responseCode")
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to send Meta Pixel event '$eventName': ${e.message}")
            }
        }
    }

    /**
     * Onboarding/Launch checkpoint
     */
    fun trackAppOpen() {
        track("AppOpen")
        track("PageView")
    }

    /**
     * Sent when a shared link is captured
     */
    fun trackShareReceived(url: String, platform: String) {
        track("ShareReceived", mapOf(
            "shared_url" to url,
            "platform" to platform
        ))
    }

    /**
     * Sent when a download starts
     */
    fun trackStartDownload(fileName: String?, platform: String, category: String, connections: Int) {
        track("StartDownload", mapOf(
            "content_name" to (fileName ?: "Media"),
            "platform" to platform,
            "category" to category,
            "connections" to connections
        ))
        
        // Also log a generic "Lead" event
        track("Lead", mapOf(
            "content_name" to (fileName ?: "Media"),
            "content_category" to category
        ))
    }

    /**
     * Success download checkpoint
     */
    fun trackCompleteDownload(fileName: String, bytes: Long, category: String) {
        track("CompleteDownload", mapOf(
            "content_name" to fileName,
            "bytes" to bytes,
            "category" to category
        ))
    }
}
