/*
 * Holds an int array and a String array as two public fields; nothing here keeps their lengths in
 * step.
 */
package unnamed;

public final class ArrayPair {
    public int[] numbers;
    public String[] labels;
}
