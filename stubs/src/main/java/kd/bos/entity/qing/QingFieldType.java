// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.qing;

/** Type of an analysis column. */
public enum QingFieldType {
    String(1), Number(2), Date(3);

    private final int number;

    QingFieldType(int number) { this.number = number; }

    public int toNumber() { return number; }
}
