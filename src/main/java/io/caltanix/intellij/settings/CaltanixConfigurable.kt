/*
 * Builds the plugin's settings page as Swing controls, keeps them in line with the shared
 * CaltanixSettings, CaltanixLicense and CaltanixLogLocation singletons, and writes edits back.
 * createComponent seeds every control from the stored settings and keeps references in nullable
 * fields. The platform then calls isModified, apply and reset against those fields, and
 * disposeUIResources clears them. Because the fields are null before creation and after disposal,
 * every other method reads them through safe calls and does nothing in those phases. The license
 * key works apart from the other controls: a license change listener rewrites the status line, and
 * the Clear button takes effect at once rather than on apply.
 */
package io.caltanix.intellij.settings

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.options.Configurable
import com.intellij.ui.CheckBoxList
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.FlsMode
import io.caltanix.intellij.ui.model.LicenseStatusKind
import io.caltanix.intellij.ui.model.MetadataCategoryCatalog
import io.caltanix.intellij.ui.model.licenseStatus
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Settings page for Caltanix.
 *
 * All UI strings resolve through [CaltanixBundle].
 *
 * The page holds the source-editing and best-effort toggles, the deploy
 * defaults (FLS mode, layout mode), the exportable metadata categories, the
 * license key and the log level and location.
 */
class CaltanixConfigurable : Configurable {
    /**
     * Each control reference stays null until createComponent runs and is set back to null by
     * disposeUIResources, so isModified, apply and reset only touch live controls.
     */
    private var allowSourceEditingCheckBox: JCheckBox? = null
    private var allowBestEffortOnProductionCheckBox: JCheckBox? = null
    private var retryUnexpectedErrorsAloneCheckBox: JCheckBox? = null
    private var flsModeCombo: JComboBox<FlsModeItem>? = null
    private var logLevelCombo: JComboBox<LogLevelItem>? = null
    private var layoutModeCombo: JComboBox<LayoutModeItem>? = null
    private var categoryList: CheckBoxList<String>? = null
    private var logPathLabel: JBLabel? = null
    private var logStatusLabel: JBLabel? = null
    private var revealLogButton: JButton? = null
    private var copyLogPathButton: JButton? = null

    // License section: the status line and the key entry field.
    private var licenseStatusLabel: JBLabel? = null
    private var licenseKeyField: JBTextField? = null
    /**
     * Handle for the license change listener. It is disposed before a new one is registered and
     * again in disposeUIResources, so the listener stops updating the status label once the page
     * goes away.
     */
    private var licenseSubscription: Disposable? = null

    override fun getDisplayName(): String = CaltanixBundle.message("settings.displayName")

    /**
     * Creates each control from the current settings and stores it in its field before laying it
     * out, because the other lifecycle methods read state only through those fields and never
     * through the returned panel.
     */
    override fun createComponent(): JComponent {
        val settings = CaltanixSettings.getInstance()
        val allowSourceEditing = JCheckBox(CaltanixBundle.message("settings.allowSourceEditing")).apply {
            // The Swing name gives the component a fixed identifier that does not depend on the
            // localized label text.
            name = "allowSourceEditingCheckBox"
            toolTipText = CaltanixBundle.message("settings.allowSourceEditing.description")
            isSelected = settings.allowSourceEditing
        }
        allowSourceEditingCheckBox = allowSourceEditing

        val allowBestEffortOnProduction = JCheckBox(
            CaltanixBundle.message("settings.allowBestEffortOnProduction"),
        ).apply {
            name = "allowBestEffortOnProductionCheckBox"
            toolTipText = CaltanixBundle.message("settings.allowBestEffortOnProduction.description")
            isSelected = settings.allowBestEffortOnProduction
        }
        allowBestEffortOnProductionCheckBox = allowBestEffortOnProduction

        val retryUnexpectedErrorsAlone = JCheckBox(
            CaltanixBundle.message("settings.retryUnexpectedErrorsAlone"),
        ).apply {
            name = "retryUnexpectedErrorsAloneCheckBox"
            toolTipText = CaltanixBundle.message("settings.retryUnexpectedErrorsAlone.description")
            isSelected = settings.retryUnexpectedErrorsAlone
        }
        retryUnexpectedErrorsAloneCheckBox = retryUnexpectedErrorsAlone

        val flsCombo = JComboBox(
            arrayOf(
                FlsModeItem(FlsMode.NONE, CaltanixBundle.message("review.flsMode.none")),
                FlsModeItem(FlsMode.ADDITIVE, CaltanixBundle.message("review.flsMode.additive")),
                FlsModeItem(FlsMode.ALL, CaltanixBundle.message("review.flsMode.all")),
            ),
        ).apply {
            name = "settingsFlsModeCombo"
            accessibleContext.accessibleName = CaltanixBundle.message("settings.flsMode")
            // When the stored mode matches no item, indexOfItem returns -1 and the combo shows no
            // selection. selectedFlsMode then yields null, and apply leaves the stored mode
            // unchanged.
            selectedIndex = indexOfItem { it.mode == settings.flsModeOrDefault() }
        }
        flsModeCombo = flsCombo

        val layoutCombo = JComboBox(
            arrayOf(
                LayoutModeItem(LayoutMode.WHOLE, CaltanixBundle.message("settings.layoutMode.whole")),
                LayoutModeItem(LayoutMode.ELEMENTS, CaltanixBundle.message("settings.layoutMode.elements")),
            ),
        ).apply {
            name = "settingsLayoutModeCombo"
            accessibleContext.accessibleName = CaltanixBundle.message("settings.layoutMode")
            toolTipText = CaltanixBundle.message("settings.layoutMode.description")
            selectedIndex = indexOfItem { it.mode == settings.layoutModeOrDefault() }
        }
        layoutModeCombo = layoutCombo

        val levelCombo = JComboBox(
            arrayOf(
                LogLevelItem(LogLevel.OFF, CaltanixBundle.message("settings.logLevel.off")),
                LogLevelItem(LogLevel.STANDARD, CaltanixBundle.message("settings.logLevel.standard")),
                LogLevelItem(LogLevel.DETAILED, CaltanixBundle.message("settings.logLevel.detailed")),
            ),
        ).apply {
            name = "settingsLogLevelCombo"
            accessibleContext.accessibleName = CaltanixBundle.message("settings.logLevel")
            toolTipText = CaltanixBundle.message("settings.logLevel.description")
            selectedIndex = indexOfItem { it.level == settings.logLevelOrDefault() }
        }
        logLevelCombo = levelCombo

        // Exportable metadata categories, one checkbox per known category.
        val categoryChecklist = CheckBoxList<String>().apply {
            name = "metadataCategoriesList"
            accessibleContext.accessibleName =
                CaltanixBundle.message("settings.metadataCategories")
        }
        // Rows follow the catalog's order. Each row holds the category id as its item and shows
        // the label, and it starts checked when the id is in the stored set.
        val enabledCategories = settings.enabledMetadataCategoriesOrDefault()
        MetadataCategoryCatalog.known().forEach { category ->
            categoryChecklist.addItem(category.id, category.label, enabledCategories.contains(category.id))
        }
        categoryList = categoryChecklist

        val selectAllCategories = JButton(
            CaltanixBundle.message("settings.metadataCategories.selectAll"),
        ).apply {
            name = "selectAllCategoriesButton"
            addActionListener {
                // This only changes the checkboxes in the list. The settings stay as they are
                // until apply, and rows whose item is null are skipped.
                for (index in 0 until categoryChecklist.itemsCount) {
                    val id = categoryChecklist.getItemAt(index) ?: continue
                    categoryChecklist.setItemSelected(id, true)
                }
            }
        }

        val deselectAllCategories = JButton(
            CaltanixBundle.message("settings.metadataCategories.deselectAll"),
        ).apply {
            name = "deselectAllCategoriesButton"
            addActionListener {
                // Unchecks every row. Enabled categories that the list does not show keep their
                // setting, because selectedCategories adds them back.
                for (index in 0 until categoryChecklist.itemsCount) {
                    val id = categoryChecklist.getItemAt(index) ?: continue
                    categoryChecklist.setItemSelected(id, false)
                }
            }
        }

        // License: status line, key entry and a button that clears the key.
        val licenseStatus = JBLabel(licenseStatusText()).apply {
            name = "licenseStatusLabel"
        }
        licenseStatusLabel = licenseStatus
        val keyField = JBTextField().apply {
            name = "licenseKeyField"
            accessibleContext.accessibleName = CaltanixBundle.message("settings.license.key")
            toolTipText = CaltanixBundle.message("settings.license.apply")
            columns = 40
        }
        licenseKeyField = keyField
        val clearLicenseButton = JButton(CaltanixBundle.message("settings.license.clear")).apply {
            name = "clearLicenseButton"
            // Clearing takes effect at once, without waiting for OK. The field is emptied first so
            // that isModified no longer sees a pending key.
            addActionListener {
                licenseKeyField?.text = ""
                CaltanixLicense.getInstance().applyKey(null)
            }
        }
        // Disposes any earlier subscription in case createComponent runs again before
        // disposeUIResources, so that only one listener updates the status label.
        licenseSubscription?.dispose()
        licenseSubscription = CaltanixLicense.getInstance().registerChangeListener {
            // The label is read through its field, so once disposeUIResources has nulled it, a
            // late license change updates nothing.
            licenseStatusLabel?.text = licenseStatusText()
        }

        val pathLabel = JBLabel(logPathText()).apply {
            name = "logPathLabel"
        }
        logPathLabel = pathLabel
        val statusLabel = JBLabel().apply {
            name = "logRevealStatusLabel"
            isVisible = false
        }
        logStatusLabel = statusLabel

        val revealButton = JButton(CaltanixBundle.message("settings.logPath.reveal")).apply {
            name = "revealLogButton"
            addActionListener { revealLog() }
        }
        revealLogButton = revealButton
        val copyButton = JButton(CaltanixBundle.message("settings.logPath.copy")).apply {
            name = "copyLogPathButton"
            addActionListener {
                // Nothing is copied while the log path is unknown. updateLogControlsEnabled also
                // disables this button in that case.
                CaltanixLogLocation.getInstance().path?.let { path ->
                    CopyPasteManager.getInstance().setContents(StringSelection(path))
                }
            }
        }
        copyLogPathButton = copyButton
        // Has to run after both log buttons are stored in their fields, because it enables or
        // disables them only through those fields.
        updateLogControlsEnabled()

        // The whole form sits in the NORTH slot of a BorderLayout, so the vertical box keeps its
        // preferred height at the top instead of stretching to fill the page.
        return JBPanel<JBPanel<*>>(BorderLayout()).apply {
            border = JBUI.Borders.empty(8)
            add(
                JBPanel<JBPanel<*>>().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    isOpaque = false
                    add(allowSourceEditing)
                    add(
                        JBLabel(CaltanixBundle.message("settings.allowSourceEditing.description")).apply {
                            name = "allowSourceEditingDescriptionLabel"
                        },
                    )
                    // Gaps and sizes go through JBUI.scale so they grow with the IDE's HiDPI scale
                    // factor.
                    add(Box.createVerticalStrut(JBUI.scale(12)))
                    add(allowBestEffortOnProduction)
                    add(
                        JBLabel(CaltanixBundle.message("settings.allowBestEffortOnProduction.description"))
                            .apply {
                                name = "allowBestEffortOnProductionDescriptionLabel"
                            },
                    )
                    add(Box.createVerticalStrut(JBUI.scale(12)))
                    add(retryUnexpectedErrorsAlone)
                    add(
                        JBLabel(CaltanixBundle.message("settings.retryUnexpectedErrorsAlone.description"))
                            .apply {
                                name = "retryUnexpectedErrorsAloneDescriptionLabel"
                            },
                    )
                    add(Box.createVerticalStrut(JBUI.scale(12)))
                    add(JBLabel(CaltanixBundle.message("settings.deployDefaults")))
                    add(labelled(CaltanixBundle.message("settings.flsMode"), flsCombo))
                    add(Box.createVerticalStrut(JBUI.scale(12)))
                    add(labelled(CaltanixBundle.message("settings.layoutMode"), layoutCombo))
                    add(
                        JBLabel(CaltanixBundle.message("settings.layoutMode.description")).apply {
                            name = "layoutModeDescriptionLabel"
                        },
                    )
                    add(Box.createVerticalStrut(JBUI.scale(12)))
                    add(JBLabel(CaltanixBundle.message("settings.metadataCategories")))
                    add(
                        JBScrollPane(categoryChecklist).apply {
                            name = "metadataCategoriesScroll"
                            // A fixed preferred size keeps a long category catalog scrolling
                            // inside this pane instead of making the page taller.
                            preferredSize = Dimension(JBUI.scale(320), JBUI.scale(180))
                        },
                    )
                    add(
                        JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
                            isOpaque = false
                            add(selectAllCategories)
                            add(deselectAllCategories)
                        },
                    )
                    add(
                        JBLabel(CaltanixBundle.message("settings.metadataCategories.description"))
                            .apply {
                                name = "metadataCategoriesDescriptionLabel"
                            },
                    )
                    add(Box.createVerticalStrut(JBUI.scale(12)))
                    add(JBLabel(CaltanixBundle.message("settings.license")))
                    add(licenseStatus)
                    add(labelled(CaltanixBundle.message("settings.license.key"), keyField))
                    add(
                        JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
                            isOpaque = false
                            add(clearLicenseButton)
                        },
                    )
                    add(
                        JBLabel(CaltanixBundle.message("settings.license.description")).apply {
                            name = "licenseDescriptionLabel"
                        },
                    )
                    add(Box.createVerticalStrut(JBUI.scale(12)))
                    add(JBLabel(CaltanixBundle.message("settings.log")))
                    add(labelled(CaltanixBundle.message("settings.logLevel"), levelCombo))
                    add(
                        JBLabel(CaltanixBundle.message("settings.logLevel.description")).apply {
                            name = "logLevelDescriptionLabel"
                        },
                    )
                    add(pathLabel)
                    add(
                        JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
                            isOpaque = false
                            add(revealButton)
                            add(copyButton)
                        },
                    )
                    add(statusLabel)
                },
                BorderLayout.NORTH,
            )
        }
    }

    // A pending license key counts as a modification.
    override fun isModified(): Boolean {
        // With no controls, before creation or after disposal, the page reports no modification.
        val checkBox = allowSourceEditingCheckBox ?: return false
        val settings = CaltanixSettings.getInstance()
        val pendingKey = licenseKeyField?.text
        // Any non-blank text in the key field counts as a change, whatever the other controls say.
        // A field holding only spaces does not.
        if (!pendingKey.isNullOrBlank()) return true
        // Each control is compared with the stored value after the same defaults that
        // createComponent and reset apply, so a freshly reset page compares equal.
        return checkBox.isSelected != settings.allowSourceEditing ||
            allowBestEffortOnProductionCheckBox?.isSelected !=
            settings.allowBestEffortOnProduction ||
            retryUnexpectedErrorsAloneCheckBox?.isSelected !=
            settings.retryUnexpectedErrorsAlone ||
            selectedFlsMode() != settings.flsModeOrDefault() ||
            selectedLogLevel() != settings.logLevelOrDefault() ||
            selectedLayoutMode() != settings.layoutModeOrDefault() ||
            selectedCategories() != settings.enabledMetadataCategoriesOrDefault()
    }

    override fun apply() {
        // A non-blank key is applied on OK and the field is cleared.
        licenseKeyField?.text?.trim()?.takeIf { it.isNotEmpty() }?.let { key ->
            CaltanixLicense.getInstance().applyKey(key)
            licenseKeyField?.text = ""
        }
        val settings = CaltanixSettings.getInstance()
        allowSourceEditingCheckBox?.let { settings.allowSourceEditing = it.isSelected }
        allowBestEffortOnProductionCheckBox?.let {
            settings.allowBestEffortOnProduction = it.isSelected
        }
        retryUnexpectedErrorsAloneCheckBox?.let {
            settings.retryUnexpectedErrorsAlone = it.isSelected
        }
        // Enum names are stored as strings. A null selection, when no combo item matched, leaves
        // the stored value as it was.
        selectedFlsMode()?.let { settings.flsMode = it.name }
        selectedLayoutMode()?.let { settings.layoutMode = it.name }
        // Writes categories only while the list exists. selectedCategories keeps enabled ids that
        // the list does not show, so those ids survive.
        if (categoryList != null) {
            settings.enabledMetadataCategories = selectedCategories().toMutableList()
        }
        val location = CaltanixLogLocation.getInstance()
        val newLevel = selectedLogLevel()
        if (newLevel != null) {
            // The old level is parsed by name from the stored string. A missing or unrecognized
            // stored name gives null, so any selected level then counts as changed and the level
            // notification fires.
            val old = LogLevel.entries.firstOrNull { it.name == settings.logLevel }
            val levelChanged = newLevel != old
            settings.logLevel = newLevel.name
            // Notify the level change before the generic settings-changed event.
            if (levelChanged) location.notifyLevelChanged(newLevel.wireId)
        }
        // Runs on every apply, even when none of the settings changed.
        location.notifySettingsChanged()
    }

    override fun reset() {
        val settings = CaltanixSettings.getInstance()
        allowSourceEditingCheckBox?.isSelected = settings.allowSourceEditing
        allowBestEffortOnProductionCheckBox?.isSelected = settings.allowBestEffortOnProduction
        retryUnexpectedErrorsAloneCheckBox?.isSelected = settings.retryUnexpectedErrorsAlone
        // As in createComponent, a stored value that matches no item leaves the combo with no
        // selection.
        flsModeCombo?.let { it.selectedIndex = it.indexOfItem { item -> item.mode == settings.flsModeOrDefault() } }
        logLevelCombo?.let { it.selectedIndex = it.indexOfItem { item -> item.level == settings.logLevelOrDefault() } }
        layoutModeCombo?.let {
            it.selectedIndex = it.indexOfItem { item -> item.mode == settings.layoutModeOrDefault() }
        }
        // The log path may have changed since the page was built, so the label and the button
        // states are refreshed here.
        logPathLabel?.text = logPathText()
        // Hides any "not created yet" note left over from an earlier reveal attempt.
        logStatusLabel?.isVisible = false
        // Throws away a typed but unapplied key, which also makes isModified stop reporting it.
        licenseKeyField?.text = ""
        licenseStatusLabel?.text = licenseStatusText()
        categoryList?.let { list ->
            val enabled = settings.enabledMetadataCategoriesOrDefault()
            for (index in 0 until list.itemsCount) {
                val id = list.getItemAt(index) ?: continue
                // Rows whose id is not in the stored set are unchecked, so any earlier checking in
                // the list is undone.
                list.setItemSelected(id, id in enabled)
            }
        }
        updateLogControlsEnabled()
    }

    override fun disposeUIResources() {
        allowSourceEditingCheckBox = null
        allowBestEffortOnProductionCheckBox = null
        retryUnexpectedErrorsAloneCheckBox = null
        flsModeCombo = null
        logLevelCombo = null
        layoutModeCombo = null
        categoryList = null
        logPathLabel = null
        logStatusLabel = null
        revealLogButton = null
        copyLogPathButton = null
        licenseStatusLabel = null
        licenseKeyField = null
        // Disposing the subscription stops CaltanixLicense from calling back into this page.
        licenseSubscription?.dispose()
        licenseSubscription = null
    }

    /**
     * Builds one left-aligned row with the caption followed by the control, spaced by a scaled
     * 6-pixel gap.
     */
    private fun labelled(label: String, field: JComponent): JPanel = JBPanel<JBPanel<*>>(
        FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0),
    ).apply {
        isOpaque = false
        add(JBLabel(label))
        add(field)
    }

    /**
     * Falls back to a localized "unknown" text when CaltanixLogLocation has no path.
     */
    private fun logPathText(): String =
        CaltanixLogLocation.getInstance().path
            ?: CaltanixBundle.message("settings.logPath.unknown")

    /**
     * The human-readable status line for the current license. A failed
     * license request is reported before any cached license information.
     */
    private fun licenseStatusText(): String {
        val license = CaltanixLicense.getInstance()
        // A recorded request failure returns early, so its detail is shown even if older license
        // info is still cached.
        license.lastRequestFailure?.let { detail ->
            return CaltanixBundle.message("settings.license.rejected", detail)
        }
        val info = license.info
        // licenseStatus turns the cached info into a kind plus arguments. The arguments are spread
        // into the message placeholders, and the when covers each kind, so it needs no else
        // branch.
        val status = licenseStatus(info)
        return when (status.kind) {
            LicenseStatusKind.UNKNOWN -> CaltanixBundle.message("settings.license.unknown")
            LicenseStatusKind.REJECTED ->
                CaltanixBundle.message("settings.license.rejected", *status.arguments.toTypedArray())
            LicenseStatusKind.EARLY_ACCESS -> CaltanixBundle.message("settings.license.earlyAccess")
            LicenseStatusKind.FREE -> CaltanixBundle.message("settings.license.free")
            LicenseStatusKind.TRIAL ->
                CaltanixBundle.message("settings.license.trial", *status.arguments.toTypedArray())
            LicenseStatusKind.LICENSED ->
                CaltanixBundle.message(
                    "settings.license.licensed",
                    *status.arguments.toTypedArray(),
                )
            LicenseStatusKind.LICENSED_NO_EXPIRY ->
                CaltanixBundle.message(
                    "settings.license.licensedNoExpiry",
                    *status.arguments.toTypedArray(),
                )
        }
    }

    private fun updateLogControlsEnabled() {
        // Both log buttons depend only on whether a path is known, not on whether the file exists.
        val hasPath = CaltanixLogLocation.getInstance().path != null
        revealLogButton?.isEnabled = hasPath
        copyLogPathButton?.isEnabled = hasPath
    }

    private fun revealLog() {
        // Does nothing when no path is known. The buttons are normally disabled in that case
        // anyway.
        val path = CaltanixLogLocation.getInstance().path ?: return
        // Reveal the log file when it exists; otherwise reveal its directory.
        // When neither exists, show a note instead of doing nothing.
        val file = File(path)
        // parentFile is null for a bare relative name such as "caltanix.log". With no file there
        // either, the code falls through to the note.
        val directory = file.parentFile
        val statusLabel = logStatusLabel
        when {
            // Revealing the file or its directory hides any earlier note first, so a stale message
            // does not stay on screen.
            file.isFile -> {
                statusLabel?.isVisible = false
                RevealFileAction.openFile(file)
            }
            directory != null && directory.isDirectory -> {
                statusLabel?.isVisible = false
                RevealFileAction.openDirectory(directory)
            }
            else -> {
                // Neither the file nor its directory exists yet, so the note stays visible until a
                // later reveal succeeds or reset hides it.
                statusLabel?.text =
                    CaltanixBundle.message("settings.logPath.notCreatedYet")
                statusLabel?.isVisible = true
            }
        }
    }

    /**
     * The safe cast yields null when nothing is selected, which happens after indexOfItem returned
     * -1.
     */
    private fun selectedFlsMode(): FlsMode? = (flsModeCombo?.selectedItem as? FlsModeItem)?.mode

    private fun selectedLogLevel(): LogLevel? = (logLevelCombo?.selectedItem as? LogLevelItem)?.level

    private fun selectedLayoutMode(): LayoutMode? =
        (layoutModeCombo?.selectedItem as? LayoutModeItem)?.mode

    /**
     * The checked rows of the list, plus the enabled categories that the list
     * doesn't show, so those stay enabled.
     */
    private fun selectedCategories(): Set<String> {
        val settings = CaltanixSettings.getInstance()
        // With no list, the stored categories are returned unchanged, so isModified sees no
        // difference and apply never calls this.
        val checklist = categoryList ?: return settings.enabledMetadataCategoriesOrDefault()
        val checked = linkedSetOf<String>()
        for (index in 0 until checklist.itemsCount) {
            val id = checklist.getItemAt(index) ?: continue
            // isItemSelected is queried by row index while the id comes from the same row, so the
            // two stay paired.
            if (checklist.isItemSelected(index)) checked += id
        }
        val baseline = settings.enabledMetadataCategoriesOrDefault()
        // Adds back the stored ids that have no row. For example, stored {a, x} with rows a and b,
        // where only b is checked, gives {b, x}: a is dropped because its row is unchecked, and x
        // is kept because no row shows it.
        return checked + baseline.filter { id ->
            (0 until checklist.itemsCount).none { checklist.getItemAt(it) == id }
        }
    }

}

/** The index of the first item that matches [predicate], or -1. */
private fun <T> JComboBox<T>.indexOfItem(predicate: (T) -> Boolean): Int =
    (0 until itemCount).firstOrNull { predicate(getItemAt(it)) } ?: -1
