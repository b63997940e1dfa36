// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {
    boolean isSuccess();
    List<Object> getSuccessPkIds();
}
