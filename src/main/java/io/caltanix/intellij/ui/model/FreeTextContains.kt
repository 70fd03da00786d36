package io.caltanix.intellij.ui.model

/**
 * Free-text filter: case-insensitive `contains`. A leading/trailing `*` is stripped so a habitual
 * glob (`*invoice*`) still matches.
 */
class FreeTextContains : ColumnFilter {
    var query: String = ""

    override val isActive: Boolean get() = normalized().isNotEmpty()

    fun accepts(cell: String): Boolean {
        val q = normalized()
        return q.isEmpty() || cell.lowercase().contains(q)
    }

    /** Fast path against an already-lowercased cell. */
    fun acceptsPrepared(lowerCell: String): Boolean {
        val q = normalized() // always lowercase (or empty) by construction
        return q.isEmpty() || lowerCell.contains(q)
    }

    private fun normalized(): String = query.trim().trim('*').trim().lowercase()
}
