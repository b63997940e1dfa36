// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo.util;

import java.io.Serializable;

/** A pair with public fields. */
public class Tuple2<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    public A t1;
    public B t2;

    public Tuple2(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public String toString() {
        return "(" + t1 + "," + t2 + ")";
    }
}
