/*
 * Steps through an int progression from first to last by step and yields last as the final value.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private final int last;
    private boolean hasMore;
    private int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        if (this.step > 0) {
            this.hasMore = first <= last;
        } else {
            this.hasMore = first >= last;
        }
        // When the range is empty, next is set to last and hasMore is false, so the first call to
        // nextInt throws.
        this.next = !this.hasMore ? this.last : first;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // The end is found by equality, so last must be reachable from first in steps of step; for
        // example, 1, 7 and step 3 give 1, 4, 7.
        if (value == this.last) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
            return value;
        } else {
            this.next += this.step;
        }
        return value;
    }
}
