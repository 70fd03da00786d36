/*
 * Shows the outcome of a deployment as two filterable tables, one of field results and one of
 * permission results, under a header row of status counts and above a details area that starts
 * hidden. `render` is the only public entry point. It stores the deploy mode, resets both tables,
 * rebuilds the type filter from the rows, refills every counter and sets which quick-deploy
 * notices show. The status columns read the stored mode whenever they draw a cell, so
 * validate-only runs show "would" wording. The buttons either call the callbacks passed to the
 * constructor or act on the details text that `render` last stored.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.icons.AllIcons
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.JBUI.Borders.empty
import com.intellij.util.ui.JBUI.Borders.emptyBottom
import com.intellij.util.ui.JBUI.Borders.emptyTop
import io.caltanix.intellij.ui.ClipboardSink
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.CaltanixBundle.message
import io.caltanix.intellij.ui.components.EnumColumn
import io.caltanix.intellij.ui.components.FilterableTable
import io.caltanix.intellij.ui.components.TextColumn
import io.caltanix.intellij.ui.components.ToolbarRowPanel
import io.caltanix.intellij.ui.components.metadataTypeLabel
import io.caltanix.intellij.ui.model.ChangeKind
import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.DeploymentSummary
import io.caltanix.intellij.ui.model.FieldDeploymentResult
import io.caltanix.intellij.ui.model.FieldDeploymentStatus
import io.caltanix.intellij.ui.model.FlsContainerKind
import io.caltanix.intellij.ui.model.FlsResult
import io.caltanix.intellij.ui.model.FlsStatus
import io.caltanix.intellij.ui.model.PermissionKind
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The three callbacks run on the Swing event thread when their buttons are pressed. The quick
 * deploy and export callbacks default to doing nothing, so callers can leave them out.
 */
class ResultsPanel(
    private val clipboard: ClipboardSink,
    private val onNewComparison: () -> Unit,
    private val onQuickDeploy: () -> Unit = {},
    private val onExportSession: () -> Unit = {}
) : JBPanel<ResultsPanel>(BorderLayout()) {
    // Each counter is a plain label with a component name. `render` sets its text from a count
    // over the summary's rows.
    private val succeeded = counter("succeededCounter")
    private val failed = counter("failedCounter")
    private val notAttempted = counter("notAttemptedCounter")
    private val flsUpdated = counter("flsUpdatedCounter")
    private val flsSkipped = counter("flsSkippedCounter")
    private val flsFailed = counter("flsFailedCounter")
    private val flsNotAttempted = counter("flsNotAttemptedCounter")
    private val testsSummary = counter("testsSummaryCounter")
    // Holds the distinct metadata types from the last rendered rows. It is still empty when
    // `fieldTable` is built just below, so the type column starts with no items. Only
    // `updateTypeDomain` fills it later.
    private var typeDomain: List<String> = emptyList()
    // The status columns read this field when they draw each cell, so it must be set before rows
    // are drawn. `render` sets it first for that reason.
    private var currentDeployMode = DeployMode.BEST_EFFORT
    // The type column's domain, default and labels are taken from `typeDomain` once, here.
    // Assigning a new list to that field later does not reach the column, so `updateTypeDomain`
    // has to push the change through `updateEnumDomain`.
    private val fieldTable = FilterableTable<FieldDeploymentResult>(
        tableName = "fieldResultsTable",
        columns = listOf(
            EnumColumn(
                key = "rf.type",
                title = CaltanixBundle.message("results.field.column.type"),
                value = { it.key.metadataType },
                display = ResultsPanelFieldTypeDisplayClosure,
                domain = typeDomain,
                default = typeDomain.toSet(),
                itemLabels = typeDomain.map { it to metadataTypeLabel(it) },
                filterName = "fieldResultTypeFilter"
            ),
            TextColumn("rf.component", CaltanixBundle.message("results.field.column.component"), ResultsPanelFieldComponentClosure, "fieldResultComponentFilter"),
            EnumColumn(
                key = "rf.operation",
                title = CaltanixBundle.message("results.field.column.operation"),
                value = { it.operation },
                display = { operationLabel(it.operation) },
                domain = listOf(ChangeKind.ADD, ChangeKind.UPDATE),
                default = setOf(ChangeKind.ADD, ChangeKind.UPDATE),
                itemLabels = listOf(
                    ChangeKind.ADD to CaltanixBundle.message("review.change.add"),
                    ChangeKind.UPDATE to CaltanixBundle.message("review.change.update")
                ),
                filterName = "fieldResultOperationFilter"
            ),
            EnumColumn(
                key = "rf.status",
                title = CaltanixBundle.message("results.field.column.status"),
                value = { it.status },
                display = { fieldStatusLabel(it.status, currentDeployMode) },
                domain = listOf(
                    FieldDeploymentStatus.SUCCEEDED,
                    FieldDeploymentStatus.FAILED,
                    FieldDeploymentStatus.NOT_ATTEMPTED
                ),
                default = setOf(
                    FieldDeploymentStatus.SUCCEEDED,
                    FieldDeploymentStatus.FAILED,
                    FieldDeploymentStatus.NOT_ATTEMPTED
                ),
                itemLabels = listOf(
                    FieldDeploymentStatus.SUCCEEDED to CaltanixBundle.message("results.field.status.succeeded"),
                    FieldDeploymentStatus.FAILED to CaltanixBundle.message("results.field.status.failed"),
                    FieldDeploymentStatus.NOT_ATTEMPTED to CaltanixBundle.message("results.field.status.notAttempted")
                ),
                filterName = "fieldResultStatusFilter"
            ),
            TextColumn("rf.message", CaltanixBundle.message("results.field.column.message"), { it.message }, "fieldResultMessageFilter", defaultWidth = JBUI.scale(320))
        )
    ).apply { name = "fieldResultsTableContainer" }
    // The kind and permission columns list every value and select all of them by default. The
    // status column leaves SKIPPED out of its default set, so skipped rows stay hidden until the
    // user ticks that status in the filter.
    private val flsTable = FilterableTable<FlsResult>(
        tableName = "flsResultsTable",
        columns = listOf(
            EnumColumn("rl.kind", CaltanixBundle.message("results.fls.column.kind"), { it.kind }, { kindLabel(it.kind) }, listOf(FlsContainerKind.PERMISSION_SET, FlsContainerKind.PROFILE), setOf(FlsContainerKind.PERMISSION_SET, FlsContainerKind.PROFILE), listOf(FlsContainerKind.PERMISSION_SET to CaltanixBundle.message("results.kind.permissionSet"), FlsContainerKind.PROFILE to CaltanixBundle.message("results.kind.profile")), "flsResultKindFilter"),
            TextColumn("rl.containerLabel", CaltanixBundle.message("results.fls.column.containerLabel"), { it.containerLabel }, "flsResultContainerLabelFilter"),
            TextColumn("rl.component", CaltanixBundle.message("results.fls.column.component"), ResultsPanelFlsComponentClosure, "flsResultComponentFilter"),
            EnumColumn(
                "rl.permission",
                CaltanixBundle.message("results.fls.column.permission"),
                ResultsPanelFlsPermissionClosure,
                { permissionLabel(it.permission) },
                PermissionKind.entries.toList(),
                PermissionKind.entries.toSet(),
                PermissionKind.entries.map { permission -> permission to permissionLabel(permission) },
                "flsResultPermissionFilter"
            ),
            TextColumn("rl.name", CaltanixBundle.message("results.fls.column.name"), ResultsPanelFlsNameClosure, "flsResultNameFilter"),
            TextColumn("rl.grant", CaltanixBundle.message("results.fls.column.grant"), ResultsPanelFlsGrantClosure, "flsResultGrantFilter"),
            EnumColumn(
                "rl.status",
                CaltanixBundle.message("results.fls.column.status"),
                { it.status },
                { flsStatusLabel(it.status, currentDeployMode) },
                listOf(FlsStatus.UPDATED, FlsStatus.SKIPPED, FlsStatus.FAILED, FlsStatus.NOT_ATTEMPTED),
                setOf(FlsStatus.UPDATED, FlsStatus.FAILED, FlsStatus.NOT_ATTEMPTED),
                listOf(
                    FlsStatus.UPDATED to CaltanixBundle.message("results.fls.status.updated"),
                    FlsStatus.SKIPPED to CaltanixBundle.message("results.fls.status.skipped"),
                    FlsStatus.FAILED to CaltanixBundle.message("results.fls.status.failed"),
                    FlsStatus.NOT_ATTEMPTED to CaltanixBundle.message("results.fls.status.notAttempted")
                ),
                "flsResultStatusFilter"
            ),
            TextColumn("rl.message", CaltanixBundle.message("results.fls.column.message"), { it.message }, "flsResultMessageFilter", defaultWidth = JBUI.scale(280))
        )
    ).apply { name = "flsResultsTableContainer" }
    // The text area is read-only and does not wrap, so long detail lines scroll sideways instead
    // of reflowing.
    private val detailsArea = JBTextArea().apply {
        name = "sanitizedDetailsArea"
        isEditable = false
        lineWrap = false
        accessibleContext.accessibleName = CaltanixBundle.message("results.details")
    }
    // The scroll pane starts hidden. Only `toggleDetails` shows it, and each `render` hides it
    // again.
    private val detailsScroll = JBScrollPane(detailsArea).apply {
        name = "detailsScrollPane"
        isVisible = false
        preferredSize = JBUI.size(320, 130)
        border = emptyTop(10)
    }
    private val showDetails = JButton(CaltanixBundle.message("common.details")).apply {
        name = "showDetailsButton"
        addActionListener { toggleDetails() }
    }
    private val copy = JButton(CaltanixBundle.message("common.copy")).apply {
        name = "copyDetailsButton"
        addActionListener { copyDetails() }
    }
    private val newComparison = JButton(CaltanixBundle.message("results.newComparison")).apply {
        name = "newComparisonButton"
        addActionListener { onNewComparison() }
    }
    // Icon-only button; the tooltip and accessible name carry its label.
    private val exportSession = JButton(AllIcons.Actions.MenuSaveall).apply {
        name = "exportSessionButton"
        toolTipText = CaltanixBundle.message("session.export")
        accessibleContext.accessibleName = CaltanixBundle.message("session.export")
        addActionListener { onExportSession() }
    }
    private val copyStatus = JBLabel().apply { name = "copyStatusLabel" }
    // These two notices use `counter` only to get a named label. They sit under the count row, not
    // in it.
    private val quickDeployUnavailable = counter("quickDeployUnavailableLabel")
    private val quickDeployPerformed = counter("quickDeployPerformedLabel")
    // The button starts hidden. `render` shows it only when the summary reports quick deploy as
    // available.
    private val quickDeploy = JButton(CaltanixBundle.message("results.quickDeploy")).apply {
        name = "quickDeployButton"
        toolTipText = CaltanixBundle.message("results.quickDeploy.tooltip")
        isDefaultCapable = false
        isVisible = false
        addActionListener { onQuickDeploy() }
    }
    // Holds the text the copy button copies. After a `render` with blank details, it holds the "no
    // details" message instead.
    private var details = ""

    // The header goes at the top, the split tables fill the middle and the details pane sits at
    // the bottom, taking no space while hidden.
    init {
        border = empty(8, 16, 16, 16)
        add(createHeaderSection(), BorderLayout.NORTH)
        add(createResultTables(), BorderLayout.CENTER)
        add(detailsScroll, BorderLayout.SOUTH)
    }

    // Call this on the event thread each time a new summary arrives. It can be called again with
    // later summaries, because it resets the filters, the details pane and the copy status every
    // time.
    fun render(summary: DeploymentSummary) {
        currentDeployMode = summary.deployMode
        // Hiding the details and resetting the button text keeps the toggle in step with the pane.
        // Otherwise a pane left open by an earlier run would sit under a button still reading
        // "Details".
        detailsScroll.isVisible = false
        showDetails.text = message("common.details")
        // Filters are cleared before the type domain and rows change, so no filter chosen for the
        // old rows hides rows of the new run.
        fieldTable.resetFilters()
        flsTable.resetFilters()
        updateTypeDomain(summary.fieldResults)
        fieldTable.setRows(summary.fieldResults.toList())
        flsTable.setRows(summary.flsResults.toList())
        // Each count covers every row, not only the rows that pass the filter. For example, 3
        // SUCCEEDED rows and 1 FAILED row give counts of 3, 1 and 0.
        succeeded.text = message(
            "results.succeeded",
            summary.fieldResults.count { it.status == FieldDeploymentStatus.SUCCEEDED }
        )
        failed.text = message(
            "results.failed",
            summary.fieldResults.count { it.status == FieldDeploymentStatus.FAILED }
        )
        notAttempted.text = message(
            "results.notAttempted",
            summary.fieldResults.count { it.status == FieldDeploymentStatus.NOT_ATTEMPTED }
        )
        // After a quick deploy, all four permission counters are hidden and one "performed" notice
        // shows instead. The counters' text is still set so it is correct if a later summary shows
        // them again.
        val quickDeployOutcome = summary.quickDeploy
        flsUpdated.isVisible = !quickDeployOutcome
        flsSkipped.isVisible = !quickDeployOutcome
        flsFailed.isVisible = !quickDeployOutcome
        flsNotAttempted.isVisible = !quickDeployOutcome
        flsUpdated.text = message("results.flsUpdated", summary.flsResults.count { it.status == FlsStatus.UPDATED })
        flsSkipped.text = message("results.flsSkipped", summary.flsResults.count { it.status == FlsStatus.SKIPPED })
        flsFailed.text = message("results.flsFailed", summary.flsResults.count { it.status == FlsStatus.FAILED })
        flsNotAttempted.text =
            message("results.flsNotAttempted", summary.flsResults.count { it.status == FlsStatus.NOT_ATTEMPTED })
        quickDeployPerformed.isVisible = quickDeployOutcome
        // Hidden notices get empty text, and the tooltip copies the text, so no old message
        // lingers as a tooltip.
        quickDeployPerformed.text = if (quickDeployOutcome) message("results.quickDeployPerformed") else ""
        quickDeployPerformed.toolTipText = quickDeployPerformed.text
        val tests = summary.testsSummary
        // The tests label shows only when the summary has test results. Its text is formatted from
        // the run and failed counts.
        testsSummary.isVisible = tests != null
        testsSummary.text = tests?.let { message("results.tests", it.run, it.failed) } ?: ""
        quickDeploy.isVisible = summary.quickDeployAvailable
        // The "unavailable" explanation needs all three conditions together: quick deploy is not
        // offered, the mode is validate-only, and no tests ran. If any one fails, the notice is
        // hidden and blank.
        val explainUnavailable = !summary.quickDeployAvailable &&
            summary.deployMode == DeployMode.VALIDATE_ONLY &&
            tests == null
        quickDeployUnavailable.isVisible = explainUnavailable
        quickDeployUnavailable.text = if (explainUnavailable) message("results.quickDeployUnavailable") else ""
        quickDeployUnavailable.toolTipText = quickDeployUnavailable.text
        details = summary.sanitizedDetails.ifBlank { message("results.noDetails") }
        detailsArea.text = details
        // Putting the caret at 0 scrolls the area back to the first line of the new text.
        detailsArea.caretPosition = 0
        // The check uses the raw summary text rather than `details`, so the "no details"
        // placeholder can never be copied.
        copy.isEnabled = summary.sanitizedDetails.isNotBlank()
        copyStatus.text = ""
    }

    // `distinct` keeps the order in which types first appear. For example, rows typed A, A, B give
    // [A, B]. The comparison is on the whole list, so the same types in a new order still trigger
    // an update.
    private fun updateTypeDomain(rows: List<FieldDeploymentResult>) {
        val domain = rows.map { it.key.metadataType }.distinct()
        // If the domain has not changed, the column and its labels are left as they are.
        if (domain == typeDomain) return
        typeDomain = domain
        fieldTable.updateEnumDomain(
            columnKey = "rf.type",
            domain = domain,
            itemLabels = domain.map { it to metadataTypeLabel(it) }
        )
    }

    // The unavailable notice and the performed notice sit under the count row. Each takes no
    // height while hidden.
    private fun createHeaderSection(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        add(createHeader(), BorderLayout.NORTH)
        add(quickDeployUnavailable, BorderLayout.CENTER)
        add(quickDeployPerformed, BorderLayout.SOUTH)
    }

    // The counters flow left to right with a scaled 14-pixel gap and wrap when the panel is
    // narrow.
    private fun createHeader(): JPanel = JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(14), 0)).apply {
        isOpaque = false
        border = emptyBottom(12)
        add(succeeded)
        add(failed)
        add(notAttempted)
        add(flsUpdated)
        add(flsSkipped)
        add(flsFailed)
        add(flsNotAttempted)
        add(testsSummary)
    }

    // The split is vertical, so the field table sits above the permission table. The field table
    // starts with 55% of the height.
    private fun createResultTables(): JBSplitter = JBSplitter(true, .55f).apply {
        // Only the field section carries the button row. The permission section has just its
        // title.
        firstComponent = section(
            message("results.fields"),
            fieldTable,
            trailing = createResultButtons()
        )
        secondComponent = section(message("results.fls"), flsTable)
    }

    // With a right-aligned flow, the copy status appears just left of the buttons, so feedback
    // shows next to the copy button's row.
    private fun createResultButtons(): JPanel = JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
        isOpaque = false
        add(copyStatus)
        add(quickDeploy)
        add(newComparison)
        add(exportSession)
        add(showDetails)
        add(copy)
    }

    // When a trailing component is given, the title and that component share one toolbar row.
    // Otherwise the title stands alone. The table gets 4 pixels of space above it.
    private fun section(label: String, table: JPanel, trailing: JComponent? = null): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        add(trailing?.let { ToolbarRowPanel(JBLabel(label), it) } ?: JBLabel(label), BorderLayout.NORTH)
        add(JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = emptyTop(4)
            add(table, BorderLayout.CENTER)
        }, BorderLayout.CENTER)
    }

    // Changing visibility changes the BorderLayout's south area, so the panel is revalidated and
    // repainted for the pane to appear or disappear at once.
    private fun toggleDetails() {
        detailsScroll.isVisible = !detailsScroll.isVisible
        showDetails.text = message(if (detailsScroll.isVisible) "common.hideDetails" else "common.details")
        revalidate()
        repaint()
    }

    // Only a RuntimeException from the sink is caught. It shows a failure message in place of the
    // success text, and any other throwable passes to the caller.
    private fun copyDetails() {
        try {
            clipboard.copy(details)
            copyStatus.text = message("results.copySucceeded")
        } catch (e: RuntimeException) {
            copyStatus.text = message("results.copyFailed")
        }
    }

    private fun counter(name: String): JBLabel = JBLabel().apply { this.name = name }

    // Any value other than ADD is labelled as an update. The column's domain only holds ADD and
    // UPDATE.
    private fun operationLabel(operation: ChangeKind): String =
        message(if (operation == ChangeKind.ADD) "review.change.add" else "review.change.update")

    // In validate-only mode nothing is deployed, so SUCCEEDED and FAILED read as "would succeed"
    // and "would fail". NOT_ATTEMPTED reads the same in every mode.
    private fun fieldStatusLabel(status: FieldDeploymentStatus, deployMode: DeployMode): String {
        val key = when (status) {
            FieldDeploymentStatus.SUCCEEDED ->
                if (deployMode == DeployMode.VALIDATE_ONLY) "results.status.wouldSucceed" else "results.status.succeeded"
            FieldDeploymentStatus.FAILED ->
                if (deployMode == DeployMode.VALIDATE_ONLY) "results.status.wouldFail" else "results.status.failed"
            FieldDeploymentStatus.NOT_ATTEMPTED -> "results.status.notAttempted"
        }
        return message(key)
    }

    // This follows the same mode rule as field statuses. UPDATED shares the "would succeed" key in
    // validate-only mode, and SKIPPED and NOT_ATTEMPTED ignore the mode.
    private fun flsStatusLabel(status: FlsStatus, deployMode: DeployMode): String {
        val key = when (status) {
            FlsStatus.UPDATED ->
                if (deployMode == DeployMode.VALIDATE_ONLY) "results.status.wouldSucceed" else "results.status.updated"
            FlsStatus.SKIPPED -> "results.status.skipped"
            FlsStatus.FAILED ->
                if (deployMode == DeployMode.VALIDATE_ONLY) "results.status.wouldFail" else "results.status.failed"
            FlsStatus.NOT_ATTEMPTED -> "results.status.notAttempted"
        }
        return message(key)
    }

    // Any kind other than PROFILE is labelled as a permission set.
    private fun kindLabel(kind: FlsContainerKind): String =
        message(if (kind == FlsContainerKind.PROFILE) "results.kind.profile" else "results.kind.permissionSet")

    // Each permission kind maps to its own message key. The `when` has no else branch, so a new
    // enum value will not compile until it is given a key here.
    private fun permissionLabel(permission: PermissionKind): String = message(
        when (permission) {
            PermissionKind.FIELD -> "results.permission.field"
            PermissionKind.OBJECT -> "results.permission.object"
            PermissionKind.APEX_CLASS -> "results.permission.apexClass"
            PermissionKind.APEX_PAGE -> "results.permission.apexPage"
            PermissionKind.TAB -> "results.permission.tab"
            PermissionKind.RECORD_TYPE -> "results.permission.recordType"
        }
    )
}
