// Part of the stand-in for sf-core-server: what a session holds, and the workflow states built from it.
package sfcore

enum class Phase {
    LOADING_ORGS, SELECTING, REVIEWING, ERROR,
    /** The deploy path's idle screens (Deploy.kt): Apex tests, FLS containers, target health, results. */
    SELECTING_TESTS, SELECTING_FLS_CONTAINERS, TARGET_HEALTH, RESULTS,
}

enum class Side { SOURCE, TARGET }

/** An open Review: one compare's rows, and the bodies edited in it. */
class Review(
    val sessionId: Long,
    val source: Endpoint,
    val target: Endpoint,
    val selection: List<Key>,
    val layoutMode: String,
    val allowBestEffortOnProduction: Boolean,
    var result: CompareResult,
    val edits: MutableMap<Key, String> = linkedMapOf(),
) {
    /** Shown on the Review screen, e.g. why a deploy did not start or that it was cancelled. */
    var notice: String? = null

    fun recompute() {
        result = Comparer(source, target, layoutMode).compare(selection, edits)
    }
}

/**
 * What an imported session saved beyond its selection: the Apex tests, the FLS containers (kind to API name)
 * and the deploy mode, each null when the file has none. It lasts until a new comparison or another import.
 */
class Scenario(val tests: List<String>?, val containers: List<Pair<String, String>>?, val deployMode: String?)

/** The idle state of the workflow; operations change it when they commit. */
class Session {
    var phase = Phase.LOADING_ORGS
    var orgs: List<Org> = emptyList()
    var source: Endpoint? = null
    var target: Endpoint? = null
    var currentType: MetadataType = Catalog.defaultType
    var components: List<ComponentRef> = emptyList()
    /** Type id → selected component names, for every type (the plugin only sends the current type's). */
    val manifest = LinkedHashMap<String, List<String>>()
    var errorMessage: String? = null
    var review: Review? = null
    /** The deploy under way from the open review, once Review's deploy was pressed (Deploy.kt). */
    var deploy: DeployRun? = null
    /** What the last org preparation found for the chosen orgs: "present" or "missing"; null until one ran. */
    var externalKeys: String? = null
    var failure: Pair<String, String?> = "" to null
    var scenario: Scenario? = null

    fun select(typeId: String, names: List<String>) {
        if (names.isEmpty()) manifest.remove(typeId) else manifest[typeId] = names.distinct()
    }

    fun manifestKeys(): List<Key> = manifest.flatMap { (type, names) -> names.map { Key(type, it) } }

    /** An endpoint re-read from the current org list; null when its org is gone. */
    fun refreshed(endpoint: Endpoint?): Endpoint? = when (endpoint) {
        is OrgEndpoint -> orgs.firstOrNull { it.alias == endpoint.org.alias }?.let(::OrgEndpoint)
        else -> endpoint
    }

    fun idle(): Map<String, Any?> = when (phase) {
        Phase.LOADING_ORGS -> loadingOrgs()
        Phase.SELECTING -> selecting()
        Phase.REVIEWING -> reviewing()
        Phase.ERROR -> obj("kind" to "error", "message" to failure.first, "details" to failure.second)
        Phase.SELECTING_TESTS, Phase.SELECTING_FLS_CONTAINERS, Phase.TARGET_HEALTH, Phase.RESULTS -> deployScreen()
    }

    fun loadingOrgs() = obj("kind" to "loadingOrgs")

    private fun catalogue() = obj(
        "orgs" to orgs.map { it.json() },
        "source" to source?.json(),
        "target" to target?.json(),
        "metadataTypes" to Catalog.types.map { obj("id" to it.id, "label" to it.label, "category" to it.category) },
        "metadataCategories" to Catalog.categories.map { obj("id" to it.id, "label" to it.label, "records" to it.records) },
        "currentType" to currentType.id,
        "components" to components.map { obj("apiName" to it.name, "label" to it.label) },
        "manifest" to LinkedHashMap(manifest),
    )

    fun selecting(active: Operation? = null) = obj("kind" to "selecting") + catalogue() + obj(
        "errorMessage" to errorMessage,
        "externalKeys" to externalKeys,
        "activeOperation" to active?.let { obj("operationId" to it.id, "kind" to it.kind) },
    )

    fun returningToSelection() = obj("kind" to "returningToSelection") + catalogue()

    fun loadingComponents(source: Endpoint, target: Endpoint?) = obj(
        "kind" to "loadingComponents",
        "orgs" to orgs.map { it.json() },
        "source" to source.json(),
        "target" to target?.json(),
    )

    fun comparing(source: Endpoint, target: Endpoint) = obj(
        "kind" to "comparing",
        "source" to source.json(),
        "target" to target.json(),
        "manifest" to LinkedHashMap(manifest),
    )

    fun reviewing(active: Operation? = null): Map<String, Any?> {
        val review = checkNotNull(review) { "no review is open" }
        val rows = review.result.differences
        return obj(
            "kind" to "reviewing",
            "sessionId" to review.sessionId,
            "sourceAlias" to review.source.label,
            "targetAlias" to review.target.label,
            "target" to review.target.json(),
            "differences" to rows.map { it.json() },
            "errorMessage" to review.notice,
            "dependencyWarnings" to review.result.warnings,
            "activeOperation" to active?.let { obj("operationId" to it.id, "kind" to it.kind) },
            "targetAllowsBestEffort" to (!review.target.production || review.allowBestEffortOnProduction),
            "selectionRequiresBestEffort" to rows.any { it.type.storage == Storage.RECORDS && it.change != "NO_CHANGE" },
        )
    }
}
