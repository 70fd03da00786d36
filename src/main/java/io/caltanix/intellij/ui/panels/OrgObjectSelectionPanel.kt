/*
 * A Swing panel for choosing a source and a target endpoint, a metadata type and the objects of
 * that type to compare, export or clear. It holds no loaded data of its own. Callers push state in
 * through render, and every user action goes back out through the constructor callbacks. render
 * copies its arguments into fields and widgets while binding is true, so the combo listeners don't
 * report those programmatic changes as user picks. updateEnabledState then rebuilds button
 * enablement and the manifest summary from the same fields. The ticked objects live in
 * selectedObjectApiNames, which the table column, the toolbar buttons and the outgoing callbacks
 * all read and write.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.components.AliasComboSpeedSearch
import io.caltanix.intellij.ui.components.EndpointSideControl
import io.caltanix.intellij.ui.components.FilterableTable
import io.caltanix.intellij.ui.components.HeaderSelectionState
import io.caltanix.intellij.ui.components.MetadataTypeComboSpeedSearch
import io.caltanix.intellij.ui.components.ProgressStatusLine
import io.caltanix.intellij.ui.components.SelectColumn
import io.caltanix.intellij.ui.components.TextColumn
import io.caltanix.intellij.ui.components.ToolbarRowPanel
import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.EndpointSide
import io.caltanix.intellij.ui.model.ExternalKeysState
import io.caltanix.intellij.ui.model.GitRepoInspection
import io.caltanix.intellij.ui.model.HiddenTypeSelection
import io.caltanix.intellij.ui.model.ImportSummary
import io.caltanix.intellij.ui.model.MetadataCategoryCatalog
import io.caltanix.intellij.ui.model.MetadataCategoryOption
import io.caltanix.intellij.ui.model.MetadataTypeGrouping
import io.caltanix.intellij.ui.model.MetadataTypeOption
import io.caltanix.intellij.ui.model.NewOrgAlias
import io.caltanix.intellij.ui.model.OrgAlias
import io.caltanix.intellij.ui.model.ProgressUpdate
import io.caltanix.intellij.ui.model.SalesforceObject
import io.caltanix.intellij.ui.model.TypeComboItem
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.util.concurrent.CompletableFuture
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * onInspectRepo and onInitRepo hand back futures, and confirmHiddenSelection returns a Boolean
 * that can stop a compare; every other callback returns nothing to the panel. enabledCategories is
 * called again on each render, category refresh and updateEnabledState, so the panel always works
 * from its current answer rather than a cached copy.
 */
class OrgObjectSelectionPanel(
    private val onRefresh: () -> Unit,
    internal val onSourceSelected: (DeployEndpoint) -> Unit,
    internal val onTargetSelected: (DeployEndpoint) -> Unit,
    internal val onInspectRepo: (String) -> CompletableFuture<GitRepoInspection>,
    internal val onInitRepo: (String) -> CompletableFuture<GitRepoInspection>,
    internal val onCreateOrgAlias: (EndpointSide, NewOrgAlias) -> Unit,
    private val onPrepareOrgs: () -> Unit = {},
    private val onMetadataTypeSelected: (String, Set<String>) -> Unit,
    private val onCompare: (Set<String>) -> Unit,
    private val onExportSession: (Set<String>) -> Unit = {},
    private val onImportSession: () -> Unit = {},
    private val onClearManifest: () -> Unit = {},
    private val onCancel: () -> Unit,
    private val enabledCategories: () -> Set<String> = OrgObjectSelectionPanelEnabledCategoriesClosure,
    private val confirmHiddenSelection: (List<HiddenTypeSelection>) -> Boolean = OrgObjectSelectionPanelConfirmHiddenSelectionClosure,
    private val confirmInitRepo: (String) -> Boolean = { true },
    private val debounceMs: Int = EndpointSideControl.DEFAULT_DEBOUNCE_MS,
) : JBPanel<OrgObjectSelectionPanel>(BorderLayout()) {
    private val sourceLabel = JBLabel(CaltanixBundle.message("selection.sourceOrg")).apply { name = "sourceOrgLabel" }
    private val targetLabel = JBLabel(CaltanixBundle.message("selection.targetOrg")).apply { name = "targetOrgLabel" }

    // Both models hold the same org list, because render replaces them together, but each keeps
    // its own selection.
    private val sourceModel = CollectionComboBoxModel<OrgAlias>()
    private val targetModel = CollectionComboBoxModel<OrgAlias>()
    private val sourceCombo = JComboBox(sourceModel).apply {
        name = "sourceOrgCombo"
        accessibleContext.accessibleName = CaltanixBundle.message("selection.sourceOrg")
        renderer = aliasRenderer()
    }
    private val targetCombo = JComboBox(targetModel).apply {
        name = "targetOrgCombo"
        accessibleContext.accessibleName = CaltanixBundle.message("selection.targetOrg")
        renderer = aliasRenderer()
    }
    private val refreshButton = JButton(CaltanixBundle.message("selection.refreshOrgs")).apply {
        name = "refreshOrgsButton"
        addActionListener { onRefresh() }
    }
    // The source side can't create a branch or initialise a repo, while the target side can. Both
    // share the debounce and the init-confirmation callback. The alias-creation lambda adds the
    // side tag to each request before it reaches onCreateOrgAlias.
    private val sourceSide = EndpointSideControl(
        side = EndpointSide.SOURCE,
        orgCombo = sourceCombo,
        allowNewBranch = false,
        allowInitRepo = false,
        onInspectRepo = { path -> onInspectRepo(path) },
        onInitRepo = { path -> onInitRepo(path) },
        onCreateOrgAlias = { request -> onCreateOrgAlias(EndpointSide.SOURCE, request) },
        onEndpointSelected = OrgObjectSelectionPanelSourceEndpointSelectedClosure(this),
        debounceMs = debounceMs,
        confirmInitRepo = confirmInitRepo,
    )
    private val targetSide = EndpointSideControl(
        side = EndpointSide.TARGET,
        orgCombo = targetCombo,
        allowNewBranch = true,
        allowInitRepo = true,
        onInspectRepo = { path -> onInspectRepo(path) },
        onInitRepo = { path -> onInitRepo(path) },
        onCreateOrgAlias = { request -> onCreateOrgAlias(EndpointSide.TARGET, request) },
        onEndpointSelected = OrgObjectSelectionPanelTargetEndpointSelectedClosure(this),
        debounceMs = debounceMs,
        confirmInitRepo = confirmInitRepo,
    )

    private val typeLabel = JBLabel(CaltanixBundle.message("selection.metadataType")).apply {
        name = "metadataTypeLabel"
    }
    private val typeModel = CollectionComboBoxModel<TypeComboItem>()
    private val typeCombo = HeaderSkippingComboBox(typeModel).apply {
        name = "metadataTypeCombo"
        accessibleContext.accessibleName = CaltanixBundle.message("selection.metadataType")
        renderer = SimpleListCellRenderer.create<TypeComboItem> { label, value, index ->
            OrgObjectSelectionPanelTypeRendererClosure(label, value, index)
        }
        // The minimum width is scaled for the screen, and its height comes from the preferred
        // height at construction. Because the combo fills its grid cell horizontally, this stops
        // it from shrinking below a readable width when the toolbar row is narrow.
        minimumSize = Dimension(JBUI.scale(TYPE_COMBO_MIN_WIDTH), preferredSize.height)
    }
    private val manifestSummaryLabel = JBLabel().apply { name = "manifestSummaryLabel" }
    private val hiddenSelectionLabel = JBLabel().apply {
        name = "hiddenSelectionSummaryLabel"
        // If the theme has no Label.warningForeground key, the JBColor fallback is used, with the
        // first value for light themes and the second for dark ones.
        foreground = JBColor.namedColor("Label.warningForeground", JBColor(0xA46E00, 0xF0A732))
    }
    // Objects selected in the current metadata type.
    internal val selectedObjectApiNames = linkedSetOf<String>()
    // The select column reads and writes selectedObjectApiNames directly: one lambda toggles a
    // single row, one toggles a batch of rows, and one works out the header state. Check state is
    // keyed by apiName, so any rows that share an apiName are ticked or unticked together. The
    // selection listener added in init refreshes enablement after each change.
    private val objectTable = FilterableTable<SalesforceObject>(
        tableName = "sourceObjectTable",
        columns = listOf(
            SelectColumn<SalesforceObject>(
                { row -> selectedObjectApiNames.contains(row.apiName) },
                { row, selected ->
                    if (selected) selectedObjectApiNames.add(row.apiName)
                    else selectedObjectApiNames.remove(row.apiName)
                },
                { rows, selected ->
                    rows.forEach { row ->
                        if (selected) selectedObjectApiNames.add(row.apiName)
                        else selectedObjectApiNames.remove(row.apiName)
                    }
                },
                { headerStateFor(it) },
                CaltanixBundle.message("selection.selectAllHeader"),
                OrgObjectSelectionPanelSelectFilterTooltipClosure,
                key = "objects.select",
                filterName = "objectSelectFilter",
            ),
            TextColumn(
                key = "objects.label",
                title = CaltanixBundle.message("selection.column.label"),
                value = SalesforceObject::label,
                filterName = "objectLabelFilter",
                filterEmptyText = CaltanixBundle.message("selection.filter.label"),
                defaultWidth = JBUI.scale(260),
                minimumWidth = JBUI.scale(120),
            ),
            TextColumn(
                key = "objects.apiName",
                title = CaltanixBundle.message("selection.column.apiName"),
                value = SalesforceObject::apiName,
                filterName = "objectApiNameFilter",
                filterEmptyText = CaltanixBundle.message("selection.filter.apiName"),
                defaultWidth = JBUI.scale(260),
                minimumWidth = JBUI.scale(120),
            ),
        ),
    )
    // Icon-only toolbar buttons; the tooltip and accessible name carry the
    // action's name.
    private val selectAllButton = JButton(AllIcons.Actions.Selectall).apply {
        name = "selectAllObjectsButton"
        toolTipText = CaltanixBundle.message("selection.selectAll")
        accessibleContext.accessibleName = CaltanixBundle.message("selection.selectAll")
        addActionListener {
            // Only the rows that pass the current filters are added. Ticks on filtered-out rows
            // and existing ticks stay as they are.
            objectTable.visibleRows().forEach { row -> selectedObjectApiNames.add(row.apiName) }
            objectTable.refresh()
            updateEnabledState()
        }
    }

    private val clearButton = JButton(AllIcons.Actions.Unselectall).apply {
        name = "clearObjectsButton"
        toolTipText = CaltanixBundle.message("selection.clearAll")
        accessibleContext.accessibleName = CaltanixBundle.message("selection.clearAll")
        addActionListener {
            // Only the current type's ticks are cleared here, and onClearManifest lets the caller
            // clear the rest. manifestHasEntries keeps its value until the next render brings a
            // new manifest, so buttons gated on it stay enabled until then.
            selectedObjectApiNames.clear()
            objectTable.refresh()
            updateEnabledState()
            onClearManifest()
        }
    }
    private val exportSessionButton = JButton(AllIcons.Actions.MenuSaveall).apply {
        name = "exportSessionButton"
        toolTipText = CaltanixBundle.message("session.export")
        accessibleContext.accessibleName = CaltanixBundle.message("session.export")
        // toSet hands out a new set, so later ticks don't change what the export callback
        // received.
        addActionListener { onExportSession(selectedObjectApiNames.toSet()) }
    }
    private val prepareOrgsButton = JButton(CaltanixBundle.message("selection.prepareOrgs")).apply {
        name = "prepareOrgsButton"
        toolTipText = CaltanixBundle.message("selection.prepareOrgs.tooltip")
        accessibleContext.accessibleName = CaltanixBundle.message("selection.prepareOrgs")
        isVisible = false  // shown only while a records category is enabled
        addActionListener { onPrepareOrgs() }
    }
    private val importSessionButton = JButton(AllIcons.ToolbarDecorator.Import).apply {
        name = "importSessionButton"
        toolTipText = CaltanixBundle.message("session.import")
        accessibleContext.accessibleName = CaltanixBundle.message("session.import")
        addActionListener { onImportSession() }
    }
    private val compareButton = JButton(CaltanixBundle.message("selection.compare")).apply {
        name = "compareFieldsButton"
        addActionListener {
            // When MetadataTypeGrouping reports no hidden selections, compare runs at once.
            // Otherwise the user must confirm, and a false answer drops the click with no
            // callback.
            val hidden = currentHiddenSelections()
            if (hidden.isEmpty() || confirmHiddenSelection(hidden)) onCompare(selectedObjectApiNames.toSet())
        }
    }
    private val cancelButton = JButton(CaltanixBundle.message("common.cancel")).apply {
        name = "selectionCancelButton"
        addActionListener { onCancel() }
    }

    private val statusLabel = JBLabel().apply { name = "selectionStatusLabel" }
    private val progressStatusLine = ProgressStatusLine(name = "selectionProgressStatusLine")
    // Assigned in createControlBar during init. updateProgressRowVisibility reads it, so it must
    // not run before the body is built.
    private lateinit var progressRow: ToolbarRowPanel
    private val errorLabel = JBLabel().apply {
        name = "selectionErrorLabel"
        foreground = JBColor.namedColor("Label.errorForeground", JBColor.RED)
    }
    private val importSummaryLabel = JBLabel().apply { name = "importSummaryLabel" }
    private val importWarningsArea = JTextArea().apply {
        name = "importWarningsArea"
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
    }
    private val importWarningsScrollPane = JBScrollPane(importWarningsArea).apply {
        // With a fixed scaled height and an unbounded maximum width, the BoxLayout column
        // stretches the warnings box sideways but never taller than 90 scaled pixels.
        preferredSize = Dimension(0, JBUI.scale(90))
        maximumSize = Dimension(Int.MAX_VALUE, JBUI.scale(90))
    }

    // The object rows last passed to the table. render compares new rows against this list to
    // decide whether to rebuild the table and reset ticks.
    private var allObjects: List<SalesforceObject> = emptyList()
    // Used for enablement and to ignore combo events that would only re-report the endpoint
    // already set.
    private var source: DeployEndpoint? = null
    private var target: DeployEndpoint? = null
    private var busy = false
    private var canCancel = false
    private var manifestHasEntries = false
    // Per-type entry counts from the last manifest. The current type's count is taken from the
    // live ticks instead.
    private var manifestCounts: Map<String, Int> = emptyMap()
    // The full last manifest, kept for the hidden-selection check.
    private var lastManifest: Map<String, Set<String>> = emptyMap()
    // An empty string until a render with metadata types sets a type.
    private var currentType = ""
    // Cached so refreshEnabledCategories can rebuild the dropdown without a new render.
    private var lastMetadataTypes: List<MetadataTypeOption> = emptyList()
    private var lastMetadataCategories: List<MetadataCategoryOption> = emptyList()
    private var externalKeys: ExternalKeysState? = null
    // The type for which a fallback was last requested. It keeps requestFallbackTypeIfNeeded from
    // repeating a request while that type is still current.
    private var lastFallbackRequestFor: String? = null
    // While busy the category -> metadata-type fallback is deferred to this
    // set; it is requested once the load settles.
    private var pendingFallbackCategories: Set<String>? = null
    // Suppresses listener callbacks while the panel is updated programmatically.
    internal var binding = false

    init {
        border = JBUI.Borders.empty(8, 16, 16, 16)
        add(createHeader(), BorderLayout.NORTH)
        add(createBody(), BorderLayout.CENTER)
        objectTable.addSelectionListener { updateEnabledState() }
        installListeners()
        AliasComboSpeedSearch.install(sourceCombo)
        AliasComboSpeedSearch.install(targetCombo)
        MetadataTypeComboSpeedSearch.install(typeCombo)
        updateEnabledState()
    }

    fun render(
        orgs: List<OrgAlias>,
        source: DeployEndpoint?,
        target: DeployEndpoint?,
        objects: List<SalesforceObject>,
        selectedObjects: Set<String>,
        errorMessage: String?,
        busy: Boolean,
        status: String?,
        restoreSelection: Boolean = false,
        canCancel: Boolean = true,
        metadataTypes: List<MetadataTypeOption> = emptyList(),
        metadataCategories: List<MetadataCategoryOption> = emptyList(),
        currentType: String = "",
        manifest: Map<String, Set<String>> = emptyMap(),
        importSummary: ImportSummary? = null,
        // externalKeys is applied only when externalKeysCarried is true.
        externalKeys: ExternalKeysState? = null,
        externalKeysCarried: Boolean = false,
    ) {
        // The finally block resets binding even if an update throws, so the combo listeners can't
        // stay silenced.
        binding = true
        try {
            // Computed before currentType is stored. currentType is stored only inside the
            // metadata-types branch, so a render with an empty type list keeps the old type even
            // when typeChanged is true.
            val typeChanged = this.currentType != currentType
            this.source = source
            this.target = target
            this.busy = busy
            this.canCancel = canCancel
            // The lists are compared by equality, and both models are replaced only when the org
            // list really differs.
            if (sourceModel.items != orgs) {
                sourceModel.replaceAll(orgs)
                targetModel.replaceAll(orgs)
            }
            // Any endpoint that isn't DeployEndpoint.Org leaves the org combo with no selection.
            sourceModel.selectedItem = (source as? DeployEndpoint.Org)?.org
            targetModel.selectedItem = (target as? DeployEndpoint.Org)?.org
            sourceSide.render(source)
            targetSide.render(target)
            if (externalKeysCarried) this.externalKeys = externalKeys
            // An empty metadataTypes leaves the dropdown, the manifest, its counts and the pending
            // fallback exactly as the previous render set them.
            if (metadataTypes.isNotEmpty()) {
                lastMetadataTypes = metadataTypes
                lastMetadataCategories = metadataCategories
                MetadataCategoryCatalog.remember(metadataCategories)
                val comboItems = MetadataTypeGrouping.comboItems(metadataTypes, metadataCategories, enabledCategories())
                if (typeModel.items != comboItems) typeModel.replaceAll(comboItems)
                // If currentType isn't among the visible options, for example because its category
                // is disabled, the combo shows no selection.
                val selectedItem = comboItems.filterIsInstance<TypeComboItem.Option>()
                    .firstOrNull { it.option.id == currentType }
                typeModel.selectedItem = selectedItem
                this.currentType = currentType
                // For example, a manifest of A to an empty set and B to a set of x gives
                // manifestHasEntries true and counts of A to 0 and B to 1.
                manifestHasEntries = manifest.values.any { it.isNotEmpty() }
                manifestCounts = manifest.mapValues { it.value.size }
                lastManifest = manifest
                // The fallback check runs after this render, once the panel
                // is not busy.
                pendingFallbackCategories = enabledCategories()
            }
            // Ticks are reset only when the rows change, a restore is asked for or the type
            // changed. They keep just the requested names that exist in the new rows:
            // selectedObjects of X and Y with rows X and Z tick only X. Otherwise selectedObjects
            // is ignored and the user's current ticks stay.
            if (allObjects != objects || restoreSelection || typeChanged) {
                val available = objects.mapTo(HashSet()) { it.apiName }
                selectedObjectApiNames.clear()
                selectedObjectApiNames.addAll(selectedObjects.filter(available::contains))
                // toList copies the rows, so later changes to the caller's list don't change the
                // baseline for the next comparison.
                allObjects = objects.toList()
                objectTable.setRows(allObjects)
            } else {
                objectTable.refresh()
            }

            errorLabel.text = errorMessage.orEmpty()
            errorLabel.isVisible = !errorMessage.isNullOrBlank()
            statusLabel.text = status.orEmpty()
            statusLabel.isVisible = !status.isNullOrBlank()
            // Cancel shows only while busy and cancellable. The progress row follows it through
            // updateProgressRowVisibility.
            cancelButton.isVisible = busy && canCancel
            updateProgressRowVisibility()
            importSummaryLabel.text =
                importSummary?.let { CaltanixBundle.message("selection.importSummary", it.imported, it.warnings.size) }
                    .orEmpty()
            importSummaryLabel.isVisible = importSummary != null
            importWarningsArea.text = importSummary?.warnings?.joinToString("\n").orEmpty()
            importWarningsArea.isVisible = importSummary?.warnings?.isNotEmpty() == true
            // The scroll pane mirrors the text area, so an import with no warnings takes up no
            // vertical space.
            importWarningsScrollPane.isVisible = importWarningsArea.isVisible
            updateEnabledState()
            LOG.info(
                "[sfdeploy-ui] selection render: busy=$busy rows=${allObjects.size} " +
                    "tableEnabled=${objectTable.isInteractionEnabled()} selected=${selectedObjectApiNames.size}",
            )
        } finally {
            binding = false
        }
        // This runs after binding is reset, so the fallback type is requested like a user pick.
        // The pending set is cleared before the request. A busy render leaves it for a later idle
        // render.
        if (!busy) pendingFallbackCategories?.let { enabled -> pendingFallbackCategories = null; requestFallbackTypeIfNeeded(enabled) }
    }

    // Returns false when the panel is not busy.
    fun acceptProgress(update: ProgressUpdate): Boolean {
        // Progress that arrives after work has finished is dropped. While busy, the progress line
        // takes the status label's place.
        if (!busy) return false
        progressStatusLine.accept(update)
        statusLabel.isVisible = false
        updateProgressRowVisibility()
        return true
    }

    fun stopProgress() {
        progressStatusLine.stop()
        // The status label comes back only if the last render left it some text.
        statusLabel.isVisible = statusLabel.text.isNotBlank()
        updateProgressRowVisibility()
    }

    private fun updateManifestSummary() {
        // Mid-switch, allObjects is empty while candidate rows load; the
        // current type's count would read 0, so nothing is refreshed then.
        if (busy && allObjects.isEmpty()) return
        // Only types currently in the dropdown are listed, in dropdown order, and zero counts are
        // left out. For example, with the current type at 3 live ticks and manifestCounts giving
        // another type 2, two entries are joined by a dot. The current type's manifest count is
        // ignored in favour of its live ticks.
        val options = typeModel.items.filterIsInstance<TypeComboItem.Option>().map { it.option }
        manifestSummaryLabel.text = options
            .mapNotNull { option ->
                val count = if (option.id == currentType) selectedObjectApiNames.size else manifestCounts[option.id] ?: 0
                if (count == 0) null else CaltanixBundle.message("selection.manifestSummary.entry", option.label, count)
            }
            .joinToString(" · ")
        manifestSummaryLabel.isVisible = manifestSummaryLabel.text.isNotBlank()
        renderHiddenSelectionLabel(currentHiddenSelections())
    }

    private fun currentHiddenSelections(): List<HiddenTypeSelection> =
        MetadataTypeGrouping.hiddenSelections(lastMetadataTypes, enabledCategories(), lastManifest)

    private fun renderHiddenSelectionLabel(hidden: List<HiddenTypeSelection>) {
        // An empty list leaves the text blank and hides the label.
        val typeList = hidden.joinToString(" · ") { OrgObjectSelectionPanelRenderHiddenSelectionLabelTextClosure(it) }
        hiddenSelectionLabel.text = if (typeList.isBlank()) "" else CaltanixBundle.message("selection.hiddenSelection.summary", typeList)
        hiddenSelectionLabel.isVisible = typeList.isNotBlank()
    }

    // A test hook that sets the label column's text filter by its column key.
    fun setLabelFilterForTest(query: String) {
        objectTable.setTextFilter("objects.label", query)
    }

    private fun createHeader(): JPanel =
        JBPanel<JBPanel<*>>().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(JBLabel(CaltanixBundle.message("selection.description")))
            add(Box.createVerticalStrut(JBUI.scale(14)))
        }

    private fun createBody(): JPanel =
        JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            // Org grid and control bar share the NORTH slot.
            val topBlock = JBPanel<JBPanel<*>>(BorderLayout()).apply {
                isOpaque = false
                add(createOrgGrid(), BorderLayout.NORTH)
                add(createControlBar(), BorderLayout.SOUTH)
            }
            add(topBlock, BorderLayout.NORTH)
            add(createObjectSection(), BorderLayout.CENTER)
        }

    // Labels sit in column 0 at their natural width. The side controls take column 1 and absorb
    // all extra width. The refresh button spans both rows in column 2.
    private fun createOrgGrid(): JPanel =
        JBPanel<JBPanel<*>>(GridBagLayout()).apply {
            isOpaque = false
            add(sourceLabel, constraints(0, 0, 0.0))
            add(sourceSide.component, constraints(1, 0, 1.0))
            add(targetLabel, constraints(0, 1, 0.0))
            add(targetSide.component, constraints(1, 1, 1.0))
            add(
                refreshButton,
                constraints(2, 0, 0.0).apply { gridheight = 2 },
            )
        }

    private fun createObjectSection(): JPanel =
        JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(16)
            add(createToolbarRow(), BorderLayout.NORTH)
            val tablePanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
                isOpaque = false
                border = JBUI.Borders.emptyTop(6)
                add(objectTable, BorderLayout.CENTER)
            }
            add(tablePanel, BorderLayout.CENTER)
            // Manifest summary and hidden-selection lines sit on their own
            // rows below the table.
            add(
                JBPanel<JBPanel<*>>().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    isOpaque = false
                    border = JBUI.Borders.emptyTop(6)
                    // Per-type selection counts across the session manifest
                    add(
                        JBPanel<JBPanel<*>>(BorderLayout()).apply {
                            isOpaque = false
                            add(manifestSummaryLabel, BorderLayout.CENTER)
                        },
                    )
                    add(
                        JBPanel<JBPanel<*>>(BorderLayout()).apply {
                            isOpaque = false
                            add(hiddenSelectionLabel, BorderLayout.CENTER)
                        },
                    )
                },
                BorderLayout.SOUTH,
            )
        }

    // Metadata type selector next to the right-aligned action buttons.
    private fun createToolbarRow(): JPanel {
        val typeSelectorPanel = createTypeSelector()
        val buttonsPanel = JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
            isOpaque = false
            name = "toolbarRowButtons"
            add(selectAllButton)
            add(clearButton)
            add(exportSessionButton)
            add(importSessionButton)
            add(prepareOrgsButton)
            add(compareButton)
        }
        return ToolbarRowPanel(typeSelectorPanel, buttonsPanel).apply { name = "toolbarRow" }
    }

    private fun createTypeSelector(): JPanel =
        JBPanel<JBPanel<*>>(GridBagLayout()).apply {
            isOpaque = false
            name = "toolbarRowTypeSelector"
            add(
                typeLabel,
                GridBagConstraints().also { constraints ->
                    constraints.gridx = 0
                    constraints.gridy = 0
                    constraints.weightx = 0.0
                    constraints.fill = GridBagConstraints.NONE
                    constraints.anchor = GridBagConstraints.WEST
                    constraints.insets = Insets(0, 0, 0, JBUI.scale(6))
                },
            )
            add(
                typeCombo,
                GridBagConstraints().also { constraints ->
                    constraints.gridx = 1
                    constraints.gridy = 0
                    constraints.weightx = 1.0
                    constraints.fill = GridBagConstraints.HORIZONTAL
                    constraints.anchor = GridBagConstraints.WEST
                },
            )
        }

    private fun createControlBar(): JPanel =
        JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(8)
            add(
                JBPanel<JBPanel<*>>().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    isOpaque = false
                    add(errorLabel)
                    add(statusLabel)
                    add(importSummaryLabel)
                    add(importWarningsScrollPane)
                },
                BorderLayout.NORTH,
            )
            progressRow = ToolbarRowPanel(
                progressStatusLine,
                JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
                    isOpaque = false
                    add(cancelButton)
                },
            ).apply {
                name = "selectionProgressRow"
                isVisible = false
            }
            add(progressRow, BorderLayout.SOUTH)
        }

    /** Shows the progress row only while the cancel button or the progress
     * line is visible; otherwise it collapses out of view. */
    private fun updateProgressRowVisibility() {
        val shouldShow = cancelButton.isVisible || progressStatusLine.isVisible
        // Relayout happens only when visibility actually flips, so a stream of progress updates
        // doesn't revalidate the row each time.
        if (progressRow.isVisible != shouldShow) {
            progressRow.isVisible = shouldShow
            progressRow.revalidate()
            progressRow.repaint()
        }
    }

    // A positive weight makes the cell fill horizontally, and zero keeps the natural size.
    // constraints(1, 0, 1.0) gives a stretching cell in column 1 of row 0. Every cell gets 3
    // scaled pixels above and below and 8 to the right.
    private fun constraints(x: Int, y: Int, weight: Double): GridBagConstraints =
        GridBagConstraints().also { constraints ->
            constraints.gridx = x
            constraints.gridy = y
            constraints.weightx = weight
            constraints.fill = if (weight > 0.0) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
            constraints.anchor = GridBagConstraints.WEST
            constraints.insets = Insets(JBUI.scale(3), 0, JBUI.scale(3), JBUI.scale(8))
        }

    private fun installListeners() {
        // Changes made while binding is true are ignored, as are items that aren't OrgAlias.
        // Reselecting the endpoint already set fires no callback.
        sourceCombo.addActionListener {
            if (!binding) (sourceCombo.selectedItem as? OrgAlias)?.let {
                val selected = DeployEndpoint.Org(it)
                if (selected != source) onSourceSelected(selected)
            }
        }
        targetCombo.addActionListener {
            if (!binding) (targetCombo.selectedItem as? OrgAlias)?.let {
                val selected = DeployEndpoint.Org(it)
                if (selected != target) onTargetSelected(selected)
            }
        }
        // Header rows aren't TypeComboItem.Option, so picking one does nothing. A new type id is
        // reported together with a copy of the current ticks.
        typeCombo.addActionListener {
            if (!binding) (typeCombo.selectedItem as? TypeComboItem.Option)?.option?.let {
                if (it.id != currentType) onMetadataTypeSelected(it.id, selectedObjectApiNames.toSet())
            }
        }
    }

    /** Rebuilds the type dropdown after the enabled-category set changed and,
     * when the current type just became hidden, requests a fallback type
     * through the same path as a manual dropdown pick. */
    fun refreshEnabledCategories() {
        // Nothing is rebuilt before the first render with metadata types.
        if (lastMetadataTypes.isEmpty()) return
        val enabled = enabledCategories()
        val items = MetadataTypeGrouping.comboItems(lastMetadataTypes, lastMetadataCategories, enabled)
        // binding stays true across the replacement and the reselection, so neither reaches
        // onMetadataTypeSelected.
        binding = true
        try {
            typeModel.replaceAll(items)
            restoreSelectedType()
        } finally {
            binding = false
        }
        // While busy, the fallback check is deferred until the load settles.
        if (busy) pendingFallbackCategories = enabled else requestFallbackTypeIfNeeded(enabled)
        updateEnabledState()
    }

    // When the current type is hidden by the enabled categories, requests the
    // fallback type; at most once per current type.
    private fun requestFallbackTypeIfNeeded(enabled: Set<String>) {
        // A null replacement resets the marker, so the same type can trigger a request again if it
        // is hidden later. If the current type T is hidden and F is offered, F is requested once.
        // Further checks while T is still current return early.
        val visibleOptions = MetadataTypeGrouping.visibleOptions(lastMetadataTypes, enabled)
        val replacement = MetadataTypeGrouping.fallbackType(currentType, visibleOptions)
        if (replacement == null) {
            lastFallbackRequestFor = null
            return
        }
        if (lastFallbackRequestFor == currentType) return
        lastFallbackRequestFor = currentType
        onMetadataTypeSelected(replacement, selectedObjectApiNames.toSet())
    }

    private fun restoreSelectedType() {
        // The previous binding value is restored rather than set to false, because
        // refreshEnabledCategories calls this with binding already true.
        val wasBinding = binding
        binding = true
        try {
            val item = typeModel.items.filterIsInstance<TypeComboItem.Option>().firstOrNull { it.option.id == currentType }
            typeCombo.selectedItem = item
        } finally {
            binding = wasBinding
        }
    }

    // Tri-state of the select-all header for the given visible rows.
    internal fun headerStateFor(visible: List<SalesforceObject>): HeaderSelectionState {
        // With four visible rows and two ticked, the header is INDETERMINATE. With none ticked it
        // is UNCHECKED, and with no visible rows it is DISABLED.
        if (visible.isEmpty()) return HeaderSelectionState.DISABLED
        val selectedCount = visible.count { it.apiName in selectedObjectApiNames }
        return when {
            selectedCount == 0 -> HeaderSelectionState.UNCHECKED
            selectedCount == visible.size -> HeaderSelectionState.CHECKED
            else -> HeaderSelectionState.INDETERMINATE
        }
    }

    // Called from init, render, table selection changes, the select and clear buttons, and
    // category refresh, so enablement always follows the latest fields. Compare needs both
    // endpoints set, while prepare needs both to be orgs.
    internal fun updateEnabledState() {
        updateManifestSummary()
        sourceSide.setEnabled(!busy)
        targetSide.setEnabled(!busy)
        val items = typeModel.items
        typeCombo.isEnabled = !busy && items.isNotEmpty()
        refreshButton.isEnabled = !busy
        objectTable.setInteractionEnabled(!busy && allObjects.isNotEmpty())
        selectAllButton.isEnabled = !busy && objectTable.visibleRows().isNotEmpty()
        clearButton.isEnabled = !busy && (selectedObjectApiNames.isNotEmpty() || manifestHasEntries)
        compareButton.isEnabled = !busy && source != null && target != null && (selectedObjectApiNames.isNotEmpty() || manifestHasEntries)
        exportSessionButton.isEnabled = !busy && (selectedObjectApiNames.isNotEmpty() || manifestHasEntries)
        importSessionButton.isEnabled = !busy
        // Shown only while a records category is enabled.
        prepareOrgsButton.isVisible = MetadataTypeGrouping.recordsCategoriesEnabled(
            lastMetadataTypes,
            lastMetadataCategories,
            enabledCategories(),
        )
        // With external keys present the button becomes an icon-only refresh.
        val refreshMode = externalKeys == ExternalKeysState.PRESENT
        // The icon and text swap together, so the button shows either the refresh icon or the
        // label, never both.
        prepareOrgsButton.icon = if (refreshMode) AllIcons.Actions.Refresh else null
        prepareOrgsButton.text = if (refreshMode) null else CaltanixBundle.message("selection.prepareOrgs")
        prepareOrgsButton.isEnabled = !busy && source is DeployEndpoint.Org && target is DeployEndpoint.Org
        cancelButton.isEnabled = busy && canCancel
    }

    private fun aliasRenderer(): SimpleListCellRenderer<OrgAlias> =
        SimpleListCellRenderer.create { label, value, index -> OrgObjectSelectionPanelAliasRendererClosure(label, value, index) }

    private companion object {
        private val LOG = Logger.getInstance(OrgObjectSelectionPanel::class.java)
        /**
         * In unscaled pixels. It is passed through JBUI.scale when used.
         */
        private const val TYPE_COMBO_MIN_WIDTH = 140
    }
}
