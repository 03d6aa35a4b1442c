package com.rsa.cipher.core;

/**
 * A general calculation interface. Supports both accumulating data as well as
 * clearing the results.
 *
 */
public interface Accumulator {

    /**
     * Accumulates a range of a byte array.
     *
     * @param input
     * a byte array of data to add.
     */
    public void update(byte[] input, int start, int count);

    /**
     * Calculates the result and stores it in the output.
     *
     * @param output
     * the result byte array
     */
    public int measure(byte[] output);

    /**
     * Clears the accumulated state.
     */
    public void reset();
}
