package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPhotosTabKt {
  val removeText: @Composable RowScope.() -> Unit = {
    Text("Remove")
  }
  val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
  // Renders nothing
  val placeholderContent: @Composable () -> Unit = {
  }
  /**
   * This one has no receiver, unlike the row labels, so it can fill a slot that expects a plain
   * composable.
   */
  val addPhotosFromPhoneText: @Composable () -> Unit = {
    Text("Add photos from the phone")
  }
  val addPhotosFromPhoneDetailedText: @Composable RowScope.() -> Unit = {
    Text("Add photos from the phone (Gallery, Files, IR camera)")
  }
}
