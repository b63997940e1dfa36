// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.IOperationResult;

/** Result of an operation: success, the pks processed, their bill numbers and a message. */
public class OperationResult implements IOperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();

    public OperationResult() { }

    @Override
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean b) { this.success = b; }
    public String getMessage() { return message; }
    public void setMessage(String m) { this.message = m; }
    @Override
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public Map<Object, String> getBillNos() { return billNos; }

    @Override
    public String toString() { return "OperationResult[success=" + success + ", pks=" + successPkIds + ", message=" + message + "]"; }
}
