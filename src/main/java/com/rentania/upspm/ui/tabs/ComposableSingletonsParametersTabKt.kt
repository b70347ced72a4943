package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rentania.upspm.ui.SectionTitle

/**
 * Labels for the parameters tab, each built once and shared by every caller.
 */
internal object ComposableSingletonsParametersTabKt {
  val acceptAllText: @Composable RowScope.() -> Unit = {
    Text("Accept all")
  }
  val dismissText: @Composable RowScope.() -> Unit = {
    Text("Dismiss")
  }
  val confirmRestUnchangedText: @Composable RowScope.() -> Unit = {
    Text("Confirm the rest unchanged")
  }
  /**
   * SectionTitle runs inside a lazy list item here, not inside a row.
   */
  val otherDisplayItemsTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Other display items")
  }
}
