// Part of the stand-in for sf-core-server: git repositories, inspected and initialised, and their branches as endpoints.
package sfcore

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/** The name and e-mail the core signs its commits with. */
private const val AUTHOR_NAME = "Caltanix"
private const val AUTHOR_EMAIL = "sf-core@caltanix.io"
private const val NO_COMMIT = "0000000000000000000000000000000000000000"

class GitFailure(message: String) : Exception(message)

private class GitRun(val code: Int, val out: String, val err: String) {
    val ok get() = code == 0

    /** The output of a run that had to succeed. */
    fun text(): String = if (ok) out.trim() else throw GitFailure(err.trim().ifEmpty { "git failed with exit code $code" })
}

/** Runs git in [dir] with the core's own author and committer, and [env] added. */
private fun git(dir: Path, vararg args: String, env: Map<String, String> = emptyMap()): GitRun {
    val command = listOf("git", "-c", "user.name=$AUTHOR_NAME", "-c", "user.email=$AUTHOR_EMAIL", "-C", dir.toString()) + args
    val process = ProcessBuilder(command).apply { environment().putAll(env + ("GIT_TERMINAL_PROMPT" to "0")) }.start()
    process.outputStream.close()
    val out = process.inputStream.readBytes().toString(Charsets.UTF_8)
    val err = process.errorStream.readBytes().toString(Charsets.UTF_8)
    return GitRun(process.waitFor(), out, err)
}

/** `workflow/inspectGitRepo`: the repository's branches, or why the folder is none. */
fun inspectGitRepo(p: Params) = Reply(inspect(p.text("path")))

/** `workflow/initGitRepo`: makes the folder a repository (git init), then inspects it. */
fun initGitRepo(p: Params): Reply {
    val path = p.text("path")
    val before = inspect(path)
    if (before["valid"] == true || before["canInitialize"] != true) return Reply(before)
    val run = git(Path.of(path), "init", "--quiet")
    Log.info(if (run.ok) "Initialised a git repository in $path" else "git init in $path failed: ${run.err.trim()}")
    return Reply(if (run.ok) inspect(path) else invalid("git init failed: ${run.err.trim()}", canInitialize = false))
}

private fun invalid(reason: String, canInitialize: Boolean) = obj("valid" to false, "reason" to reason, "canInitialize" to canInitialize)

private fun inspect(text: String): Map<String, Any?> {
    val path = Path.of(text).toAbsolutePath().normalize()
    if (!path.isDirectory()) return invalid(if (path.exists()) "$path is a file, not a folder." else "There is no folder $path.", canInitialize = false)
    val top = git(path, "rev-parse", "--show-toplevel")
    if (!top.ok) return invalid("$path is not a git repository.", canInitialize = true)
    if (Path.of(top.out.trim()) != path.toRealPath()) return invalid("$path is inside the git repository ${top.out.trim()}; choose its top folder.", canInitialize = false)
    val current = currentBranch(path)
    val branches = git(path, "for-each-ref", "--format=%(refname)", "refs/heads", "refs/remotes").text().lines()
        .filter { it.isNotBlank() && !it.endsWith("/HEAD") }
        .map { ref ->
            if (ref.startsWith("refs/heads/")) {
                val name = ref.removePrefix("refs/heads/")
                obj("name" to name, "kind" to "local", "remote" to null, "isCurrent" to (name == current))
            } else {
                val name = ref.removePrefix("refs/remotes/")
                obj("name" to name, "kind" to "remote", "remote" to name.substringBefore('/'), "isCurrent" to false)
            }
        }
    return obj(
        "valid" to true,
        "reason" to null,
        "sfdxProject" to path.resolve("sfdx-project.json").isRegularFile(),
        "currentBranch" to current,
        "branches" to branches,
        "canInitialize" to false,
    )
}

/** The branch checked out in [repo] (it may have no commit yet); null when HEAD is detached. */
private fun currentBranch(repo: Path): String? = git(repo, "symbolic-ref", "--quiet", "--short", "HEAD").takeIf { it.ok }?.out?.trim()

/** Where the core keeps the checked-out trees of the commits it reads. */
internal fun Workflow.gitSnapshots(): Path = orgDirectory.root.resolveSibling("git")

/**
 * A branch of a repository as an endpoint: its components in the org layout at the repository's top.
 * A branch marked [create] reads as its [base] until a deploy writes to it, which makes it from [base].
 */
class GitEndpoint(
    val path: String,
    val branch: String,
    val remote: Boolean,
    val isCurrent: Boolean,
    create: Boolean,
    val base: String?,
    private val snapshots: Path,
) : Endpoint {
    private val repo = Path.of(path)
    override val label get() = "${path.trimEnd('/').substringAfterLast('/').ifEmpty { "repository" }}@$branch"
    override val production get() = false
    override val store: ComponentStore = GitStore()

    /** Whether the branch is yet to be made; a deploy that makes it turns this off. */
    var create = create
        private set

    override fun json(): Map<String, Any?> = obj(
        "kind" to "git",
        "path" to path,
        "branch" to obj("name" to branch, "kind" to if (remote) "remote" else "local", "isCurrent" to isCurrent, "create" to create, "base" to base),
    )

    /** Why this branch can't be read, or null. */
    fun problem(): String? {
        if (!repo.isDirectory() || !git(repo, "rev-parse", "--show-toplevel").ok) return "$path is not a git repository."
        if (tip() != null) return null
        return when {
            create -> "The branch ${base ?: "(none)"} that $branch is to be made from has no commit in $path."
            !remote && currentBranch(repo) == branch -> null // checked out, no commit yet: an empty branch
            else -> "There is no branch $branch in $path."
        }
    }

    /** The commit the branch reads: its own, or its base's while it is yet to be made; null when it has none. */
    private fun tip(): String? = commit(if (remote) "refs/remotes/$branch" else "refs/heads/$branch") ?: if (create && base != null) commit(base) else null

    private fun commit(ref: String): String? = git(repo, "rev-parse", "--verify", "--quiet", "$ref^{commit}").takeIf { it.ok }?.out?.trim()

    /**
     * Checks the branch (or its base) out into a folder of its own, runs [write] there (the store reads and
     * writes that folder meanwhile), then commits what changed on the branch, creating it when it is new.
     */
    override fun <T> update(message: String, write: (Path) -> T): T {
        if (remote) throw GitFailure("$branch is a remote branch: choose a new branch made from it to write there.")
        val old = commit("refs/heads/$branch")
        val parent = old ?: tip()
        Files.createDirectories(snapshots)
        val work = Files.createTempDirectory(snapshots, "update-")
        try {
            val tree = Files.createDirectories(work.resolve("tree"))
            val index = mapOf("GIT_INDEX_FILE" to work.resolve("index").toString())
            if (parent != null) checkOut(parent, tree, index)
            val store = store as GitStore
            store.open = FolderStore(tree)
            val result = try { write(tree) } finally { store.open = null }
            git(repo, "--work-tree=$tree", "add", "--all", env = index).text()
            val written = git(repo, "write-tree", env = index).text()
            val next = if (parent != null && written == git(repo, "rev-parse", "$parent^{tree}").text()) parent
            else git(repo, "commit-tree", written, *(if (parent != null) arrayOf("-p", parent) else emptyArray()), "-m", message).text()
            if (next != old) {
                // The checked-out branch moves with its files; any other branch is set directly.
                if (currentBranch(repo) == branch) git(repo, "merge", "--ff-only", "--quiet", next).text()
                else git(repo, "update-ref", "refs/heads/$branch", next, old ?: NO_COMMIT).text()
                Log.info("Committed ${next.take(7)} on $branch in $path: $message")
                create = false
            }
            return result
        } finally {
            work.toFile().deleteRecursively()
        }
    }

    /** Writes the files of [commit] into [folder], through a temporary index. */
    private fun checkOut(commit: String, folder: Path, index: Map<String, String>) {
        git(repo, "read-tree", commit, env = index).text()
        git(repo, "checkout-index", "--all", "--prefix=$folder/", env = index).text()
    }

    /** The files of a commit, checked out once into the snapshot folder (a commit never changes). */
    private fun snapshot(commit: String): Path {
        val folder = snapshots.resolve(commit)
        if (folder.isDirectory()) return folder
        Files.createDirectories(snapshots)
        val staging = Files.createTempDirectory(snapshots, "snapshot-")
        try {
            checkOut(commit, Files.createDirectories(staging.resolve("tree")), mapOf("GIT_INDEX_FILE" to staging.resolve("index").toString()))
            Files.move(staging.resolve("tree"), folder, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            if (!folder.isDirectory()) throw e
        } finally {
            staging.toFile().deleteRecursively()
        }
        return folder
    }

    /** Reads the branch's last commit; while an [update] runs, reads and writes its folder. */
    private inner class GitStore : ComponentStore {
        @Volatile var open: FolderStore? = null
        private fun current(): ComponentStore = open ?: FolderStore(tip()?.let(::snapshot) ?: snapshots.resolve("none"))

        override fun list(type: MetadataType) = current().list(type)
        override fun read(type: MetadataType, name: String) = current().read(type, name)
        override fun records(type: MetadataType) = current().records(type)

        // Outside an update, each write is a commit of its own.
        override fun write(type: MetadataType, name: String, text: ComponentText) =
            open?.write(type, name, text) ?: update("Write ${type.id} $name") { open!!.write(type, name, text) }
        override fun writeRecord(type: MetadataType, id: String, text: String) =
            open?.writeRecord(type, id, text) ?: update("Write ${type.id} record $id") { open!!.writeRecord(type, id, text) }
        override fun deleteRecord(type: MetadataType, id: String) =
            open?.deleteRecord(type, id) ?: update("Delete ${type.id} record $id") { open!!.deleteRecord(type, id) }
    }

    companion object {
        /** The endpoint a request (or a session file) names: `{path, branch: {name, kind, isCurrent, create, base}}`. */
        fun from(p: Params, snapshots: Path): GitEndpoint {
            val branch = p.obj("branch")
            return GitEndpoint(
                p.text("path"),
                branch.text("name"),
                branch.optText("kind") == "remote",
                branch.bool("isCurrent", false),
                branch.bool("create", false),
                branch.optText("base"),
                snapshots,
            )
        }
    }
}
