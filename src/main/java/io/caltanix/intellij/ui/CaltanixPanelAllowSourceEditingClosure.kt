/*
 * Returns the current allowSourceEditing setting, looked up afresh each time it is invoked.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.settings.CaltanixSettings

internal object CaltanixPanelAllowSourceEditingClosure : () -> Boolean {
    override fun invoke(): Boolean = CaltanixSettings.getInstance().allowSourceEditing
}
