/*
 * Immutable holder of a single int index, set once at construction.
 */
package ai.dui.sdk.xiaolu.model;

public class Throughput {

    private final int index;

    public Throughput(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
