// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.basedataref;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/** Checks whether base data rows are referenced by any stored object. */
public class BaseDataCheckRefrence {
    public BaseDataCheckRefrence() {
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> m = new HashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                m.put(pk, checkRef(type, pk));
            }
        }
        return m;
    }

    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = BaseDataRefrenceHelper.getAllRefs(type, pk);
        return new BaseDataCheckRefrenceResult(refs.isEmpty() ? null : refs.get(0));
    }

    public boolean isRefrenced(BasedataEntityType type, Object pk) {
        return !BaseDataRefrenceHelper.getAllRefs(type, pk).isEmpty();
    }
}
