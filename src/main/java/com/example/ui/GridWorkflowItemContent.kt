package com.example.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.data.Workflow

// Grid cell content: shows the workflow at the given index and opens it on click.
internal class GridWorkflowItemContent(
    private val items: List<Workflow>,
    private val onOpenWorkflow: (Workflow) -> Unit
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val workflow = items[index]
        // The click lambda captures this cell's workflow.
        WorkflowGridItem(
            workflow,
            { onOpenWorkflow(workflow) }
        )
    }
}
