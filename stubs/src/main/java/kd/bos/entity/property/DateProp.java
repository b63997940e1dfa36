// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

/** Date field (a DateTimeProp, as on the platform). */
public class DateProp extends DateTimeProp {
    public DateProp(String name) {
        super(name);
    }
}
