// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.entity;

/** Value of a multi-language field. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }
}
