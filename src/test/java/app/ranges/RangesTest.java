package app.ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class RangesTest {
    @Test
    public void progressionIteratorYieldsEachStepAndThrowsPastTheEnd() {
        IntProgressionIterator it = new IntProgressionIterator(1, 7, 3);
        assertEquals(1, it.nextInt());
        assertEquals(4, it.nextInt());
        assertEquals(7, it.nextInt());
        assertFalse(it.hasNext());
        try {
            it.nextInt();
            fail("no end");
        } catch (NoSuchElementException expected) {
        }
        assertFalse(new IntProgressionIterator(5, 2, 1).hasNext());
    }

    @Test
    public void coerceInClampsAndRejectsAnInvertedRange() {
        assertEquals(2, RangesKt.coerceIn(0, 2, 5));
        assertEquals(5, RangesKt.coerceIn(9, 2, 5));
        try {
            RangesKt.coerceIn(3, 5, 2);
            fail("inverted range accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
