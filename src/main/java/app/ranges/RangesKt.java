/*
 * Provides static int and long clamping helpers and builders for descending and half-open int
 * ranges.
 */
package app.ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

abstract class RangesKt extends RangeUtilBase {
    public static int coerceAtLeast(int value, int minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static long coerceAtLeast(long value, long minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static long coerceAtMost(long value, long maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        // An inverted range such as min 5 and max 2 is rejected rather than clamped.
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        } else if (value < minimumValue) {
            return minimumValue;
        } else {
            return value > maximumValue ? maximumValue : value;
        }
    }

    public static IntProgression downTo(int first, int last) {
        // Uses step -1 and includes both ends, so downTo(5, 2) gives 5, 4, 3, 2.
        return IntProgression.Companion.fromClosedRange(first, last, -1);
    }

    public static IntRange until(int from, int to) {
        // Excludes to, so until(0, 3) is 0..2; a to of MIN_VALUE returns EMPTY because to - 1
        // would overflow.
        return to <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(from, to - 1);
    }
}
