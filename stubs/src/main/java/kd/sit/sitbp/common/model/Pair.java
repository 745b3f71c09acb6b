// Stand-in for the SIT base platform's pair (kd.sit.sitbp).
package kd.sit.sitbp.common.model;

import java.io.Serializable;

/**
 * Immutable holder of two, possibly null, values.
 */
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
