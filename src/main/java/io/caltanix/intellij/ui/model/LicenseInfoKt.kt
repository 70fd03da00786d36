/*
 * Turns an optional license record into a status kind plus the string arguments for its message,
 * testing cases in a fixed order so the first match wins.
 */
@file:JvmName("LicenseInfoKt")

package io.caltanix.intellij.ui.model

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val EXPIRY_FORMAT: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * Map a [LicenseInfo] to a status kind + message arguments.
 * Branch precedence: rejection > founder > paid > !enforcement > trial|other.
 */
fun licenseStatus(info: LicenseInfo?, zone: ZoneId = ZoneOffset.UTC): LicenseStatus {
    if (info == null) return LicenseStatus(LicenseStatusKind.UNKNOWN, emptyList())
    // Rejection outranks every tier, including paid.
    info.rejection?.let { return LicenseStatus(LicenseStatusKind.REJECTED, listOf(it)) }
    val email = info.email.orEmpty()
    return when {
        info.tier == "founder" ->
            LicenseStatus(LicenseStatusKind.LICENSED_NO_EXPIRY, listOf(email))
        info.tier == "paid" ->
            LicenseStatus(LicenseStatusKind.LICENSED, listOf(email, formatExpiry(info.expiryUnix, zone)))
        // Reached only for tiers other than founder and paid, so disabled enforcement hides trial
        // status.
        !info.enforcement ->
            LicenseStatus(LicenseStatusKind.EARLY_ACCESS, emptyList())
        info.tier == "trial" ->
            LicenseStatus(LicenseStatusKind.TRIAL, listOf((info.trialDaysLeft ?: 0L).toString()))
        else -> LicenseStatus(LicenseStatusKind.FREE, emptyList())
    }
}

/**
 * A null expiry yields an empty string; 0 in UTC gives 1970-01-01.
 */
private fun formatExpiry(expiryUnix: Long?, zone: ZoneId): String =
    expiryUnix?.let { EXPIRY_FORMAT.format(Instant.ofEpochSecond(it).atZone(zone)) } ?: ""
