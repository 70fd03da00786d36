package io.caltanix.intellij.ui.components

/** A labelled action on a table row. */
data class RowAction<T>(
    /** Text shown for this action. */
    val label: String,
    /** Invoked with the row the action applies to. */
    val perform: (row: T) -> Unit,
)
