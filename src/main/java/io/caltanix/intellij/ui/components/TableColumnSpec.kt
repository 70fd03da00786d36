package io.caltanix.intellij.ui.components

/**
 * Column descriptors for a data table.
 */
sealed class TableColumnSpec<T> {
    abstract val key: String
    abstract val title: String
    abstract val defaultWidth: Int
    abstract val minimumWidth: Int
}
