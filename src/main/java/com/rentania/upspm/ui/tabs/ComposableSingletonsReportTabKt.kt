package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels for the report tab. Each lambda is built once when the object is first used, and
 * every caller shares that instance, so composition reuses the same lambda.
 */
internal object ComposableSingletonsReportTabKt {
  val generateWordReportText: @Composable RowScope.() -> Unit = {
    Text("Generate Word report")
  }
  val generateAgainText: @Composable RowScope.() -> Unit = {
    Text("Generate again")
  }
  val generateAnywayText: @Composable RowScope.() -> Unit = {
    Text("Generate anyway")
  }
  val tryAgainText: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }
  val shareSendText: @Composable RowScope.() -> Unit = {
    Text("Share / send")
  }
  val openText: @Composable RowScope.() -> Unit = {
    Text("Open")
  }
  val regenerateText: @Composable RowScope.() -> Unit = {
    Text("Regenerate")
  }
  val markNotFinishedText: @Composable RowScope.() -> Unit = {
    Text("Mark not finished")
  }
  val markVisitFinishedText: @Composable RowScope.() -> Unit = {
    Text("Mark visit finished")
  }
  val uploadVisitText: @Composable RowScope.() -> Unit = {
    Text("Upload this visit to the server")
  }
}
