// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One imported row as import JSON (mutated in place by the plug-ins). */
public class ImportBillData {
    private final JSONObject data;

    public ImportBillData(JSONObject data) { this.data = data; }

    public JSONObject getData() { return data; }
}
