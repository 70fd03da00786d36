/*
 * Tracks which difference rows are checked, recording each one either as a manual pick or as an
 * auto dependency that lists the keys that pulled it in. Selecting a key adds it as manual and
 * then pulls in its selectable dependencies transitively, and its cascade members one level deep.
 * Deselecting removes the key and keeps dropping auto entries that lose their last parent or no
 * longer trace back to a manual entry. Rows are looked up through a key map that rebind replaces
 * without touching the current selection.
 */
package io.caltanix.intellij.ui.model

/** Owns manual selection, auto-selected dependencies, and downstream cleanup. */
class DifferenceSelection(rows: List<FieldDifference>) {
    private var rowsByKey = rows.associateBy { it.key }
    /**
     * Insertion-ordered, so selectedKeys reports keys in the order they were first added; an
     * AutoDependency value holds a mutable parent set that select and deselect edit in place.
     */
    private val selected = LinkedHashMap<ComponentKey, SelectionSource>()
    private var flsEnabled = false

    fun setFlsEnabled(enabled: Boolean) {
        flsEnabled = enabled
        // Uses setSelected so each removal also releases the auto dependencies it was holding; the
        // filter checks only change, not canDeploy.
        if (!enabled) {
            // Object-only sync diffs can be checked only while FLS is active.
            selected.keys.toList()
                .filter { rowsByKey[it]?.change == ChangeKind.NO_CHANGE }
                .forEach { setSelected(it, false) }
        }
    }

    fun rebind(rows: List<FieldDifference>) {
        rowsByKey = rows.associateBy { it.key }
    }

    fun setSelected(key: ComponentKey, isSelected: Boolean) =
        if (isSelected) select(key) else deselect(key)

    fun setAllVisible(visible: List<FieldDifference>, isSelected: Boolean) {
        if (isSelected) {
            // Each row goes through select, so its dependencies are added as well.
            visible.filter(::isSelectable).forEach { select(it.key) }
        } else {
            // No selectability filter here, and keys that are not selected are ignored by
            // deselect.
            visible.map { it.key }.forEach(::deselect)
        }
    }

    /**
     * A row with canDeploy false, canSyncPermissions true and NO_CHANGE is selectable only while
     * FLS is enabled.
     */
    fun isSelectable(row: FieldDifference): Boolean =
        row.canDeploy || (flsEnabled && row.canSyncPermissions && row.change == ChangeKind.NO_CHANGE)

    fun selectedKeys(): Set<ComponentKey> = selected.keys.toSet()

    fun selectionSource(key: ComponentKey): SelectionSource? = selected[key]

    fun autoParents(key: ComponentKey): List<ComponentKey> =
        (selected[key] as? SelectionSource.AutoDependency)
            ?.parents
            ?.sortedWith(compareBy(ComponentKey::metadataType, ComponentKey::name))
            ?: emptyList()

    private fun select(key: ComponentKey) {
        val row = rowsByKey[key] ?: return
        if (!isSelectable(row)) return
        // An existing auto entry is replaced here, so its parent list is lost and the key becomes
        // manual.
        selected[key] = SelectionSource.Manual

        val visited = HashSet<ComponentKey>().apply { add(key) }
        val queue = ArrayDeque(listOf(key))
        while (queue.isNotEmpty()) {
            // Taking from the same end that addLast fills makes this a depth-first walk; visited
            // makes sure each key is expanded once.
            val parentKey = queue.removeLast()
            val parent = rowsByKey[parentKey] ?: continue
            // Manual selection closes required dependencies by default. Only the
            // explicitly selected parent may cascade into members; auto-selected
            // members deliberately stop transitive member expansion.
            val children = if (parentKey == key) {
                parent.dependencies + parent.cascadeSelects
            } else {
                parent.dependencies
            }
            children.forEach { childKey ->
                val child = rowsByKey[childKey] ?: return@forEach
                if (!isSelectable(child)) return@forEach

                when (val existing = selected[childKey]) {
                    null -> {
                        selected[childKey] = SelectionSource.AutoDependency(linkedSetOf(parentKey))
                        if (visited.add(childKey)) queue.addLast(childKey)
                    }
                    is SelectionSource.AutoDependency -> existing.parents.add(parentKey)
                    // A manually selected dependency stays explicit.
                    SelectionSource.Manual -> Unit
                }
            }
        }
    }

    private fun deselect(key: ComponentKey) {
        if (selected.remove(key) == null) return
        val orphaned = ArrayDeque(listOf(key))
        while (orphaned.isNotEmpty()) {
            val removedParent = orphaned.removeLast()
            // Iterates over a copy because entries are removed during the loop.
            for (candidateKey in selected.keys.toList()) {
                val source = selected[candidateKey] as? SelectionSource.AutoDependency ?: continue
                // If A is manual and B is auto with parents {A}, deselecting A empties B's
                // parents, so B is removed and queued to release its own children.
                if (source.parents.remove(removedParent) && (source.parents.isEmpty() || !reachesManual(candidateKey))) {
                    selected.remove(candidateKey)
                    orphaned.addLast(candidateKey)
                }
            }
        }
    }

    // Auto dependencies that depend on each other keep each other as parents, so one stays only
    // while its parents still lead to a manual selection.
    private fun reachesManual(key: ComponentKey, seen: MutableSet<ComponentKey> = HashSet()): Boolean =
        seen.add(key) && when (val source = selected[key]) {
            SelectionSource.Manual -> true
            is SelectionSource.AutoDependency -> source.parents.any { reachesManual(it, seen) }
            null -> false
        }
}
