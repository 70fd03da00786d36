package io.caltanix.intellij.ui

import io.caltanix.intellij.settings.CaltanixSettings

internal object CaltanixPanelClosure5 : () -> Boolean {
    override fun invoke(): Boolean = CaltanixSettings.getInstance().retryUnexpectedErrorsAlone
}
