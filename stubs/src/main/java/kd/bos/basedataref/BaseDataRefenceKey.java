// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.basedataref;

import java.util.Objects;

/** Where a base data row is referenced: the referencing entity and property ("entry.prop" for entry fields). */
public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseDataRefenceKey && Objects.equals(refEntityKey, ((BaseDataRefenceKey) o).refEntityKey)
                && Objects.equals(refPropKey, ((BaseDataRefenceKey) o).refPropKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(refEntityKey, refPropKey);
    }

    @Override
    public String toString() {
        return refEntityKey + "." + refPropKey;
    }
}
