/*
 * Clears the model's active workflow by selecting null instead of a workflow.
 */
package com.example.ui

fun clearActiveWorkflow(model: WorkflowViewModel) {
    model.selectWorkflow(null)
}
