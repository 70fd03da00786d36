/*
 * Holds the plugin settings in one SettingsState bean that the IntelliJ platform serializes to
 * caltanix.xml. getState hands the platform the live bean, and loadState swaps in the one it read
 * back from storage. Each property reads or writes that current bean, so a value set here is what
 * the platform saves next. The ...OrDefault methods turn the stored strings and list into the
 * values callers use, falling back to a fixed default when nothing usable is stored.
 */
package io.caltanix.intellij.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import io.caltanix.intellij.ui.model.FlsMode
import io.caltanix.intellij.ui.model.MetadataTypeGrouping

/** The persisted Caltanix settings, shared by every project. Enum settings are kept by name. */
@State(name = "CaltanixSettings", storages = [Storage("caltanix.xml")])
class CaltanixSettings : PersistentStateComponent<CaltanixSettings.SettingsState> {
    class SettingsState {
        var allowSourceEditing: Boolean = false
        var allowBestEffortOnProduction: Boolean = false
        var retryUnexpectedErrorsAlone: Boolean = false
        var flsMode: String? = null
        var layoutMode: String? = null
        var logLevel: String? = null
        var enabledMetadataCategories: MutableList<String> = mutableListOf()
    }

    private var settings = SettingsState()

    /**
     * Returns the live bean rather than a copy, so every setter below changes what the platform
     * will write out.
     */
    override fun getState(): SettingsState = settings

    /**
     * Replaces the whole bean; setters called before this act on the bean it replaces.
     */
    override fun loadState(state: SettingsState) {
        settings = state
    }

    var allowSourceEditing: Boolean
        get() = settings.allowSourceEditing
        set(value) { settings.allowSourceEditing = value }

    var allowBestEffortOnProduction: Boolean
        get() = settings.allowBestEffortOnProduction
        set(value) { settings.allowBestEffortOnProduction = value }

    var retryUnexpectedErrorsAlone: Boolean
        get() = settings.retryUnexpectedErrorsAlone
        set(value) { settings.retryUnexpectedErrorsAlone = value }

    var flsMode: String?
        get() = settings.flsMode
        set(value) { settings.flsMode = value }

    var layoutMode: String?
        get() = settings.layoutMode
        set(value) { settings.layoutMode = value }

    var logLevel: String?
        get() = settings.logLevel
        set(value) { settings.logLevel = value }

    /**
     * The getter hands out the stored list itself, so adding to or removing from it changes the
     * persisted setting directly.
     */
    var enabledMetadataCategories: MutableList<String>
        get() = settings.enabledMetadataCategories
        set(value) { settings.enabledMetadataCategories = value }

    /**
     * A null name, or one that matches no FlsMode constant, falls back to NONE. The two methods
     * below follow the same rule with WHOLE and STANDARD.
     */
    fun flsModeOrDefault(): FlsMode = FlsMode.entries.firstOrNull { it.name == flsMode } ?: FlsMode.NONE

    fun layoutModeOrDefault(): LayoutMode = LayoutMode.entries.firstOrNull { it.name == layoutMode } ?: LayoutMode.WHOLE

    fun logLevelOrDefault(): LogLevel = LogLevel.entries.firstOrNull { it.name == logLevel } ?: LogLevel.STANDARD

    /**
     * Duplicates collapse in the set, and an empty stored list yields just the default category,
     * so the result is never empty.
     */
    fun enabledMetadataCategoriesOrDefault(): Set<String> =
        enabledMetadataCategories.toSet().ifEmpty { setOf(MetadataTypeGrouping.DEFAULT_CATEGORY_ID) }

    fun deploySnapshot(): DeploySettingsSnapshot = DeploySettingsSnapshot(flsModeOrDefault())

    companion object {
        fun getInstance(): CaltanixSettings =
            ApplicationManager.getApplication().getService(CaltanixSettings::class.java)
    }
}
