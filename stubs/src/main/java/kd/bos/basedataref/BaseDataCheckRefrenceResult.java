// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refenceKey != null;
    }

    /** The first reference found, or null. */
    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }
}
