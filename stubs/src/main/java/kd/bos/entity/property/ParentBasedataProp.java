// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

/** Parent reference of a tree base data (same entity). */
public class ParentBasedataProp extends BasedataProp {
    private String longNumberDLM = ".";

    public ParentBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
