/*
 * Shows the visit's checklist as a scrolling list with one row per item in Checklist.items, each
 * row holding a flag checkbox and a comment field. Rows read their entry by item id from the visit
 * passed in. Every edit goes through vm.update, which rebuilds the whole checklist in
 * Checklist.items order, giving items with no saved entry a default ChecklistEntry.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel

@Composable
fun ChecklistTab(vm: AppViewModel, v: Visit) {
    // If two entries share an itemId, associateBy keeps the last one.
    val entries = v.checklist.associateBy { it.itemId }
    fun set(id: String, f: (ChecklistEntry) -> ChecklistEntry) {
        // The change is applied to the visit held by vm.update, not to the entries read for this
        // render.
        vm.update { visit ->
            val map = visit.checklist.associateBy { it.itemId }.toMutableMap()
            val current = map[id] ?: ChecklistEntry(id)
            // The rebuild below maps only Checklist.items, so saved entries whose id is not a
            // current item are dropped.
            map[id] = f(current)
            // keep canonical ordering
            visit.copy(checklist = Checklist.items.map { map[it.id] ?: ChecklistEntry(it.id) })
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // Missing or whitespace-only comments don't count: with 3 of 10 items commented, this
            // shows "3 of 10".
            val done = Checklist.items.count { !entries[it.id]?.comment.isNullOrBlank() }
            Text("$done of ${Checklist.items.size} items have a comment. Tick the box on anything that needs attention; it is listed in the report's checklist note.", style = MaterialTheme.typography.bodySmall)
        }
        items(Checklist.items, key = { it.id }) { item ->
            val e = entries[item.id] ?: ChecklistEntry(item.id)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Here `it` is the new checked state passed by onCheckedChange.
                Checkbox(e.flagged, { set(item.id) { c -> c.copy(flagged = it) } })
                Column(Modifier.weight(1f)) {
                    Text(item.text, style = MaterialTheme.typography.titleSmall)
                    // Each keystroke writes the full field text back through set.
                    OutlinedTextField(e.comment, { s -> set(item.id) { c -> c.copy(comment = s) } },
                        label = { Text("Comment / notes") }, modifier = Modifier.fillMaxWidth(), minLines = 1)
                }
            }
        }
    }
}
