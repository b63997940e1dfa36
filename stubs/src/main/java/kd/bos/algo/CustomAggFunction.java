// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo;

/** A user aggregate used by GroupbyDataSet.agg. */
public abstract class CustomAggFunction<T> {
    private final String name;
    private final DataType resultType;

    public CustomAggFunction(String name, DataType resultType) {
        this.name = name;
        this.resultType = resultType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T a, T b);

    public abstract Object getResult(T aggValue);
}
