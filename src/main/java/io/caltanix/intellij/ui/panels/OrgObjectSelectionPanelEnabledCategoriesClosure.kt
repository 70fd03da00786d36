/*
 * Returns the enabled metadata categories from the plugin settings. When no IntelliJ application
 * instance exists, settings cannot be looked up, so it falls back to just "Core".
 */
package io.caltanix.intellij.ui.panels

import com.intellij.openapi.application.ApplicationManager
import io.caltanix.intellij.settings.CaltanixSettings

internal object OrgObjectSelectionPanelEnabledCategoriesClosure : () -> Set<String> {

    override fun invoke() : Set<String> = if (ApplicationManager.getApplication() == null) setOf("Core") else CaltanixSettings.getInstance().enabledMetadataCategoriesOrDefault()

}
