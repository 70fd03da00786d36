package io.caltanix.intellij.ui

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ide.highlighter.XmlFileType
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

import io.caltanix.intellij.ui.model.ChangeKind
import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.ComponentSourceResult
import io.caltanix.intellij.ui.model.FieldDifference
import io.caltanix.intellij.ui.model.FlsMode

/** Metadata types whose body is shown as plain text. */
private val PLAIN_TEXT_BODY_TYPES = setOf("ApexClass", "ApexTrigger")

/** The bundle key naming this FLS mode. */
internal fun FlsMode.messageKey(): String {
  return when (this) {
    FlsMode.NONE -> "review.flsMode.none"
    FlsMode.ADDITIVE -> "review.flsMode.additive"
    FlsMode.ALL -> "review.flsMode.all"
  }
}

/** The source text is editable only when the row is and source editing is allowed. */
internal fun isSourceEditable(rowEditable: Boolean, allowSourceEditing: Boolean): Boolean {
  return allowSourceEditing && rowEditable
}

/** Whether the current text differs from the baseline that was shown. */
internal fun isBodyEdited(baseline: String, currentText: String): Boolean {
  return currentText != baseline
}

/**
 * The rows Deploy actually carries: the selected rows that can deploy.
 * A no-difference row rides along only to transfer its permissions, and
 * only when the FLS mode transfers FLS.
 */
internal fun deployableSelectedRows(
  differences: List<FieldDifference>,
  selected: Set<ComponentKey>,
  flsMode: FlsMode,
): List<FieldDifference> {
  return differences.filter { difference ->
    difference.key in selected &&
      (difference.canDeploy ||
        (flsMode.transfersFls &&
          difference.change == ChangeKind.NO_CHANGE &&
          difference.canSyncPermissions))
  }
}

/**
 * Which two-way diffs a pair earns. The metadata diff opens when either
 * side has metadata text and attributes differ; the body diff opens unless
 * only the metadata diff has something to show.
 */
internal fun planDiffWindows(
  sourceMetadataText: String?,
  targetMetadataText: String?,
  attributeDifferenceCount: Int,
  bodyChanged: Boolean,
): DiffWindowPlan {
  val hasSidecar = sourceMetadataText != null || targetMetadataText != null
  val sidecar = hasSidecar && attributeDifferenceCount > 0
  val showBody = !sidecar || bodyChanged
  return DiffWindowPlan(sidecar = sidecar, body = showBody)
}

/**
 * The full picture: every attribute, side by side, so the one that
 * actually changed is visible in context. Read-only on both sides.
 */
internal fun buildSidecarDiffRequest(
  project: Project,
  metadataType: String,
  name: String,
  result: ComponentSourceResult,
): SimpleDiffRequest {
  val factory = DiffContentFactory.getInstance()

  val left: DiffContent =
    result.sourceMetadataText?.let { factory.create(project, it, XmlFileType.INSTANCE) } ?: factory.createEmpty()
  val right: DiffContent =
    result.targetMetadataText?.let { factory.create(project, it, XmlFileType.INSTANCE) } ?: factory.createEmpty()

  return SimpleDiffRequest(
    CaltanixBundle.message("review.diff.metadataTitle", metadataType, name),
    left,
    right,
    result.sourceLabel,
    result.targetLabel,
  )
}

internal fun buildEditableDiffRequest(
  project: Project,
  title: String,
  result: ComponentSourceResult,
  editable: Boolean,
  fileType: FileType,
  onClosed: () -> Unit = {},
  onEdited: (String) -> Unit,
): SimpleDiffRequest {
  val factory = DiffContentFactory.getInstance()

  val shownText = result.sourceText
  val left: DiffContent =
    when {
      shownText == null -> factory.createEmpty()
      editable -> factory.createEditable(project, shownText, fileType)
      else -> factory.create(project, shownText, fileType)
    }
  val right: DiffContent =
    result.targetText?.let { factory.create(project, it, fileType) } ?: factory.createEmpty()

  // Capture the text as it actually landed in the editor rather than the
  // wire copy.
  return if (editable && shownText != null) {
    val baseline = (left as? DocumentContent)?.document?.text ?: shownText
    EditableSourceDiffRequest(
      title,
      left,
      right,
      CaltanixBundle.message("review.diff.sourceTitle.editable", result.sourceLabel),
      result.targetLabel,
      baseline,
      onClosed,
      onEdited,
    )
  } else {
    SimpleDiffRequest(title, left, right, result.sourceLabel, result.targetLabel)
  }
}
