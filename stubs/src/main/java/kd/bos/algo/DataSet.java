// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo;

import java.util.Iterator;

/** A single-pass row set. Iterating it consumes it; close() throws no checked exception. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** Column names in order. */
    String[] getFieldNames();

    GroupbyDataSet groupBy(String[] fields);

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
