// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo;

/** Column data types of a DataSet. */
public class DataType {
    public static final DataType StringType = new DataType("String");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
