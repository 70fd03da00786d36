/*
 * Shows the review screen for a comparison session: a selectable table of field differences,
 * status and error labels, a deploy-settings summary, and buttons that pass the current selection
 * back through the constructor callbacks. The three render methods write shared state fields:
 * busy, the session id, the target kind, the best-effort flags and sets of row keys grouped by
 * what each row needs. Each render method ends with updateEnabledState, which reads those fields
 * and the table's current selection to enable buttons and lay out the deploy row. A new session id
 * resets the table and applies any scenario preselection; a repeated id refreshes the rows and
 * keeps the selection. Progress updates are accepted only while busy is true.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.DeployMode
import com.intellij.icons.AllIcons
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.settings.DeploySettingsSnapshot
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.components.DeployButtonRow
import io.caltanix.intellij.ui.components.FilterableDifferenceTable
import io.caltanix.intellij.ui.components.ProgressStatusLine
import io.caltanix.intellij.ui.components.ToolbarRowPanel
import io.caltanix.intellij.ui.model.ActiveOperation
import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.FieldDifference
import io.caltanix.intellij.ui.model.FlsMode
import io.caltanix.intellij.ui.model.MetadataDeployScope
import io.caltanix.intellij.ui.model.ProgressUpdate
import io.caltanix.intellij.ui.model.ScenarioPreselection
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Maps each DeployMode to its bundle key; setSummaryText uses it for the scenario deploy-mode
 * suffix.
 */
fun deployModeLabelKey(mode: DeployMode): String = when (mode) {
    DeployMode.BEST_EFFORT -> "review.deployMode.bestEffort"
    DeployMode.VALIDATE_ONLY -> "review.deployMode.validateOnly"
    DeployMode.ALL_OR_NOTHING -> "review.deployMode.allOrNothing"
}


/**
 * The deploy buttons call onNext with the selected keys, plus null for the default action or an
 * explicit DeployMode. onShowDiff and onRevertEdit receive the current session id, so they fire
 * only after a session has been rendered.
 */
class DifferencesPanel(
    private val onNext: (Set<ComponentKey>, DeployMode?) -> Unit,
    private val onBack: () -> Unit,
    private val onCancel: () -> Unit,
    private val onShowDiff: (Long, ComponentKey) -> Unit,
    private val onExportSession: (Set<ComponentKey>) -> Unit = DifferencesPanelExportSessionClosure,
    private val onRevertEdit: (Long, ComponentKey) -> Unit,
    private val deploySettings: () -> DeploySettingsSnapshot,
    private val onApplyScenarioFlsMode: (FlsMode) -> Unit = DifferencesPanelApplyScenarioFlsModeClosure,
) : JBPanel<DifferencesPanel>(BorderLayout()) {
    private val contextLabel = boundedWidthLabel("reviewContextLabel")
    private val differenceTable = FilterableDifferenceTable().apply { name = "filterableDifferenceTable" }
    private val noDifferencesLabel = JBLabel(CaltanixBundle.message("review.noDifferences")).apply {
        name = "noDifferencesLabel"
        isVisible = false
    }
    /**
     * Uses the theme's error foreground, with red as the fallback.
     */
    private val errorLabel = boundedWidthLabel("reviewErrorLabel").apply {
        foreground = JBColor.namedColor("Label.errorForeground", JBColor.RED)
    }
    private val statusLabel = boundedWidthLabel("reviewStatusLabel")
    private val progressStatusLine = ProgressStatusLine("differencesProgressStatusLine")
    private val dependencyNoticeArea = JTextArea().apply {
        name = "dependencyNoticeArea"
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
    }
    /**
     * Height is fixed at 72 scaled pixels and the maximum width is unbounded, so the vertical
     * BoxLayout below the table stretches it sideways but never taller.
     */
    private val dependencyNoticeScrollPane = JBScrollPane(dependencyNoticeArea).apply {
        name = "dependencyNoticeScrollPane"
        preferredSize = Dimension(0, JBUI.scale(72))
        maximumSize = Dimension(Int.MAX_VALUE, JBUI.scale(72))
    }
    private val deploySettingsSummary = JBLabel().apply {
        name = "deploySettingsSummary"
        horizontalAlignment = JBLabel.RIGHT
    }
    /**
     * Both lambdas read the table selection when clicked, not when built; the first passes a null
     * mode, the second the mode the user picked.
     */
    private val deployButtonRow = DeployButtonRow(
        "review",
        { onNext(differenceTable.selectedKeys(), null) },
        { mode -> onNext(differenceTable.selectedKeys(), mode) },
    ).apply { name = "reviewDeployButtonRow" }
    private val exportSessionButton = JButton(AllIcons.Actions.MenuSaveall).apply {
        name = "exportSessionButton"
        toolTipText = CaltanixBundle.message("session.export")
        accessibleContext.accessibleName = CaltanixBundle.message("session.export")
        addActionListener { onExportSession(differenceTable.selectedKeys()) }
    }
    private val backButton = JButton(CaltanixBundle.message("review.back")).apply {
        name = "backButton"
        addActionListener { onBack() }
    }
    private val cancelButton = JButton(CaltanixBundle.message("common.cancel")).apply {
        name = "cancelButton"
        addActionListener { onCancel() }
    }

    /**
     * Set while an operation runs. It disables table and button interaction, makes
     * refreshDeploySettings a no-op and gates acceptProgress.
     */
    private var busy = false
    /**
     * Null means no session is shown; row activation and revert requests are then dropped.
     * renderReview compares against it to choose between resetting and refreshing the table.
     */
    private var currentSessionId: Long? = null
    private var targetIsGit = false
    private var bestEffortAllowed = true
    /**
     * The sets in this group are rebuilt from the differences on every renderReview and only
     * tested for membership in updateEnabledState and isFinalScreen.
     */
    private var recordRows: Set<ComponentKey> = emptySet()
    private var selectionRequiresBestEffort = false
    private var testScreenOpeners: Set<ComponentKey> = emptySet()
    private var permissionSubjectRows: Set<ComponentKey> = emptySet()
    /**
     * Appended to the summary text when non-null; renderReview replaces it on every call and
     * renderDeploying clears it.
     */
    private var scenarioDeployMode: DeployMode? = null

    init {
        border = JBUI.Borders.empty(8, 16, 16, 16)
        add(createTop(), BorderLayout.NORTH)
        add(
            JBPanel<JBPanel<*>>(BorderLayout()).apply {
                isOpaque = false
                add(differenceTable, BorderLayout.CENTER)
                add(JBPanel<JBPanel<*>>().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    isOpaque = false
                    add(noDifferencesLabel)
                    add(dependencyNoticeScrollPane)
                }, BorderLayout.SOUTH)
            },
            BorderLayout.CENTER,
        )
        differenceTable.addSelectionListener(DifferencesPanelSelectionChangedClosure(this))
        differenceTable.addRowActivationListener { key ->
            currentSessionId?.let { sessionId -> onShowDiff(sessionId, key) }
        }
        differenceTable.addRevertEditListener { key ->
            currentSessionId?.let { sessionId -> onRevertEdit(sessionId, key) }
        }
        // Runs once at the end of init, so the initial state has deploy buttons disabled (empty
        // selection) and cancel disabled (not busy).
        updateEnabledState()
    }

    /**
     * The label's minimum width is held at 120 scaled pixels while its height follows the normal
     * minimum.
     */
    private fun boundedWidthLabel(labelName: String): JBLabel =
        DifferencesPanelBoundedWidthLabelClosure().apply { name = labelName }

    /** Sets the label text and mirrors it as tooltip; blank text clears the tooltip. */
    private fun setTextWithTooltip(label: JBLabel, newText: String) {
        label.text = newText
        label.toolTipText = newText.ifBlank { null }
    }

    private fun createTop(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.emptyBottom(6)
        add(createControlBar(), BorderLayout.CENTER)
    }

    /**
     * Blank text hides the label and also clears its tooltip.
     */
    fun showActionError(message: String) {
        setTextWithTooltip(errorLabel, message)
        errorLabel.isVisible = message.isNotBlank()
    }

    /** Clears the current session and the busy state. */
    fun clearSession() {
        // Widgets are left as they are and updateEnabledState is not called. Because the id
        // becomes null, the next renderReview treats any id as new and resets the table.
        currentSessionId = null
        busy = false
    }

    fun renderReview(
        sessionId: Long,
        sourceAlias: String,
        targetAlias: String,
        target: DeployEndpoint,
        differences: List<FieldDifference>,
        errorMessage: String?,
        dependencyWarnings: List<String> = emptyList(),
        activeOperation: ActiveOperation? = null,
        scenarioPreselection: ScenarioPreselection? = null,
        targetAllowsBestEffort: Boolean = true,
        selectionRequiresBestEffort: Boolean = false,
    ) {
        // Any non-null activeOperation marks the panel busy, which also makes the cancel button
        // visible below.
        busy = activeOperation != null
        targetIsGit = target is DeployEndpoint.Git
        bestEffortAllowed = targetAllowsBestEffort
        this.selectionRequiresBestEffort = selectionRequiresBestEffort
        testScreenOpeners = differences
            .filter { it.opensTestScreen }
            .mapTo(linkedSetOf()) { it.key }
        permissionSubjectRows = differences
            .filter { it.canSyncPermissions }
            .mapTo(linkedSetOf()) { it.key }
        // Only rows that are both deployable and scoped to RECORDS count; updateEnabledState uses
        // them to decide whether best effort is needed.
        recordRows = differences
            .filter { it.metadataDeploy == MetadataDeployScope.RECORDS && it.deployable }
            .mapTo(linkedSetOf()) { it.key }
        // Example: shown id 3, new id 4 resets the table and applies the preselection and FLS
        // mode; a second call with id 4 refreshes the rows and keeps the user's selection. The
        // preselection is therefore applied only once per session.
        if (currentSessionId != sessionId) {
            currentSessionId = sessionId
            differenceTable.resetForSession(differences)
            scenarioPreselection?.selected?.forEach { key -> differenceTable.setSelected(key, true) }
            scenarioPreselection?.flsMode?.let(onApplyScenarioFlsMode)
        } else {
            differenceTable.refreshRowsPreservingSelection(differences)
        }
        // Updated on every call, so a later render without a preselection drops the scenario
        // suffix from the summary.
        scenarioDeployMode = scenarioPreselection?.deployMode
        // Does nothing while busy, so during an active operation the summary and FLS column keep
        // their previous values.
        refreshDeploySettings()
        setTextWithTooltip(contextLabel, CaltanixBundle.message("review.context", sourceAlias, targetAlias))
        noDifferencesLabel.isVisible = differences.isEmpty()
        setTextWithTooltip(errorLabel, errorMessage ?: "")
        // Null or blank error text hides the label.
        errorLabel.isVisible = errorMessage != null && errorMessage.isNotBlank()
        setTextWithTooltip(statusLabel, "")
        statusLabel.isVisible = false
        cancelButton.isVisible = busy
        // Dependency warnings come first, then unmatched preselection entries, one per line; with
        // both empty the pane is hidden.
        val allNotices = dependencyWarnings + scenarioPreselection?.unmatched.orEmpty()
        dependencyNoticeArea.text = allNotices.joinToString("\n")
        dependencyNoticeScrollPane.isVisible = allNotices.isNotEmpty()
        updateEnabledState()
    }

    /**
     * Table rows are not changed here. The FLS mode is passed in explicitly because busy is set
     * first, which stops refreshDeploySettings from reading the settings.
     */
    fun renderDeploying(
        sessionId: Long,
        sourceAlias: String,
        targetAlias: String,
        selected: Set<ComponentKey>,
        flsMode: FlsMode,
    ) {
        busy = true
        currentSessionId = sessionId
        // Cleared before setSummaryText, so the deploying summary carries no scenario suffix.
        scenarioDeployMode = null
        setSummaryText(flsMode)
        differenceTable.setFlsEnabled(flsMode.transfersFls)
        setTextWithTooltip(contextLabel, CaltanixBundle.message("review.context", sourceAlias, targetAlias))
        setTextWithTooltip(statusLabel, CaltanixBundle.message("review.deploying", selected.size, targetAlias))
        statusLabel.isVisible = true
        errorLabel.isVisible = false
        cancelButton.isVisible = true
        dependencyNoticeScrollPane.isVisible = false
        updateEnabledState()
    }

    /**
     * Leaves the session id, context label, table and summary unchanged; only the status and busy
     * state change.
     */
    fun renderQuickDeploying(targetAlias: String) {
        busy = true
        setTextWithTooltip(statusLabel, CaltanixBundle.message("review.quickDeploying", targetAlias))
        statusLabel.isVisible = true
        errorLabel.isVisible = false
        cancelButton.isVisible = true
        dependencyNoticeScrollPane.isVisible = false
        updateEnabledState()
    }

    private fun createControlBar(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        add(ToolbarRowPanel(JBPanel<JBPanel<*>>().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(errorLabel)
            add(contextLabel)
            add(statusLabel)
        }, JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
            isOpaque = false
            add(backButton)
            add(cancelButton)
            add(exportSessionButton)
            add(deployButtonRow)
        }).apply { name = "reviewToolbarRow" }, BorderLayout.NORTH)
        add(deploySettingsSummary, BorderLayout.CENTER)
        add(progressStatusLine, BorderLayout.SOUTH)
    }

    /**
     * Returns false when idle so the caller knows the update was not shown. While progress runs,
     * the progress line replaces the status label.
     */
    fun acceptProgress(update: ProgressUpdate): Boolean {
        // Progress is only shown while an operation is running.
        if (!busy) return false
        progressStatusLine.accept(update)
        statusLabel.isVisible = false
        revalidate()
        repaint()
        return true
    }

    fun stopProgress() {
        progressStatusLine.stop()
        // Brings the status label back only if it still has text. Example: after renderDeploying
        // the deploying message reappears; after renderReview the text is empty and the label
        // stays hidden.
        statusLabel.isVisible = statusLabel.text.isNotBlank()
        revalidate()
        repaint()
    }

    /**
     * Recomputes all enablement from busy, the current selection and the state fields. It runs at
     * the end of init, each render method and refreshDeploySettings.
     */
    internal fun updateEnabledState() {
        val selected = differenceTable.selectedKeys()
        differenceTable.setInteractionEnabled(!busy)
        backButton.isEnabled = !busy
        exportSessionButton.isEnabled = !busy
        val finalScreen = isFinalScreen(selected)
        // Both conditions are needed. Example: flag true, selection {A, B}, recordRows {B} gives
        // true; the same flag with selection {A} gives false.
        val needsBestEffort = selectionRequiresBestEffort &&
            selected.any { it in recordRows }
        deployButtonRow.render(finalScreen, targetIsGit, bestEffortAllowed, needsBestEffort)
        // Deploy is possible only when idle and at least one row is selected; cancel is enabled
        // only while busy.
        deployButtonRow.setButtonsEnabled(!busy && selected.isNotEmpty())
        cancelButton.isEnabled = busy
    }

    /**
     * The selection is not final while FLS transfer is active and a permission-subject row is
     * selected, or when a selected row opens the test screen.
     */
    private fun isFinalScreen(selected: Set<ComponentKey>): Boolean = when {
        // The settings supplier is read on every call, so a changed FLS mode takes effect on the
        // next updateEnabledState. With mode NONE, selected permission rows are ignored and only
        // the test-screen check applies.
        deploySettings().flsMode.transfersFls && selected.any { it in permissionSubjectRows } -> false
        selected.any { it in testScreenOpeners } -> false
        else -> true
    }

    /**
     * Reads the current settings, updates the summary and the table's FLS state, then recomputes
     * enablement; it is skipped entirely while busy.
     */
    fun refreshDeploySettings() {
        if (busy) return
        val settings = deploySettings()
        setSummaryText(settings.flsMode)
        differenceTable.setFlsEnabled(settings.flsMode.transfersFls)
        updateEnabledState()
    }

    private fun setSummaryText(flsMode: FlsMode) {
        // Example: the FLS summary alone, or with a scenario mode, "<fls summary> · <scenario
        // mode>"; the same text is also used as the tooltip.
        val text = buildString {
            append(CaltanixBundle.message("review.deploySettingsSummary", CaltanixBundle.message(flsModeShortKey(flsMode))))
            scenarioDeployMode?.let { mode ->
                append(" · ")
                append(CaltanixBundle.message("review.scenarioDeployMode", CaltanixBundle.message(deployModeLabelKey(mode))))
            }
        }
        deploySettingsSummary.text = text
        deploySettingsSummary.toolTipText = text
    }

    /**
     * The when covers every FlsMode, so a new mode needs a new bundle key here.
     */
    private fun flsModeShortKey(mode: FlsMode): String = when (mode) {
        FlsMode.NONE -> "review.flsMode.short.none"
        FlsMode.ADDITIVE -> "review.flsMode.short.additive"
        FlsMode.ALL -> "review.flsMode.short.all"
    }

}
