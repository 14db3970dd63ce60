/*
 * Pins IsoInstant: toEpochMicros reads ISO-style timestamps with or without offset, separator or
 * seconds into microseconds since the epoch, or null. isAfter compares two timestamps as instants
 * and falls back to plain string order when one cannot be read.
 */
package br.com.aldevex.bfocus.widget.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IsoInstantTest {
    @Test
    fun `parses offsets, truncated fractions and defaults`() {
        assertEquals(0L, IsoInstant.toEpochMicros("1970-01-01T00:00:00Z"))
        // Seven fraction digits are truncated, not rounded: .1234567 gives 123456 µs after
        // 1767225600 s.
        assertEquals(1_767_225_600_123_456L, IsoInstant.toEpochMicros("2026-01-01T00:00:00.1234567Z"))
        // A space separator and a colon-less offset are accepted: 12:00 at +0300 equals 09:00Z.
        assertEquals(IsoInstant.toEpochMicros("2026-01-01T09:00Z"), IsoInstant.toEpochMicros("2026-01-01 12:00:00+0300"))
        // A timestamp with no offset is read as UTC: midnight at -05:30 equals 05:30 UTC.
        assertEquals(IsoInstant.toEpochMicros("2026-01-01T05:30:00"), IsoInstant.toEpochMicros("2026-01-01T00:00:00-05:30"))
        assertEquals(-86_400_000_000L, IsoInstant.toEpochMicros("1969-12-31T00:00:00Z"))
        assertEquals(951_782_400_000_000L, IsoInstant.toEpochMicros("2000-02-29T00:00:00Z"))
        assertNull(IsoInstant.toEpochMicros("2026-13-01T00:00:00Z"))
        assertNull(IsoInstant.toEpochMicros("yesterday"))
    }

    @Test
    fun `isAfter compares instants, and strings when one is unreadable`() {
        // 10:00+01:00 is 09:00:00Z, so it is after 08:59:59Z but not after one microsecond past
        // 09:00.
        assertTrue(IsoInstant.isAfter("2026-01-01T10:00:00+01:00", "2026-01-01T08:59:59Z"))
        assertFalse(IsoInstant.isAfter("2026-01-01T10:00:00+01:00", "2026-01-01T09:00:00.000001Z"))
        // Neither value parses, so plain string order decides.
        assertTrue(IsoInstant.isAfter("b", "a"))
    }
}
