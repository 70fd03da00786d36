package io.caltanix.intellij.ui.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.ComboboxSpeedSearch
import com.intellij.ui.SpeedSearchComparator

import io.caltanix.intellij.ui.model.TypeComboItem

import javax.swing.JComboBox

/**
 * Installs `ComboboxSpeedSearch` on a metadata-type editor combo so keystrokes jump to
 * matching entries. Substring matching is enabled — typing `page`
 * finds `ApexPage` even though the label doesn't start with the query.
 */
object MetadataTypeComboSpeedSearch {
    fun substringComparator(): SpeedSearchComparator =
        SpeedSearchComparator(false, false)

    fun install(combo: JComboBox<TypeComboItem>) {
        if (ApplicationManager.getApplication() == null) return
        object : ComboboxSpeedSearch(combo, null) {
            init {
                comparator = substringComparator()
                setupListeners()
            }

            override fun getElementText(element: Any?): String? =
                (element as? TypeComboItem.Option)?.option?.label
        }
    }
}
