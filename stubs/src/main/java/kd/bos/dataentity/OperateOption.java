// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named string options passed to an operation (e.g. "ignoreValidation" = "true"). */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
