package io.caltanix.intellij.ui.model

/**
 * FLS (field-level security) transfer scope chosen on the review screen.
 *
 * - [NONE]: field metadata only — no field permission rows.
 * - [ADDITIVE]: merge source access into the target containers' existing rows.
 * - [ALL]: the source access model becomes the target model for displayed fields.
 */
enum class FlsMode {
    NONE,
    ADDITIVE,
    ALL;

    /** Whether this mode transfers field access at all (i.e. not NONE). */
    val transfersFls: Boolean get() = this != NONE
}
