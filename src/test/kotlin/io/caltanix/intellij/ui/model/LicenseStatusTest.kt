/*
 * Checks how licenseStatus turns an optional LicenseInfo into a status kind plus display
 * arguments, one precedence rule per test. A rejection comes first, founder and paid tiers win
 * over enforcement being off, and enforcement off wins over a trial. Every case compares the whole
 * LicenseStatus, so kind and arguments must both match.
 */
package io.caltanix.intellij.ui.model

import io.caltanix.intellij.ui.model.LicenseStatusKind.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.time.ZoneId

class LicenseStatusTest {
    /**
     * The defaults describe an enforced license with no rejection and no days count. The email and
     * expiry instant are the same in every test, so only the tier and the overridden fields vary.
     */
    private fun info(tier: String, enforcement: Boolean = true, rejection: String? = null, days: Long? = null) =
        LicenseInfo(tier, "me@x.io", 1_735_774_200L, days, enforcement, rejection) // expires 2025-01-01T23:30Z

    private fun assertStatus(kind: LicenseStatusKind, args: List<String>, info: LicenseInfo?) =
        assertEquals(LicenseStatus(kind, args), licenseStatus(info))

    @Test
    fun `no info is unknown`() = assertStatus(UNKNOWN, emptyList(), null)

    @Test
    fun `a rejection beats a founder tier`() = assertStatus(REJECTED, listOf("revoked"), info("founder", rejection = "revoked"))

    @Test
    fun `founder beats enforcement off, without expiry`() = assertStatus(LICENSED_NO_EXPIRY, listOf("me@x.io"), info("founder", false))

    @Test
    fun `paid beats enforcement off and shows the expiry date in the given zone`() {
        assertStatus(LICENSED, listOf("me@x.io", "2025-01-01"), info("paid", false))
        // The fixed expiry falls late in the UTC day, so a zone ahead of UTC moves it to the next
        // calendar day. The date argument therefore follows the zone passed in, while the
        // one-argument call above expects the earlier day.
        assertEquals(listOf("me@x.io", "2025-01-02"), licenseStatus(info("paid"), ZoneId.of("Asia/Tokyo")).arguments)
    }

    @Test
    fun `enforcement off beats trial as early access`() = assertStatus(EARLY_ACCESS, emptyList(), info("trial", false, days = 9))

    @Test
    fun `an enforced trial shows its days left`() = assertStatus(TRIAL, listOf("9"), info("trial", days = 9))

    @Test
    fun `an enforced other tier is free`() = assertStatus(FREE, emptyList(), info("free"))
}
