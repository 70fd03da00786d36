/*
 * Immutable record pairing an alias with its username and org id.
 */
package io.caltanix.intellij.ui.model

data class OrgAlias(val alias: String, val username: String, val orgId: String)
