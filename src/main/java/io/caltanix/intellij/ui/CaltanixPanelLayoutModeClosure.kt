/*
 * Reads the layout mode through layoutModeOrDefault on each call, so callers get a non-null value
 * without their own fallback.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.settings.LayoutMode
import io.caltanix.intellij.settings.CaltanixSettings

internal object CaltanixPanelLayoutModeClosure : () -> LayoutMode {
    override fun invoke(): LayoutMode = CaltanixSettings.getInstance().layoutModeOrDefault()
}
