/*
 * Hosts an Android WebView inside Compose and watches what the page loads. Each resource request
 * and each download the page starts is checked with LinkParser.isLikelyDirectDownload, and a match
 * is written into the remembered mediaUrl state. That write recomposes the box, which then shows
 * the floating button, and pressing it passes the latest match to onExtractLink.
 */
package com.talsatia.downloadmanager.browser

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Built-in browser of the sniffer: loads initialUrl and watches every request and download the
 * page makes. Once a media link is seen, a "Download Video" button floats over the page and hands
 * that link to onExtractLink.
 */
@Composable
fun VideoGrabberWebView(
    initialUrl: String,
    onExtractLink: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds only the most recent matching URL. Each later match overwrites it, and it stays null
    // until the first one.
    var mediaUrl by remember { mutableStateOf<String?>(null) }
    Box(modifier = modifier) {
        // The factory runs when the view is created, so initialUrl is loaded once; with no update
        // block, a new initialUrl does not reach the existing WebView.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                            val url = request.url.toString()
                            if (LinkParser.isLikelyDirectDownload(url)) mediaUrl = url
                            // Returning null lets the WebView fetch the resource itself, so the
                            // request is only observed.
                            return null
                        }
                    }
                    // The listener only records the URL, checked together with its MIME type; it
                    // does not start a download.
                    setDownloadListener { url, _, _, mimeType, _ ->
                        if (LinkParser.isLikelyDirectDownload(url, mimeType)) mediaUrl = url
                    }
                    loadUrl(initialUrl)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        mediaUrl?.let { url ->
            ExtendedFloatingActionButton(
                onClick = { onExtractLink(url) },
                icon = { DownloadVideoIcon() },
                text = { Text("Download Video") },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp)
            )
        }
    }
}
