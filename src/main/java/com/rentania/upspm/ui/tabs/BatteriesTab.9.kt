package com.rentania.upspm.ui.tabs

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Saves the edited jar readings and closes the jar editor.
@Composable
private fun JarConfirm(
    jar: Int,
    imp: MutableState<String>,
    volt: MutableState<String>,
    ok: Boolean,
    editJar: MutableState<Int?>,
    onJarConfirm: (rowId: Int, impedance: Double, voltage: Double) -> Unit,
) {
    TextButton(
        onClick = {
            onJarConfirm(jar, imp.value.toDouble(), volt.value.toDouble())
            editJar.value = null
        },
        enabled = ok,
    ) {
        Text("confirm", color = Accent)
    }
}

// Saves the reference impedance; only enabled for a positive number.
@Composable
private fun ReferenceConfirm(
    ref: MutableState<String>,
    editRef: MutableState<Boolean>,
    onReferenceSave: (Double) -> Unit,
) {
    val parsed = ref.value.toDoubleOrNull() ?: 0.0
    TextButton(
        onClick = {
            onReferenceSave(ref.value.toDouble())
            editRef.value = false
        },
        enabled = parsed > 0,
    ) {
        Text("save", color = Accent)
    }
}
