// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo;

/** A user aggregate used by GroupbyDataSet.agg. */
public abstract class CustomAggFunction<T> {
    /** Name and result type are not kept (nothing reads them). */
    public CustomAggFunction(String name, DataType resultType) {
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T a, T b);

    public abstract Object getResult(T aggValue);
}
