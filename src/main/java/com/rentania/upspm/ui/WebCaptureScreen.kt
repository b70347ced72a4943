/*
 * Shows a web page in an embedded WebView, under a top bar with the address and a close button,
 * with a button above it that renders the page into a bitmap. The AndroidView factory builds the
 * WebView and stores it in remembered state, which the button reads. Until the factory has run,
 * that state is null and a click does nothing. The finished bitmap goes to onCapture, which
 * decides what happens to it.
 */
package com.rentania.upspm.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebCaptureScreen(url: String, caption: String, onCapture: (Bitmap) -> Unit, onClose: () -> Unit) {
    // Remembered so the same WebView reference survives recomposition; the factory below fills it.
    val webView = remember { mutableStateOf<WebView?>(null) }
    Scaffold(topBar = {
        TopAppBar(title = { Text(url, maxLines = 1, style = MaterialTheme.typography.titleSmall) },
            navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null) } })
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            GlowButton(onClick = {
                webView.value?.let { wv ->
                    // Capture the full page height, clamped between the visible height and 6000 px
                    val w = wv.width.coerceAtLeast(1)
                    // contentHeight is in CSS pixels, so it is multiplied by scale: 3000 at scale
                    // 2.5 gives 7500, clamped to 6000, while a 400-tall page in an 1800-tall view
                    // gives 1800.
                    val h = (wv.contentHeight * wv.scale).toInt().coerceIn(wv.height.coerceAtLeast(1), 6000)
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    wv.draw(Canvas(bmp))
                    onCapture(bmp)
                }
            }, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                Icon(Icons.Filled.CameraAlt, null); Spacer(Modifier.width(6.dp)); Text("Save to Photos")
            }
            AndroidView(factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    // A plain WebViewClient keeps followed links loading inside this WebView.
                    webViewClient = WebViewClient()
                    loadUrl(url)
                    // Hands the view to the capture button.
                    webView.value = this
                }
            }, modifier = Modifier.fillMaxSize())
        }
    }
}
