// Part of the stand-in for sf-core-server: a new org alias, standing for the Salesforce browser sign-in.
package sfcore

import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.writeText

/** Letters, digits, '_' and '-', starting with a letter: usable as an alias and as its folder's name. */
private val ALIAS = Regex("[A-Za-z][A-Za-z0-9_-]*")

/**
 * `workflow/createOrgAlias`: waits as for the browser sign-in, then registers the alias as a new, empty
 * org folder with the given instance URL, lists it and selects it on the asked side.
 */
fun Workflow.createOrgAlias(p: Params): Reply {
    val side = when (p.text("side")) {
        "source" -> Side.SOURCE
        "target" -> Side.TARGET
        else -> throw badParams("'side' must be source or target")
    }
    val alias = p.text("alias")
    val instanceUrl = p.text("instanceUrl")
    requirePhase("createOrgAlias", Phase.SELECTING)
    return launch("createOrgAlias") { op ->
        val folder = orgDirectory.root.resolve(alias)
        val problem = when {
            !ALIAS.matches(alias) -> "'$alias' is not a valid alias: use letters, digits, '_' and '-', and begin with a letter."
            folder.exists() -> "The alias '$alias' exists already; choose another one."
            else -> null
        }
        if (problem != null) {
            commit(op) { session.errorMessage = problem; emit(session.selecting()) }
            return@launch
        }
        step(op) { session.errorMessage = null; emit(session.selecting(op)) }
        progress(op, "waitingForBrowserSignIn", "Waiting for the sign-in to $instanceUrl in the browser")
        // A fixed three-second pause stands for the browser sign-in; no browser is opened and no
        // credentials are checked.
        pause(op, 3.0)
        val host = instanceUrl.substringAfter("://").substringBefore('/')
        val sandbox = host == "test.salesforce.com" || ".sandbox." in host
        Files.createDirectories(folder).resolve("org.json").writeText(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(Json.of(obj(
            "username" to "admin@${alias.lowercase()}.example",
            "orgId" to "00D" + Integer.toUnsignedString("$alias $instanceUrl".hashCode(), 36).uppercase().padStart(12, '0') + "AAA",
            "instanceUrl" to instanceUrl,
            "production" to !sandbox,
        ))))
        Log.info("Registered the org alias $alias ($instanceUrl) in $folder")
        val orgs = orgDirectory.list()
        val chosen = OrgEndpoint(orgs.first { it.alias == alias })
        commit(op) {
            session.orgs = orgs
            session.externalKeys = null
            if (side == Side.SOURCE) {
                session.source = chosen
                session.components = chosen.store.list(session.currentType)
            } else {
                session.target = chosen
            }
            session.errorMessage = null
            emit(session.selecting())
        }
    }
}
