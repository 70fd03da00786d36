package io.caltanix.intellij.ui.model

import com.fasterxml.jackson.databind.JsonNode

/**
 * Parse a license status JSON node into a [LicenseInfo] DTO.
 *
 * Returns `null` for a `null`/non-object node or a missing required `tier`.
 */
object LicenseParser {

    fun parse(node: JsonNode?): LicenseInfo? {
        if (node == null || !node.isObject) return null
        val tier = node.path("tier").takeIf { it.isTextual }?.asText() ?: return null
        val email = node.path("email").takeIf { it.isTextual }?.asText()
        val expiryUnix = node.path("expiryUnix").takeIf { it.isNumber }?.asLong()
        val trialDaysLeft = node.path("trialDaysLeft").takeIf { it.isNumber }?.asLong()
        val enforcement = node.path("enforcement").asBoolean(false)
        val rejection = node.path("rejection").takeIf { it.isTextual }?.asText()
        return LicenseInfo(tier, email, expiryUnix, trialDaysLeft, enforcement, rejection)
    }
}
