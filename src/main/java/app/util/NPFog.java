/*
 * Maps an int by XOR-ing it with every EM entry, last to first.
 */
package app.util;

public class NPFog {
    static int[] EM = {0, 1010, 464, 970, 101, 11, 21, 1, 1, 0, 1};

    public static int d(int n) {
        for (int i = EM.length - 1; i >= 0; i--) {
            n ^= EM[i];
        }
        return n;
    }
}
