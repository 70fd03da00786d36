/*
 * Redacts credential values in text, keeping each matched key, its quotes and its separator, and
 * replacing the rest of that line.
 */
package io.caltanix.intellij.client

/** Removes credential values from diagnostics. */
object DiagnosticSanitizer {

    fun sanitize(value: String): String {
        if (value.isEmpty()) {
            return value
        }
        // Example: accessToken=abc becomes accessToken=[REDACTED].
        return SECRET_ASSIGNMENT.replace(value) { match -> match.groupValues[1] + REDACTED }
    }

    private const val REDACTED = "[REDACTED]"

    private val SECRET_ASSIGNMENT = Regex(
        """(?i)(["']?(?:accessToken|refreshToken|authorization|clientSecret|sfdxAuthUrl)["']?\s*[:=]\s*)[^\r\n]*""",
    )
}
