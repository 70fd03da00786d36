// Part of the stand-in for sf-core-server: org data held in folders, one folder per org alias.
package sfcore

import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

data class ComponentRef(val name: String, val label: String)

/** One component's texts: the body (code, XML or record JSON) and, for code, its `-meta.xml`. */
data class ComponentText(val body: String?, val metadata: String?, val copies: Int = 1)

/** One record as a store holds it: its Id, its external key (null when it has none), its name and its fields. */
data class StoredRecord(val id: String, val key: String?, val name: String, val text: String)

/**
 * The components of one endpoint: an org folder here, a git checkout later. Reading is what a compare
 * needs; the deploy path writes a target only through [write], [writeRecord] and [deleteRecord].
 */
interface ComponentStore {
    fun list(type: MetadataType): List<ComponentRef>
    fun read(type: MetadataType, name: String): ComponentText?
    fun has(type: MetadataType, name: String): Boolean = read(type, name) != null

    /** Creates or replaces a CODE or XML component: its body, and for code its `-meta.xml` when given. */
    fun write(type: MetadataType, name: String, text: ComponentText): Unit =
        throw UnsupportedOperationException("${this::class.simpleName} cannot be written")

    /** Every record of a RECORDS type, records sharing a key included. */
    fun records(type: MetadataType): List<StoredRecord> = emptyList()

    /** Creates or replaces the record with this Id (the JSON [text] carries the same Id). */
    fun writeRecord(type: MetadataType, id: String, text: String): Unit =
        throw UnsupportedOperationException("${this::class.simpleName} cannot be written")

    /** Deletes the record with this Id; false when there is none. */
    fun deleteRecord(type: MetadataType, id: String): Boolean = false
}

/** A side of a comparison as the session holds it. */
interface Endpoint {
    val label: String
    val store: ComponentStore
    val production: Boolean
    fun json(): Map<String, Any?>

    /**
     * Runs [write] on a folder holding the endpoint's components in the org layout, and keeps what it
     * wrote: an org writes in place; a git branch commits it with [message] (made from its base first).
     */
    fun <T> update(message: String, write: (Path) -> T): T
}

data class Org(
    val alias: String,
    val username: String,
    val orgId: String,
    val instanceUrl: String,
    val production: Boolean,
    val dir: Path,
) {
    fun json(): Map<String, Any?> = linkedMapOf("alias" to alias, "username" to username, "orgId" to orgId)
}

class OrgEndpoint(val org: Org) : Endpoint {
    override val label get() = org.alias
    override val store: ComponentStore = FolderStore(org.dir)
    override val production get() = org.production
    override fun json(): Map<String, Any?> = linkedMapOf<String, Any?>("kind" to "org") + org.json()
    override fun <T> update(message: String, write: (Path) -> T): T = write(org.dir)
}

/** An org's folder: `<Type>/<files>` for metadata, `records/<Object>/<id>.json` for record data. */
class FolderStore(private val dir: Path) : ComponentStore {
    override fun list(type: MetadataType): List<ComponentRef> = when (type.storage) {
        Storage.CODE -> files(type, ".${type.suffix}").map { ComponentRef(it, it) }
        Storage.XML -> files(type, ".${type.suffix}-meta.xml").map { name ->
            val label = if (type.id == "Layout") null else Xml.childText(read(type, name)?.body, "label")
            ComponentRef(name, label ?: name)
        }
        Storage.RECORDS -> listed(type).distinctBy { it.key }.map { ComponentRef(it.key, it.name) }
    }.sortedBy { it.name.lowercase() }

    override fun read(type: MetadataType, name: String): ComponentText? {
        val folder = dir.resolve(type.folder)
        return when (type.storage) {
            Storage.CODE -> {
                val body = folder.resolve("$name.${type.suffix}")
                if (!body.isRegularFile()) null
                else ComponentText(body.readText(), folder.resolve("$name.${type.suffix}-meta.xml").textOrNull())
            }
            Storage.XML -> folder.resolve("$name.${type.suffix}-meta.xml").textOrNull()?.let { ComponentText(it, null) }
            Storage.RECORDS -> {
                val matches = listed(type).filter { it.key == name }
                matches.firstOrNull()?.let { ComponentText(it.text, null, matches.size) }
            }
        }
    }

    private class Record(val key: String, val name: String, val text: String, val stored: StoredRecord, val file: Path)

    /** Records as listed and compared: keyed by their external key, or by their Id when they lack one. */
    private fun listed(type: MetadataType): List<Record> =
        filesIn(dir.resolve(type.folder)).filter { it.name.endsWith(".json") }.mapNotNull { file ->
            val text = file.readText()
            val node = runCatching { Json.mapper.readTree(text) }.getOrNull()
            if (node == null || !node.isObject) {
                Log.warn("Skipping unreadable record file $file")
                return@mapNotNull null
            }
            val id = node.textOf("Id") ?: file.name.removeSuffix(".json")
            val key = node.textOf(type.keyField) ?: id
            val name = node.textOf("Name") ?: key
            Record(key, name, text, StoredRecord(id, node.textOf(type.keyField), name, text), file)
        }

    override fun write(type: MetadataType, name: String, text: ComponentText) {
        val folder = Files.createDirectories(dir.resolve(type.folder))
        when (type.storage) {
            Storage.CODE -> {
                folder.resolve("$name.${type.suffix}").writeText(text.body.orEmpty())
                text.metadata?.let { folder.resolve("$name.${type.suffix}-meta.xml").writeText(it) }
            }
            Storage.XML -> folder.resolve("$name.${type.suffix}-meta.xml").writeText(text.body.orEmpty())
            Storage.RECORDS -> throw IllegalArgumentException("${type.id} holds records: use writeRecord")
        }
    }

    override fun records(type: MetadataType): List<StoredRecord> = listed(type).map { it.stored }

    override fun writeRecord(type: MetadataType, id: String, text: String) {
        val file = listed(type).firstOrNull { it.stored.id == id }?.file
            ?: Files.createDirectories(dir.resolve(type.folder)).resolve("$id.json")
        file.writeText(text)
    }

    override fun deleteRecord(type: MetadataType, id: String): Boolean {
        val file = listed(type).firstOrNull { it.stored.id == id }?.file ?: return false
        Files.delete(file)
        return true
    }

    private fun files(type: MetadataType, suffix: String): List<String> =
        filesIn(dir.resolve(type.folder)).map { it.name }.filter { it.endsWith(suffix) }.map { it.removeSuffix(suffix) }

    private fun filesIn(folder: Path): List<Path> =
        if (!folder.isDirectory()) emptyList() else Files.list(folder).use { s -> s.filter { it.isRegularFile() }.sorted().toList() }

    private fun Path.textOrNull(): String? = if (isRegularFile()) readText() else null
}

private fun JsonNode.textOf(field: String): String? = get(field)?.takeIf { it.isValueNode && !it.isNull }?.asText()

/** The folder of org folders the core works on: a copy of the sample, made once per workspace. */
class OrgDirectory(val root: Path) {
    fun list(): List<Org> {
        if (!root.isDirectory()) return emptyList()
        val dirs = Files.list(root).use { s -> s.filter { it.isDirectory() }.sorted().toList() }
        return dirs.mapNotNull { dir ->
            val file = dir.resolve("org.json")
            if (!file.isRegularFile()) return@mapNotNull null
            val node = runCatching { Json.mapper.readTree(file.toFile()) }.getOrNull()
            val username = node?.textOf("username")
            val orgId = node?.textOf("orgId")
            if (username == null || orgId == null) {
                Log.warn("Skipping $file: it needs text fields username and orgId")
                return@mapNotNull null
            }
            Org(dir.name, username, orgId, node.textOf("instanceUrl") ?: "", node.get("production")?.asBoolean() ?: false, dir)
        }
    }

    companion object {
        /** Copies [sample] to [copy] unless the copy exists already; returns the folder to work on. */
        fun prepare(sample: Path, copy: Path): OrgDirectory {
            if (!copy.exists()) {
                if (sample.isDirectory()) {
                    // Copied aside, then moved in place: cores started together on one workspace share one copy.
                    Files.createDirectories(copy.parent)
                    val staging = Files.createTempDirectory(copy.parent, "orgs-")
                    Files.walk(sample).use { paths ->
                        paths.forEach { from ->
                            val to = staging.resolve(sample.relativize(from).toString())
                            if (from.isDirectory()) Files.createDirectories(to) else Files.copy(from, to)
                        }
                    }
                    try {
                        Files.move(staging, copy, StandardCopyOption.ATOMIC_MOVE)
                        Log.info("Copied the sample orgs from $sample to $copy")
                    } catch (e: IOException) {
                        staging.toFile().deleteRecursively()
                        if (!copy.isDirectory()) throw e
                    }
                } else {
                    Log.warn("The sample org folder $sample does not exist; no orgs will be listed")
                }
            }
            return OrgDirectory(copy)
        }
    }
}
