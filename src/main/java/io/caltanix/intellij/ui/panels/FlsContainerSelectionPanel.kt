/*
 * Shows a filterable table of FLS containers (permission sets and profiles) and lets the user pick
 * which ones take part in the deploy or session export. The caller fills the panel through
 * render(), which stores the deploy context and reloads the table only when the session id or the
 * container list changes. All selection state lives in selectedContainers, which the select
 * column, the Select All and Clear buttons and the header checkbox all read and change. After each
 * change the table is refreshed, then updateSummary() and updateEnabledState() run. Deploy and
 * export both receive currentSelection(), which keeps only selectable entries.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.components.DeployButtonRow
import io.caltanix.intellij.ui.components.EnumColumn
import io.caltanix.intellij.ui.components.FilterableTable
import io.caltanix.intellij.ui.components.HeaderSelectionState
import io.caltanix.intellij.ui.components.SelectColumn
import io.caltanix.intellij.ui.components.TextColumn
import io.caltanix.intellij.ui.messageKey
import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.ContainerPresence
import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.FlsContainerChoice
import io.caltanix.intellij.ui.model.FlsContainerKind
import io.caltanix.intellij.ui.model.FlsMode
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * onDeploy and onExportSession receive the filtered selection taken at click time, not the raw
 * set; onExportSession does nothing unless the caller supplies it.
 */
class FlsContainerSelectionPanel(
    internal val onDeploy: (Set<FlsContainerChoice>, DeployMode) -> Unit,
    private val onBack: () -> Unit,
    private val onCancel: () -> Unit,
    private val onExportSession: (Set<FlsContainerChoice>) -> Unit = {},
) : JBPanel<FlsContainerSelectionPanel>(BorderLayout()) {

    private val contextLabel = JBLabel().apply { name = "flsContainerContextLabel" }
    // Can hold entries whose selectable flag is false, because render() adds every preselected
    // container. Code that needs the effective choice should read currentSelection() instead of
    // this set.
    internal val selectedContainers = LinkedHashSet<FlsContainerChoice>()

    private val containerTable = FilterableTable<FlsContainerChoice>(
        tableName = "flsContainerTable",
        columns = listOf(
            SelectColumn(
                isSelected = { selectedContainers.contains(it) },
                onSetSelected = { container, selected ->
                    if (selected) {
                        selectedContainers.add(container)
                    } else {
                        selectedContainers.remove(container)
                    }
                },
                onSelectAllVisible = { rows, selected ->
                    val eligible = rows.filter { it.selectable }
                    if (selected) {
                        selectedContainers.addAll(eligible)
                    } else {
                        selectedContainers.removeAll(eligible)
                    }
                },
                headerState = { rows ->
                    headerStateFor(rows)
                },
                selectFilterTooltip = FlsContainerSelectionPanelSelectFilterTooltipClosure,
                headerTooltip = CaltanixBundle.message("flsContainers.selectAllHeader"),
                key = "fls.select",
                tooltip = FlsContainerSelectionPanelContainerTooltipClosure,
                selectable = { it.selectable },
                filterName = "flsSelectFilter",
            ),
            EnumColumn(
                key = "fls.kind",
                title = CaltanixBundle.message("flsContainers.column.kind"),
                value = FlsContainerSelectionPanelContainerKindClosure,
                display = FlsContainerSelectionPanelKindLabelClosure(this),
                domain = listOf(FlsContainerKind.PERMISSION_SET, FlsContainerKind.PROFILE),
                default = setOf(FlsContainerKind.PERMISSION_SET, FlsContainerKind.PROFILE),
                itemLabels = listOf(
                    FlsContainerKind.PERMISSION_SET to CaltanixBundle.message("flsContainers.kind.permissionSet"),
                    FlsContainerKind.PROFILE to CaltanixBundle.message("flsContainers.kind.profile"),
                ),
                filterName = "flsKindFilter",
                defaultWidth = JBUI.scale(120),
                minimumWidth = JBUI.scale(90),
            ),
            TextColumn(
                key = "fls.label",
                title = CaltanixBundle.message("flsContainers.column.label"),
                value = FlsContainerSelectionPanelContainerLabelClosure,
                filterName = "flsLabelFilter",
                filterEmptyText = CaltanixBundle.message("flsContainers.filter.label"),
                defaultWidth = JBUI.scale(260),
                minimumWidth = JBUI.scale(120),
            ),
            TextColumn(
                key = "fls.container",
                title = CaltanixBundle.message("flsContainers.column.container"),
                value = FlsContainerSelectionPanelContainerApiNameClosure,
                filterName = "flsContainerFilter",
                filterEmptyText = CaltanixBundle.message("flsContainers.filter.container"),
                defaultWidth = JBUI.scale(320),
                minimumWidth = JBUI.scale(140),
            ),
            EnumColumn(
                key = "fls.presence",
                title = CaltanixBundle.message("flsContainers.column.presence"),
                value = { it.presence },
                display = FlsContainerSelectionPanelPresenceLabelClosure(this),
                domain = listOf(ContainerPresence.EXISTING, ContainerPresence.NEW),
                default = setOf(ContainerPresence.EXISTING, ContainerPresence.NEW),
                itemLabels = listOf(
                    ContainerPresence.EXISTING to CaltanixBundle.message("flsContainers.status.existing"),
                    ContainerPresence.NEW to CaltanixBundle.message("flsContainers.status.new"),
                ),
                filterName = "flsPresenceFilter",
                defaultWidth = JBUI.scale(110),
                minimumWidth = JBUI.scale(80),
            ),
        ),
    ).apply { name = "flsContainerTableContainer" }

    private val selectAllButton = JButton(CaltanixBundle.message("selection.selectAll")).apply {
        name = "flsContainerSelectAllButton"
        addActionListener {
            // Only rows that pass the current filters and are selectable are added; rows hidden by
            // a filter keep their state.
            val eligible = containerTable.visibleRows().filter { it.selectable }
            selectedContainers.addAll(eligible)
            // Refresh comes before updateSummary and updateEnabledState so the checkboxes, count
            // and button states all show the new selection.
            containerTable.refresh()
            updateSummary()
            updateEnabledState()
        }
    }

    private val clearButton = JButton(CaltanixBundle.message("selection.clear")).apply {
        name = "flsContainerClearButton"
        addActionListener {
            // Unlike the header's deselect-all, this removes every visible row, including
            // non-selectable ones, so preselected non-selectable entries are dropped too.
            selectedContainers.removeAll(containerTable.visibleRows().toSet())
            containerTable.refresh()
            updateSummary()
            updateEnabledState()
        }
    }

    private val noContainersLabel = JBLabel(CaltanixBundle.message("flsContainers.noContainers")).apply {
        name = "flsContainerNoResultsLabel"
        isVisible = false
    }

    private val summaryLabel = JBLabel().apply { name = "flsContainerSummaryLabel" }
    // Read-only list of scenario container names that matched no row, one name per line; render()
    // fills it.
    private val scenarioUnmatchedArea = JTextArea().apply {
        name = "scenarioUnmatchedContainersArea"
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
    }
    private val scenarioUnmatchedScrollPane = JBScrollPane(scenarioUnmatchedArea).apply {
        name = "scenarioUnmatchedContainersScrollPane"
        // Height is fixed at 72 scaled pixels while the width stretches, so a long list scrolls
        // instead of pushing the table aside.
        preferredSize = Dimension(0, JBUI.scale(72))
        maximumSize = Dimension(Int.MAX_VALUE, JBUI.scale(72))
        isVisible = false
    }

    private val deployButtonRow = DeployButtonRow(
        idPrefix = "flsContainer",
        onNext = FlsContainerSelectionPanelNextClosure,
        onDeploy = { mode -> this@FlsContainerSelectionPanel.onDeploy(currentSelection(), mode) },
    ).apply { name = "flsContainerDeployButtonRow" }

    private val backButton = JButton(CaltanixBundle.message("review.back")).apply {
        name = "flsContainerBackButton"
        addActionListener { onBack() }
    }

    private val cancelButton = JButton(CaltanixBundle.message("common.cancel")).apply {
        name = "flsContainerCancelButton"
        addActionListener { onCancel() }
    }

    private val exportSessionButton = JButton(AllIcons.Actions.MenuSaveall).apply {
        name = "exportSessionButton"
        toolTipText = CaltanixBundle.message("session.export")
        // The button shows only an icon, so the accessible name carries the same text as the
        // tooltip.
        accessibleContext.accessibleName = CaltanixBundle.message("session.export")
        addActionListener { onExportSession(currentSelection()) }
    }

    // Last list passed to render(); comparing the next call against it decides whether the user's
    // selection survives.
    private var allContainers: List<FlsContainerChoice> = emptyList()
    // Null until the first render(), so the first call always takes the reload branch.
    private var currentSessionId: Long? = null
    private var currentFlsMode: FlsMode = FlsMode.NONE
    private var currentFieldCount: Int = 0
    private var targetIsGit: Boolean = false
    private var bestEffortAllowed: Boolean = true
    private var selectionRequiresBestEffort: Boolean = false
    // When non-null, updateSummary() adds the scenario's deploy mode after the selection count.
    private var scenarioDeployMode: DeployMode? = null

    // The init-time updates run before any render(), so the summary shows FlsMode.NONE, 0 fields
    // and 0 selected, and the table is non-interactive because allContainers is empty.
    init {
        border = JBUI.Borders.empty(8, 16, 16, 16)
        add(createHeader(), BorderLayout.NORTH)
        add(createBody(), BorderLayout.CENTER)
        // Any selection event from the table recomputes the summary count and the button states.
        containerTable.addSelectionListener {
            updateSummary()
            updateEnabledState()
        }
        updateSummary()
        updateEnabledState()
    }

    // Can be called again for the same session (for example after Back); context fields are always
    // overwritten, but the selection is kept when the rows are unchanged.
    fun render(
        sessionId: Long,
        sourceAlias: String,
        targetAlias: String,
        target: DeployEndpoint,
        selected: Set<ComponentKey>,
        flsMode: FlsMode,
        containers: List<FlsContainerChoice>,
        scenarioUnmatchedContainers: List<String> = emptyList(),
        scenarioDeployMode: DeployMode? = null,
        targetAllowsBestEffort: Boolean = true,
        selectionRequiresBestEffort: Boolean = false,
    ) {
        contextLabel.text = CaltanixBundle.message("review.context", sourceAlias, targetAlias)
        currentFlsMode = flsMode
        currentFieldCount = selected.size
        targetIsGit = target is DeployEndpoint.Git
        bestEffortAllowed = targetAllowsBestEffort
        this.selectionRequiresBestEffort = selectionRequiresBestEffort
        this.scenarioDeployMode = scenarioDeployMode

        // List != compares elements, so an equal list for the same session keeps the user's
        // choices and only refreshes. A different session id reloads even with identical rows.
        if (currentSessionId != sessionId || allContainers != containers) {
            currentSessionId = sessionId
            allContainers = containers.toList()
            selectedContainers.clear()
            // Starts from the preselected flags, whether or not those rows are selectable.
            selectedContainers.addAll(containers.filter { it.preselected })
            containerTable.setRows(allContainers)
            // Filters are reset so that filters left from the previous rows do not hide the new
            // ones.
            containerTable.resetFilters()
        } else {
            containerTable.refresh()
        }

        // Shown only when the incoming list is empty; it is not tied to how many rows the filters
        // hide.
        noContainersLabel.isVisible = containers.isEmpty()
        scenarioUnmatchedArea.text = scenarioUnmatchedContainers.joinToString("\n")
        scenarioUnmatchedScrollPane.isVisible = scenarioUnmatchedContainers.isNotEmpty()

        updateSummary()
        updateEnabledState()
    }

    private fun createHeader(): JPanel = JBPanel<JBPanel<*>>().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        add(JBLabel("<html>${CaltanixBundle.message("flsContainers.description")}</html>"))
        add(Box.createVerticalStrut(JBUI.scale(4)))
        add(contextLabel)
        add(Box.createVerticalStrut(JBUI.scale(8)))
    }

    private fun createBody(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        add(createSummaryBar(), BorderLayout.NORTH)
        add(JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(6)
            add(createSelectionControls(), BorderLayout.NORTH)
            add(JBPanel<JBPanel<*>>(BorderLayout()).apply {
                isOpaque = false
                add(containerTable, BorderLayout.CENTER)
                add(JBPanel<JBPanel<*>>().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    isOpaque = false
                    add(noContainersLabel)
                    add(scenarioUnmatchedScrollPane)
                }, BorderLayout.SOUTH)
            }, BorderLayout.CENTER)
        }, BorderLayout.CENTER)
        add(createControlBar(), BorderLayout.SOUTH)
    }

    private fun createSummaryBar(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        add(summaryLabel, BorderLayout.WEST)
    }

    private fun createSelectionControls(): JPanel = JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
        isOpaque = false
        border = JBUI.Borders.emptyBottom(6)
        add(selectAllButton)
        add(clearButton)
    }

    private fun createControlBar(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.emptyTop(8)
        add(JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
            isOpaque = false
            add(backButton)
            add(cancelButton)
            add(exportSessionButton)
            add(deployButtonRow)
        }, BorderLayout.EAST)
    }

    // Counts only visible selectable rows. Example: 3 eligible rows with 2 selected give
    // INDETERMINATE, 3 give CHECKED, 0 give UNCHECKED. With no eligible rows it is DISABLED, even
    // if non-selectable rows sit in the set.
    internal fun headerStateFor(visible: List<FlsContainerChoice>): HeaderSelectionState {
        val eligible = visible.filter { it.selectable }
        if (eligible.isEmpty()) return HeaderSelectionState.DISABLED
        val selectedVisible = eligible.count { it in selectedContainers }
        return when (selectedVisible) {
            0 -> HeaderSelectionState.UNCHECKED
            eligible.size -> HeaderSelectionState.CHECKED
            else -> HeaderSelectionState.INDETERMINATE
        }
    }

    // Builds a new set on each call, so callers can keep it without seeing later checkbox changes.
    internal fun currentSelection(): Set<FlsContainerChoice> =
        selectedContainers.filterTo(mutableSetOf()) { it.selectable }

    internal fun updateSummary() {
        // The summary shows the FLS mode label, the number of selected components stored by
        // render(), and the effective selection count. A scenario deploy mode, if present, is
        // added after a " · " separator.
        val summary = buildString {
            append(
                CaltanixBundle.message(
                    "flsContainers.summary",
                    CaltanixBundle.message(currentFlsMode.messageKey()),
                    currentFieldCount,
                    currentSelection().size,
                )
            )
            scenarioDeployMode?.let { mode ->
                append(" · ")
                append(CaltanixBundle.message("review.scenarioDeployMode", CaltanixBundle.message(deployModeLabelKey(mode))))
            }
        }
        summaryLabel.text = summary
    }

    internal fun updateEnabledState() {
        // Interaction depends on the full container list, not on the filtered rows, so filtering
        // everything out leaves the table usable.
        containerTable.setInteractionEnabled(allContainers.isNotEmpty())
        // Select All is enabled only if a visible row could still be added. Clear follows the
        // whole effective selection, including rows hidden by filters.
        selectAllButton.isEnabled = containerTable.visibleRows().any { it.selectable }
        clearButton.isEnabled = currentSelection().isNotEmpty()
        // Passes on the target kind and the two best-effort flags stored by render(), so the
        // deploy row shows the modes allowed for this target and selection.
        deployButtonRow.render(true, targetIsGit, bestEffortAllowed, selectionRequiresBestEffort)
    }

    // Any kind other than PROFILE gets the permission-set label.
    internal fun kindLabel(kind: FlsContainerKind): String = CaltanixBundle.message(
        if (kind == FlsContainerKind.PROFILE) {
            "flsContainers.kind.profile"
        } else {
            "flsContainers.kind.permissionSet"
        },
    )

    // Any presence other than NEW gets the existing label.
    internal fun presenceLabel(presence: ContainerPresence): String = CaltanixBundle.message(
        if (presence == ContainerPresence.NEW) {
            "flsContainers.status.new"
        } else {
            "flsContainers.status.existing"
        },
    )

}
