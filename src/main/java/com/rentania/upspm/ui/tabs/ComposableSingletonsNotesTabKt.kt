package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels for the notes tab. Each one is built once on first access and then reused.
 */
internal object ComposableSingletonsNotesTabKt {
  val rewriteWithAiText: @Composable RowScope.() -> Unit = {
    Text("Rewrite with AI")
  }
  val useTheseText: @Composable RowScope.() -> Unit = {
    Text("Use these")
  }
  val dismissText: @Composable RowScope.() -> Unit = {
    Text("Dismiss")
  }
  val removeText: @Composable RowScope.() -> Unit = {
    Text("Remove")
  }
  val addFindingText: @Composable RowScope.() -> Unit = {
    Text("Add finding")
  }
}
