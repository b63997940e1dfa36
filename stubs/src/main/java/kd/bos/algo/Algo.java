// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo;

import java.util.List;

/** Builds in-memory DataSets. */
public final class Algo {
    private Algo() { }

    public static Algo create(String algoKey) { return new Algo(); }

    /** A DataSet over the given rows, values in field order. */
    public DataSet createDataSet(String[] fields, List<Object[]> rows) { return new MemDataSet(fields, rows); }
}
