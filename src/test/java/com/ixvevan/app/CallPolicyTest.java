/*
 * Plain JUnit tests, run without the Robolectric runner, of CallPolicy's static rules. They cover
 * how a caller name is cleaned for display, which call ids are accepted, when a call counts as
 * abandoned after its heartbeats stop, and which foreground service type values are tried at each
 * SDK level.
 */
package com.ixvevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallPolicyTest {
    @Test
    public void displayNameDropsInvisiblesCollapsesSpaceAndCaps() {
        // Right-to-left marks and overrides are dropped, tabs and newlines count as space, runs of
        // space collapse to one, and the ends are trimmed.
        assertEquals("Omar Ali", CallPolicy.displayName("  Omar\u200F\t\n Ali \u202E"));
        // A name made only of invisible characters and space falls back to DEFAULT_NAME, the same
        // result as null.
        assertEquals(CallPolicy.DEFAULT_NAME, CallPolicy.displayName("\u200B \u2066"));
        assertEquals(CallPolicy.DEFAULT_NAME, CallPolicy.displayName(null));
        String capped = CallPolicy.displayName(new String(new char[80]).replace('\0', 'x'));
        assertEquals(CallPolicy.MAX_NAME, capped.length());
        // Fifty-nine x's, a space and a y make 61 characters, and the expected MAX_NAME - 1 pins
        // down how space near the cap is handled after cutting.
        assertEquals(CallPolicy.MAX_NAME - 1, CallPolicy.displayName(new String(new char[59]).replace('\0', 'x') + " y").length());
    }

    @Test
    public void validCallIdTakesEightToSixtyFourHexOrHyphen() {
        assertTrue(CallPolicy.validCallId("ABCDEF-0"));
        // Seven characters is one too short; abcdefgh has the right length, but g and h are not
        // hex.
        assertFalse(CallPolicy.validCallId("abcdef0"));
        assertFalse(CallPolicy.validCallId("abcdefgh"));
        assertTrue(CallPolicy.validCallId(new String(new char[64]).replace('\0', 'a')));
        assertFalse(CallPolicy.validCallId(new String(new char[65]).replace('\0', 'a')));
    }

    @Test
    public void abandonedOnlyAfterTheTimeoutSinceASeenBeat() {
        // A last beat of 0 means no beat was seen, so no elapsed time makes the call abandoned.
        assertFalse(CallPolicy.abandoned(0, 1_000_000));
        // Exactly the timeout is not abandoned and one millisecond more is, so the comparison is
        // strict.
        assertFalse(CallPolicy.abandoned(1000, 1000 + CallPolicy.HEARTBEAT_TIMEOUT_MS));
        assertTrue(CallPolicy.abandoned(1000, 1001 + CallPolicy.HEARTBEAT_TIMEOUT_MS));
        // A current time before the last beat never counts as abandoned.
        assertFalse(CallPolicy.abandoned(5000, 4000));
    }

    @Test
    public void foregroundAttemptsFollowTheSdk() {
        // Each SDK level gives the values to try in order; at 34 the flag changes only the first
        // value, and the second repeats the SDK 29 value as the fallback.
        assertArrayEquals(new int[] {0}, CallPolicy.foregroundAttempts(28, true));
        assertArrayEquals(new int[] {0x4}, CallPolicy.foregroundAttempts(29, true));
        assertArrayEquals(new int[] {0xC4, 0x4}, CallPolicy.foregroundAttempts(34, true));
        assertArrayEquals(new int[] {0x84, 0x4}, CallPolicy.foregroundAttempts(34, false));
    }
}
