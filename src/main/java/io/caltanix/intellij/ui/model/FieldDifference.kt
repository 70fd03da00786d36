package io.caltanix.intellij.ui.model

/**
 * One changed/added/deleted metadata field for the viewer tree, with its deployability in the
 * selected direction and the per-attribute differences between source and target.
 */
data class FieldDifference(
    val key: ComponentKey,
    val change: ChangeKind,
    val deployable: Boolean,
    /** Why [deployable] is false. */
    val blockReason: String?,
    /** The selected deploy direction can move this field's metadata. */
    val canDeployMetadata: Boolean,
    /** Whether deployment of this component moves metadata in the selected direction. */
    val canDeploy: Boolean = canDeployMetadata,
    /**
     * Whether permission/FLS projection can move this field's access in the selected
     * direction (independent of [canDeployMetadata]).
     */
    val canSyncPermissions: Boolean,
    /** A compact one-line summary of what changed. */
    val summary: String,
    /** The per-attribute rows (source vs target) for the detail pane. */
    val differences: List<AttributeDifference>,
    /** Components this field's metadata needs for the selected direction. */
    val dependencies: List<ComponentKey> = emptyList(),
    /** The subset of [dependencies] that were cascade-selected. */
    val cascadeSelects: List<ComponentKey> = emptyList(),
    /** Field dependencies that remain unresolved. */
    val unresolvedDependencies: List<UnresolvedDependency> = emptyList(),
    /** Whether choosing this field opens the test screen. */
    val opensTestScreen: Boolean = false,
    /** Whether this field's metadata has been edited. */
    val edited: Boolean = false,
    /** Whether this field's metadata can be edited. */
    val editable: Boolean = false,
    /** The current metadata payload differs from the source baseline. */
    val bodyChanged: Boolean = false,
    /** Scope of the metadata deployment for this field. */
    val metadataDeploy: MetadataDeployScope = MetadataDeployScope.FULL
)
