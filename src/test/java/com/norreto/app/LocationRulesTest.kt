/*
 * Unit tests, without the Android runtime, for provider choice, fix filtering and the JSON shape
 * of fixes.
 */
package com.norreto.app

import com.norreto.app.FixPicker.Sample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that decide which positions reach the page. */
class LocationRulesTest {

    @Test
    fun providersFollowThePermission() {
        val both = setOf("gps", "network", "passive")
        assertEquals(listOf("gps"), LocationProviders.choose(true, both))
        assertEquals(listOf("network"), LocationProviders.choose(false, both))
        // Fine permission falls back to network when gps is absent.
        assertEquals(listOf("network"), LocationProviders.choose(true, setOf("network")))
        assertEquals(emptyList<String>(), LocationProviders.choose(false, setOf("gps", "passive")))
        // cached reads the chosen providers and then gps.
        assertEquals(listOf("network", "gps"), LocationProviders.cached(listOf("network")))
    }

    @Test
    fun onlyNewerFixesPassAndAnotherProviderMustBeClearlyBetter() {
        val p = FixPicker()
        assertTrue(p.accept(Sample("gps", 1_000, 10f)))
        // An equal time is not newer, even with better accuracy.
        assertFalse(p.accept(Sample("gps", 1_000, 1f)))
        assertFalse(p.accept(Sample("gps", 900, 1f)))
        // The same provider only needs to be newer; accuracy may get worse.
        assertTrue(p.accept(Sample("gps", 1_100, 50f)))
        // Another provider at 40 against the last 50 is not better by enough.
        assertFalse(p.accept(Sample("network", 1_200, 40f)))
        // Unknown accuracy is not taken as better.
        assertFalse(p.accept(Sample("network", 1_300, null)))
        assertTrue(p.accept(Sample("network", 1_400, 30f)))
        // 3 000 ms after the last accepted fix, a worse fix from another provider still passes.
        assertTrue(p.accept(Sample("gps", 4_400, 99f)))
        p.reset()
        // After reset, the first fix passes even without accuracy.
        assertTrue(p.accept(Sample("network", 10, null)))
        assertTrue(p.accept(Sample("gps", 20, 5f)))
    }

    @Test
    fun fixJsonWritesOnlyWhatTheFixHas() {
        // The provider is cut from 50 to 40 characters, and missing values are written as null.
        assertEquals("""{"lat":1.5,"lng":2.0,"acc":null,"speed":3.0,"bearing":null,"alt":null,"t":7,"provider":"${"p".repeat(40)}","mock":true}""",
            FixJson.of(1.5, 2.0, null, 3f, null, null, 7, "p".repeat(50), true))
        // The mock key is left out when the fix is not mocked.
        assertFalse(FixJson.of(1.0, 1.0, 1f, 1f, 1f, 1.0, 1, "gps", false).contains("mock"))
        assertEquals("""{"code":"permission","message":"m"}""", FixJson.error("permission", "m"))
    }
}
