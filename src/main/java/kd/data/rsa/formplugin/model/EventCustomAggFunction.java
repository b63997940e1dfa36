/*
 * Concatenates string values into one comma-separated string as a custom aggregation function,
 * registered by the default constructor as "event_user_name_concat" with a string result. Each row
 * value goes through addValue into combineAggValue, starting from the empty string that
 * newAggValue returns. getResult returns the accumulated string unchanged.
 */
package kd.data.rsa.formplugin.model;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.bos.util.StringUtils;

public class EventCustomAggFunction extends CustomAggFunction<String> {

    private static final char userSplitor = ',';

    public EventCustomAggFunction() {
        super("event_user_name_concat", DataType.StringType);
    }

    public EventCustomAggFunction(String funName, DataType resultDataType) {
        super(funName, resultDataType);
    }

    @Override
    public String newAggValue() {
        return "";
    }

    @Override
    public String addValue(String aggValue, Object value) {
        return this.combineAggValue(aggValue, (String) value);
    }

    @Override
    public String combineAggValue(String aggValue, String value) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(aggValue)) {
            sb.append(aggValue);
        }
        if (StringUtils.isNotEmpty(value)) {
            // A separator goes in only when something has already been accumulated and the new
            // value is not empty: "" plus "a" gives "a", "a" plus "b" gives "a,b", and "a,b" plus
            // "" stays "a,b".
            if (aggValue.length() > 0) {
                sb.append(userSplitor);
            }
            sb.append(value);
        }
        return sb.length() > 0 ? sb.toString() : "";
    }

    @Override
    public Object getResult(String aggValue) {
        return aggValue;
    }
}
