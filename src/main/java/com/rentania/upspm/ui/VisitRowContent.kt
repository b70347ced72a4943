package com.rentania.upspm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.visit.Visit

/**
 * Row content as a composable lambda; builds one card per visit.
 */
internal class VisitRowContent(
    private val visit: Visit,
    private val model: AppViewModel,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        val green = TcColors.Green
        // Card accent: none for "imp-" ids, green when completed, blue when finished,
        // amber when string tests exist and the visit was not carried over.
        val accent: Color? = when {
            // Order matters: an "imp-" id gets no accent even when completed or finished.
            visit.id.startsWith("imp-") -> null
            visit.completed -> green
            visit.finishedAt.isNotBlank() -> TcColors.Blue
            visit.stringTests.isNotEmpty() && visit.carriedOverFromVisitId.isBlank() -> TcColors.Amber
            else -> null
        }
        // Keyed on model and visit, so the click handler is rebuilt only when either changes.
        val onClick = remember(model, visit) { VisitRowClick(model, visit) }
        TcCard(
            Modifier.fillMaxWidth(),
            accent,
            onClick,
            VisitCardContent(visit, green),
        )
    }
}
