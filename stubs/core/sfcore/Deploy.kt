// Part of the stand-in for sf-core-server: the deploy path from Review: Apex tests, FLS containers, target health, deploying, results and quick deploy.
package sfcore

// Apex: the stand-in runs no Apex. There is no Apex runtime here, so the chosen test classes are counted
// as run (none fails), and code is checked only for what it refers to (DeployPlan.kt), never compiled.

internal val FLS_MODES = setOf("NONE", "ADDITIVE", "ALL")
internal val DEPLOY_MODES = setOf("BEST_EFFORT", "VALIDATE_ONLY", "ALL_OR_NOTHING")
private val TEST_CLASS = Regex("""(?i)@isTest\b""")

class TestCandidate(val name: String, val origin: String, val preselected: Boolean)

/** A profile or permission set of the source, offered to receive the FLS grants. */
class ContainerChoice(
    val type: MetadataType,
    val name: String,
    val label: String,
    val existing: Boolean,
    val blockReason: String?,
    val preselected: Boolean,
) {
    val kind get() = if (type.id == "Profile") "PROFILE" else "PERMISSION_SET"
    val selectable get() = blockReason == null
}

/** A deploy under way from an open review: the rows to deploy and what was chosen on the way. */
class DeployRun(val review: Review, val selected: List<Key>, val flsMode: String, var deployMode: String, val scenario: Scenario?) {
    val rows: List<Difference> = review.result.differences.filter { it.key in selected }
    var candidates: List<TestCandidate> = emptyList()
    var tests: List<String> = emptyList()
    var containers: List<ContainerChoice> = emptyList()
    var chosenContainers: List<ContainerChoice> = emptyList()
    var health: HealthReport? = null
    var fixRefusals: List<String> = emptyList()
    var summary: Map<String, Any?> = emptyMap()
    /** A successful validation, kept for a quick deploy. */
    var validated: DeployPlan? = null
    /** What a cancel of the running step shows. */
    var cancelTo: () -> Unit = {}

    val source get() = review.source
    val target get() = review.target
    val opensTests get() = rows.any { it.type.isCode && it.change != "NO_CHANGE" }
    val carriesPermissions get() = rows.any { it.type.permissionSubject }
    val hasRecords get() = rows.any { it.type.storage == Storage.RECORDS && it.change != "NO_CHANGE" }
    private val bestEffortAllowed get() = !target.production || review.allowBestEffortOnProduction

    private fun context() = obj(
        "sessionId" to review.sessionId,
        "sourceAlias" to source.label,
        "targetAlias" to target.label,
        "target" to target.json(),
    )

    private fun modes() = obj("targetAllowsBestEffort" to bestEffortAllowed, "selectionRequiresBestEffort" to hasRecords)

    fun selectingTests(active: Operation?) = obj("kind" to "selectingTests") + context() + obj(
        "flsMode" to flsMode,
        "selectedCount" to selected.size,
        "candidates" to candidates.map { obj("name" to it.name, "origin" to it.origin, "preselected" to it.preselected) },
        "activeOperation" to active?.json(),
        "selectionCarriesPermissionSubjects" to carriesPermissions,
        "scenarioDeployMode" to scenario?.deployMode,
    ) + modes()

    fun selectingFlsContainers() = obj("kind" to "selectingFlsContainers") + context() + obj(
        "selected" to selected.map { it.json() },
        "flsMode" to flsMode,
        "containers" to containers.map {
            obj(
                "kind" to it.kind, "apiName" to it.name, "label" to it.label, "presence" to if (it.existing) "EXISTING" else "NEW",
                "selectable" to it.selectable, "preselected" to it.preselected, "blockReason" to it.blockReason,
            )
        },
        "scenarioUnmatchedContainers" to scenario?.containers.orEmpty().filter { (kind, name) -> containers.none { it.kind == kind && it.name == name } }
            .map { (kind, name) -> "The session's ${if (kind == "PROFILE") "profile" else "permission set"} $name is not in ${source.label}." },
        "scenarioDeployMode" to scenario?.deployMode,
    ) + modes()

    fun targetHealth(active: Operation?): Map<String, Any?> {
        val report = checkNotNull(health) { "the target was not checked" }
        return obj("kind" to "targetHealth") + context() + obj(
            "selected" to selected.map { it.json() },
            "flsMode" to flsMode,
            "deployMode" to deployMode,
            "findings" to report.findings.mapIndexed { index, finding -> finding.json(index) },
            "dependents" to report.dependents,
            "fixable" to report.findings.any { it.fixable },
            "fixRefusals" to fixRefusals,
            "targetBaseUrl" to (target as? OrgEndpoint)?.org?.instanceUrl?.takeIf { it.startsWith("https://") },
            "activeOperation" to active?.json(),
        ) + modes()
    }

    fun deploying() = obj(
        "kind" to "deploying",
        "sessionId" to review.sessionId,
        "sourceAlias" to source.label,
        "targetAlias" to target.label,
        "selected" to selected.map { it.json() },
        "flsMode" to flsMode,
        "deployMode" to deployMode,
    )
}

private fun Operation.json() = obj("operationId" to id, "kind" to kind)

/** The idle state of a deploy-path phase. */
fun Session.deployScreen(): Map<String, Any?> {
    val run = checkNotNull(deploy) { "no deploy is under way" }
    return when (phase) {
        Phase.SELECTING_TESTS -> run.selectingTests(null)
        Phase.SELECTING_FLS_CONTAINERS -> run.selectingFlsContainers()
        Phase.TARGET_HEALTH -> run.targetHealth(null)
        else -> obj("kind" to "results", "summary" to run.summary)
    }
}

// ---- requests ---------------------------------------------------------------------------------------

private fun deployMode(p: Params): String? =
    p.optText("deployMode")?.also { if (it !in DEPLOY_MODES) throw badParams("'deployMode' must be one of $DEPLOY_MODES") }

/** Review's Next / Validate / Deploy / Best-effort: the route of PROTOCOL §7 (tests, FLS containers, final step). */
internal fun Workflow.deploy(p: Params): Reply {
    val keys = p.objects("selected").map { Key(it.text("metadataType"), it.text("name")) }
    val flsMode = p.text("flsMode").also { if (it !in FLS_MODES) throw badParams("'flsMode' must be one of $FLS_MODES") }
    val mode = deployMode(p) ?: throw badParams("'deployMode' is required")
    requirePhase("deploy", Phase.REVIEWING)
    val run = synchronized(lock) { DeployRun(checkNotNull(session.review), keys, flsMode, mode, session.scenario) }
    run.cancelTo = { emit(session.reviewing()) }
    return launch("deploy", onCancel = { run.cancelTo() }) { op ->
        step(op) {
            run.review.notice = null
            emit(session.reviewing(op))
        }
        val unknown = keys.filter { key -> run.rows.none { it.key == key } }
        val problem = when {
            unknown.isNotEmpty() -> "Not in this review: ${unknown.joinToString(", ")}."
            run.rows.none { it.change != "NO_CHANGE" || (flsMode != "NONE" && it.type.permissionSubject) } -> "Select at least one component to deploy."
            else -> null
        }
        if (problem != null) {
            commit(op) { toReview(run, problem) }
            return@launch
        }
        when {
            run.opensTests -> {
                progress(op, "listingApexTests", "Listing the Apex tests of ${run.source.label} and ${run.target.label}")
                val candidates = testCandidates(run)
                pause(op)
                commit(op) {
                    run.candidates = candidates
                    show(run, Phase.SELECTING_TESTS)
                }
            }
            flsMode != "NONE" && run.carriesPermissions -> toContainers(op, run)
            else -> final(op, run, mode)
        }
    }
}

/** The Apex tests screen's Next (no mode: on to FLS containers) or its final buttons. */
internal fun Workflow.confirmTests(p: Params): Reply {
    val sessionId = p.long("sessionId")
    val tests = p.strings("tests")
    val mode = deployMode(p)
    requirePhase("confirmTests", Phase.SELECTING_TESTS)
    val run = openRun(sessionId)
    val unknown = tests.filter { name -> run.candidates.none { it.name == name } }
    if (unknown.isNotEmpty()) throw badParams("Not a test candidate: ${unknown.joinToString(", ")}")
    run.cancelTo = { emit(session.idle()) }
    return launch("confirmTests", onCancel = { run.cancelTo() }) { op ->
        step(op) {
            run.tests = tests
            emit(run.selectingTests(op))
        }
        if (mode == null && run.flsMode != "NONE" && run.carriesPermissions) toContainers(op, run)
        else final(op, run, mode ?: run.deployMode)
    }
}

/** The FLS containers screen's final buttons, with the checked containers. */
internal fun Workflow.confirmFlsContainers(p: Params): Reply {
    val chosen = p.objects("containers").map { it.text("kind") to it.text("apiName") }
    val mode = deployMode(p) ?: throw badParams("'deployMode' is required")
    requirePhase("confirmFlsContainers", Phase.SELECTING_FLS_CONTAINERS)
    val run = synchronized(lock) { checkNotNull(session.deploy) }
    val containers = chosen.map { (kind, name) ->
        run.containers.firstOrNull { it.kind == kind && it.name == name && it.selectable } ?: throw badParams("$kind $name can't be chosen.")
    }
    run.cancelTo = { emit(session.idle()) }
    return launch("confirmFlsContainers", onCancel = { run.cancelTo() }) { op ->
        step(op) { run.chosenContainers = containers }
        final(op, run, mode)
    }
}

/** Target health: `fix` the chosen findings and check again, `recheck`, or `deploy` as it is. */
internal fun Workflow.confirmTargetHealth(p: Params): Reply {
    val action = p.text("action")
    val chosen = p.longs("findings")
    requirePhase("confirmTargetHealth", Phase.TARGET_HEALTH)
    val run = synchronized(lock) { checkNotNull(session.deploy) }
    run.cancelTo = { emit(session.idle()) }
    return when (action) {
        "recheck", "fix" -> launch(if (action == "fix") "fixTargetHealth" else "checkTargetHealth", onCancel = { run.cancelTo() }) { op ->
            step(op) { emit(run.targetHealth(op)) }
            if (action == "fix") {
                progress(op, "checkingTargetHealth", "Fixing ${chosen.size} findings in ${run.target.label}", detail = "fixing ${chosen.size} findings")
                pause(op, 2.0)
            }
            progress(op, "checkingTargetHealth", "Checking the records of ${run.target.label}")
            pause(op)
            commit(op) {
                // The fix changes the target only here, past the last point where a cancel stops it.
                run.fixRefusals = if (action == "fix") TargetHealth.fix(run, chosen) else emptyList()
                run.health = TargetHealth.check(run)
                emit(session.idle())
            }
        }
        "deploy" -> launch("deploy", onCancel = { run.cancelTo() }) { op -> deployNow(op, run) }
        else -> throw badParams("'action' must be fix, recheck or deploy")
    }
}

/** Results' Quick deploy: applies the set that the last validation checked. */
internal fun Workflow.quickDeploy(p: Params): Reply {
    requirePhase("quickDeploy", Phase.RESULTS)
    val run = synchronized(lock) { checkNotNull(session.deploy) }
    val plan = run.validated ?: throw RpcError(RpcError.WRONG_STATE, "There is no successful validation to quick deploy.")
    run.cancelTo = { emit(session.idle()) }
    return launch("quickDeploy", onCancel = { run.cancelTo() }) { op ->
        step(op) { emit(obj("kind" to "quickDeploying", "targetAlias" to run.target.label)) }
        progress(op, "deployingPackage", "Quick deploying validation ${plan.id} to ${run.target.label}")
        pause(op, 2.0)
        commit(op) {
            run.summary = plan.apply(quick = true)
            run.validated = null
            emit(session.idle())
        }
    }
}

/** Back on the Apex tests or FLS containers screen, Cancel on an idle target health: Review as it was. */
internal fun Workflow.backToReview(p: Params): Reply {
    requirePhase("backToReview", Phase.SELECTING_TESTS, Phase.SELECTING_FLS_CONTAINERS, Phase.TARGET_HEALTH)
    return Reply(obj()) { synchronized(lock) { leaveDeployScreen() } }
}

/** `workflow/cancel` with nothing running, on an idle deploy-path screen: Review as it was; null elsewhere. */
internal fun Workflow.cancelIdleDeployScreen(): Reply? {
    if (running != null || session.phase !in listOf(Phase.SELECTING_TESTS, Phase.SELECTING_FLS_CONTAINERS, Phase.TARGET_HEALTH)) return null
    return Reply(obj("cancelled" to false)) { synchronized(lock) { leaveDeployScreen() } }
}

// ---- steps ------------------------------------------------------------------------------------------

private fun Workflow.leaveDeployScreen() {
    val run = session.deploy ?: return
    // A check still running there ends without a state of its own.
    running?.let { it.superseded = true; it.cancelled = true }
    running = null
    toReview(run, null)
}

private fun Workflow.openRun(sessionId: Long): DeployRun = synchronized(lock) {
    val run = checkNotNull(session.deploy)
    if (run.review.sessionId != sessionId) throw RpcError(RpcError.WRONG_STATE, "Review session $sessionId is not being deployed.")
    run
}

private fun Workflow.show(run: DeployRun, phase: Phase) {
    session.deploy = run
    session.phase = phase
    emit(session.idle())
}

private fun Workflow.toReview(run: DeployRun, notice: String?) {
    run.review.notice = notice
    session.deploy = null
    session.phase = Phase.REVIEWING
    emit(session.reviewing())
}

private fun Workflow.toContainers(op: Operation, run: DeployRun) {
    progress(op, "matchingFlsContainers", "Matching the profiles and permission sets of ${run.source.label} with ${run.target.label}")
    val containers = flsContainers(run)
    pause(op)
    commit(op) {
        run.containers = containers
        show(run, Phase.SELECTING_FLS_CONTAINERS)
    }
}

/** The final step in [mode]: the target-health check first when records are deployed, else the deploy. */
private fun Workflow.final(op: Operation, run: DeployRun, mode: String) {
    run.deployMode = mode
    if (!run.hasRecords) return deployNow(op, run)
    progress(op, "checkingTargetHealth", "Checking the records of ${run.target.label}")
    val report = TargetHealth.check(run)
    pause(op)
    commit(op) {
        run.health = report
        run.fixRefusals = emptyList()
        show(run, Phase.TARGET_HEALTH)
    }
}

private fun Workflow.deployNow(op: Operation, run: DeployRun) {
    step(op) {
        run.cancelTo = { toReview(run, "The deploy was cancelled before anything was written to ${run.target.label}.") }
        emit(run.deploying())
    }
    val plan = DeployPlan.make(run)
    progress(op, "deployingPackage", "Sending deploy ${plan.id} to ${run.target.label}")
    pause(op, 2.0)
    val groups = plan.outcomes.groupBy { it.type }.toList()
    groups.forEachIndexed { i, (type, outcomes) ->
        val stage = if (type.storage == Storage.RECORDS) "deployingRecords" else "deployingComponents"
        progress(op, stage, "Deploying ${outcomes.size} ${type.label} to ${run.target.label}", current = i + 1, total = groups.size, detail = type.label)
        pause(op)
    }
    if (plan.grants.isNotEmpty()) {
        progress(op, "synchronizingFls", "Updating field-level security in ${plan.grants.map { it.container.name }.distinct().size} containers")
        pause(op, 0.5)
    }
    if (run.tests.isNotEmpty()) {
        progress(op, "countingApexTests", "Counting ${run.tests.size} Apex tests as run (the stand-in core runs no Apex)")
        pause(op, 0.5)
    }
    commit(op) {
        // The target is written only here: a cancel up to this point leaves it as it was.
        run.summary = plan.apply(quick = false)
        run.validated = plan.takeIf { it.quickDeployable }
        show(run, Phase.RESULTS)
    }
}

// ---- what the screens offer -------------------------------------------------------------------------

/** Test classes deployed with the selection (preselected), then the target's own. */
private fun testCandidates(run: DeployRun): List<TestCandidate> {
    val apex = Catalog.type("ApexClass")!!
    fun isTest(body: String?) = body != null && TEST_CLASS.containsMatchIn(body)
    val session = run.rows
        .filter { it.type == apex && it.change != "NO_CHANGE" && isTest(run.review.edits[it.key] ?: run.source.store.read(apex, it.name)?.body) }
        .map { it.name }
    val target = run.target.store.list(apex).map { it.name }.filter { it !in session && isTest(run.target.store.read(apex, it)?.body) }
    val saved = run.scenario?.tests
    return session.map { TestCandidate(it, "SESSION", saved?.contains(it) ?: true) } + target.map { TestCandidate(it, "TARGET", saved?.contains(it) ?: false) }
}

/** The source's profiles and permission sets; those that grant a selected component (or a session saved) are preselected. */
private fun flsContainers(run: DeployRun): List<ContainerChoice> {
    val subjects = run.rows.filter { it.type.permissionSubject }
    return listOf("PermissionSet", "Profile").flatMap { id ->
        val type = Catalog.type(id)!!
        run.source.store.list(type).map { ref ->
            val existing = run.target.store.has(type, ref.name)
            val blocked = if (!existing && id == "Profile") "A deploy can't create a profile: create ${ref.name} in ${run.target.label} first." else null
            val body = run.source.store.read(type, ref.name)?.body
            val grants = subjects.any { row -> Grants.shape(row.type)?.let { Grants.read(body, it, row.name) } != null }
            val saved = run.scenario?.containers?.contains((if (id == "Profile") "PROFILE" else "PERMISSION_SET") to ref.name)
            ContainerChoice(type, ref.name, ref.label, existing, blocked, preselected = blocked == null && (saved ?: grants))
        }
    }
}
