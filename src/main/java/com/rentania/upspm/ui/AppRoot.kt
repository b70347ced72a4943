/*
 * Shows the screen that the view model's screen flow names, passing the snackbar host to the
 * screens that take it. The USB device list is refreshed on first composition, on each resume and
 * on USB attach or detach broadcasts, and both listeners are removed when the effect leaves
 * composition. Each pending message is shown once as a snackbar and then cleared.
 */
package com.rentania.upspm.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel

/** Routes between screens based on [AppViewModel.screen]. */
@Composable
fun AppRoot(vm: AppViewModel = viewModel()) {
    val screen by vm.screen.collectAsState()
    val message by vm.message.collectAsState()
    // Remembered so that the same host, and any snackbar it is showing, survives recomposition.
    val snackbar = remember { SnackbarHostState() }
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current

    // Re-scan USB whenever the app comes to the foreground and on attach/detach.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) vm.refreshUsb()
        }
        lifecycle.lifecycle.addObserver(obs)
        val usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = vm.refreshUsb()
        }
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Exported so that the system's USB attach and detach broadcasts reach this receiver,
        // which is registered at runtime.
        ContextCompat.registerReceiver(ctx, usbReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        onDispose {
            lifecycle.lifecycle.removeObserver(obs)
            // runCatching absorbs the IllegalArgumentException that is thrown if the receiver is
            // already unregistered.
            runCatching { ctx.unregisterReceiver(usbReceiver) }
        }
    }
    LaunchedEffect(Unit) { vm.refreshUsb() }

    // One-shot messages.
    LaunchedEffect(message) {
        val msg = message
        if (msg != null) {
            snackbar.showSnackbar(msg)
            vm.clearMessage()
        }
    }

    // s is bound here so that the EditUnit branch can pass its record.
    when (val s = screen) {
        Screen.Home -> HomeScreen(vm, snackbar)
        Screen.Settings -> SettingsScreen(vm)
        Screen.PickUnit -> PickUnitScreen(vm, snackbar)
        is Screen.VisitEditor -> VisitEditorScreen(vm, snackbar)
        is Screen.EditUnit -> EditUnitScreen(vm, s.record)
    }
}

/** Shows the snackbars posted to [host]. */
@Composable
fun AppSnackbar(host: SnackbarHostState) = SnackbarHost(host)
