/*
 * load gives a stored width per column key or null; save writes a batch.
 */
package io.caltanix.intellij.ui.components

interface ColumnLayoutStore {
    fun load(columnKey: String): Int?

    fun save(widths: Map<String, Int>)
}
