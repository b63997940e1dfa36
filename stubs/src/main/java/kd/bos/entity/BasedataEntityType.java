// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity;

/** Type of a base data entity. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
        kind = "basedata";
    }

    /** Name of the number field ("number" unless the schema says otherwise). */
    public String getNumberProperty() {
        return numberField == null ? "number" : numberField;
    }
}
