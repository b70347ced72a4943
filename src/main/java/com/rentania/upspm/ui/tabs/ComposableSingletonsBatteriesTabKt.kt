package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is built once when this object is first used, so every caller shares one instance.
 * RowScope receivers fit Button content slots, and LazyItemScope fits lazy list items.
 */
internal object ComposableSingletonsBatteriesTabKt {
  /**
   * The Text beside the icon already labels the button, so contentDescription is null to avoid
   * announcing it twice. The Spacer keeps an 8dp gap between them.
   */
  val importIbexFileButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FileOpen, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Import a saved IBEX file instead")
  }
  val bacsPageText: @Composable RowScope.() -> Unit = {
    Text("BACS page")
  }
  val upsPageText: @Composable RowScope.() -> Unit = {
    Text("UPS page")
  }
  val saveText: @Composable RowScope.() -> Unit = {
    Text("Save")
  }
  val cancelTextButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
  val saveSheetText: @Composable RowScope.() -> Unit = {
    Text("Save")
  }
  val cancelSheetText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
  val referenceText: @Composable RowScope.() -> Unit = {
    Text("Reference")
  }
  val removeText: @Composable RowScope.() -> Unit = {
    Text("Remove")
  }
  val readFromTesterText: @Composable RowScope.() -> Unit = {
    Text("Read from tester")
  }
  val cancelOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
  val tryAgainText: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }
  val noStringsAttachedText: @Composable LazyItemScope.() -> Unit = {
    Text("No strings attached yet.", style = MaterialTheme.typography.bodySmall)
  }
  val pullFromGenerexText: @Composable RowScope.() -> Unit = {
    Text("Pull from Generex")
  }
}
