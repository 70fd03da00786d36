package io.caltanix.intellij.ui.components

import com.intellij.ui.components.JBLabel
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.ProgressUpdate
import javax.swing.Timer

/**
 * The status line of the running operation: its stage label and the time since
 * the operation started, refreshed every second until [stop].
 */
class ProgressStatusLine(name: String) : JBLabel() {
    private var update: ProgressUpdate? = null
    private var startedAt = 0L
    private val timer = Timer(1000) { render() }

    init {
        this.name = name
        isVisible = false
    }

    fun accept(update: ProgressUpdate) {
        if (this.update?.operationId != update.operationId) startedAt = System.currentTimeMillis()
        this.update = update
        render()
        isVisible = true
        timer.start()
    }

    fun stop() {
        timer.stop()
        update = null
        text = ""
        isVisible = false
    }

    private fun render() {
        val current = update ?: return
        text = "${stageLabel(current)} (${formatElapsed(System.currentTimeMillis() - startedAt)})"
    }
}

/**
 * Maps a [ProgressUpdate] to its display label.
 *
 * We dispatch on the stage string; stages with an optional part take it from
 * [ProgressUpdate.detail], falling back to a default text when it is missing.
 *
 * Unknown stages format with the update's message so a backend stage we haven't handled yet still
 * surfaces.
 */
fun stageLabel(update: ProgressUpdate): String {
    val detail = update.detail
    return when (update.stage) {
        "waitingForBrowserSignIn" -> CaltanixBundle.message("progress.stage.waitingForBrowserSignIn")
        "deployingPackage" -> CaltanixBundle.message("progress.stage.deployingPackage")
        "deployingRecords" -> CaltanixBundle.message("progress.stage.deployingRecords", detail ?: CaltanixBundle.message("progress.detail.recordsCatalog"))
        "resolvingDependencyIds" -> CaltanixBundle.message("progress.stage.resolvingDependencyIds")
        "matchingFlsContainers" -> CaltanixBundle.message("progress.stage.matchingFlsContainers")
        "countingUnkeyedRecords" -> CaltanixBundle.message("progress.stage.countingUnkeyedRecords")
        "fillingExternalId" -> CaltanixBundle.message("progress.stage.fillingExternalId", detail ?: CaltanixBundle.message("progress.detail.preparationObject"))
        "checkingTargetHealth" -> if (detail.isNullOrBlank()) CaltanixBundle.message("progress.stage.checkingTargetHealth") else CaltanixBundle.message("progress.stage.checkingTargetHealthDetail", detail)
        "creatingExternalIdField" -> CaltanixBundle.message("progress.stage.creatingExternalIdField", detail ?: CaltanixBundle.message("progress.detail.preparationOrg"))
        "inspectingOrgSchema" -> CaltanixBundle.message("progress.stage.inspectingOrgSchema", detail ?: CaltanixBundle.message("progress.detail.preparationOrg"))
        "listingObjects" -> CaltanixBundle.message("progress.stage.listingObjects", detail ?: CaltanixBundle.message("progress.detail.listingObjects"))
        "checkingCli" -> CaltanixBundle.message("progress.stage.checkingCli")
        "listingOrgs" -> CaltanixBundle.message("progress.stage.listingOrgs")
        "listingMetadata" -> CaltanixBundle.message("progress.stage.listingMetadata", detail ?: CaltanixBundle.message("progress.detail.listingMetadata"))
        "listingApexTests" -> CaltanixBundle.message("progress.stage.listingApexTests")
        "deployingComponents" -> CaltanixBundle.message("progress.stage.deployingComponents", detail ?: CaltanixBundle.message("progress.detail.deployingComponents"))
        "queryingDependencies" -> CaltanixBundle.message("progress.stage.queryingDependencies")
        "retrievingMetadata" -> CaltanixBundle.message("progress.stage.retrievingMetadata")
        "synchronizingFls" -> CaltanixBundle.message("progress.stage.synchronizingFls")
        else -> CaltanixBundle.message("progress.unknownStage", update.message)
    }
}

/** Formats elapsed time as seconds below one minute, otherwise as minutes and seconds. */
fun formatElapsed(elapsedMillis: Long): String {
    val totalSeconds = (elapsedMillis / 1000).coerceAtLeast(0)
    return if (totalSeconds < 60) {
        CaltanixBundle.message("progress.elapsed.seconds", totalSeconds)
    } else {
        CaltanixBundle.message("progress.elapsed.minutes", totalSeconds / 60, totalSeconds % 60)
    }
}
