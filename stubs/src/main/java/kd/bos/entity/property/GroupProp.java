// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

/** Group reference of a base data shown as a tree list. */
public class GroupProp extends BasedataProp {
    public GroupProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public boolean isNeedRefreshTree() {
        return true;
    }

    public String getGroupTableName() {
        return "t_" + baseEntityId;
    }
}
