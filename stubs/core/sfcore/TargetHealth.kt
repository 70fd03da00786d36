// Part of the stand-in for sf-core-server: the target-health check before a deploy of records, and its fixes.
package sfcore

import com.fasterxml.jackson.databind.JsonNode

/** A problem in the target's records; [remove] are the records its fix deletes, [subject] the record others refer to. */
class Finding(
    val kind: String,
    val type: MetadataType,
    val label: String,
    val problem: String,
    val fix: String,
    val fixable: Boolean,
    val recordIds: List<String>,
    val subject: Key,
    val remove: List<String> = emptyList(),
) {
    fun json(index: Int) = obj(
        "index" to index, "kind" to kind, "object" to type.id, "label" to label, "bundles" to emptyList<String>(),
        "problem" to problem, "fix" to fix, "fixable" to fixable, "recordIds" to recordIds,
    )
}

/** [dependents]: the records, deployed or in the target, that refer to a record a finding is about. */
class HealthReport(val findings: List<Finding>, val dependents: Int)

object TargetHealth {
    /** Checks the target's records of the objects being deployed, and what the deployed records refer to. */
    fun check(run: DeployRun): HealthReport {
        val target = run.target.store
        val rows = run.rows.filter { it.type.storage == Storage.RECORDS && it.change != "NO_CHANGE" }
        val deployed = rows.map { it.key }.toSet()
        val findings = mutableListOf<Finding>()
        for (type in rows.map { it.type }.distinct()) {
            target.records(type).filter { it.key != null }.groupBy { it.key!! }.filterValues { it.size > 1 }.forEach { (key, records) ->
                // The fix keeps an active record, the oldest first, and deletes the others.
                val keep = records.sortedWith(compareBy({ !isActive(it) }, { it.id })).first()
                val remove = records - keep
                findings += Finding(
                    "duplicate", type, keep.name,
                    "${records.size} records in ${run.target.label} share ${type.keyField} $key, so a deploy can't tell which one to update.",
                    "Keep ${keep.id} (${keep.name}) and delete ${remove.joinToString { "${it.id} (${it.name})" }}.",
                    true, records.map { it.id }, Key(type.id, key), remove.map { it.id },
                )
            }
        }
        for (row in rows) {
            val record = parse(run.source.store.read(row.type, row.name)?.body) ?: continue
            for (ref in references(record)) {
                val refType = Catalog.type(ref.type) ?: continue
                if (ref in deployed || target.has(refType, ref.name)) continue
                findings += Finding(
                    if (refType.id == "ProductCatalog") "missingCatalog" else "unfixable", row.type,
                    record.text("Name") ?: row.name,
                    "Refers to ${refType.label} ${ref.name}, which ${run.target.label} lacks and this deployment does not include.",
                    "Include ${refType.label} ${ref.name} in the deployment, or create it in ${run.target.label} first.",
                    false, target.records(row.type).filter { it.key == row.name }.map { it.id }, ref,
                )
            }
        }
        val subjects = findings.map { it.subject }.toSet()
        val referring = rows.map { it.key to parse(run.source.store.read(it.type, it.name)?.body) } +
            Catalog.types.filter { it.storage == Storage.RECORDS }.flatMap { type -> target.records(type).map { Key(type.id, it.id) to parse(it.text) } }
        val dependents = referring.filter { (_, record) -> record != null && references(record).any { it in subjects } }.map { it.first }.distinct().size
        return HealthReport(findings, dependents)
    }

    /** Applies the fixes of the chosen findings of the last check to the target; returns the refusals. */
    fun fix(run: DeployRun, indices: List<Long>): List<String> {
        val findings = run.health?.findings.orEmpty()
        val refusals = mutableListOf<String>()
        val chosen = indices.mapNotNull { index ->
            findings.getOrNull(index.toInt()).also { if (it == null) refusals += "Finding $index is not in the last check." }
        }
        chosen.filterNot { it.fixable }.forEach { refusals += "${it.label}: can't be fixed here. ${it.fix}" }
        val fixing = chosen.filter { it.fixable }
        if (fixing.isNotEmpty()) {
            run.target.update("Fix ${fixing.size} target-health findings") {
                for (finding in fixing) for (id in finding.remove) {
                    if (run.target.store.deleteRecord(finding.type, id)) Log.info("Deleted ${finding.type.id} $id from ${run.target.label}")
                    else refusals += "${finding.type.id} $id is no longer in ${run.target.label}."
                }
            }
        }
        return refusals
    }

    private fun isActive(record: StoredRecord) = parse(record.text)?.get("IsActive")?.asBoolean(true) ?: true

    private fun parse(text: String?): JsonNode? = text?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }?.takeIf { it.isObject }

    private fun JsonNode.text(field: String) = get(field)?.takeIf { it.isValueNode && !it.isNull }?.asText()

    /** Relationship values `{"attributes": {"type": T}, "<key field of T>": key}` as the keys of the records they name. */
    private fun references(record: JsonNode): List<Key> = record.properties().mapNotNull { (_, value) ->
        val type = Catalog.type(value.path("attributes").path("type").asText()) ?: return@mapNotNull null
        value.text(type.keyField)?.let { Key(type.id, it) }
    }
}
