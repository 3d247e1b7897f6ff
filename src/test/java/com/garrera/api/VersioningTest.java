/*
 * Checks that normalize pulls the first dotted number run out of a tag and that isNewer compares
 * the parts as integers, so 10 beats 9.
 */
package com.garrera.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersioningTest {
    @Test
    void versionsCompareNumericallyPartByPart() {
        assertEquals("1.2.3", Versioning.normalize("v1.2.3"));
        assertEquals("1.2.3", Versioning.normalize("1.2.3+mc1.21.4"));
        assertEquals("", Versioning.normalize("unknown"));

        assertTrue(Versioning.isNewer("1.10.0", "1.9.9"));
        assertTrue(Versioning.isNewer("v2", "1.99"));
        // The shorter version counts as 1.2.0, so equal versions are not newer.
        assertFalse(Versioning.isNewer("1.2", "1.2.0"));
        assertFalse(Versioning.isNewer("1.2.0", "1.2.1"));
        assertFalse(Versioning.isNewer("1.2.0", "unknown"));
    }
}
