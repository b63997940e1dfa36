// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult result) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = result;
    }

    public String getOperateKey() { return operateKey; }
    public OperationResult getOperationResult() { return operationResult; }
}
