/*
 * Checks phone number normalization and the duplicate-call window with plain JUnit, without an
 * Android runtime.
 */
package `in`.ellezo.calllog.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilTest {
    @Test
    fun numberNormalizerKeepsTheLastTenDigits() {
        // normalize drops non-digits and keeps the last ten, so a 91 prefix or leading 0 falls
        // away; shorter digit runs pass through; text with no digits gives null. isMatchable needs
        // exactly ten digits.
        assertEquals("9876543210", NumberNormalizer.normalize("+91 98765-43210"))
        assertEquals("9876543210", NumberNormalizer.normalize("098765 43210"))
        assertEquals("12345", NumberNormalizer.normalize("12345"))
        assertNull(NumberNormalizer.normalize("private"))
        assertTrue(NumberNormalizer.isMatchable("9876543210"))
        assertFalse(NumberNormalizer.isMatchable("12345"))
        assertFalse(NumberNormalizer.isMatchable("98765x3210"))
    }

    @Test
    fun dedupCacheSuppressesTheSameNumberWithinSixtySeconds() {
        // At 159_999 and at 40_001 the gap is 59_999 ms in either direction, so both are
        // suppressed. Another number is independent, and exactly 60_000 ms later counts as fresh
        // again.
        assertTrue(DedupCache.tryMarkFresh("8000000001", 100_000))
        assertFalse(DedupCache.tryMarkFresh("8000000001", 159_999))
        assertFalse(DedupCache.tryMarkFresh("8000000001", 40_001))
        assertTrue(DedupCache.tryMarkFresh("8000000002", 100_000))
        assertTrue(DedupCache.tryMarkFresh("8000000001", 160_000))
    }
}
