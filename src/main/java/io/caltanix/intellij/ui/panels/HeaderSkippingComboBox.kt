/*
 * Lets Header entries show in the list while keeping them from ever becoming the selected value.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.ui.CollectionComboBoxModel

import io.caltanix.intellij.ui.model.TypeComboItem

import javax.swing.JComboBox

// Combo box that ignores attempts to select Header items.
class HeaderSkippingComboBox(model: CollectionComboBoxModel<TypeComboItem>) :
        JComboBox<TypeComboItem>(model) {
        override fun setSelectedItem(anObject: Any?) {
            // Returning early keeps the prior selection and fires no selection event.
            if (anObject is TypeComboItem.Header) return
            super.setSelectedItem(anObject)
        }
    }
