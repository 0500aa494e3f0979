/*
 * Checks the typed feature classes: getFeature returns one shared instance per class, and each
 * type starts at its constructor default. Each type also converts values to and from licence text:
 * integers as decimal, dates as milliseconds, and booleans only as 1 or 0. A last test checks that
 * an id already taken cannot be registered by a second class.
 */
package com.ralsalix.commons.security;

import static com.ralsalix.commons.security.AbstractFeature.getFeature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class FeatureTest {

    public static class Name extends Feature {
        public Name() {
            super("ft.name", "anon");
        }
    }

    public static class Count extends IntegerFeature {
        public Count() {
            super("ft.count", 3);
        }
    }

    public static class Expiry extends DateFeature {
        public Expiry() {
            super("ft.expiry");
        }
    }

    public static class Enabled extends BooleanFeature {
        public Enabled() {
            super("ft.enabled", false);
        }
    }

    public static class SameId extends Feature {
        public SameId() {
            super("FT.NAME");
        }
    }

    @Test
    public void typedFeaturesHaveDefaultsAndLicenceText() {
        Name name = getFeature(Name.class);
        assertSame(name, getFeature(Name.class));
        assertEquals("anon", name.getValue());
        // A null value must survive the round trip through licence text and come back as null.
        assertNull(name.convertFromString(name.convertToString(null)));

        Count count = getFeature(Count.class);
        assertEquals(Integer.valueOf(3), count.getValue());
        assertEquals("42", count.convertToString(42));
        assertEquals(Integer.valueOf(-7), count.convertFromString("-7"));

        Expiry expiry = getFeature(Expiry.class);
        assertNull(expiry.getValue());
        // Dates are written as their millisecond count, here 1234567890.
        assertEquals("1234567890", expiry.convertToString(new Date(1234567890L)));
        assertEquals(new Date(1234567890L), expiry.convertFromString("1234567890"));

        Enabled enabled = getFeature(Enabled.class);
        assertEquals(Boolean.FALSE, enabled.getValue());
        assertEquals("1", enabled.convertToString(true));
        assertEquals("0", enabled.convertToString(false));
        assertEquals(Boolean.TRUE, enabled.convertFromString("1"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void booleanTakesOnlyZeroOrOne() {
        // Only 1 and 0 are accepted, so the word true is refused.
        getFeature(Enabled.class).convertFromString("true");
    }

    @Test
    public void secondFeatureWithTakenIdIsRefused() {
        getFeature(Name.class);
        try {
            // SameId uses FT.NAME, which differs from Name's id only in case, so registration is
            // expected to fail with an IllegalStateException wrapped in an
            // IllegalArgumentException.
            getFeature(SameId.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
