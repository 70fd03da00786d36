package io.caltanix.intellij.ui.components

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager

/**
 * IntelliJ-backed [ColumnLayoutStore]. Reads/writes column widths under
 * `io.caltanix.intellij.review.width.<columnKey>` via [PropertiesComponent].
 * When called outside an IntelliJ application context the methods
 * return null / no-op rather than throwing.
 */
object IntelliJColumnLayoutStore : ColumnLayoutStore {
    private const val PREFIX: String = "io.caltanix.intellij.review.width."

    override fun load(columnKey: String): Int? {
        if (ApplicationManager.getApplication() == null) return null
        val raw = PropertiesComponent.getInstance().getValue(PREFIX + columnKey) ?: return null
        return raw.toIntOrNull()
    }

    override fun save(widths: Map<String, Int>) {
        if (ApplicationManager.getApplication() == null) return
        val store = PropertiesComponent.getInstance()
        for ((key, width) in widths) {
            store.setValue(PREFIX + key, width.toString())
        }
    }
}
