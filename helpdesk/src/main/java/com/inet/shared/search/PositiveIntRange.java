package com.inet.shared.search;

/**
 * Class represents immutable positive integer range. The range is left inclusive,
 * i.e. left value is included but right is not.
 * Left value must be lower than right.
 */
public class PositiveIntRange {

    private static final String INVALID_VALUES_MSG = "Values should not be lower than 0 and left value has " +
            "to be lower than right.";

    private int left;

    private int right;

    /**
     * Creates new PositiveIntRange with given left and right indices.
     * Indices must not be smaller than 0, however, there is no max value.
     * The left value must also be lower than right.
     *
     * @param left  The left value for the range.
     * @param right The right value for the range.
     *
     * @throws IllegalArgumentException if invalid indices are given.
     */
    public PositiveIntRange(int left, int right) throws IllegalArgumentException {
        // Zero is a valid left value, but an empty range (left == right) is rejected.
        if (left < 0 || right < 0 || left >= right) {
            throw new IllegalArgumentException(INVALID_VALUES_MSG);
        }

        this.left = left;
        this.right = right;
    }

    /**
     * Gets the left value for the range.
     *
     * @return The left value.
     */
    public int getLeft() {
        return left;
    }

    /**
     * Gets the right value for the range.
     *
     * @return The right value.
     */
    public int getRight() {
        return right;
    }

    /**
     * Gets the length of the range, which is [right - left]
     *
     * @return The range length.
     */
    public int getLength() {
        // Always at least 1, and it cannot overflow since both ends are non-negative. For example,
        // (2, 5) covers 2, 3 and 4, so the length is 3.
        return right - left;
    }
}
