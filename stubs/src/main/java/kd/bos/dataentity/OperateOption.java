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

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        String v = variables.get(name);
        return v == null ? defaultValue : v;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
