package io.caltanix.intellij.ui.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.ComboboxSpeedSearch
import com.intellij.ui.SpeedSearchComparator

import io.caltanix.intellij.ui.model.OrgAlias

import javax.swing.JComboBox

/**
 * Thin IntelliJ wrapper that wires [ComboboxSpeedSearch] to a case-sensitive comparator
 * matching on the alias name.
 */
object AliasComboSpeedSearch {
    fun prefixComparator(): SpeedSearchComparator =
        SpeedSearchComparator(/* respectCase = */ true, /* showEligibleFirst = */ false)

    /**
     * Installs alias-aware keyboard type-to-filter on [combo]. Does nothing when
     * `ApplicationManager.getApplication()` is null.
     */
    fun install(combo: JComboBox<OrgAlias>) {
        if (ApplicationManager.getApplication() == null) return
        object : ComboboxSpeedSearch(combo, null) {
            init {
                setComparator(prefixComparator())
                setupListeners()
            }

            override fun getElementText(element: Any?): String? = (element as? OrgAlias)?.alias
        }
    }
}
