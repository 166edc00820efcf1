/*
 * An immutable progression of ints from first towards last by a nonzero step. The constructor
 * moves last to the final value actually reachable, so equality and iteration depend on real
 * elements. All empty ranges are equal and hash to -1.
 */
package unnamed;

import java.util.Iterator;

public final class SteppedIntRange implements Iterable {
    /**
     * Empty because first 1 is greater than last 0 with a positive step.
     */
    public static final SteppedIntRange EMPTY = new SteppedIntRange(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public SteppedIntRange(int first, int last, int step) {
        if (step == 0) {
            ThrowHelper.throwIllegalArgument("Step must be non-zero.");
            throw null;
        } else {
            // Integer.MIN_VALUE is rejected because the negative-step branch negates the step,
            // which would overflow.
            if (step != Integer.MIN_VALUE) {
                this.first = first;
                // Snap the bound to the last value reachable from first by step.
                if (step > 0) {
                    if (first < last) {
                        int lastMod = last % step;
                        // Java's % keeps the dividend's sign, so negative remainders are shifted
                        // into 0..step-1; for example, -3 % 4 is -3, corrected to 1.
                        if (lastMod < 0) {
                            lastMod += step;
                        }
                        int firstMod = first % step;
                        if (firstMod < 0) {
                            firstMod += step;
                        }
                        // Example: first 1, last 10, step 4 gives lastMod 2, firstMod 1 and offset
                        // 1, so last becomes 9 and the range is 1, 5, 9.
                        int offset = (lastMod - firstMod) % step;
                        if (offset < 0) {
                            offset += step;
                        }
                        last -= offset;
                    }
                } else {
                    if (step >= 0) {
                        ThrowHelper.throwIllegalArgument("Step is zero.");
                        throw null;
                    }
                    // This mirrors the ascending case. For first 10, last 1, step -4, stride is 4,
                    // firstMod 2, lastMod 1 and offset 1, so last becomes 2 (10, 6, 2).
                    if (first > last) {
                        int stride = step * (-1);
                        int firstMod = first % stride;
                        if (firstMod < 0) {
                            firstMod += stride;
                        }
                        int lastMod = last % stride;
                        if (lastMod < 0) {
                            lastMod += stride;
                        }
                        int offset = (firstMod - lastMod) % stride;
                        if (offset < 0) {
                            offset += stride;
                        }
                        last += offset;
                    }
                }
                this.last = last;
                this.step = step;
                return;
            }
            ThrowHelper.throwIllegalArgument("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof SteppedIntRange) {
            // Two empty ranges are equal whatever their bounds or steps.
            if (isEmpty() && ((SteppedIntRange) obj).isEmpty()) {
                return true;
            }
            return this.first == ((SteppedIntRange) obj).first && this.last == ((SteppedIntRange) obj).last && this.step == ((SteppedIntRange) obj).step;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        // A range is empty when its bounds lie on the wrong sides of each other for the step's
        // direction.
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public final Iterator iterator() {
        int last = this.last;
        int step = this.step;
        int first = this.first;
        return new IndexIterator(first, last, step);
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }

    /** The half-open range from start up to, but not including, end. */
    public static SteppedIntRange until(int start, int end) {
        // end - 1 would overflow at Integer.MIN_VALUE, so that case returns EMPTY; otherwise, for
        // example, until(0, 3) is 0..2.
        return end <= Integer.MIN_VALUE ? EMPTY : new SteppedIntRange(start, end - 1, 1);
    }
}
