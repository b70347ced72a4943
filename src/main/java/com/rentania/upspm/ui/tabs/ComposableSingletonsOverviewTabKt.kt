package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds one label, built once and reused on every composition.
 */
internal object ComposableSingletonsOverviewTabKt {
  val fillRuntimeText: @Composable RowScope.() -> Unit = {
    Text("Fill runtime from display or estimate")
  }
}
