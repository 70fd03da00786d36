// Part of the stand-in for sf-core-server: the workflow's methods, and the operations that run, report progress and can be cancelled.
package sfcore

import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** A running piece of work, known to the plugin by [id] (dispatch results, progress frames, cancel). */
class Operation(val id: Long, val kind: String) {
    @Volatile var cancelled = false
    /** Cancelled because a newer request replaced it: it ends without a state of its own. */
    @Volatile var superseded = false
}

private class Cancelled : RuntimeException(null, null, false, false)

class Workflow(private val notify: (String, Any?) -> Unit) {
    internal val lock = Any()
    internal val session = Session()
    private var lastState: Map<String, Any?> = session.loadingOrgs()
    internal var running: Operation? = null
    private val operationIds = AtomicLong(1)
    internal var sessionIds = 1L
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "sf-core-operation").apply { isDaemon = true } }
    internal var orgDirectory = OrgDirectory(Path.of("orgs"))
    private var progressFrames = true

    /** Length of one step of simulated work: `-Dsf.core.delay.ms` or `SF_CORE_DELAY_MS` (default 300 ms). */
    private val stepMillis: Long =
        (System.getProperty("sf.core.delay.ms") ?: System.getenv("SF_CORE_DELAY_MS"))?.toLongOrNull()?.coerceAtLeast(0) ?: 300

    fun configure(orgs: OrgDirectory, progress: Boolean) {
        orgDirectory = orgs
        progressFrames = progress
    }

    fun state(): Map<String, Any?> = synchronized(lock) { lastState }

    // ---- requests -------------------------------------------------------------------------------------

    fun loadOrgs(p: Params) = listOrgs("loadOrgs")

    fun newComparison(p: Params) = listOrgs("newComparison")

    /** Re-lists the orgs (and the source's components), keeping endpoints whose org is still there. */
    private fun listOrgs(kind: String) = launch(kind, onCancel = {
        if (session.phase != Phase.SELECTING) {
            session.phase = Phase.SELECTING
            session.review = null
            session.errorMessage = "Listing the orgs was cancelled. Use Refresh to list them again."
        }
        emit(session.idle())
    }) { op ->
        step(op) { emit(if (session.phase == Phase.SELECTING && session.orgs.isNotEmpty()) session.selecting(op) else session.loadingOrgs()) }
        progress(op, "checkingCli", "Checking the org folder ${orgDirectory.root}")
        pause(op)
        progress(op, "listingOrgs", "Listing orgs")
        val orgs = orgDirectory.list()
        pause(op)
        commit(op) {
            session.orgs = orgs
            session.source = session.refreshed(session.source)
            session.target = session.refreshed(session.target)
            session.components = session.source?.store?.list(session.currentType) ?: emptyList()
            session.review = null
            if (kind == "newComparison") session.scenario = null
            session.phase = Phase.SELECTING
            session.errorMessage = if (orgs.isEmpty()) "No orgs were found in ${orgDirectory.root}." else null
            Log.info("Listed ${orgs.size} orgs: ${orgs.joinToString { it.alias }}")
            emit(session.selecting())
        }
    }

    fun selectEndpoint(p: Params, side: Side): Reply {
        val endpoint = p.obj("endpoint")
        val kind = endpoint.optText("kind") ?: "org"
        val alias = when (kind) {
            "org" -> endpoint.text("alias")
            "git" -> null
            else -> throw badParams("Unknown endpoint kind '$kind'")
        }
        requirePhase("select${side.name.lowercase().replaceFirstChar { it.uppercase() }}", Phase.SELECTING)
        val git = if (kind == "git") GitEndpoint.from(endpoint, gitSnapshots()) else null
        val gitProblem = git?.problem()
        // The choice holds at once, so a request that supersedes the loading keeps it.
        val chosen = synchronized(lock) {
            (if (git != null) git.takeIf { gitProblem == null } else session.orgs.firstOrNull { it.alias == alias }?.let(::OrgEndpoint))?.also {
                session.externalKeys = null
                if (side == Side.SOURCE) {
                    session.source = it
                    session.components = emptyList()
                } else {
                    session.target = it
                }
            }
        }
        return launch(if (side == Side.SOURCE) "selectSource" else "selectTarget") { op ->
            if (chosen == null) {
                val problem = gitProblem ?: "No org with the alias '$alias' is known. Refresh the orgs and choose again."
                commit(op) { session.errorMessage = problem; emit(session.selecting()) }
                return@launch
            }
            val (source, target, type) = synchronized(lock) { Triple(session.source, session.target, session.currentType) }
            step(op) { emit(if (source != null) session.loadingComponents(source, target) else session.selecting(op)) }
            progress(op, "listingMetadata", "Listing ${type.label} in ${source?.label ?: chosen.label}", detail = type.id)
            val components = source?.store?.list(type) ?: emptyList()
            pause(op, 2.0)
            commit(op) {
                session.components = components
                session.errorMessage = null
                emit(session.selecting())
            }
        }
    }

    fun selectMetadataType(p: Params): Reply {
        val typeId = p.text("metadataType")
        val selection = p.strings("currentSelection")
        requirePhase("selectMetadataType", Phase.SELECTING)
        // The checks of the type being left are kept at once, whatever happens to the switch.
        val type = Catalog.type(typeId)
        synchronized(lock) {
            session.select(session.currentType.id, selection)
            if (type != null && type != session.currentType) {
                session.currentType = type
                session.components = emptyList()
            }
        }
        return launch("selectMetadataType") { op ->
            if (type == null) {
                commit(op) { session.errorMessage = "Unknown metadata type '$typeId'."; emit(session.selecting()) }
                return@launch
            }
            val (source, target) = synchronized(lock) { session.source to session.target }
            if (source != null) {
                step(op) { emit(session.loadingComponents(source, target)) }
                progress(op, "listingMetadata", "Listing ${type.label} in ${source.label}", detail = type.id)
                pause(op, 2.0)
            }
            val components = source?.store?.list(type) ?: emptyList()
            commit(op) {
                session.components = components
                session.errorMessage = null
                emit(session.selecting())
            }
        }
    }

    fun clearManifest(p: Params): Reply = synchronized(lock) {
        if (session.phase != Phase.SELECTING || running != null) throw RpcError(RpcError.WRONG_STATE, "The selection can only be cleared on the idle selection screen.")
        val cleared = session.manifest.values.sumOf { it.size }
        session.manifest.clear()
        Reply(obj("cleared" to cleared)) { synchronized(lock) { emit(session.selecting()) } }
    }

    fun compare(p: Params): Reply {
        val selection = p.strings("currentSelection")
        val layoutMode = p.optText("layoutMode") ?: "whole"
        if (layoutMode != "whole" && layoutMode != "elements") throw badParams("'layoutMode' must be whole or elements")
        val allowBestEffortOnProduction = p.bool("allowBestEffortOnProduction", false)
        p.bool("retryUnexpectedErrorsAlone", false) // a deploy option: checked here, used by the deploy path
        requirePhase("compare", Phase.SELECTING)
        synchronized(lock) { session.select(session.currentType.id, selection) }
        return launch("compare") { op ->
            val (source, target, keys) = synchronized(lock) { Triple(session.source, session.target, session.manifestKeys()) }
            val problem = when {
                source == null -> "Choose a source org before comparing."
                target == null -> "Choose a target org before comparing."
                source.json() == target.json() -> "The source and the target are the same org; choose another target."
                keys.isEmpty() -> "Select at least one component to compare."
                else -> null
            }
            if (problem != null || source == null || target == null) {
                commit(op) { session.errorMessage = problem; emit(session.selecting()) }
                return@launch
            }
            step(op) { emit(session.comparing(source, target)) }
            val missing = mutableListOf<Key>()
            keys.forEachIndexed { i, key ->
                progress(op, "retrievingMetadata", "Retrieving $key from ${source.label}", current = i + 1, total = keys.size)
                val type = Catalog.type(key.type)
                if (type == null || !source.store.has(type, key.name)) missing += key
                pause(op, 2.0 / keys.size)
            }
            if (missing.isNotEmpty()) {
                commit(op) {
                    session.errorMessage = "Not found in ${source.label}: ${missing.joinToString(", ")}. Clear them from the selection or choose another source."
                    emit(session.selecting())
                }
                return@launch
            }
            val types = keys.map { it.type }.distinct()
            types.forEachIndexed { i, type ->
                progress(op, "listingMetadata", "Listing $type in ${target.label}", current = i + 1, total = types.size, detail = type)
                pause(op, 1.0 / types.size)
            }
            progress(op, "queryingDependencies", "Looking for components that ${target.label} lacks")
            val result = Comparer(source, target, layoutMode).compare(keys, emptyMap())
            pause(op)
            commit(op) {
                session.review = Review(sessionIds++, source, target, keys, layoutMode, allowBestEffortOnProduction, result)
                session.phase = Phase.REVIEWING
                session.errorMessage = null
                Log.info("Compared ${keys.size} components of ${source.label} with ${target.label}: ${result.differences.groupingBy { it.change }.eachCount()}")
                emit(session.reviewing())
            }
        }
    }

    fun componentSource(p: Params): Reply {
        val key = Key(p.text("metadataType"), p.text("name"))
        val sessionId = p.long("sessionId")
        return synchronized(lock) {
            val review = openReview(sessionId)
            val row = review.result.differences.firstOrNull { it.key == key } ?: throw badParams("$key is not in review session $sessionId.")
            val source = review.source.store.read(row.type, key.name)
            val target = review.target.store.read(row.type, key.name)
            // The body as retrieved: the plugin takes it as the baseline that edits are measured against.
            Reply(obj(
                "sourceText" to source?.body,
                "targetText" to target?.body,
                "sourceLabel" to review.source.label,
                "targetLabel" to review.target.label,
                "sourceMetadataText" to source?.metadata,
                "targetMetadataText" to target?.metadata,
            ))
        }
    }

    fun setComponentBody(p: Params): Reply {
        val key = Key(p.text("metadataType"), p.text("name"))
        val sessionId = p.long("sessionId")
        if (!p.has("body")) throw badParams("'body' is required (a string, or null to revert)")
        val body = p.optText("body")
        return synchronized(lock) {
            if (running != null) throw RpcError(RpcError.WRONG_STATE, "The core is busy; the edit was not kept.")
            val review = openReview(sessionId)
            val row = review.result.differences.firstOrNull { it.key == key } ?: throw badParams("$key is not in review session $sessionId.")
            if (!row.type.isCode) throw RpcError(RpcError.WRONG_STATE, "$key has no editable body.")
            val retrieved = review.source.store.read(row.type, key.name)?.body
            if (body == null || body == retrieved) review.edits.remove(key) else review.edits[key] = body
            review.recompute()
            Log.info(if (key in review.edits) "Kept an edited body for $key" else "Reverted the body of $key")
            Reply(obj("edited" to (key in review.edits))) { synchronized(lock) { if (session.review === review) emit(session.reviewing()) } }
        }
    }

    fun back(p: Params): Reply {
        requirePhase("back", Phase.REVIEWING)
        return launch("back") { op ->
            val (source, type) = synchronized(lock) { session.source to session.currentType }
            step(op) { emit(session.returningToSelection()) }
            progress(op, "listingMetadata", "Listing ${type.label} in ${source?.label}", detail = type.id)
            val components = source?.store?.list(type) ?: emptyList()
            pause(op, 2.0)
            commit(op) {
                session.review = null
                session.phase = Phase.SELECTING
                session.components = components
                emit(session.selecting())
            }
        }
    }

    /** Stops the running operation (the given one, or any when no id is given); it then emits its idle state. */
    fun cancel(p: Params): Reply {
        val id = p.optLong("operationId")
        return synchronized(lock) {
            val op = running
            val hit = op != null && !op.cancelled && (id == null || id >= op.id)
            if (hit) {
                op!!.cancelled = true
                Log.info("Cancelling operation ${op.id} (${op.kind})")
            } else {
                Log.info("Cancel of operation $id: nothing running to cancel")
                // Cancel on the idle Apex tests or FLS containers screen leaves the deploy path (Deploy.kt).
                cancelIdleDeployScreen()?.let { return@synchronized it }
            }
            Reply(obj("cancelled" to hit))
        }
    }

    /** On shutdown: the running operation ends without reporting. */
    fun stop() = synchronized(lock) {
        running?.let { it.superseded = true; it.cancelled = true }
    }

    // ---- operations -----------------------------------------------------------------------------------

    /**
     * Acknowledges a dispatch with a new operation id, then runs [body] on the operation thread. A newer
     * dispatch supersedes a running one; a cancel makes it emit [onCancel]'s state (by default the idle state).
     */
    internal fun launch(kind: String, onCancel: () -> Unit = { emit(session.idle()) }, body: (Operation) -> Unit): Reply {
        val op = Operation(operationIds.getAndIncrement(), kind)
        synchronized(lock) {
            running?.let {
                it.superseded = true
                it.cancelled = true
                Log.info("Operation ${it.id} (${it.kind}) superseded by ${op.id} ($kind)")
            }
            running = op
        }
        Log.info("Operation ${op.id} ($kind) started")
        return Reply(obj("operationId" to op.id)) { executor.execute { run(op, onCancel, body) } }
    }

    private fun run(op: Operation, onCancel: () -> Unit, body: (Operation) -> Unit) {
        try {
            body(op)
            Log.info("Operation ${op.id} (${op.kind}) finished")
        } catch (_: Cancelled) {
            synchronized(lock) {
                if (!op.superseded) {
                    Log.info("Operation ${op.id} (${op.kind}) cancelled")
                    onCancel()
                }
            }
        } catch (e: Exception) {
            Log.error("Operation ${op.id} (${op.kind}) failed", e)
            synchronized(lock) {
                if (!op.superseded) {
                    session.phase = Phase.ERROR
                    session.failure = "The core failed while running ${op.kind}." to (e.message ?: e.toString())
                    emit(session.idle())
                }
            }
        } finally {
            synchronized(lock) { if (running === op) running = null }
        }
    }

    /** Runs [action] under the lock unless [op] was cancelled. */
    internal fun step(op: Operation, action: () -> Unit) = synchronized(lock) {
        if (op.cancelled) throw Cancelled()
        action()
    }

    /** The operation's last step: it is no longer running once its final state is out. */
    internal fun commit(op: Operation, action: () -> Unit) = step(op) {
        action()
        if (running === op) running = null
    }

    internal fun pause(op: Operation, steps: Double = 1.0) {
        var left = (stepMillis * steps).toLong()
        while (left > 0) {
            if (op.cancelled) throw Cancelled()
            val slice = minOf(left, 20L)
            Thread.sleep(slice)
            left -= slice
        }
        if (op.cancelled) throw Cancelled()
    }

    internal fun progress(op: Operation, stage: String, message: String, current: Int? = null, total: Int? = null, detail: String? = null) {
        if (op.cancelled) throw Cancelled()
        if (!progressFrames) return
        val params = linkedMapOf<String, Any?>("operationId" to op.id, "stage" to stage)
        current?.let { params["current"] = it }
        total?.let { params["total"] = it }
        detail?.let { params["detail"] = it }
        params["message"] = message
        notify("workflow/progress", params)
    }

    /** Sends a state and remembers it for `getState`; always called under the lock, so states go out in order. */
    internal fun emit(state: Map<String, Any?>) {
        lastState = state
        Log.info("State ${state["kind"]}")
        notify("workflow/stateChanged", obj("state" to state))
    }

    internal fun requirePhase(method: String, vararg phases: Phase) = synchronized(lock) {
        if (session.phase !in phases) throw RpcError(RpcError.WRONG_STATE, "workflow/$method is not available while ${session.phase.name.lowercase()}.")
    }

    private fun openReview(sessionId: Long): Review {
        val review = session.review
        if (session.phase != Phase.REVIEWING || review == null || review.sessionId != sessionId) {
            throw RpcError(RpcError.WRONG_STATE, "Review session $sessionId is not open.")
        }
        return review
    }
}
