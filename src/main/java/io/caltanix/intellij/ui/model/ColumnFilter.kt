/*
 * A sealed filter contract whose one shared member reports whether the filter is active.
 */
package io.caltanix.intellij.ui.model

sealed interface ColumnFilter {
    val isActive: Boolean
}
