package io.caltanix.intellij.ui.model

sealed interface WorkflowState {
    data object LoadingOrgs : WorkflowState

    data class Selecting(
        val orgs: List<OrgAlias>,
        val source: DeployEndpoint?,
        val target: DeployEndpoint?,
        val metadataTypes: List<MetadataTypeOption>,
        val metadataCategories: List<MetadataCategoryOption>,
        val currentType: String,
        val components: List<SalesforceObject>,
        val manifest: Map<String, Set<String>>,
        val errorMessage: String?,
        /** Optional reports shown alongside the selection; absent by default. */
        val importSummary: ImportSummary? = null,
        val orgPreparation: OrgPreparation? = null,
        val externalKeys: ExternalKeysState? = null,
        /** A long-running step in progress (see [ActiveOperation]), or null. */
        val activeOperation: ActiveOperation? = null
    ) : WorkflowState {
        val currentSelection: Set<String>
            get() = manifest[currentType].orEmpty()
    }

    /**
     * Transitional state while returning to component selection with a remembered
     * manifest.
     */
    data class ReturningToSelection(
        val orgs: List<OrgAlias>,
        val source: DeployEndpoint?,
        val target: DeployEndpoint?,
        val metadataTypes: List<MetadataTypeOption>,
        val metadataCategories: List<MetadataCategoryOption>,
        val currentType: String,
        val components: List<SalesforceObject>,
        val manifest: Map<String, Set<String>>
    ) : WorkflowState {
        val currentSelection: Set<String>
            get() = manifest[currentType].orEmpty()
    }

    data class LoadingComponents(
        val orgs: List<OrgAlias>,
        val source: DeployEndpoint,
        val target: DeployEndpoint?
    ) : WorkflowState

    data class Comparing(
        val source: DeployEndpoint,
        val target: DeployEndpoint,
        val manifest: Map<String, Set<String>>
    ) : WorkflowState

    data class Reviewing(
        val sessionId: Long,
        val sourceAlias: String,
        val targetAlias: String,
        /**
         * What this component set deploys to. Defaults to the target alias as an org.
         */
        val target: DeployEndpoint = DeployEndpoint.Org(OrgAlias(targetAlias, "", "")),
        val differences: List<FieldDifference>,
        val errorMessage: String? = null,
        /**
         * Non-blocking dependency advisories shown before deploying. Empty by default.
         */
        val dependencyWarnings: List<String> = emptyList(),
        /**
         * A long-running step in progress on this page (see [ActiveOperation]), or
         * `null` when none is running.
         */
        val activeOperation: ActiveOperation? = null,
        /**
         * Set when an Apex-test scenario is active. Null for plain reviews.
         */
        val scenarioPreselection: ScenarioPreselection? = null,
        /**
         * Whether the target's org allows a best-effort deploy. Defaults to true.
         */
        val targetAllowsBestEffort: Boolean = true,
        /** Whether the selection requires a best-effort deploy. */
        val selectionRequiresBestEffort: Boolean = false
    ) : WorkflowState

    /**
     * Choosing which Apex tests run against the target. [selectedCount] of
     * [candidates] are preselected.
     */
    data class SelectingTests(
        val sessionId: Long,
        val sourceAlias: String,
        val targetAlias: String,
        /** What the tests will run against — see [Reviewing.target]. */
        val target: DeployEndpoint = DeployEndpoint.Org(OrgAlias(targetAlias, "", "")),
        val flsMode: FlsMode,
        /** How many of [candidates] are preselected. */
        val selectedCount: Int,
        val candidates: List<ApexTestCandidate>,
        /** See [WorkflowState.Reviewing.activeOperation]. */
        val activeOperation: ActiveOperation? = null,
        /**
         * Deploy mode recorded by a scenario; null otherwise.
         */
        val scenarioDeployMode: DeployMode? = null,
        /** Whether the target's org allows a best-effort deploy — see [Reviewing.targetAllowsBestEffort]. */
        val targetAllowsBestEffort: Boolean = true,
        /** Whether the selection requires a best-effort deploy. */
        val selectionRequiresBestEffort: Boolean = false,
        /** Whether the selection carries permission subjects at all. */
        val selectionCarriesPermissionSubjects: Boolean = true
    ) : WorkflowState

    /**
     * Choosing which FLS containers are in scope.
     */
    data class SelectingFlsContainers(
        val sessionId: Long,
        val sourceAlias: String,
        val targetAlias: String,
        /** What the deploy will target — see [Reviewing.target]. */
        val target: DeployEndpoint = DeployEndpoint.Org(OrgAlias(targetAlias, "", "")),
        val selected: Set<ComponentKey>,
        val flsMode: FlsMode,
        val containers: List<FlsContainerChoice>,
        /** Recorded scenario container names that matched nothing in this selection. */
        val scenarioUnmatchedContainers: List<String> = emptyList(),
        /** Deploy mode recorded by a scenario; null for manual flows. */
        val scenarioDeployMode: DeployMode? = null,
        /** Whether the target's org allows a best-effort deploy — see [Reviewing.targetAllowsBestEffort]. */
        val targetAllowsBestEffort: Boolean = true,
        /** Whether the selection requires a best-effort deploy. */
        val selectionRequiresBestEffort: Boolean = false
    ) : WorkflowState

    /**
     * Health check of the target before deploying, with its findings.
     */
    data class TargetHealth(
        val sessionId: Long,
        val sourceAlias: String,
        val targetAlias: String,
        /** What the deploy will target — see [Reviewing.target]. */
        val target: DeployEndpoint = DeployEndpoint.Org(OrgAlias(targetAlias, "", "")),
        val selected: Set<ComponentKey>,
        val flsMode: FlsMode,
        /**
         * The deploy mode the check ran under.
         */
        val deployMode: DeployMode = DeployMode.BEST_EFFORT,
        val findings: List<TargetHealthFinding>,
        val dependents: Int = 0,
        /** Whether the findings can be fixed. */
        val fixable: Boolean = false,
        /** Reasons the fix was refused. */
        val fixRefusals: List<String> = emptyList(),
        /** Target instance URL, if known. */
        val targetBaseUrl: String? = null,
        /** See [Reviewing.targetAllowsBestEffort]. */
        val targetAllowsBestEffort: Boolean = true,
        /** Whether the selection requires a best-effort deploy. */
        val selectionRequiresBestEffort: Boolean = false,
        /** A long-running step in progress on this page, or null. */
        val activeOperation: ActiveOperation? = null
    ) : WorkflowState

    data class Deploying(
        val sessionId: Long,
        val sourceAlias: String,
        val targetAlias: String,
        val selected: Set<ComponentKey>,
        val flsMode: FlsMode,
        val deployMode: DeployMode = DeployMode.BEST_EFFORT
    ) : WorkflowState

    data class QuickDeploying(
        val targetAlias: String
    ) : WorkflowState

    data class Results(val summary: DeploymentSummary) : WorkflowState

    data class Error(val message: String, val details: String?) : WorkflowState
}
